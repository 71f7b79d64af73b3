/*
 * Lays out, scrolls and paints a list of Operation rows inside a bordered rectangle, either one
 * full-width row per line (layoutMode 0) or flowing left to right with wrapping. add places each
 * row, records its offsets in the parallel position vectors, grows contentHeight and sizes the
 * scroll bar thumb. recalculate derives the header, scroll bar and content geometry from width,
 * height and header, and runs again whenever one of those changes. The key handlers change
 * selectedIndex or scrollOffset and mostly end in clampScroll; paint then reads the same state to
 * draw. With selection off and mode 9, type-9 option rows carry their own highlighted flag,
 * tracked through focusIndex and focusDirection, and code 6 turns the arrow keys into pan calls.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A scrollable list of Operation items with an optional header, a scroll bar and tab, footer or
 * banner overlays. items, itemXs and itemYs are parallel vectors and must always have the same
 * length and order.
 */
public final class RecordWriter {
  /**
   * Screen mode: paint draws the tab bar when it is 1, value 9 switches unfocusable lists to
   * option-row highlighting, and createTitleMenu sets 2.
   */
  private int mode;
  private boolean noWrap;

  /**
   * Outer size in pixels, including the one-pixel border that paint draws inside it.
   */
  private int width, height;
  /**
   * Behaviour code: 6 sends the arrow keys to MenuEntry pan calls and paints a shade over the
   * content, and 4 paints the progress banner. The default constructor sets 63 and resetCode sets
   * 39.
   */
  public int code;
  /**
   * 0 stacks full-width rows; 2 makes paint skip the body; any other value flows rows side by
   * side.
   */
  private int layoutMode;

  private Vector items;
  /**
   * The offsets in itemXs and itemYs are boxed Integers relative to the content area's top-left
   * corner, before scrollOffset is subtracted.
   */
  private Vector itemXs;
  private Vector itemYs;

  /**
   * In layoutMode 0 this is the sum of all row heights; in flow layout it is the bottom of the
   * most recently added row.
   */
  private int contentHeight;
  /**
   * When true, selectedIndex drives navigation and highlighting; when false, the arrow keys scroll
   * the view or, in mode 9, move option highlights.
   */
  private boolean focusable;

  public int specId;
  /**
   * Number of pixels the content is scrolled up; paint subtracts it from every row's y. The
   * navigation methods clamp it to at least 0.
   */
  public int scrollOffset;

  /**
   * Stays -1 until add meets the first selectable row of a focusable list.
   */
  public int selectedIndex;

  /**
   * Derived by recalculate: contentTop is the content's y inside the box and rowWidth is the width
   * available to rows.
   */
  private int contentTop, scrollBarY, rowWidth;
  /**
   * Height of the visible content window. Every scroll limit compares against it.
   */
  private int viewHeight;
  /**
   * Screen position of the box; set only through setPosition and added to every coordinate in
   * paint.
   */
  private int originX;
  public int originY;

  private int headerHeight, headerWidth;
  private Operation header;

  /**
   * thumbLength is computed in add, not in recalculate.
   */
  private int scrollBarX, scrollBarWidth, scrollBarHeight;
  private boolean scrollBarVisible;
  private int thumbLength;
  /**
   * Horizontal inset of the rows and of the shade or banner clip from originX.
   */
  private static int LEFT_PADDING = 2;

  public String leftLabel;
  public String rightLabel;
  /**
   * When set, pressLeft pops the screen instead of moving the selection.
   */
  public boolean fullScreen;
  /**
   * Twice the wider soft-key label, set in setSoftKeys.
   */
  private int labelsWidth;

  /**
   * Index of the option row most recently highlighted in mode 9. Any value of at least size(),
   * such as the 1000000 set in scrollToLatest, means none.
   */
  private int focusIndex;
  /**
   * Last mode 9 move: 1 after up, 2 after down.
   */
  private int focusDirection;

  public int getSpecId() { return this.specId; }
  public int getViewHeight() { return this.viewHeight; }

  /**
   * Acquires the three parallel vectors, then runs recalculate while header is still null, so
   * headerHeight starts at 0.
   */
  private RecordWriter(int layoutMode, int code, int width, int height) {
    this.items = SplashCanvas.acquireVector();
    this.itemXs = SplashCanvas.acquireVector();
    this.itemYs = SplashCanvas.acquireVector();

    this.layoutMode = layoutMode;
    this.width = width;
    this.height = height;
    this.code = code;
    this.selectedIndex = -1;
    this.recalculate();
  }

  /**
   * focusable is assigned after the delegated constructor runs; it does not affect geometry, so no
   * further recalculate is needed.
   */
  public RecordWriter(int layoutMode, int code, int width, int height, boolean focusable) {
    this(layoutMode, code, width, height);
    this.focusable = focusable;
  }

  /**
   * Turns selection tracking off: focusable false hides the getSelectedKey, getSelectedAction and getSelectedRow
   * results and the selection highlight.
   */
  public final RecordWriter withoutSelection() {
    this.focusable = false;
    return this;
  }

  /**
   * Sets noWrap, which stops up and down navigation from wrapping between the ends of the list.
   */
  public final RecordWriter withoutWrap() {
    this.noWrap = true;
    return this;
  }

  /**
   * layoutMode 2 here means paint draws no body, only the tab bar or the code-driven overlays.
   */
  public RecordWriter() {
    this.layoutMode = 2;
    this.code = 63;
  }

  /**
   * Example: width 120 and height 100 with no header give headerWidth 118, scrollBarX 114,
   * scrollBarY 1, scrollBarHeight 96-1+3=98, contentTop 2, rowWidth 111 and viewHeight 96. A
   * header 14 px tall makes headerHeight 16, scrollBarY 17, scrollBarHeight 82, contentTop 18 and
   * viewHeight 80.
   */
  private void recalculate() {
    int adjustedWidth = this.width - 4;
    int adjustedHeight = this.height - 4;
    this.headerWidth = this.width - 2;
    this.headerHeight = (this.header != null) ? this.header.getHeight() + 2 : 0;
    this.scrollBarWidth = 5;
    this.scrollBarX = this.width - this.scrollBarWidth - 1;
    this.scrollBarY = 1 + this.headerHeight;
    this.scrollBarHeight = adjustedHeight - this.scrollBarY + 3;
    this.contentTop = this.scrollBarY + 1;
    this.rowWidth = adjustedWidth - this.scrollBarWidth;
    this.viewHeight = this.scrollBarHeight - 2;
  }

  public final int size() {
    return this.items.size();
  }

  /**
   * Returns the selected row's label, or null when selection is off, the list is empty or nothing
   * is selected yet.
   */
  public final String getSelectedKey() {
    return this.focusable && this.items.size() > 0 && this.selectedIndex >= 0
      ? this.getItem(this.selectedIndex).label
      : null;
  }

  /**
   * Returns 200 when nothing is selected, as in a focusable list whose selectedIndex is still -1.
   */
  public final int getSelectedAction() {
    return this.focusable && this.items.size() > 0 && this.selectedIndex >= 0
      ? this.getItem(this.selectedIndex).type
      : 200;
  }

