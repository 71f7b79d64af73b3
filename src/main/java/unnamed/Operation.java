package unnamed;

import java.util.Vector;

/**
 * One row of a screen: a key (identity used for selection and dispatch), an action code, an
 * ordered list of parts (glyph icons and text runs, each run with a font index 0..5 and a colour
 * index) and one payload. Parts are laid out left to right and text wraps at the row width.
 */
public final class Operation {
  /** Key of the row; null for rows without one. */
  public String label;
  /** Action code (also the row kind: 2 check box, 4 text item, 9 choice/option, 15 edit field); 200 = none. */
  public int type;
  public Object data;
  public boolean highlighted;
  public boolean activatable;
  /** Layout width; the natural single-line width until setWidth is called. */
  public int width;

  private final boolean selectable;
  /** Integer glyph codes and Object[] {String text, Integer font, Integer colour}. */
  private final Vector parts = new Vector();
  private int height = -1;

  public Operation(int type, String label) {
    this.type = type;
    this.label = label;
    this.selectable = true;
  }

  private Operation() {
    this.type = 200;
    this.selectable = false;
  }

  /** A row that cannot be selected (info line). */
  public static final Operation create() {
    return new Operation();
  }

  /** A selectable row with a key and no action code. */
  public static final Operation create(String label) {
    return new Operation(200, label);
  }

  /** Appends a text run in a font and a colour index. */
  public final Operation appendText(String text, int font, int colour) {
    if (text != null) {
      parts.addElement(new Object[] { text, AppController.boxInt(font), AppController.boxInt(colour) });
      changed();
    }
    return this;
  }

  /** Appends plain text (font 0, colour 0). */
  public final Operation setLabel(String text) {
    return appendText(text, 0, 0);
  }

  /** Appends a glyph icon; -1 takes no room. */
  public final Operation setIcon(int code) {
    parts.addElement(AppController.boxInt(code));
    changed();
    return this;
  }

  public final Operation appendCode(int code, String text, int font, int colour) {
    return setIcon(code).appendText(text, font, colour);
  }

  /** Removes every part. */
  public final Operation reset() {
    parts.removeAllElements();
    changed();
    return this;
  }

  /** Shows a row that has no value: an empty text. */
  public final Operation markEmpty() {
    return appendText(SlotStore.getString(901), 1, 7);
  }

  /**
   * A choice row: the key, the chosen option and the drop-down arrow; data becomes {Integer
   * index, String[] options}. The options Vector goes back to the pool.
   */
  public final Operation withItems(Vector options, int index, String key) {
    String[] list = new String[options.size()];
    options.copyInto(list);
    SplashCanvas.releaseVector(options);
    if (index < 0 || index >= list.length) index = 0;
    reset().setLabel(ArrayUtil.normalize(key));
    if (list.length > 0) appendText(list[index], 1, 7);
    setIcon(249);
    this.data = new Object[] { AppController.boxInt(index), list };
    return this;
  }

  public final boolean isSelectable() {
    return selectable;
  }

  public final void setWidth(int width) {
    this.width = width;
    this.height = -1;
  }

  /** Width of all parts on one line. */
  public final int getRequiredWidth() {
    int w = 0;
    for (int i = 0, n = parts.size(); i < n; i++) {
      Object p = parts.elementAt(i);
      if (p instanceof Integer) {
        w += GraphicsContext.classifyCode(((Integer) p).intValue());
      } else {
        Object[] run = (Object[]) p;
        w += font(run).measureText((String) run[0]);
      }
    }
    return w;
  }

  public final int getHeight() {
    if (height < 0) height = layout(null, 0, 0, width);
    return height;
  }

  /** Draws the parts with the row's top left corner at (x, y); w <= 0 keeps the row width. */
  public final void draw(GraphicsContext g, int x, int y, int w) {
    layout(g, x, y, w > 0 ? w : width);
  }

  private void changed() {
    this.width = getRequiredWidth();
    this.height = -1;
  }

  private static GraphicsContext font(Object[] run) {
    return SlotStore.getItem(((Integer) run[1]).intValue());
  }

  /**
   * Lays the parts out in lines of width w (no wrapping when w <= 0) and draws them when g is not
   * null. Every line is as high as the tallest font of the row, or 16 px when the row has icons;
   * icons and texts are centred in it. Returns the height of all lines.
   */
  private int layout(GraphicsContext g, int x0, int y0, int w) {
    int n = parts.size();
    int lineH = 0;
    boolean icons = false;
    for (int i = 0; i < n; i++) {
      Object p = parts.elementAt(i);
      if (p instanceof Integer) {
        icons = true;
      } else {
        lineH = ArrayUtil.max(lineH, SlotStore.getLineHeight(((Integer) ((Object[]) p)[1]).intValue()));
      }
    }
    if (icons) lineH = ArrayUtil.max(lineH, 16);
    if (n == 0) return 0;
    int x = 0, y = 0;
    for (int i = 0; i < n; i++) {
      Object p = parts.elementAt(i);
      if (p instanceof Integer) {
        int code = ((Integer) p).intValue();
        int cw = GraphicsContext.classifyCode(code);
        if (w > 0 && x > 0 && x + cw > w) {
          x = 0;
          y += lineH;
        }
        if (g != null && code >= 0) g.drawCode(code, x0 + x, y0 + y + ((lineH - 16) >> 1));
        x += cw;
        continue;
      }
      Object[] run = (Object[]) p;
      String text = (String) run[0];
      GraphicsContext f = font(run);
      int fh = SlotStore.getLineHeight(((Integer) run[1]).intValue());
      if (g != null) {
        g.setFont(f);
        g.setColorIndex(((Integer) run[2]).intValue());
      }
      int start = 0, len = text.length();
      while (start < len) {
        int end = start;
        int fit = start;
        // Takes whole words while they fit; a line break ends the line.
        while (end < len && text.charAt(end) != '\n') {
          int next = end;
          while (next < len && text.charAt(next) != ' ' && text.charAt(next) != '\n') next++;
          if (next < len && text.charAt(next) == ' ') next++;
          if (w > 0 && x + f.measureSubstring(text, start, next - start) > w) break;
          end = next;
          fit = end;
        }
        if (fit == start && (end >= len || text.charAt(end) != '\n')) {
          if (x > 0 && w > 0) {
            // Nothing fits after the parts already on this line: start a new one.
            x = 0;
            y += lineH;
            continue;
          }
          // A word wider than the line is cut where the width ends.
          fit = start + 1;
          while (w > 0 && fit < len && f.measureSubstring(text, start, fit + 1 - start) <= w) fit++;
          if (w <= 0) fit = len;
        }
        if (g != null && fit > start) g.drawText(text.substring(start, fit), x0 + x, y0 + y + ((lineH - fh) >> 1), 20);
        x += f.measureSubstring(text, start, fit - start);
        start = fit;
        if (start < len && text.charAt(start) == '\n') {
          start++;
          x = 0;
          y += lineH;
        } else if (start < len) {
          x = 0;
          y += lineH;
        }
      }
    }
    return y + lineH;
  }
}
