/*
 * Wraps an LCDUI Graphics, Image or Font and draws through it, including sprite frames cut from
 * sheet images. The ByteBuffer constructor cuts a frame-table chunk out of PNG bytes before
 * decoding them. drawCode maps a code to one of six sheets held in SlotStore, and drawFrame copies
 * that frame within the current clip. Each constructor sets only one of graphics, image or font.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsContext {
	
	public Image image;
	public Graphics graphics;
	public Font font;
	
	private short[] frameTable;
	
	public GraphicsContext() {
	}

	public GraphicsContext(Graphics graphics) {
		this.graphics = graphics;
	}
	
	public GraphicsContext(Image image) {
		this.image = image;
	}
 
	// Walks the PNG chunks up to IEND; the frame table chunk is read and cut out before decoding
	public GraphicsContext(ByteBuffer stream) {
		// Starts past the 8-byte PNG signature; each chunk carries 12 bytes around its data:
		// length, type and CRC.
		int offset = 8;
		stream.ensureCapacity(0);
		Object header = null;

		final byte[] buffer = stream.data;
		int length = stream.size;

		int chType;
		do {
			// A negative or oversized length, or fewer than 12 bytes left, throws, so a truncated
			// stream or one without an end chunk never reads past length.
			if (offset < 0 || offset > length - 12) {
				throw new IllegalArgumentException();
			}
			int dataLen = readInt(buffer, offset);
			if (dataLen < 0 || dataLen > length - offset - 12) {
				throw new IllegalArgumentException();
			}
			chType = readInt(buffer, offset + 4);
			int totalLen = dataLen + 12;
			int dataOffset = offset + 8;

			if (chType == 1397960754) {
				frameTable = readShorts(buffer, dataOffset, dataLen);
				// The tail shifts left over the cut chunk and offset stays, so the next pass reads
				// the chunk that moved into place; a chunk at 33 with 24 data bytes spans 36, so
				// bytes from 69 move to 33.
				System.arraycopy(buffer, offset + totalLen, buffer, offset, length - offset - totalLen);
				length -= totalLen;
			} else {
				offset += totalLen;
			}
		} while (chType != 1229278788);

		this.image = Image.createImage(buffer, 0, length);

		stream.clear();
	}

	/**
	 * Big-endian: bytes 0, 0, 1, 2 give 258.
	 */
	private static final int readInt(byte[] buffer, int offset) {
		return (buffer[offset] & 255) << 24 | (buffer[offset + 1] & 255) << 16 | (buffer[offset + 2] & 255) << 8
				| buffer[offset + 3] & 255;
	}

	private static final short[] readShorts(byte[] buffer, int offset, int length) {
		byte[] data;
		System.arraycopy(buffer, offset, data = new byte[length], 0, length);
		short[] table = new short[length >> 1];

		// Pairs are big-endian with a signed high byte; an odd trailing byte is ignored, so 5
		// bytes yield 2 entries.
		for (int i = 0; i + 1 < length; i += 2) {
			table[i >> 1] = (short) ((data[i] << 8)
					+ (data[i + 1] & 255));
		}

		return table;
	}
	
	public GraphicsContext(int style, int size) {
		// 64 is Font.FACE_PROPORTIONAL.
		this.font = Font.getFont(64, style, size);
	}

	public final void setColor(int color) {
		this.graphics.setColor(color);
	}
	
	public final void setColorIndex(int index) {
		// The color is read from slot 4135 plus seven per index plus the value in slot 72; index 2
		// with slot 72 holding 3 reads slot 4152.
		graphics.setColor(SlotStore.getInt(4135 + index * 7 + SlotStore.getInt(72)));
	}
	
	public final void setClip(int x, int y, int width, int height) {
		graphics.setClip(x, y, width, height);
	}
	
	public final void drawLine(int x1, int y1, int x2, int y2) {
		graphics.drawLine(x1, y1, x2, y2);
	}
	
	public final void fillRect(int x, int y, int width, int height) {
		graphics.fillRect(x, y, width, height);
	}
	
	public final void drawRect(int x, int y, int width, int height) {
		graphics.drawRect(x, y, width, height);
	}
	
	public final void setFont(GraphicsContext context) {
		graphics.setFont(context.font);
	}

	public final void drawText(String str, int x, int y, int anchor) {
		// Text is skipped unless y lies strictly between 0 and slot 1383, so a y of 0 draws
		// nothing.
		if (y > 0 && y < SlotStore.getInt(1383)) {
			graphics.drawString(str, x, y, anchor);
		}

	}

	public final int measureText(String str) {
		if (str != null) {
			return this.font.stringWidth(str);
		}

		return 0;
	}

	public final int measureSubstring(String str, int offset, int len) {
		if (len > 0) {
			return this.font.substringWidth(str, offset, len);
		}

		return 0;
	}

	// A code above 0xffff holds two codes, drawn low half first
	public final void drawCode(int code, int x, int y) {
		if ((code & -65536) != 0) {
			this.drawCode(code & '\uffff', x, y);
			this.drawCode(code >>> 16, x, y);
		} else {
			// Codes 4 and 6 draw only while flag 1388 is set; otherwise nothing is drawn.
			if (code <= 37) {
				if (code != 4 && code != 6 || SlotStore.getBool(1388)) {
					this.drawFrame(SlotStore.getSubItem(0), code, x, y);
					return;
				}
			} else if (code <= 214) {
				// Each later range is rebased to its sheet; code 220 falls in 215 to 249 and draws
				// frame 5 of sheet 2.
				this.drawFrame(SlotStore.getSubItem(1), code - 38, x, y);
				return;
			} else if (code <= 249) {
				this.drawFrame(SlotStore.getSubItem(2), code - 215, x, y);
			} else if (code <= 266) {
				this.drawFrame(SlotStore.getSubItem(3), code - 250, x, y);
			} else if (code <= 306) {
				this.drawFrame(SlotStore.getSubItem(4), code - 267, x, y);
			} else {
				this.drawFrame(SlotStore.getSubItem(5), code - 307, x, y);
			}

		}
	}

	public static final int classifyCode(int code) {
		return code == 249 ? 6 : (code == -1 ? 0 : 16);
	}

	private void drawFrame(GraphicsContext source, int frameIndex, int x, int y) {
		// Each frame takes six shorts: source x, source y, width, height; the last two are not
		// read here.
		int pos = frameIndex * 6;
		int sx = source.frameTable[pos++];
		int sy = source.frameTable[pos++];
		int oldClipX = graphics.getClipX();
		int oldClipY = graphics.getClipY();
		int oldClipW = graphics.getClipWidth();
		int oldClipH = graphics.getClipHeight();
		int frameW =source.frameTable[pos++];
		int frameH = source.frameTable[pos];
		if (x + frameW >= oldClipX && y + frameH >= oldClipY && x <= oldClipX + oldClipW && y <= oldClipY + oldClipH) {
			if (oldClipX + oldClipW < x + frameW) {
				frameW = oldClipX + oldClipW - x;
			}

			if (oldClipY + oldClipH < y + frameH) {
				frameH = oldClipY + oldClipH - y;
			}

			// Left or top clipping moves the source origin by the same amount; with clip x 10,
			// frame x 4, width 20 and source x 40, the frame becomes x 10, width 14, source x 46.
			if (oldClipX > x) {
				int deltaX;
				frameW -= deltaX = oldClipX - x;
				x = oldClipX;
				sx += deltaX;
			}

			if (oldClipY > y) {
				int deltaY;
				frameH -= deltaY = oldClipY - y;
				y = oldClipY;
				sy += deltaY;
			}

			graphics.setClip(x, y, frameW, frameH);
			// Anchor 20 is TOP | LEFT, so the sheet's pixel (sx, sy) lands at (x, y).
			graphics.drawImage(source.image, x - sx, y - sy, 20);
			graphics.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
		}
	}
}