  /**
   * No index check is needed: getItem returns null for -1, so an unselected list also yields null.
   */
  public final Operation getSelectedRow() {
    return this.focusable && this.items.size() > 0
      ? this.getItem(this.selectedIndex)
      : null;
  }

  /**
   * findActiveOption returns size()+1 when no highlighted option row is fully in view, so the
   * bound test turns that case into null. Outside mode 9 the result is always null.
   */
  public final Operation getFocusedItem() {
    int focusedIdx = this.findActiveOption();
    return this.mode == 9 ? (focusedIdx < this.items.size() ? this.getItem(focusedIdx) : null) : null;
  }

  /**
   * The header is built from string 900 followed by the icon and text, in font 1 and colour 0. The
   * recalculate call moves the content area down by the header's height. Call this before adding
   * rows, because add computes thumbLength and scrollBarVisible from the viewHeight in force at
   * that moment.
   */
  public final RecordWriter setTitle(int iconId, String text) {
    int font = 1;
    int colour = 0;
    this.header = Operation.create().appendText(SlotStore.getString(900), font, colour).appendCode(iconId, text, font, colour);
    this.recalculate();
    return this;
  }

  /**
   * In flow layout a row goes right of the previous one, with a 4 px gap. It moves to a new line
   * when it starts past x 0 and x + width + 4 reaches rowWidth. Example with rowWidth 111 and rows
   * 50 wide: the second row goes at x 54 (54+54=108 < 111). The third would start at x 108, but
   * 108+54=162, so it wraps to x 0. The new line's y is the previous row's y plus that row's
   * height only.
   */
  public final RecordWriter add(Operation item) {
    int itemX = 0;
    int itemYPos = 0;
    int lastIndex = this.items.size() - 1;

    int gap = 4;
    int totalExtra = item.width + gap;

    if (this.layoutMode == 0) {
      // In list layout every row is stretched to rowWidth and stacked directly below the previous
      // one.
      item.setWidth(this.rowWidth);
      this.items.addElement(item);
      this.itemXs.addElement(AppController.boxInt(0));
      this.itemYs.addElement(AppController.boxInt(this.contentHeight));
      this.contentHeight += item.getHeight();
    } else {
      if (this.items.size() > 0) {
        Operation lastItem = this.getItem(lastIndex);
        itemX = this.getItemX(lastIndex) + lastItem.width + gap;
        itemYPos = this.getItemY(lastIndex);
      }

      // The itemX > 0 test lets a row wider than rowWidth sit alone at x 0 instead of wrapping
      // repeatedly.
      if (itemX > 0 && itemX + totalExtra >= this.rowWidth) {
        itemX = 0;
        Operation lastItem = this.getItem(lastIndex);
        itemYPos = this.getItemY(lastIndex) + lastItem.getHeight();
      }

      this.items.addElement(item);
      this.itemXs.addElement(AppController.boxInt(itemX));
      this.itemYs.addElement(AppController.boxInt(itemYPos));
      this.contentHeight = itemYPos + item.getHeight();
    }

    // The thumb is the track minus 4 px, scaled by viewHeight/contentHeight. Example: track 82,
    // view 80 and content 160 give (82-4)*80/160 = 39 px.
    if (this.contentHeight > 0 && this.contentHeight > this.viewHeight) {
      int scrollBarThumbHeight = (this.scrollBarHeight - gap) * this.viewHeight / this.contentHeight;
      this.thumbLength = scrollBarThumbHeight;
      this.scrollBarVisible = true;
    } else {
      this.scrollBarVisible = false;
    }

    // Only the first selectable row is selected automatically; later rows leave the selection
    // alone.
    if (this.focusable && this.selectedIndex < 0 && item.isSelectable()) {
      this.selectedIndex = this.items.size() - 1;
    }

    return this;
  }

  public final RecordWriter prepare() {
    // Adjust height if content is shorter than view
    if (this.viewHeight - this.contentHeight > 5 && this.layoutMode == 0) {
      // Example: viewHeight 96, contentHeight 40 and no header set height 44. After recalculate,
      // viewHeight becomes exactly 40, so the box hugs its rows.
      int contentHeight = this.contentHeight;
      int borderPx = 2 * 2;
      this.height = this.headerHeight + contentHeight + borderPx;
      this.recalculate();
    }
    // Find the widest item
    int maxWidth = 0;
    Enumeration list = this.items.elements();
    while (list.hasMoreElements()) {
      Operation item = (Operation)list.nextElement();
      int itemWidth = item.getRequiredWidth();
      if (maxWidth < itemWidth) {
        maxWidth = itemWidth;
      }
    }
    // Shrink width to the widest item plus padding
    int requiredWidth = maxWidth + 16;
    if (requiredWidth < this.width) {
      this.width = requiredWidth;
    }

    // Runs again because the width may have changed, which moves scrollBarX and shrinks rowWidth.
    this.recalculate();
    return this;
  }

