package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wraps the current Graphics for primitives and draws glyphs cut from PNG sprite sheets, each
 * described by a table of shorts stored in the PNG.
 */
public final class SpriteFont {

		/** Стандартная графика текущего Canvas */
        public Graphics g;
		
		/** Изображение шрифта */
		public Image image;

		/** Начертания библиотечного шрифта */
		public Font f;

		/** Массив свойств для каждого изображения символа */
		private short[] iData;

		/** Set undefined graphics object. */
		public SpriteFont() {}

		/** Create font using specified graphics. */
		public SpriteFont(Graphics graphics)
		{
			g = graphics;
		}

		/** Create font using specified image. */
		public SpriteFont(Image img)
		{
			image = img;
		}

		/** Create font using specified PNG data stream with an extra glyph table chunk. */
		public SpriteFont(DataStream in)
		{
			/* Skip the PNG signature. */
			int i = 8;
			int dataSize;
			// The loop walks the PNG chunks starting right after the 8-byte signature, so it reads
			// from the start of the buffer.
			in.seek(0);

			byte data[] = in.buffer;
			int length = in.count;

			int stype;

			do
			{
				// Each chunk is a 4-byte length, a 4-byte type, the data and a 4-byte CRC, so it
				// occupies length + 12 bytes.
				int chunkLength = readInt32(data, i);
				stype = readInt32(data, i + 4);
				dataSize = chunkLength + 12;

				if (stype == 0x53533032)
				{
					/* Read the glyph table and cut the chunk out of the image data. */
					iData = readShorts(data, i + 8, chunkLength);

					// Shifting the rest of the buffer down drops the custom chunk, so
					// Image.createImage only sees standard chunks. The index stays put because the
					// next chunk now starts at i.
					System.arraycopy(data, i + dataSize, data, i, length - i - dataSize);
					length -= dataSize;
				}
				else
				{
					i += dataSize;
				}
			}
			while (stype != 0x49454E44); // "IEND"

			image = Image.createImage(data, 0, length);
			in.close();
		}

		/** Read integer at specified offset. */
		private static final int readInt32(byte input[], int offset)
		{
			return ((input[offset] & 0xff) << 24 | (input[offset + 1] & 0xff) << 16 | (input[offset + 2] & 0xff) << 8 | input[offset + 3] & 0xff);
		}

		/** Copy array of short from data stream. */
		private static final short[] readShorts(byte input[], int offset, int length)
		{
			byte data[] = new byte[length];
			System.arraycopy(input, offset, data, 0, length);
			// Two bytes make one big-endian short. An odd trailing byte would overrun the loop
			// below.
			length >>= 1;

			short as[] = new short[length];
			int n = 0;

			for (int i = 0; i < data.length; i += 2)
				as[n++] = (short) ((data[i] << 8) + (data[i + 1] & 0xff));

			return as;
		}

		/** Create proportional font using specified style and size. */
		public SpriteFont(int style, int size)
		{
			// 64 is Font.FACE_PROPORTIONAL.
			f = Font.getFont(64, style, size);
		}

		/** Set color of current graphics. */
		public final void setColor(int color)
		{
			g.setColor(color);
		}

		/** Set color using predefined index. */
		public final void setColorIndex(int index)
		{
			// Each palette entry takes 7 slots, with the table base read from setting 72. For
			// example, index 2 with base 10 reads slot 4034.
			g.setColor(App.getInt(index * 7 + App.getInt(72) + 4010));
		}

		/** Set clip of current graphics. */
		public final void setClip(int x, int y, int w, int h)
		{
			g.setClip(x, y, w, h);
		}

		/** Draw line using current graphics. */
		public final void drawLine(int x1, int y1, int x2, int y2)
		{
			g.drawLine(x1, y1, x2, y2);
		}

		/** Fill rectangle using current graphics. */
		public final void fillRect(int x, int y, int w, int h)
		{
			g.fillRect(x, y, w, h);
		}

		/** Draw rectangle using current graphics. */
		public final void drawRect(int x, int y, int w, int h)
		{
			g.drawRect(x, y, w, h);
		}

