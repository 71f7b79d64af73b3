package unnamed;

/** One tab of the tab bar (list 1138) that screens of mode 1 draw: a glyph and a text. */
public final class Tab {
  public int x;
  public int width;
  public int icon;
  public String text;
}