  /**
   * Draws the body unless layoutMode is 2, then the tab bar in mode 1 and the footer or banner
   * chosen by code. isTop picks the fill colour and enables the soft-key line. paint
   * changes the clip and leaves it changed.
   */
  public final void paint(GraphicsContext graphics, boolean isTop) {
    if (this.layoutMode != 2) {
      // Colour index 1 fills the topmost box and index 2 fills boxes beneath it.
      int selectedFillColor = isTop ? 1 : 2;
      int x = this.originX;
      int y = this.originY;
      int width = this.width;
      int height = this.height;
      int borderColor = 16;

      Graphics canvas = graphics.graphics;
      graphics.setColorIndex(selectedFillColor);
      canvas.fillRect(x, y, width, height);
      graphics.setColorIndex(borderColor);
      // The border uses width-1 and height-1 so that its right and bottom edges stay inside the
      // filled area.
      canvas.drawRect(x, y, width - 1, height - 1);

      // draw header
      if (this.header != null) {
        int headerX = this.originX + 1;
        int headerY = this.originY + 1;
        graphics.setClip(headerX, headerY, this.headerWidth, this.headerHeight);
        int titleBarColor = SlotStore.getInt(72);
        // The value in slot 72 offsets two colour tables, giving the header's background and text
        // colours.
        int backgroundColor = SlotStore.getInt(4247 + titleBarColor);
        int textColor = SlotStore.getInt(4282 + titleBarColor);
        // When the two colours differ, the header is a vertical gradient from near white down to
        // the background. Each channel is 255 - row*(255-c)/headerHeight; with headerHeight 16 and
        // a red of 0, row 8 gets 255-127 = 128.
        if (backgroundColor != textColor) {
          for (int row = 1; row < this.headerHeight; row++) {
            int red = 255 - row * (255 - (backgroundColor >> 16)) / this.headerHeight;
            int green = 255 - row * (255 - (backgroundColor >> 8 & 255)) / this.headerHeight;
            int blue = 255 - row * (255 - (backgroundColor & 255)) / this.headerHeight;
            graphics.setColor(red << 16 | green << 8 | blue);
            // A rectangle of height 0 draws a single pixel line, one per gradient row.
            graphics.drawRect(headerX, headerY + row, this.headerWidth, 0);
          }
        } else {
          graphics.setColor(backgroundColor);
          graphics.fillRect(headerX, headerY, this.headerWidth, this.headerHeight);
        }
        this.header.draw(graphics, headerX, headerY, 0);
      }
      // draw items
      int itemOffsetX = this.originX + LEFT_PADDING;
      int itemOffsetY = this.originY + this.contentTop;
      int scrollBarShift = 5;

      // Rows may also use the 5 px strip that the scroll bar would occupy when the bar is hidden.
      int paddingOffset = this.scrollBarWidth > 0 && this.scrollBarVisible ? this.rowWidth : this.rowWidth + scrollBarShift;

      // Clipping to the content window cuts off rows that are only partly scrolled into view.
      graphics.setClip(itemOffsetX, itemOffsetY, paddingOffset, this.viewHeight);

      int padding = 4;
      int itemCount = this.items.size();
      // add never places a row above the previous one, so y is non-decreasing. Once a row starts
      // below the window, every later row does too, and the loop can stop.
      for (int index = 0; index < itemCount; index++) {
        int itemX = this.getItemX(index);
        int itemY = this.getItemY(index);

        if (itemY - this.scrollOffset > this.viewHeight) {
          break;
        }

        Operation currentItem = this.getItem(index);
        int itemWidth = currentItem.width + padding;
        int itemHeight = currentItem.getHeight();

        // Rows that end above the window are skipped, but the loop carries on to reach the visible
        // ones.
        if (itemY + itemHeight >= this.scrollOffset) {
          // The selection fill spans the full clip width in list layout, and only the row's width
          // plus 4 in flow layout.
          if (this.focusable && index == this.selectedIndex) {
            graphics.setColorIndex(13);
            graphics.fillRect(itemOffsetX + itemX, itemOffsetY + itemY - this.scrollOffset,
              this.layoutMode == 0 ? paddingOffset : itemWidth, itemHeight);
          }

          // In mode 9, option rows with highlighted set get the same fill as the selection.
          if (currentItem.type == 9 && currentItem.highlighted) {
            graphics.setColorIndex(13);
            graphics.fillRect(itemOffsetX + itemX, itemOffsetY + itemY - this.scrollOffset,
              this.layoutMode == 0 ? paddingOffset : itemWidth, itemHeight);
          }

          currentItem.draw(graphics, itemOffsetX + itemX, itemOffsetY + itemY - this.scrollOffset, paddingOffset);
        }
      }
      // draw scrollbar
      if (this.scrollBarWidth > 0 && this.scrollBarVisible) {
        int scrollBarX0 = this.originX + this.scrollBarX;
        int scrollBarY0 = this.originY + this.scrollBarY;
        int thumbX = this.scrollBarWidth;
        int scrollBarWidth = thumbX + scrollBarShift;
        int scrollBarHeight = this.scrollBarHeight + 4;
        graphics.setClip(scrollBarX0, scrollBarY0, scrollBarWidth, scrollBarHeight);
        int thumbColor = 16;
        graphics.setColorIndex(thumbColor);
        int thumbHeight = this.scrollBarHeight;
        int thumbPadding = 4;
        int scrollThumbOffset = this.scrollOffset;
        int thumbPosition = thumbHeight - thumbPadding;
        // Example: track 82, scrollOffset 40, content 160 and thumbLength 39 give 78*40/160 = 19.
        // That is capped at 78-39 = 39, so the thumb sits 19 px below the bar top and is filled
        // 39+5 = 44 px tall.
        int thumbOffsetY = thumbPosition * scrollThumbOffset / this.contentHeight;
        int thumbBottom = this.scrollBarHeight - thumbPadding;
        int thumbHeightWithPadding = this.thumbLength;
        int thumbAnimY = 1 + thumbPadding;
        int thumbYOffset = scrollBarY0 + thumbAnimY + ArrayUtil.min(thumbOffsetY, thumbBottom - thumbHeightWithPadding) - thumbAnimY;
        thumbX = this.scrollBarWidth;
        int thumbWidth = thumbX - 1;
        int thumbHeightWithSpace = this.thumbLength + 5;
        graphics.fillRect(scrollBarX0 + 1, thumbYOffset, thumbWidth, thumbHeightWithSpace);
        int scrollBarTopY = scrollBarY0 - 1;
        // The outline starts one pixel above the bar's top so that it frames the thumb fill.
        graphics.drawRect(scrollBarX0, scrollBarTopY, this.scrollBarWidth, this.scrollBarHeight + 1);
      }

      // Soft-key labels are drawn only for the topmost box, and only while flag 71 is set.
      if (isTop && SlotStore.getBool(71)) {
        int screenWidth = SlotStore.getInt(1382);
        int screenHeight = SlotStore.getFreeSpace();
        // Widens the clip past the screen so soft-key text at the screen's bottom edge is not cut
        // off.
        graphics.setClip(0, 0, screenWidth, screenHeight + 1000);
        graphics.setFont(SlotStore.getItem(0));
        graphics.setColorIndex(15);
        if (this.leftLabel != null) {
          int titleY = screenHeight;
          int titleXStart = 1;
          // 20 matches MIDP Graphics TOP|LEFT; the right label uses 24 (TOP|RIGHT) and the status
          // text uses 17 (TOP|HCENTER). The labels hang below y = screenHeight.
          int textAnchor = 20;
          graphics.drawText(this.leftLabel, titleXStart, titleY, textAnchor);
        }
        if (this.rightLabel != null) {
          int subtitleY = screenHeight;
          int subtitleXOffset = 1;
          int subtitleXPos = screenWidth - subtitleXOffset;
          int subtitleAnchor = 24;
          graphics.drawText(this.rightLabel, subtitleXPos, subtitleY, subtitleAnchor);
        }
        if (SlotStore.getBool(63)) {
          int statusXPos = SlotStore.getInt(1312);
          // The centred status text is drawn only if it still fits beside the label width measured
          // in setSoftKeys.
          if (statusXPos + this.labelsWidth < screenWidth - 6) {
            int statusX = screenWidth >> 1;
            int statusY = screenHeight;
            int statusAnchor = 17;
            graphics.drawText(SlotStore.getString(1146), statusX, statusY, statusAnchor);
          }
        }
      }
    }
    // draw tab bar
    if (this.mode == 1) {
      int xPadding = 4;
      int tabMargin = 2;
      int highlightColor = 1;
      int normalColor = 17;
      int tabBorderColor = 16;

      Vector tabs = SlotStore.getVector(1138);
      int tabCount = tabs.size();

      graphics.setFont(SlotStore.getItem(1));
      int activeTabIndex = SlotStore.getInt(1296);

      for (int i = 0; i < tabCount; i++) {
        Tab tab = (Tab)tabs.elementAt(i);
        // Flag 1295 shows every tab as inactive.
        boolean isActive = i == activeTabIndex && !SlotStore.getBool(1295);

        GraphicsContext canvas = graphics;
        int padding = xPadding * 2 - 1;
        // Example: a line height of 12 gives tabHeight 12+7 = 19, and the outline is clipped to 17
        // rows starting at y 2.
        int tabHeight = SlotStore.getLineHeight(1) + padding;

        canvas.setColorIndex(tabBorderColor);
        canvas.setClip(tab.x, tabMargin, tab.width, tabHeight - tabMargin);
        canvas.drawLine(tab.x, tabHeight, tab.x, 6);
        // The diagonal cuts the tab's top-left corner, running 4 px right and 4 px up from y 6.
        canvas.drawLine(tab.x, 6, tab.x + xPadding, tabMargin);
        canvas.drawLine(tab.x + xPadding, tabMargin, tab.x + tab.width - tabMargin, tabMargin);
        canvas.drawLine(tab.x + tab.width - tabMargin, tabMargin, tab.x + tab.width - tabMargin, tabHeight);

        canvas.setColorIndex(isActive ? highlightColor : normalColor);

        int fillStartY = 3;
        // An active tab fills one row further down than an inactive one.
        int fillEndY = isActive ? tabHeight : tabHeight - 1;

        for (int lineY = fillStartY; lineY < fillEndY; lineY++) {
          // The indent follows the cut corner: rows 3, 4 and 5 start 3, 2 and 1 px in.
          int indent = lineY < 6 ? 6 - lineY : 0;
          canvas.drawLine(tab.x + 1 + indent, lineY, tab.x + tab.width - 3, lineY);
        }

        canvas.drawCode(tab.icon, tab.x + xPadding, xPadding + ScreenStack.iconOffsetY());
        canvas.setColorIndex(0);
        // The text clip stops 3 px short of the tab's right edge, so long text cannot overwrite
        // the border.
        canvas.setClip(tab.x, tabMargin, tab.width - 3, tabHeight - tabMargin);

        // Text starts 22 px into the tab, after the icon drawn 4 px in.
        int iconX = tab.x + 6 + 16;
        canvas.drawText(tab.text, iconX, xPadding, 20);
      }
    }

    if (this.code == 6) {
      // With code 6, MapController.drawShade paints over the content window clipped at
      // LEFT_PADDING.
      int footerY = this.originY + this.contentTop;
      graphics.setClip(LEFT_PADDING + this.originX, footerY, this.width, this.viewHeight);
      MapController.drawShade(graphics, footerY);
    } else {
      if (this.code == 4) {
        int viewLeft = LEFT_PADDING + this.originX;
        int viewY = this.originY + this.contentTop;
        graphics.setClip(viewLeft, viewY, this.width, this.viewHeight);

        int bannerHeight = SlotStore.getInt(1297);
        // The banner is drawn only while slot 1297 holds a positive height. It sits on the bottom
        // edge of the free space, framed by a colour-16 border one pixel wide.
        if (bannerHeight > 0) {
          graphics.setFont(SlotStore.getItem(0));
          int canvasW = SlotStore.getInt(1382);
          int canvasH = SlotStore.getFreeSpace() - 1;
          graphics.setClip(0, canvasH - bannerHeight - 1, canvasW, bannerHeight + 1);

          int bannerBgColor = 16;
          graphics.setColorIndex(bannerBgColor);
          graphics.fillRect(0, canvasH - bannerHeight - 1, SlotStore.getInt(1382), bannerHeight + 1);
          graphics.setClip(1, canvasH - bannerHeight, SlotStore.getInt(1382) - 2, bannerHeight);

          int textColor = 1;
          graphics.setColorIndex(textColor);
          // The oversized rectangle simply fills the whole inner clip with colour 1.
          graphics.fillRect(0, 0, 1000, 1000);

          int lineHeight = SlotStore.getInt(1315);
          Vector entries = SlotStore.getVector(1139);

          // Entries are drawn from last to first, starting on the bottom line and moving up
          // max(lineHeight, 16) px after each one.
          for (int i = entries.size() - 1; i >= 0; i--) {
            ContactListBase node = (ContactListBase)entries.elementAt(i);
            int nameY = canvasH;

            int barHeight = ArrayUtil.max(lineHeight, 16);
            graphics.setColorIndex(13);
            int barY = canvasH - lineHeight;
            // progress is a percentage: 50 on a 240 px canvas fills 50*238/100 = 119 px.
            int barWidth = node.progress * (SlotStore.getInt(1382) - 2) / 100;
            graphics.fillRect(1, barY, barWidth, barHeight);

            int kindCode = node.getStatusIcon();
            graphics.drawCode(kindCode, 3, canvasH - lineHeight + ScreenStack.iconOffsetY());

            graphics.setColorIndex(0);
            // 36 matches MIDP BOTTOM|LEFT, so the "login progress%" text sits on the line's bottom
            // at x 21, to the right of the icon drawn at x 3.
            graphics.drawText(SplashCanvas.releaseStringBuffer(SplashCanvas.acquireStringBuffer().append(node.login).append(' ').append(node.progress).append('%')), 21, nameY, 36);

            canvasH = canvasH - ArrayUtil.max(lineHeight, 16);
          }
        }
      }
    }
  }