		/** Use the library font of the specified sprite font. */
		public final void setFont(SpriteFont font)
		{
			g.setFont(font.f);
		}

		/** Draw string if it is inside the visible vertical range. */
		public final void drawString(String str, int x, int y, int f)
		{
			// Strings whose baseline is at or above 0, or at or below the height in setting 1347,
			// are skipped.
			if (!(y > 0) || !(y < App.getInt(1347)))
				return;

			g.drawString(str, x, y, f);
		}

		/** Return string width of current font. */
		public final int stringWidth(String str)
		{
			if (str != null)
				return f.stringWidth(str);
			else
				return 0;
		}

		/** Return substring width of current font. */
		public final int substringWidth(String str, int start, int len)
		{
			if (len > 0)
				return f.substringWidth(str, start, len);
			else
				return 0;
		}

		/** Draw character specified by its ID on the display. */
		public final void drawGlyph(int c, int x, int y)
		{
			// A code with high bits set holds two glyphs: the low half is drawn first, then the
			// high half is drawn on top at the same spot.
			if ((c & 0xffff0000) != 0)
			{
				drawGlyph(c & 0xffff, x, y);
				drawGlyph(c >>> 16, x, y);
			}
			else
			{
				// Code ranges pick one of six sprite sheets, rebased to a frame index: 0-37,
				// 38-214, 215-249, 250-266, 267-306, and 307 and up. For example, code 220 is
				// frame 5 of sheet 2.
				if (c <= 37)
				{
					// Glyphs 4 and 6 are drawn only while flag 1352 is set.
					if ((c == 4 || c == 6) && !App.getBool(1352))
						return;

					drawFrame(App.getGlyphSprite(0), c, x, y);
				}
				else if (c <= 214)
				{
					c -= 38;
					drawFrame(App.getGlyphSprite(1), c, x, y);
				}
				else if (c <= 249)
				{
					c -= 215;
					drawFrame(App.getGlyphSprite(2), c, x, y);
				}
				else if (c <= 266)
				{
					c -= 250;
					drawFrame(App.getGlyphSprite(3), c, x, y);
				}
				else if (c <= 306)
				{
					c -= 267;
					drawFrame(App.getGlyphSprite(4), c, x, y);
				}
				else
				{
					c -= 307;
					drawFrame(App.getGlyphSprite(5), c, x, y);
				}
			}
		}

		/** Return 6 for glyph 249, 0 for no glyph (-1) and 16 otherwise. */
		public final static int mapCode(int c)
		{
			if (c == 249)
				return 6;
			else if (c == -1)
				return 0;
			else
				return 16;
		}

		/** Draw image frame using specified sprite */
		private void drawFrame(SpriteFont sprite, int i, int x, int y)
		{	
			// Each frame takes 6 shorts. Only the first four are read, as the source x, source y,
			// width and height in the sheet.
			int j = i * 6;
			short data[] = sprite.iData;

			int x1 = data[j++];
			int y1 = data[j++];

			/* Save the current clip. */
			final int cx = g.getClipX();
			final int cy = g.getClipY();
			final int cw = g.getClipWidth();
			final int ch = g.getClipHeight();

			int w = data[j++];
			int h = data[j];

			/* If the area to be drawn is outside the clip. */
			if (x + w < cx || y + h < cy || x > cx + cw || y > cy + ch)
				return;

			// The frame rectangle is clipped to the current clip. Any left or top cut also shifts
			// the source offset, so the visible part stays aligned.
			if (cx + cw < x + w)
				w = cx + cw - x;

			if (cy + ch < y + h)
				h = cy + ch - y;

			if (cx > x)
			{
				i = cx - x;
				x = cx;
				w -= i;
				x1 += i;
			}

			if (cy > y)
			{
				i = cy - y;
				y = cy;
				h -= i;
				y1 += i;
			}

			g.setClip(x, y, w, h);
			// The sheet is drawn offset so that the frame's source corner lands at (x, y), and
			// only the frame shows through the clip. 20 is TOP|LEFT.
			g.drawImage(sprite.image, x - x1, y - y1, 20);
			// The caller's clip is restored, because other drawing shares this Graphics.
			g.setClip(cx, cy, cw, ch);
		}
}
