package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class MapRenderer
{
	// ==========================================================================
	
	private static int[] shadowBuffer;
	
	private static MapRegion selectedMarker;
	private static long lastDistance;
	private static int scaleLength;
	private static String scaleLabel;
	private static int[] alphaPixel = new int[] { 0xff00468c };
	
	// ==========================================================================
	
	public static void drawCrosshair
	(
		Graphics g,
		int cx, int cy,
		boolean crosshair
	)
	{
		// ..........................................................................
		
		if (!crosshair) return;
		
		final int oldColor = g.getColor();
		
		// ..........................................................................
		
		g.setColor(0, 0, 0);
		g.fillRect(cx - 1, cy - 7, 2, 5);
		g.fillRect(cx - 1, cy + 2, 2, 5);
		g.fillRect(cx - 7, cy - 1, 5, 2);
		g.fillRect(cx + 2, cy - 1, 5, 2);
		
		// ..........................................................................
		
		g.setColor(oldColor);
	}
	
	// ==========================================================================
	
	public static void drawRectCentered
	(
		Graphics g,
		int cx, int cy,
		int w, int h
	)
	{
		// ..........................................................................
		
		final int oldColor = g.getColor();
		
		// ..........................................................................
		
		g.drawRect(cx - w / 2, cy - h / 2, w, h);
		
		// ..........................................................................
		
		g.setColor(oldColor);
	}
	
	// ==========================================================================
	
	public static void drawShadowBox
	(
		Graphics g,
		int cx, int cy,
		int size
	)
	{
		// ..........................................................................
		
		final int oldColor = g.getColor();
		
		// dotted frame
		g.setColor(100, 100, 100);
		g.setStrokeStyle(Graphics.DOTTED);
		// The dotted frame is drawn 2px inside the 128px square centered on cx and cy.
		g.drawRect(cx - 64 + 2, cy - 64 + 2, 124, 124);
		g.setStrokeStyle(Graphics.SOLID);
		
		// ..........................................................................
		
		g.setColor(oldColor);
		
		// ..........................................................................
		
		if (Core.getFlag(1270) && Core.getFlag(1353))
		{
			// The translucent row is allocated lazily, once, and reused. A single 128-pixel row is
			// drawn 128 times to cover the square without a full 128x128 buffer.
			if (shadowBuffer == null)
			{
				shadowBuffer = new int[128];
				for (int i = 128; --i >= 0; )
				{
					shadowBuffer[i] = 0x3c000000;
				}
			}
			
			for (int j = 0; j < 128; ++j)
			{
				g.drawRGB(shadowBuffer, 0, 128, cx - 64, cy - 64 + j, 128, 1, true);
			}
		}
	}
	
	// ==========================================================================
	
	public static void drawScaleBar
	(
		Graphics g,
		int tz, long distance
	)
	{
		// ..........................................................................
		
		if (tz < 0 || tz > 17) tz = 0;
		lastDistance = distance;
		
		{
			// This is the length in meters of a 50 pixel bar at zoom tz. The latitude cosine is
			// applied on top of the per-pixel scale taken from zoomMeters and zoomPixels.
			final int len = (int)Core.fromFixed
			(
				Core.multiply
				(
					Core.cos(Core.toRadians(Core.toFixedDegrees(Core.toLatitude(distance)))),
					Core.toFixed(50L * Core.zoomMeters(tz) / Core.zoomPixels(tz))
				)
			);
			
			int round;
			if (len < 100) round = 25;
			else if (len < 1000) round = 100;
			else if (len < 10000) round = 1000;
			else if (len < 100000) round = 10000;
			else round = 100000;
			
			// This rounds down to a readable step. For example, len 1234 uses a round of 1000 and
			// gives 1000, and len 87 uses a round of 25 and gives 75. A len under 25 rounds to 0.
			scaleLength = (((len / round) * round));
		}
		
		{
			final int len = scaleLength;
			// Lengths under 1000 are labeled with the first unit and the raw number. Longer
			// lengths are divided by 1000 and given the second unit.
			final boolean unit = (len < 1000);
			
			// This turns the rounded meter length back into pixels by undoing the cosine factor,
			// so the bar width matches the rounded label.
			scaleLength = (int)Core.fromFixed
			(
				Core.divide
				(
					Core.toFixed(Core.toZoom((long)len, tz)),
					Core.cos(Core.toRadians(Core.toFixedDegrees(Core.toLatitude(distance))))
				)
			);
			
			scaleLabel = new StringBuffer()
				.append(unit ? len : len / 1000)
				.append(unit ? "\u043c" : "\u043a\u043c")
				.toString();
		}
		
		// ..........................................................................
		
		final Font oldFont = g.getFont();
		final int oldColor = g.getColor();
		
		// ..........................................................................
		
		g.setFont(Core.getFont());
		
		final int baseline = Core.getInt(1282);
		
		// ..........................................................................
		
		final int w = Core.max(scaleLength, g.getFont().stringWidth(scaleLabel));
		final int h = g.getFont().getHeight();
		
		// shift above status bar when visible
		final int y0 = Core.getFlag(230) ? -(baseline > 16 ? baseline : 18) : 0;
		final int x0 = g.getClipWidth() - w - 5, y1 = g.getClipHeight() - h - 6 - 7;
		
		g.drawString(scaleLabel, x0, y0 + y1, Graphics.TOP|Graphics.LEFT);
		
		// ..........................................................................
		
		g.setColor(0xffffff);
		// The bar is two halves with opposite white and black fills. This gives an alternating
		// scale pattern, and the frame is drawn around it afterwards.
		g.fillRect(x0, y0 + y1 + h + 5, scaleLength / 2, 3);
		g.fillRect(x0 + scaleLength / 2, y0 + y1 + h + 2, scaleLength / 2, 3);
		
		g.setColor(0x000000);
		g.fillRect(x0, y0 + y1 + h + 2, scaleLength / 2, 4);
		g.fillRect(x0 + scaleLength / 2, y0 + y1 + h + 5, scaleLength / 2, 3);
		
		g.drawRect(x0, y0 + y1 + h + 2, scaleLength, 6);
		
		// ..........................................................................
		
		g.setColor(oldColor);
		g.setFont(oldFont);
	}
	
	// ==========================================================================
	
	public static void drawLegend(Graphics g)
	{
		// ..........................................................................
		
		final Font oldFont = g.getFont();
		final int oldColor = g.getColor();
		
		// ..........................................................................
		
		g.setFont(Core.getFont());
		
		final int baseline = Core.getInt(1282);
		
		// ..........................................................................
		
		final Vector layers = Core.getVector(1254);
		
		// ..........................................................................
		
		// pick the layer with the highest level
		int level = 0, width = 0;
		String out = null;
		{
			for (final Enumeration e = layers.elements(); e.hasMoreElements(); )
			{
				final Object[] layer = (Object[])e.nextElement();
				final int i0 = ((Integer)layer[0]).intValue();
				
				// Only a strictly higher level replaces the current pick, so ties keep the first
				// layer. Layers with level 0 or below are never shown, and in that case out stays
				// null.
				if (level < i0)
				{
					level = i0;
					out = (String)layer[1];
					width = g.getFont().stringWidth(out);
				}
			}
		}
		
		// ..........................................................................
		
		if (out != null)
		{
			final int x0 = 5, y0 = 5;
			// The box width is the text width plus 5px padding on each side, and its height equals
			// the font baseline.
			final int x1 = x0 + 10 + width;
			final int y1 = y0 + baseline;
			final int radius = 10;
			
			g.setColor(Core.getInt(Core.getInt(72) + 4129));
			g.fillRoundRect(x0, y0, x1 - x0, y1 - y0, radius, radius);
			
			g.setColor(Core.getInt(4010 + Core.getInt(72)));
			g.drawRoundRect(x0, y0, x1 - x0, y1 - y0, radius, radius);
			
			g.drawString(out, x0 + 5, y0, Graphics.TOP|Graphics.LEFT);
		}
		
		// ..........................................................................
		
		g.setFont(oldFont);
		g.setColor(oldColor);
	}
	
	// ==========================================================================
	
	public static void drawPointer
	(
		Graphics g,
		// view center
		long a, long b,
		int tz,
		int vx0, int vy0
	)
	{
		// ..........................................................................
		
		if (!Core.getFlag(1373)) return;
		
		// check gps point on screen
		if
		(
			Math.abs(a - Core.getGpsX(tz)) > vx0 / 2 ||
			Math.abs(b - Core.getGpsY(tz)) > vy0 / 2
		)
			return;
		
		// ..........................................................................
		
		final int oldColor = g.getColor();
		
		// ..........................................................................
		
		final int size = 12;
		
		// coords relative to current view
		int px, py; // gps position
		{
			px = (int)(vx0 / 2 + (Core.getGpsX(tz) - a));
			// Screen y grows downward while map y grows upward, which is why the b term is
			// subtracted the other way round from x.
			py = (int)(vy0 / 2 + (b - Core.getGpsY(tz)));
		}
		
		// ..........................................................................
		
		final int degree = Core.getInt(1372);
		
		// direction wedge
		if (degree <= 360)
		{
			g.setColor(0x468c);
			// The wedge is a triangle with its base on the dot's horizontal diameter and its apex
			// 2*size+2 above. It is rotated about px,py by the heading.
			g.fillTriangle
			(
				Core.rotateX(px - size + 1, py, px, py, degree), Core.rotateY(px - size + 1, py, px, py, degree),
				Core.rotateX(px + size - 1, py, px, py, degree), Core.rotateY(px + size - 1, py, px, py, degree),
				Core.rotateX(px, py - 2 * size - 2, px, py, degree), Core.rotateY(px, py - 2 * size - 2, px, py, degree)
			);
			
			g.setColor(0x468c);
			g.drawLine
			(
				Core.rotateX(px - size + 1, py, px, py, degree), Core.rotateY(px - size + 1, py, px, py, degree),
				Core.rotateX(px, py - 2 * size - 2, px, py, degree), Core.rotateY(px, py - 2 * size - 2, px, py, degree)
			);
			g.drawLine
			(
				Core.rotateX(px + size - 1, py, px, py, degree), Core.rotateY(px + size - 1, py, px, py, degree),
				Core.rotateX(px, py - 2 * size - 2, px, py, degree), Core.rotateY(px, py - 2 * size - 2, px, py, degree)
			);
		}
		
		// ..........................................................................
		
		g.setColor(0x468c);
		g.fillArc(px - size + 1, py - size + 1, 2 * size - 2, 2 * size - 2, 0, 360);
		
		g.setColor(0xdcdcdc);
		g.drawArc(px - size, py - size, 2 * size, 2 * size, 0, 360);
		
		// ..........................................................................
		
		g.setColor(oldColor);
	}
	
	// ==========================================================================
	
	public static void drawBalloon
	(
		Graphics g,
		// view center
		Place marker, long a, long b,
		int tz,
		int vx0, int vy0
	)
	{
		// ..........................................................................
		
		if (marker == null) return;
		
		// ..........................................................................
		
		if (!marker.visible) return;
		
		if (marker.getName() == null) return;
		
		// check marker on screen
		if
		(
			Math.abs(a - marker.getX(tz)) > vx0 / 2 ||
			Math.abs(b - marker.getY(tz)) > vy0 / 2
		)
			return;
		
		// ..........................................................................
		
		// coords relative to current view
		final int px = (int)(vx0 / 2 + (marker.getX(tz) - a));
		final int py = (int)(vy0 / 2 + (b - marker.getY(tz)));
		
		// ..........................................................................
		
		// show balloon
		if
		(
			Math.abs(a - marker.getX(tz)) < 20 &&
			Math.abs(b - marker.getY(tz)) < 20
		)
		{
			// ..........................................................................
			
			final int textSize = Core.getInt(73);
			
			final Font getFont = Font.getFont
			(
				Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				textSize == 0 ? Font.SIZE_SMALL :
				textSize == 1 ? Font.SIZE_MEDIUM :
				Font.SIZE_LARGE
			);
			
			// ..........................................................................
			
			final int tipX = px + 1;
			final int lineWidth = vx0 - 40;
			
			final Vector lines = Core.newVector();
			{
				final String out = marker.getName();
				
				final StringBuffer line = new StringBuffer();
				
				// word wrap
				for (int width = 0, space = getFont.stringWidth(Core.getString(1019)), i0 = 0, i1; ; )
				{
					// When no more spaces remain, the last word runs to the end of the string.
					// Consecutive spaces give empty words.
					if ((i1 = out.indexOf(' ', i0)) == -1)
					{
						i1 = out.length();
					}
					
					final String word = out.substring(i0, i1);
					final int wordWidth = getFont.stringWidth(word);
					
					width += wordWidth;
					if (line.length() > 0) /*not first word*/
					{
						width += space;
					}
					
					// break line
					if (line.length() > 0 && width > lineWidth)
					{
						lines.addElement(line.toString());
						line.setLength(0);
						line.append(word);
						// The new line's width restarts at the word that overflowed, without the
						// space.
						width = wordWidth;
					}
					// add to line
					else
					{
						if (line.length() > 0) /*not first word*/
						{
							line.append(' ');
						}
						line.append(word);
					}
					
					if (i1 == out.length())
					{
						break;
					}
					else
					{
						i0 = i1 + 1;
					}
				}
				
				if (line.length() > 0)
				{
					lines.addElement(line.toString());
				}
			}
			
			// ..........................................................................
			
			final int count = lines.size();
			final int width = measureMaxWidth(lines, getFont) + 10;
			final int lineHeight = getFont.getHeight();
			final int height = lineHeight * count + 6;
			
			// ..........................................................................
			
			final Font oldFont = g.getFont();
			final int oldColor = g.getColor();
			final int baseColor = Core.getInt(72);
			
			// The corner and the tail scale with the balloon width. For example, a width of 100
			// gives a corner of 4, an arc of 8, and a tail base from tipX+4 to tipX+16.
			final int corner = width / 25;
			final int arc = corner << 1;
			
			// ..........................................................................
			
			g.setColor(Core.getInt(baseColor + 4129));
			g.fillRoundRect(//balloon
				tipX - width / 2, py - arc - height,
				width, height, arc, arc
			);
			
			g.setColor(0x000000);
			g.drawRoundRect(//balloon
				tipX - width / 2, py - arc - height,
				width, height, arc, arc
			);
			
			g.setFont(getFont);
			g.setColor(Core.getInt(baseColor + 4010));
			
			for (int i = 0; i < count; ++i)
			{
				// don't center line text
				g.drawString
				(
					(String)lines.elementAt(i),
					tipX - width / 2 + 5, py - arc - height + 3 + i * lineHeight,
					Graphics.TOP|Graphics.LEFT
				);
			}
			
			// ..........................................................................
			
			g.setColor(Core.getInt(baseColor + 4129));
			g.fillTriangle
			(
				tipX + corner, py - arc,
				tipX + (corner << 2), py - arc,
				tipX, py
			);
			
			g.setColor(0x000000);
			g.drawLine
			(
				tipX + corner, py - arc,
				tipX, py
			);
			g.drawLine
			(
				tipX + (corner << 2), py - arc,
				tipX, py
			);
			
			// ..........................................................................
			
			g.setFont(oldFont);
			g.setColor(oldColor);
		}
		
		// show pinpoint
		else
		{
			final Image pinpoint = (Image)Core.getObject(1218);
			
			g.drawImage(pinpoint, px, py, Graphics.BOTTOM|Graphics.HCENTER);
		}
	}
	
	private static int measureMaxWidth(final Vector lines, final Font getFont)
	{
		// The width starts at 20, so an empty or very short name still gives a balloon of at least
		// 30 pixels with the padding.
		int maxWidth = 20;
		
		for (int i = lines.size() - 1; i >= 0; --i)
		{
			maxWidth = Core.max(maxWidth, getFont.stringWidth((String)lines.elementAt(i)));
		}
		
		return maxWidth;
	}
	
	// ==========================================================================
	
	public static final void drawStatusBar
	(
		Graphics g, final MapRegion marker
	)
	{
		// ..........................................................................
		
		if (!Core.getFlag(230)) return;
		
		// ..........................................................................
		
		int code = -1;
		int flags = 0;
		boolean scheme = false;
		
		int color = 0;
		if (marker != null)
		{
			code = marker.level;
			flags = marker.flags;
			
			// 0-45 green, 46-74 yellow, above red
			if (code >= 0)
			{
				scheme = true;
				
				if (code <= 45) color = 0x00ff00;
				else if (code > 45 && code < 75) color = 0xf9aa01;
				else color = 0xff0000;
			}
		}
		
		// rebuild the status text only when the marker changes
		if (selectedMarker != marker)
		{
			final MapRegion local = marker;
			final int badge = code;
			final StringBuffer sb = Core.getBuffer().append(Core.getString(783));
			// suffix string chosen by the number's ending
			final int num0;
			if (badge >= 0 && local != null)
			{
				sb.append(badge);
				
				// The suffix depends on the number's ending. 5 to 20 take the 785 form, an ending
				// of 1 takes 786, and endings of 2 to 4 take 787. For example, 21 gives 786, 12
				// gives 785, and 23 gives 787.
				if (badge > 4 && badge < 21) num0 = 785;
				else if (badge % 10 == 1) num0 = 786;
				else if (badge % 10 > 1 && badge % 10 < 5) num0 = 787;
				else num0 = 785;
			}
			else num0 = 784;
			
			Core.setObject(1238, (Object)Core.bufferToString(sb.append(Core.getString(num0))));
			
			// ..........................................................................
			
			selectedMarker = local;
		}
		
		final String status = Core.getString(1238);
		
		// ..........................................................................
		
		final Font oldFont = g.getFont();
		final int oldColor = g.getColor();
		
		// ..........................................................................
		
		g.setFont(Core.getFont());
		
		final int baseline = Core.getInt(1282);
		final int baseColor = Core.getInt(72);
		final int textColor = Core.getInt(baseColor + 4010);
		final int baseline1 = baseline > 18 ? baseline : 18;
		
		// ..........................................................................
		
		final int y1 = g.getClipHeight() - baseline1 - 1;
		
		// ..........................................................................
		
		final int pad = 2;
		
		{
			g.setColor(Core.getInt(baseColor + 4129));
			g.fillRoundRect
			(
				pad, y1,
				g.getClipWidth() - 2 * pad, baseline1,
				10, 10
			);
			
			g.setColor(textColor);
			g.drawRoundRect
			(
				pad, y1,
				g.getClipWidth() - 2 * pad, baseline1,
				10, 10
			);
		}
		
		// ..........................................................................
		
		// draw color indicator if present, then the text
		int off0 = 0;
		
		if (scheme)
		{
			g.setColor(color);
			g.fillRoundRect
			(
				6, y1 + (baseline1 - 10) / 2,
				10, 10,
				5, 5
			);
			
			// A colored dot shifts the text 10px to the right.
			off0 = 10;
			
			g.setColor(textColor);
			g.drawRoundRect
			(
				6, y1 + (baseline1 - 10) / 2,
				10, 10,
				5, 5
			);
			
			if (flags > 0)
			{
				final int iconSize = 16;
				
				final int sid;
				if (flags == 1) sid = 214;
				else sid = 213;
				
				final SpriteFont icon = new SpriteFont(g);
				
				// The flag icon is placed after the status text, measured with the font that is
				// current at this point.
				icon.drawGlyph
				(
					sid,
					20 + g.getFont().stringWidth(status) + 4,
					y1 + (baseline1 - iconSize) / 2
				);
			}
			
			g.setColor(textColor);
		}
		
		// ..........................................................................
		
		g.drawString(status, off0 + 10, y1 + (baseline1 - baseline) / 2, Graphics.TOP|Graphics.LEFT);
		
		// ..........................................................................
		
		g.setColor(oldColor);
		g.setFont(oldFont);
	}
	
	// ==========================================================================
	
	public static final void drawTrack
	(
		Graphics g, 
		final Route route,
		long a, long b,
		int tz,
		int vx0, int vy0
	)
	{
		// ..........................................................................
		
		if (!route.changed) return;
		
		// ..........................................................................
		
		final Vector segments = route.segments;
		
		// ..........................................................................
		
		g.setColor(0x468c);
		
		// Each pass draws the segment from point i-1 to point i. A route with fewer than two
		// points draws nothing.
		for (int i = segments.size() - 1, a0, b0, a1, b1; i > 0; --i)
		{
			// coords relative to current view
			a1 = (int)(Core.toZoom(((long[])segments.elementAt(i))[0], tz) - (a - vx0 / 2));
			b1 = (int)(b + vy0 / 2 - Core.toZoom(((long[])segments.elementAt(i))[1], tz));
			a0 = (int)(Core.toZoom(((long[])segments.elementAt(i - 1))[0], tz) - (a - vx0 / 2));
			b0 = (int)(b + vy0 / 2 - Core.toZoom(((long[])segments.elementAt(i - 1))[1], tz));

			// check at least one of coords on screen
			if
			(
				(a1 > 0 && a1 < vx0 && b1 > 0 && b1 < vy0) ||
				(a0 > 0 && a0 < vx0 && b0 > 0 && b0 < vy0)
			)
				;
			else
				continue;
			
			// ..........................................................................
			
			//anchor a1,b1 (from), anchor a0,b0 (to)
			//antialiased line, stepping along the major axis
			boolean steep = false;
			{
				// draw from left to right
				if (a0 < a1)
				{
					int tmp;
					// swap a0 and a1
					tmp = a0;
					a0 = a1;
					a1 = tmp;
					// swap b0 and b1
					tmp = b0;
					b0 = b1;
					b1 = tmp;
				}
				// For steep segments the axes are swapped, so the loop always steps along the
				// longer axis and the slope k stays within magnitude 1.
				if (a0 - a1 < b0 - b1)
				{
					int tmp;
					// swap a0 and b0
					tmp = a0;
					a0 = b0;
					b0 = tmp;
					// swap a1 and b1
					tmp = a1;
					a1 = b1;
					b1 = tmp;
					
					steep = true;
				}
			}
			
			// ..........................................................................
			
			//k - line slope
			double k = (double)(b0 - b1) / (a0 - a1);
			double across = b1 + k * (a1 - a1) + k;
			
			// ..........................................................................
			
			// render by rows or columns, splitting alpha between two pixels
			if (steep)
			{
				// The first and last pixel on the stepping axis are left out, so the segment ends
				// are not drawn.
				for (int along = a1 + 1; along < a0 - 1; ++along)
				{
					// Coverage is split between the two pixels straddling the exact position, and
					// the two alphas sum to 255.
					final int alpha0 = (int)(255 * (Math.ceil(across) - across));
					alphaPixel[0] &= 0x00ffffff;
					alphaPixel[0] |= ((alpha0 << 24) & 0xff000000);
					
					g.drawRGB
					(
						alphaPixel, 0, 
						1, (int)Math.ceil(across), along, 
						1, 1, true
					);
					
					final int alpha1 = 255 - alpha0;
					alphaPixel[0] &= 0x00ffffff;
					alphaPixel[0] |= ((alpha1 << 24) & 0xff000000);
					
					g.drawRGB
					(
						alphaPixel, 0, 
						1, (int)Math.ceil(across) + 1, along,	
						1, 1, true
					);
					
					across += k;
				}
			}
			else
			{
				for (int along = a1 + 1; along < a0 - 1; along++)
				{
					final int alpha0 = (int)(255 * (Math.ceil(across) - across));
					alphaPixel[0] &= 0x00ffffff;
					alphaPixel[0] |= ((alpha0 << 24) & 0xff000000);
					
					g.drawRGB
					(
						alphaPixel, 0, 
						1, along, (int)Math.ceil(across),     
						1, 1, true
					);
					
					final int alpha1 = 255 - alpha0;
					alphaPixel[0] &= 0x00ffffff;
					alphaPixel[0] |= ((alpha1 << 24) & 0xff000000);
					
					g.drawRGB
					(
						alphaPixel, 0, 
						1, along, (int)Math.ceil(across) + 1, 
						1, 1, true
					);
					
					across += k;
				}
			}
		}
	}
}