  /**
   * With fullScreen set, up dismisses the menu; code 6 forwards the key; flow layout moves the
   * selection back one, wrapping to the end. Adding size()-1 before the modulo keeps the index
   * non-negative.
   */
  public final void pressLeft() {
    if (this.fullScreen) {
      MenuEntry.popScreen();
    } else if (this.code == 6) {
      MenuEntry.panWest();
    } else {
      if (this.layoutMode == 1) {
        // Example: with 5 rows, index 0 becomes (0+4)%5 = 4.
        this.selectedIndex += this.items.size() - 1;
        this.selectedIndex %= this.items.size();
        this.clampScroll();
      }
    }
  }

  /**
   * An activatable selected row takes priority and is handed to MenuEntry.handleSelect. Otherwise
   * code 6 pans east, and layoutMode 1 advances the selection with wrap-around: with 5 rows, index
   * 4 becomes (4+6)%5 = 0.
   */
  public final void pressRight() {
    Operation selected = getSelectedRow();
    if (null != selected && selected.activatable) {
      MenuEntry.handleSelect();
    } else if (this.code == 6) {
      MenuEntry.panEast();
    } else {
      if (this.layoutMode == 1) {
        this.selectedIndex += this.items.size() + 1;
        this.selectedIndex %= this.items.size();
        this.clampScroll();
      }
    }
  }

  /**
   * Only layoutMode 0 scrolls; other layouts just pass through clampScroll. A focusable list also
   * selects the first visible row, and if that row fits in the window but begins above the offset,
   * the view snaps to its top. The return value is always 0.
   */
  public final int pageUp() {
    if (this.items.size() == 0) {
      return 0;
    }

    if (this.layoutMode == 0) {
      if (!this.focusable) {
        this.scrollOffset -= this.viewHeight;
        if (this.scrollOffset < 0) {
          this.scrollOffset = 0;
        }
      } else {
        this.scrollOffset -= this.viewHeight;
        if (this.scrollOffset < 0) {
          this.scrollOffset = 0;
        }

        this.selectedIndex = this.findFirstVisible();
        Operation item = this.getItem(this.selectedIndex);
        int itemHeight = item.getHeight();
        int itemY = this.getItemY(this.selectedIndex);
        if (itemHeight < this.viewHeight && this.scrollOffset > itemY) {
          this.scrollOffset = itemY;
        }
      }
    }

    this.clampScroll();
    return 0;
  }

