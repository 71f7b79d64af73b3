/*
 * Paints map overlays onto a MIDP Graphics: a scale bar in the lower right, a notice box in the
 * upper left, a word-wrapped bubble with a tail pointing at a point, and a status bar along the
 * bottom. Each drawing method saves the font and colour it changes and restores them before it
 * returns, so the caller's drawing state survives. The scale bar is lifted when setting 230 is on,
 * the same setting that lets drawStatus paint. Static fields keep the last status provider and the
 * last scale width and label between calls.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class OverlayPainter {
    /** provider whose status text is stored under 1271 */
    private static Zone currentTarget;

    /** latitude passed to the last <code>drawScale</code> call */
    private static long lastLat;

    public static int[] shadeRow;

    /** width of the scale bar in pixels */
    private static int scaleWidth;

    /** text drawn above the scale bar */
    private static String scaleLabel;

    /**
     * Draws a scale bar with its length label in the lower right corner of specified graphics context.
     * @param g
     * @param zoom
     * @param lat
     * the value passed to <code>Constants.toDecimalString</code>
     */
    public static void drawScale(Graphics g, int zoom, long lat) {
        // Zoom values outside 0 to 17 fall back to 0 before they reach the MenuEntry calls.
        if (zoom < 0 || zoom > 17) zoom = 0;

        Math.abs(lat - lastLat);
        lastLat = lat;
        // meters is the ground length of 50 pixels: 50 times the equator metres per pixel at this
        // zoom, scaled by the cosine of the latitude, which is parsed from its decimal string
        // form.
        int meters = (int) DoubleMath.toLong(DoubleMath.mul(DoubleMath.cos(DoubleMath.toRadians(DoubleMath.parse(Constants.toDecimalString(lat)))),
                DoubleMath.toDouble(50L * MenuEntry.equatorMetres(zoom) / MenuEntry.equatorPixels(zoom))));

        int divider;
        // The length is rounded down to a step of 25 below 100, otherwise to the power of ten
        // below it, capped at 100000; for example 347 becomes 300 and 73 becomes 50.
        if (meters < 100) {
            divider = 25;
        } else if (meters < 1000) {
            divider = 100;
        } else if (meters < 10000) {
            divider = 1000;
        } else if (meters < 100000) {
            divider = 10000;
        } else {
            divider = 100000;
        }
        int graduatedMeters = meters / divider * divider;
        long cosLat = DoubleMath.cos(DoubleMath.toRadians(DoubleMath.parse(Constants.toDecimalString(lat))));
        // The rounded length is turned back into pixels by MenuEntry.scale and divided by the
        // cosine, so the bar width matches graduatedMeters rather than the 50 pixels used above.
        scaleWidth = (int) DoubleMath.toLong(DoubleMath.div(DoubleMath.toDouble(MenuEntry.scale((long) graduatedMeters, zoom)), cosLat));
        StringBuffer label = new StringBuffer();
        // Below 1000 the label shows metres with the metre suffix; from 1000 up it shows whole
        // kilometres, so 25000 gives 25 with the kilometre suffix.
        boolean inMeters = graduatedMeters < 1000;
        label.append(inMeters ? graduatedMeters : graduatedMeters / 1000);
        label.append(inMeters ? "\u043c" : "\u043a\u043c");
        scaleLabel = label.toString();
        Font savedFont = g.getFont();
        int savedColor = g.getColor();
        Font f = Registry.getFont();
        g.setFont(f);
        int fontHeight = Registry.getInt(1315);
        // The box is as wide as the wider of bar and label, placed 5 pixels from the right edge
        // and its height plus 13 above the bottom.
        int clipWidth = Math.max(scaleWidth, f.stringWidth(scaleLabel));
        int clipHeight = f.getHeight();
        // With setting 230 on, everything moves up by the font height when it exceeds 16, else by
        // 18.
        int statusBarOffset = Registry.getBool(230) ? -(fontHeight > 16 ? fontHeight : 18) : 0;
        int labelX = g.getClipWidth() - clipWidth - 2 - 3;
        int labelY = g.getClipHeight() - clipHeight - 5 - 1 - 7 + statusBarOffset;
        
        g.drawString(scaleLabel, labelX, labelY, Graphics.TOP | Graphics.LEFT);
        g.setColor(16777215);

        // The bar is two 3-pixel rows under the label: white fills the lower-left and upper-right
        // halves, black the other two, and a black outline of scaleWidth by 6 frames them.
        int lanesOffsetY = labelY + clipHeight + 3 + 2;
        g.fillRect(labelX, lanesOffsetY, scaleWidth / 2, 3);
        g.fillRect(labelX + scaleWidth / 2, lanesOffsetY - 3, scaleWidth / 2, 3);

        g.setColor(0);
        g.fillRect(labelX, lanesOffsetY - 3, scaleWidth / 2, 4);
        g.fillRect(labelX + scaleWidth / 2, lanesOffsetY, scaleWidth / 2, 3);
        g.drawRect(labelX, lanesOffsetY - 3, scaleWidth, 6);

        g.setColor(savedColor);
        g.setFont(savedFont);
    }

    /**
     * Draws the text of the newest entry of list 1288 in a box
     * in the upper-left corner.
     */
    public static void drawNotice(Graphics g) {
        Font savedFont = g.getFont();
        int savedColor = g.getColor();
        Font f = Registry.getFont();
        g.setFont(f);

        String notice = null;
        int fontHeight = Registry.getInt(1315), boxWidth = 0;
        int time, newest = 0;
        // Entries are Object[] pairs of an Integer time and a String. Only times above 0 can win,
        // on equal times the first one enumerated stays, and with no such entry nothing is drawn.
        for (Enumeration e = Registry.getVector(1288).elements(); e.hasMoreElements();) {
            Object[] entry = (Object[]) e.nextElement();
            if ((time = ((Integer) entry[0]).intValue()) > newest) {
                newest = time;
                notice = (String) entry[1];
                boxWidth = f.stringWidth(notice);
            }
        }

        if (null != notice) {
            int x = 5;
            int y = 5;
            g.setColor(Registry.getInt(Registry.getInt(72) + 4254));
            // The box is the text width plus 10 wide and one font height tall, filled and outlined
            // in palette colours offset by setting 72.
            g.fillRoundRect(x, y, boxWidth + 10, fontHeight, 10, 10);
            g.setColor(Registry.getInt(4135 + Registry.getInt(72)));
            g.drawRoundRect(x, y, boxWidth + 10, fontHeight, 10, 10);
            g.drawString(notice, x + 5, y, Graphics.TOP | Graphics.LEFT);
        }

        g.setFont(savedFont);
        g.setColor(savedColor);
    }

    /** Finds the width of the longest item in the list.
     * @return maximum width of the strings in pixels with the specified font, at least 20.
     */
    private static int longestWidth(Vector a, Font f) {
        // Starting at 20 gives a minimum width even for an empty list or very short lines.
        int r = 20, n;
        for (n = a.size() - 1; n >= 0; --n) {
            r = Math.max(r, f.stringWidth((String) a.elementAt(n)));
        }
        return r;
    }

    /** 
     * Draws text tooltip above point (x, y); words are wrapped into lines
     * no wider than <code>maxWidth</code> where possible.
     * @param g
     * @param text
     * @param font
     * @param maxWidth
     * @param x
     * @param y
     */
    public static void drawBubble(Graphics g, String text, Font font, int maxWidth, int x, int y) {
        Vector lines = Buffers.acquireVector();
        StringBuffer line = new StringBuffer();
        int wordStart = 0, wordEnd = 0, lineWidth = 0, subwidth;
        // Words are the pieces between single spaces; a text without spaces is one word running to
        // its end.
        if (-1 == (wordEnd = text.indexOf(' ')))
            wordEnd = text.length();
        int spaceWidth = font.stringWidth(Registry.getString(1056));
        while (wordEnd != -1) {
            String word = text.substring(wordStart, wordEnd);
            subwidth = font.stringWidth(word);
            // lineWidth adds the word and, when the line already has text, one space width; past
            // maxWidth the line is stored and the word starts a new one. With maxWidth 50, space 5
            // and words of 20, the second word makes 45 and stays, the third makes 70 and wraps. A
            // word alone on a line is never split, even when wider than maxWidth.
            lineWidth += subwidth;
            if (line.length() > 0) {
                lineWidth += spaceWidth;
            }
            if (line.length() > 0 && lineWidth > maxWidth) {
                lines.addElement(line.toString());
                line.setLength(0);
                line.append(word);
                lineWidth = subwidth;
            } else {
                if (line.length() > 0) line.append(' ');
                line.append(word);
            }
            // The loop ends after the word that reaches the text end; wordEnd is never -1 inside
            // it, since a missed indexOf becomes the text length.
            if (wordEnd == text.length()) {
                break;
            }
            wordStart = wordEnd + 1;
            if (-1 == (wordEnd = text.indexOf(' ', wordStart)))
                wordEnd = text.length();
        }
        if (line.length() > 0) lines.addElement(line.toString());
        int lineCount = lines.size();

        // The box is the longest line plus 10 wide and all lines plus 6 tall; dx is one 25th of
        // the width and the tail is 2 dx high, so a 100-pixel box gets dx 4 and an 8-pixel tail,
        // with the box centred on x above it.
        int allWidth = longestWidth(lines, font) + 10;
        int lineHeight = font.getHeight();
        int allHeight = lineHeight * lineCount + 6;
        Font savedFont = g.getFont(); int savedColor = g.getColor();
        int palette = Registry.getInt(72);
        g.setColor(Registry.getInt(palette + 4254));

        int dx = allWidth / 25;
        int tailHeight = 2 * dx;

        /* rectangle background */
        g.fillRoundRect(x - allWidth / 2, y - tailHeight - allHeight, allWidth, allHeight, tailHeight, tailHeight);
        g.setColor(0);
        g.drawRoundRect(x - allWidth / 2, y - tailHeight - allHeight, allWidth, allHeight, tailHeight, tailHeight);
        g.setFont(font);

        /* text */
        g.setColor(Registry.getInt(palette + 4135));
        int n = 0;
        for (n = 0; n < lineCount; ++n) {
            g.drawString((String) lines.elementAt(n), x - allWidth / 2 + 5, y - tailHeight - allHeight + 3 + n * lineHeight, Graphics.LEFT | Graphics.TOP);
        }

        /* triangle */
        g.setColor(Registry.getInt(palette + 4254));
        // The tail is a triangle from x + dx to x + 4 dx along the box bottom down to the tip at
        // (x, y); only its two slanted sides are outlined.
        g.fillTriangle(x + dx, y - tailHeight, x + 4 * dx, y - tailHeight, x, y);
        g.setColor(0);
        g.drawLine(x + dx, y - tailHeight, x, y);
        g.drawLine(x + 4 * dx, y - tailHeight, x, y);
        g.setFont(savedFont); g.setColor(savedColor);
    }

    /**
     * Draws the status bar at the bottom with the provider's value, a coloured indicator and a state icon.
     * Does nothing unless setting 230 is on.
     * @param g - Graphics for the display window
     * @param provider - source of the value and state.
     * If null, no indicator is painted.
     */
    public final static void drawStatus(Graphics g, Zone provider) {
        if (!Registry.getBool(230)) return;
        int level = -1, state = 0, hasLevel = 0;
        int levelColour = 0;
        if (null != provider) {
            level = provider.level; state = provider.trend;
            if (level >= 0) {
                hasLevel = 1;
                // Levels 0 to 45, 46 to 74 and 75 or more each get their own colour; a negative
                // level or a null provider paints no indicator.
                if (level <= 45) levelColour = 65280;
                else if (level > 45 && level < 75) levelColour = 16361985;
                else levelColour = 16711680;
            }
        }

        // The text under 1271 is rebuilt only when provider is a different object from the last
        // call; the same provider reuses the stored string.
        if (currentTarget != provider) {
            int num = level;
            StringBuffer b = Buffers.acquireStringBuffer();
            b.append(Registry.getString(830));

            int z = 831;
            if (num >= 0 && null != provider) {
                b.append(num);
                // The suffix follows the number: 5 to 20 give 832, a last digit of 1 gives 833, 2
                // to 4 give 834, the rest 832; so 21 gives 833, 12 gives 832 and 23 gives 834.
                // Without a level, 831 is used and no number appears.
                if (num > 4 && num < 21) z = 832;
                else if (num % 10 == 1) z = 833;
                else if (num % 10 > 1 && num % 10 < 5) z = 834;
                else z = 832;
            }
            b.append(Registry.getString(z));

            Registry.setObject(1271, (Object) Buffers.toStringAndRelease(b));
            currentTarget = provider;
        }

        String str = Registry.getString(1271);
        Font savedFont = g.getFont(); int savedColor = g.getColor();
        Font f = Registry.getFont(); g.setFont(f);
        int fontHeight = Registry.getInt(1315);
        int palette = Registry.getInt(72);
        int colour = Registry.getInt(palette + 4135);
        
        int x = 2;
        // The bar is at least 18 pixels high, spans the clip width less 4 and sits 1 pixel above
        // the bottom.
        int height = (fontHeight > 18 ? fontHeight : 18);
        int y = g.getClipHeight() - height - 1;
        int width = g.getClipWidth() - 2 * 2;

        g.setColor(Registry.getInt(palette + 4254));
        g.fillRoundRect(x, y, width, height, 10, 10);
        g.setColor(colour);
        g.drawRoundRect(x, y, width, height, 10, 10);

        /* indicator */
        int dotSize = 10;
        int margin = (height - dotSize) / 2;
        int offsetx = 0;
        if (hasLevel != 0) {
            g.setColor(levelColour);
            g.fillRoundRect(6, y + margin, dotSize, dotSize, 5, 5);
            offsetx = dotSize;
            g.setColor(colour);
            g.drawRoundRect(6, y + margin, dotSize, dotSize, 5, 5);
            // A positive trend draws icon 214 for 1 and 213 for higher values right of the text,
            // centred for a 16-pixel icon.
            if (state > 0) {
                int icon = state == 1 ? 214 : 213;
                GraphicsContext gc = new GraphicsContext(g);
                gc.drawCode(icon, 20 + f.stringWidth(str) + 4, y + (height - 16) / 2);
            }
            g.setColor(colour);
        }

        // The text is centred vertically and starts 10 pixels in, plus 10 more when the indicator
        // was drawn.
        int textY = y + (height - fontHeight) / 2;
        g.drawString(str, offsetx + 10, textY, Graphics.LEFT | Graphics.TOP);

        g.setColor(savedColor);
        g.setFont(savedFont);
    }

}
