package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The main canvas (slot 1251): draws the stacked screens (slot 1155; the map screen draws the map
 * buffer with its status bar, the top screen the soft-key bar) and queues keys for the main loop,
 * which owns all state.
 */
public final class Form extends Canvas {
  /** Key codes of the left and right soft keys. */
  public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

  private final int[] keys = new int[16];
  private int head, tail;
  /** A key was released since the last tick (it stops map panning). */
  public volatile boolean released;

  protected final void keyPressed(int key) {
    synchronized (keys) {
      int next = (tail + 1) % keys.length;
      if (next != head && key != 0) {
        keys[tail] = key;
        tail = next;
      }
    }
  }

  protected final void keyRepeated(int key) {
    keyPressed(key);
  }

  protected final void keyReleased(int key) {
    released = true;
  }

  /** A tap on the soft-key bar (setting 71) is the soft key of that half of the screen. */
  protected final void pointerPressed(int x, int y) {
    if (MenuEntry.lock != null && SlotStore.getBool(71) && y >= SlotStore.getFreeSpace())
      keyPressed(x < getWidth() / 2 ? SOFT_LEFT : SOFT_RIGHT);
  }

  /** The next queued key, or 0. */
  public final int takeKey() {
    synchronized (keys) {
      if (head == tail) return 0;
      int key = keys[head];
      head = (head + 1) % keys.length;
      return key;
    }
  }

  protected final void paint(Graphics g) {
    if (MenuEntry.lock == null) return;
    GraphicsContext gc = new GraphicsContext(g);
    gc.setColorIndex(2);
    g.fillRect(0, 0, getWidth(), getHeight());
    // Drawn without the main loop's lock (a tick may wait for the display); a screen changed
    // while it is drawn is drawn again after the next tick.
    try {
      Vector stack = SlotStore.getVector(1155);
      for (int i = 0, n = stack.size(); i < n; i++) {
        g.setClip(0, 0, getWidth(), getHeight());
        ((RecordWriter) stack.elementAt(i)).paint(gc, i == n - 1);
      }
    } catch (Throwable t) {
      SlotStore.setInt(1291, 1);
    }
  }
}