  /**
   * In a focusable list the offset is capped where the last row's bottom meets the window's
   * bottom. Example: last row at y 150 and 20 tall with viewHeight 80 caps it at 90. The last
   * visible row then becomes selected.
   */
  public final int pageDown() {
    int itemCount = this.items.size();
    if (itemCount == 0) {
      return 0;
    }

    if (this.layoutMode == 0) {
      this.findLastVisible();
      if (!this.focusable) {
        this.scrollOffset += this.viewHeight;
        // The cap is contentHeight - viewHeight; that value is negative when the content fits,
        // hence the reset to 0.
        this.scrollOffset = ArrayUtil.min(this.contentHeight - this.viewHeight, this.scrollOffset);
        if (this.contentHeight < this.viewHeight) {
          this.scrollOffset = 0;
        }
      } else {
        this.scrollOffset += this.viewHeight;
        Operation lastItem = this.getItem(itemCount - 1);
        int lastY = this.getItemY(itemCount - 1);
        int lastHeight = lastItem.getHeight();
        if (this.scrollOffset > lastY + lastHeight - this.viewHeight) {
          this.scrollOffset = lastY + lastHeight - this.viewHeight;
        }

        if (this.scrollOffset < 0) {
          this.scrollOffset = 0;
        }

        this.selectedIndex = this.findLastVisible();
        Operation item = this.getItem(this.selectedIndex);
        int itemHeight = item.getHeight();
        int itemY = this.getItemY(this.selectedIndex);
        if (itemHeight < this.viewHeight && this.scrollOffset > itemY) {
          this.scrollOffset = itemY;
        }
      }
    }

    this.clampScroll();
    return 0;
  }

  /**
   * Selects the first selectable row, or the first row when none is selectable.
   */
  public final int scrollToTop() {
    this.scrollOffset = 0;
    this.selectedIndex = 0;
    if (this.focusable) {
      while (this.selectedIndex < this.items.size() && !this.getItem(this.selectedIndex).isSelectable()) {
        this.selectedIndex++;
      }
      if (this.selectedIndex == this.items.size()) this.selectedIndex = 0;
    }
    this.clampScroll();
    return 0;
  }

  /**
   * A focusable list selects its last row and aligns the content's bottom with the window. An
   * unfocusable list aligns the bottom unless the last row is taller than the window; then that
   * row's top is shown, so it reads from its start.
   */
  public final int scrollToBottom() {
    if (this.focusable) {
      this.selectedIndex = this.items.size() - 1;
      this.scrollOffset = this.contentHeight - this.viewHeight;
      if (this.scrollOffset < 0) {
        this.scrollOffset = 0;
      }
    } else if (this.contentHeight < this.viewHeight) {
      this.scrollOffset = 0;
    } else if (((Operation) this.items.lastElement()).getHeight() < this.viewHeight) {
      this.scrollOffset = this.contentHeight - this.viewHeight;
    } else {
      this.scrollOffset = ((Integer) this.itemYs.lastElement()).intValue();
    }
    this.clampScroll();
    return 0;
  }

  /**
   * In flow layout, moves to the nearest earlier item in the same column. In list layout it first
   * scrolls 20 px to show a partly hidden selection, then steps to the previous selectable row. At
   * the top it scrolls to 0 and then, unless noWrap, wraps to the end. Mode 9 menus move the
   * highlight between option rows fully in view.
   */
  public final void moveSelectionUp() {
    int index;

    if (this.code == 6) {
      MenuEntry.panNorth();
      return;
    }

    if (this.items.size() == 0) {
      return;
    }

    if (this.focusable) {
      if (this.layoutMode != 0) {
        // Flow layout searches backwards for a row at exactly the same x. If none is found, the
        // selection and the scroll are left unchanged.
        int selectedX = this.getItemX(this.selectedIndex);
        for (index = this.selectedIndex - 1; index >= 0; index--) {
          if (this.getItemX(index) == selectedX) {
            this.selectedIndex = index;
            this.clampScroll();
            return;
          }
        }
      } else {
        int itemY = this.getItemY(this.selectedIndex);
        // While the selected row still starts above the window, each press reveals 20 more px of
        // it and keeps the selection.
        if (itemY < this.scrollOffset) {
          this.scrollOffset -= 20;
          return;
        }

        // true when no selectable item lies above the current one
        boolean canScrollUp = true;
        if (this.selectedIndex != 0) {
          for (index = this.selectedIndex - 1; index >= 0; index--) {
            if (this.getItem(index).isSelectable()) {
              canScrollUp = false;
              break;
            }
          }
        }

        if (!canScrollUp) {
          // The empty loop walks back over unselectable rows. The search above found a selectable
          // one, so it stops at a valid index.
          while (--this.selectedIndex >= 0 && !this.getItem(this.selectedIndex).isSelectable()) {
          }
          this.scrollOffset = ArrayUtil.min(this.scrollOffset, this.getItemY(this.selectedIndex));
        } else {
          // At the topmost selectable row the first press shows any rows above it, and only a
          // later press wraps.
          if (this.scrollOffset != 0) {
            this.scrollOffset = 0;
            return;
          }

          if (this.noWrap) {
            return;
          }

          if (this.focusable) {
            // The wrap selects the last row and aligns the content's bottom, as scrollToBottom
            // does.
            this.selectedIndex = this.items.size() - 1;
            this.scrollOffset = this.contentHeight - this.viewHeight;
            if (this.scrollOffset < 0) {
              this.scrollOffset = 0;
            }
          } else {
            if (this.contentHeight < this.viewHeight) {
              this.scrollOffset = 0;
            } else {
              Operation lastItem = (Operation)this.items.lastElement();
              if (lastItem.getHeight() < this.viewHeight) {
                this.scrollOffset = this.contentHeight - this.viewHeight;
              } else {
                this.scrollOffset = ((Integer)this.itemYs.lastElement()).intValue();
              }
            }
          }
        }
      }
    } else {
      if (!this.focusable) {
        // Mode 9 moves the highlight to the nearest unhighlighted option row above, fully in view.
        // When there is none, it scrolls up 20 px instead.
        if (this.mode == 9) {
          index = this.findActiveOption();
          if (index < this.items.size()) {
            ((Operation)this.items.elementAt(index)).highlighted = false;
            int previous = this.findPreviousOption(index);
            if (previous < this.items.size()) {
              ((Operation)this.items.elementAt(previous)).highlighted = true;
              this.focusIndex = previous;
            } else {
              this.scrollOffset -= 20;
              if (this.scrollOffset < 0) {
                this.scrollOffset = 0;
              }
            }
          } else if (this.focusIndex < this.items.size()) {
            // With no highlighted option in view, the remembered row is highlighted again if it is
            // fully in view. After an up move it must also start within 20 px of the window's top;
            // otherwise the nearest option above it is used.
            int target = this.findPreviousOption(this.focusIndex);

            if (this.getItemY(this.focusIndex) > this.scrollOffset
                  && this.getItemY(this.focusIndex) + ((Operation)this.items.elementAt(this.focusIndex)).getHeight() - this.scrollOffset <= this.viewHeight
                  && this.focusDirection != 1) {
              target = this.focusIndex;
            }

            if (this.getItemY(this.focusIndex) > this.scrollOffset
                  && this.getItemY(this.focusIndex) + ((Operation)this.items.elementAt(this.focusIndex)).getHeight() - this.scrollOffset <= this.viewHeight
                  && this.focusDirection == 1
                  && this.getItemY(this.focusIndex) - this.scrollOffset <= 20) {
              target = this.focusIndex;
            }

            if (target < this.items.size()) {
              ((Operation)this.items.elementAt(target)).highlighted = true;
              this.focusIndex = target;
            } else {
              this.scrollOffset -= 20;
              if (this.scrollOffset < 0) {
                this.scrollOffset = 0;
              }
            }
          } else {
            int firstOption = this.findFirstOption();
            if (firstOption < this.items.size()) {
              ((Operation)this.items.elementAt(firstOption)).highlighted = true;
              this.focusIndex = firstOption;
            } else {
              this.scrollOffset -= 20;
              if (this.scrollOffset < 0) {
                this.scrollOffset = 0;
              }
            }
          }
          this.focusDirection = 1;
        } else {
          // An unfocusable list outside mode 9 just scrolls up 20 px, stopping at 0.
          this.scrollOffset -= 20;
          if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
          }
        }
      } else if (!this.isFullyVisible(0)) {
        int lastVisible = this.findLastVisible();
        int firstVisible = this.findFirstVisible();
        if (!this.isFullyVisible(firstVisible)) {
          firstVisible++;
        }
        int target = firstVisible;
        while (target > 0 && this.isFullyVisible(lastVisible)) {
          target--;
          this.scrollOffset = this.getItemY(target);
        }
      }
    }
  }

  // Keeps the selected item inside the visible area.
  public final void clampScroll() {
    if (this.focusable) {
      if (this.items.size() > 0) {
        // A list built shorter than the selection it restores: its last row, as scrollToBottom.
        this.selectedIndex = ArrayUtil.min(this.selectedIndex, this.items.size() - 1);
        int itemHeight = this.getItem(this.selectedIndex).getHeight();
        int itemY = this.getItemY(this.selectedIndex);
        // Example with viewHeight 80: a row at y 100, 20 tall, seen from offset 0 moves the offset
        // to 40, so its bottom meets the window's bottom. A row taller than the window ends up
        // with its bottom aligned.
        if (itemY < this.scrollOffset) {
          this.scrollOffset = itemY;
        }
        if (this.scrollOffset < itemY + itemHeight - this.viewHeight) {
          this.scrollOffset = itemY + itemHeight - this.viewHeight;
        }
        if (this.scrollOffset < 0) {
          this.scrollOffset = 0;
        }
      }
    }
  }

  public final RecordWriter scrollToLatest() {
    // The view goes to the end but never past the top of the second-to-last row. Example: content
    // 300, view 80 and a penultimate row at y 200 give 200, not 220.
    this.scrollOffset = ArrayUtil.max(0, this.contentHeight - this.viewHeight);
    int itemCount = this.items.size();
    if (itemCount > 1) {
      this.scrollOffset = ArrayUtil.min(this.scrollOffset, this.getItemY(itemCount - 2));
    }
    // Mode 9 also highlights findFirstOption's pick, which is the last unhighlighted option row in
    // view, and records a down move.
    if (this.mode == 9) {
      int firstOption = this.findFirstOption();
      if (firstOption < this.items.size()) {
        ((Operation)this.items.elementAt(firstOption)).highlighted = true;
        this.focusIndex = firstOption;
      } else {
        this.focusIndex = 1000000;
      }
      this.focusDirection = 2;
    }
    return this;
  }

  /**
   * Mirrors moveSelectionUp. On the last row, it first scrolls 20 px through any remainder of a
   * tall row; if the view did not move and noWrap is clear, it wraps to the first selectable row.
   */
  public final void moveSelectionDown() {
    if (this.code == 6) {
      MenuEntry.panSouth(this);
      return;
    }

    if (this.items.size() == 0) {
      return;
    }

    if (this.focusable) {
      if (this.layoutMode != 0) {
        // Flow layout searches forward for a row at exactly the same x.
        int selectedX = this.getItemX(this.selectedIndex);
        for (int next = this.selectedIndex + 1; next < this.items.size(); next++) {
          if (this.getItemX(next) == selectedX) {
            this.selectedIndex = next;
            this.clampScroll();
            return;
          }
        }
      } else {
        if (this.selectedIndex < this.items.size() - 1) {
          // With no selectable row after it, the selection stops on the last row, as in
          // scrollToBottom.
          do {
            this.selectedIndex++;
          } while (this.selectedIndex < this.items.size() - 1 && !this.getItem(this.selectedIndex).isSelectable());

          Operation item = this.getItem(this.selectedIndex);
          int itemHeight = item.getHeight();
          int itemY = this.getItemY(this.selectedIndex);

          // If the new row reaches the window's bottom, a row taller than the window is revealed
          // 20 px at a time; otherwise its bottom is aligned. Example: view 80, offset 0 and a row
          // at y 70, 20 tall, give offset 10.
          if (itemY + itemHeight >= this.scrollOffset + this.viewHeight) {
            if (itemHeight > this.viewHeight) {
              this.scrollOffset += 20;
            } else {
              this.scrollOffset = itemY + itemHeight - this.viewHeight;
            }
          }
        } else {
          // The old offset is kept so the code can tell whether the view still moved before
          // deciding to wrap.
          int previousOffset = this.scrollOffset;
          this.scrollOffset += 20;

          Operation lastItem = this.getItem(this.selectedIndex);
          int lastItemHeight = lastItem.getHeight();
          int lastItemY = this.getItemY(this.selectedIndex);

          if (this.scrollOffset > lastItemY + lastItemHeight - this.viewHeight) {
            // Subtracting the excess sets the offset to the limit. Example: offset 110 with limit
            // 100 gives 110 - 10 = 100.
            this.scrollOffset -= this.scrollOffset - (lastItemY + lastItemHeight - this.viewHeight);
          }

          if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
          }

          if (this.scrollOffset == previousOffset && !this.noWrap) {
            // Wrapping repeats scrollToTop's search for the first selectable row.
            this.scrollOffset = 0;
            this.selectedIndex = 0;
            if (this.focusable) {
              while (this.selectedIndex < this.items.size() && !this.getItem(this.selectedIndex).isSelectable()) {
                this.selectedIndex++;
              }
              if (this.selectedIndex == this.items.size()) this.selectedIndex = 0;
            }
          }
        }
      }
    } else {
      int optionIndex;
      Operation row = null;

      // Mode 9 moves the highlight to the first unhighlighted option row below, fully in view.
      // When there is none, it scrolls 20 px, but only while content remains below the window.
      if (this.mode == 9) {
        optionIndex = this.findActiveOption();

        if (optionIndex < this.items.size()) {
          row = (Operation)this.items.elementAt(optionIndex);
          row.highlighted = false;

          optionIndex = this.findNextOption(optionIndex);
          if (optionIndex < this.items.size()) {
            row = (Operation)this.items.elementAt(optionIndex);
            row.highlighted = true;
            this.focusIndex = optionIndex;
          } else if (this.scrollOffset + this.viewHeight < this.contentHeight) {
            this.scrollOffset += 20;
          }
        } else if (this.focusIndex < this.items.size()) {
          optionIndex = this.findNextOption(this.focusIndex);

          // The remembered row is highlighted again when fully in view. After a down move its
          // bottom must also lie within 20 px of the window's bottom.
          if (this.getItemY(this.focusIndex) > this.scrollOffset
                && this.getItemY(this.focusIndex) + ((Operation)this.items.elementAt(this.focusIndex)).getHeight() - this.scrollOffset <= this.viewHeight
                && this.focusDirection != 2) {
            optionIndex = this.focusIndex;
          }

          if (this.getItemY(this.focusIndex) > this.scrollOffset
                && this.getItemY(this.focusIndex) + ((Operation)this.items.elementAt(this.focusIndex)).getHeight() - this.scrollOffset <= this.viewHeight
                && this.focusDirection == 2
                && this.viewHeight - (this.getItemY(this.focusIndex) + ((Operation)this.items.elementAt(this.focusIndex)).getHeight() - this.scrollOffset) <= 20) {
            optionIndex = this.focusIndex;
          }

          if (optionIndex < this.items.size()) {
            row = (Operation)this.items.elementAt(optionIndex);
            row.highlighted = true;
            this.focusIndex = optionIndex;
          } else if (this.scrollOffset + this.viewHeight < this.contentHeight) {
            this.scrollOffset += 20;
          }
        } else {
          optionIndex = this.findFirstOption();
          if (optionIndex < this.items.size()) {
            row = (Operation)this.items.elementAt(optionIndex);
            row.highlighted = true;
            this.focusIndex = optionIndex;
          } else if (this.scrollOffset + this.viewHeight < this.contentHeight) {
            this.scrollOffset += 20;
          }
        }

        this.focusDirection = 2;
      } else if (this.scrollOffset + this.viewHeight < this.contentHeight) {
        this.scrollOffset += 20;
      }
    }
  }

  /**
   * Binary search over rows, relying on non-decreasing y, for the last row whose top is at or
   * above the window's bottom; a focusable list searches from the selection onward. Note that +
   * binds tighter than >>. A partly visible next row is taken, then an unselectable row that is
   * not fully visible is traded for the one before. Example with 20 px rows, offset 0 and view 50:
   * the search ends on row 2 (y 40), which is not fully visible, so an unselectable row 2 gives 1.
   */
  private final int findLastVisible() {
    int low = this.focusable ? this.selectedIndex : 0;
    int high = this.items.size() - 1;
    int lastIndex = -1;
    int item;
    // binary search for the last item starting above the bottom of the view
    while ((item = low + high >> 1) != lastIndex) {
      lastIndex = item;
      if (this.getItemY(item) > this.scrollOffset + this.viewHeight) {
        high = item - 1;
      } else {
        low = item;
      }
    }
    if (item < this.items.size() - 1 && this.isPartlyVisible(item + 1)) {
      item++;
    }
    lastIndex = item;
    if (!this.isFullyVisible(item) && !this.getItem(item).isSelectable()) {
      lastIndex = item - 1;
    }
    return lastIndex;
  }

  /**
   * Negative indexes give null; an index at or beyond size() makes Vector.elementAt throw.
   */
  private final Operation getItem(int index) {
    return index >= 0 ? (Operation)this.items.elementAt(index) : null;
  }

  private final int getItemX(int index) {
    return ((Integer)this.itemXs.elementAt(index)).intValue();
  }

  private final int getItemY(int index) {
    return ((Integer)this.itemYs.elementAt(index)).intValue();
  }

  private final boolean isPartlyVisible(int index) {
    int y = this.getItemY(index);
    return y < this.scrollOffset + this.viewHeight && y + this.getItem(index).getHeight() > this.scrollOffset;
  }

  /**
   * The bottom pixel row is y+h-1. Example: a row at y 60, 20 tall, is fully visible at offset 0
   * in an 80 px window because 79 ≤ 80.
   */
  private final boolean isFullyVisible(int index) {
    int y = this.getItemY(index);
    return y >= this.scrollOffset && y + this.getItem(index).getHeight() - 1 <= this.scrollOffset + this.viewHeight;
  }

  /**
   * Binary search in rows up to the selection (focusable) or the end, for the first row whose
   * bottom is at or below the window's top. Example with 20 px rows, offset 30 and view 50: it
   * ends on row 1 (bottom 40). Row 1 is partly visible and row 0 is not, so the result is 1.
   */
  private final int findFirstVisible() {
    int high = this.focusable ? this.selectedIndex : this.items.size() - 1;
    int low = 0;
    int lastIndex = -1;
    int item;
    // binary search for the first item ending below the top of the view
    while ((item = low + high >> 1) != lastIndex) {
      lastIndex = item;
      if (this.getItemY(item) + this.getItem(item).getHeight() < this.scrollOffset) {
        low = item + 1;
      } else {
        high = item;
      }
    }
    if (!this.isPartlyVisible(item)) {
      item++;
    } else if (item > 0 && this.isPartlyVisible(item - 1)) {
      item--;
    }
    return item;
  }

  private RecordWriter addLabelItem(int icon, String label, int type) {
    return this.addItemInternal(icon, null, label, type, null);
  }

  public final RecordWriter addAction(int icon, String label, int type, Object data) {
    return this.addItemInternal(icon, null, label, type, data);
  }

  /**
   * The caption is prepended in font 0 and colour 6. Type 200 is also the value getSelectedAction
   * reports when nothing is selected.
   */
  public final RecordWriter addField(String caption, String label) {
    return this.addItemInternal(-1, caption, label, 200, null);
  }

  /**
   * The icon, the id of the label text and the row's action code.
   */
  public final RecordWriter addItem(int icon, int textId, int action) {
    return this.addLabelItem(icon, SlotStore.getString(textId), action);
  }

  public final RecordWriter addStringItem(String text, int font, int colour) {
    return this.add(Operation.create().appendText(text, font, colour));
  }

  /**
   * Type-9 rows are the option rows that mode 9 navigation highlights; the label is drawn in font
   * 5 after icon 265.
   */
  public final RecordWriter addOptionItem(String label, int colour, Object data) {
    Operation item = new Operation(9, SlotStore.getString(901));
    item.setIcon(265);
    item.appendText(label, 5, colour);
    item.data = data;
    return this.add(item);
  }

  public final RecordWriter addTextItem(String text, int colour) {
    return this.add(Operation.create().appendText(text, 1, colour));
  }

  public final RecordWriter addItemReversed(int icon, int textId, int action) {
    String label = SlotStore.getString(textId);
    Operation item = new Operation(action, label);
    item.setIcon(icon);
    item.setLabel(label);
    item.setIcon(246);
    // activatable makes pressRight on this row call MenuEntry.handleSelect.
    item.activatable = true;
    return this.add(item);
  }

  public final RecordWriter addLabel(String text) {
    return this.addLabelItem(-1, text, 200);
  }

  public final RecordWriter addPair(String label, String data) {
    return this.addItemInternal(-1, null, label, 200, data);
  }

  public final RecordWriter addIdItem(int icon, String key, int action) {
    return this.add(new Operation(action, key).setIcon(icon));
  }

  /**
   * A negative icon means no icon, and a null caption adds no caption text.
   */
  private RecordWriter addItemInternal(int icon, String caption, String label, int type, Object data) {
    Operation item = new Operation(type, label);
    if (icon >= 0) {
      item.setIcon(icon);
    }
    if (caption != null) {
      item.appendText(caption, 0, 6);
    }
    item.setLabel(label);
    item.data = data;
    return this.add(item);
  }

  /**
   * Selects the first row whose label equals the text, or leaves the selection unchanged. It does
   * not scroll; clampScroll brings the row into view.
   */
  public final RecordWriter withText(String label) {
    if (label != null) {
      int i = 0;
      Enumeration list = this.items.elements();
      while (list.hasMoreElements()) {
        if (label.equals(((Operation)list.nextElement()).label)) {
          this.selectedIndex = i;
          break;
        }
        i++;
      }
    }
    return this;
  }

  /**
   * Returns the live vector: rows added or removed through it skip add, so itemXs and itemYs would
   * no longer match it.
   */
  public final Vector getOps() {
    return this.items;
  }

  /**
   * Recomputes every position by re-adding the rows in order through a temporary copy.
   * contentHeight is reset first, because list layout adds to it. selectedIndex is kept, since add
   * only sets it while it is negative.
   */
  public final void relayout() {
    Vector copy = SplashCanvas.acquireVector();
    Enumeration list = this.items.elements();
    while (list.hasMoreElements()) {
      copy.addElement(list.nextElement());
    }

    this.items.removeAllElements();
    this.itemXs.removeAllElements();
    this.itemYs.removeAllElements();
    this.contentHeight = 0;

    list = copy.elements();
    while (list.hasMoreElements()) {
      this.add((Operation)list.nextElement());
    }

    SplashCanvas.releaseVector(copy);
  }

  private int leftAction, rightAction, fireAction;

  public final int getLeftAction() { return this.leftAction; }
  public final int getRightAction() { return this.rightAction; }
  public final int getFireAction() { return this.fireAction; }

  /**
   * Builds a focusable list four fifths of the free screen in each direction. Example: a 240×300
   * area gives 192×240. The origin stays at 0,0 until setPosition.
   */
  public static final RecordWriter createTitleMenu(int code) {
    int screenWidth = SlotStore.getInt(1382);
    int screenHeight = SlotStore.getFreeSpace();
    int width = screenWidth << 2;
    int h = screenHeight << 2;
    int w = width / 5;
    RecordWriter menu = new RecordWriter(0, code, w, h / 5, true);
    menu.mode = 2;
    menu.fullScreen = true;
    return menu;
  }

  public final RecordWriter setSoftKeys(String leftLabel, String rightLabel, int leftAction, int rightAction, int fireAction) {
    RecordWriter menu = this;
    String sub = rightLabel;
    GraphicsContext font = SlotStore.getItem(0);
    menu.leftLabel = leftLabel;
    int leftW = font.measureText(leftLabel);
    menu.rightLabel = sub;
    // Stores twice the wider of the left and right label widths as the space the status text must
    // leave free.
    menu.labelsWidth = ArrayUtil.max(leftW, font.measureText(sub)) << 1;
    this.leftAction = leftAction;
    this.rightAction = rightAction;
    this.fireAction = fireAction;
    return this;
  }

  /**
   * No bounds check here; clampScroll later pins a too-large index to the last row.
   */
  public final void setSelectedIndex(int selectedIndex) {
    this.selectedIndex = selectedIndex;
  }

  /**
   * Returns the last highlighted option row lying fully in view, or size()+1 when there is none.
   * Its top must be strictly below scrollOffset, so a row starting exactly at the window's top
   * does not count; the other option searches use the same test.
   */
  private int findActiveOption() {
    int firstIdx = this.items.size() + 1;

    for (int idx = 0; idx < this.items.size(); idx++) {
      Operation row = (Operation)this.items.elementAt(idx);
      if (row.type == 9 && row.highlighted
            && this.getItemY(idx) > this.scrollOffset
            && this.getItemY(idx) + row.getHeight() - this.scrollOffset <= this.viewHeight) {
        firstIdx = idx;
      }
    }

    return firstIdx;
  }

  /**
   * Returns the last unhighlighted option row in view whose top lies above the top of 'from',
   * which is the nearest such row above it.
   */
  private int findPreviousOption(int from) {
    int first = this.items.size() + 1;

    for (int idx = 0; idx < this.items.size(); idx++) {
      Operation row = (Operation)this.items.elementAt(idx);
      if (row.type == 9 && !row.highlighted
            && this.getItemY(idx) > this.scrollOffset
            && this.getItemY(idx) + row.getHeight() - this.scrollOffset <= this.viewHeight
            && this.getItemY(idx) < this.getItemY(from)) {
        first = idx;
      }
    }

    return first;
  }

  /**
   * Unlike the other option searches, this returns the first match below 'from' instead of the last.
   */
  private int findNextOption(int from) {
    int first = this.items.size() + 1;

    for (int idx = 0; idx < this.items.size(); idx++) {
      Operation row = (Operation)this.items.elementAt(idx);
      if (row.type == 9
        && !row.highlighted
        && this.getItemY(idx) > this.scrollOffset
        && this.getItemY(idx) + row.getHeight() - this.scrollOffset <= this.viewHeight
        && this.getItemY(idx) > this.getItemY(from)) {
        first = idx;
        break;
      }
    }

    return first;
  }

  /**
   * Returns the last unhighlighted option row fully in view, or size()+1.
   */
  private int findFirstOption() {
    int first = this.items.size() + 1;
    for (int i = 0; i < this.items.size(); i++) {
      Operation item = (Operation)this.items.elementAt(i);
      if (item.type == 9 && !item.highlighted && this.getItemY(i) > this.scrollOffset && this.getItemY(i) + item.getHeight() - this.scrollOffset <= this.viewHeight) {
        first = i;
      }
    }
    return first;
  }

  public final int getX() { return this.originX; }
  public final int getY() { return this.originY; }

  public final int getRight() {
    return this.originX + this.width;
  }

  /**
   * Screen y of the selected row's top, without subtracting scrollOffset. Index 0 or -1 gives
   * originY.
   */
  public final int getSelectedY() {
    return this.originY + (this.selectedIndex > 0 ? this.getItemY(this.selectedIndex) : 0);
  }

  public final int getWidth() { return this.width; }
  public final int getHeight() { return this.height; }
  public final int getCode() { return this.code; }
  /**
   * 39 is neither 4 nor 6, so paint stops drawing the banner or shade and the arrow keys stop
   * panning.
   */
  public final void resetCode() { this.code = 39; }
  public final int getMode() { return this.mode; }

  public final RecordWriter setMode(int mode) {
    this.mode = mode;
    return this;
  }

  /**
   * Only paint uses the origin; every other offset is relative to it.
   */
  public final RecordWriter setPosition(int x, int y) {
    this.originX = x;
    this.originY = y;
    return this;
  }
}
