package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

/**
 * Test harness: the program (main.Midlet) in MicroEmulator's headless emulator, in this JVM, with
 * the record stores in memory. Tests and program share their classes (--appclassloader system),
 * so a test reads and drives the program through its own statics; surefire adds the sprite sheets
 * to java.base (pom.xml), where the program looks for them.
 *
 * <pre>
 *   Phone.start();                 // (re)start the program with what the record stores hold; waits
 *                                  // until the first screen or the start-up error screen shows
 *   Phone.fresh();                 // exit, delete every record store, start: a first start
 *   Phone.exit();                  // Midlet.destroyApp(true), as the menu's Exit: saves and ends
 *   Phone.key(Form.SOFT_LEFT);     // a key into the main canvas's queue; the main loop handles it
 *   Phone.keyAndWait(k);           // ...and waits until a tick has handled it
 *   Phone.call(callable);          // runs code under MenuEntry.lock, between two ticks
 *   Phone.top(); Phone.rows(top);  // the top screen; the texts of its rows
 *   Phone.waitFor(callable, ms);   // waits (under the lock) until it returns true, or fails
 *   Phone.pick(key);               // selects the row of the top screen with this key, then FIRE
 *   Phone.type(text, 1143);        // types into the text box shown and chooses its OK command
 *                                  // (1143; 1144 the other one; 0 none), as its listener gets it
 *   Phone.shown(); Phone.errorText(); // the Displayable shown; the text of an LCDUI Form shown
 *   Phone.seen                     // the Displayable classes shown since the last start, in order
 * </pre>
 */
public final class Phone {
  public static final String[] ARGS = { "--device", "org/microemu/device/default/noalpha.xml", "--appclassloader", "system", "--propertiesjad", "src/main/jad/unnamed.jad", "main.Midlet" };
  public static final long TIMEOUT = 10000;
  public static final Vector seen = new Vector();
  private static Object emulator;

  private Phone() {
  }

  /** Starts the program (the emulator once per JVM); waits for the first screen or the error screen. */
  public static synchronized void start() throws Exception {
    seen.removeAllElements();
    Object old = org.microemu.MIDletBridge.getCurrentMIDlet();
    if (SlotStore.slots != null) SlotStore.slots[1254] = null; // the ended MIDlet
    if (emulator == null) {
      org.microemu.app.Headless.main(ARGS);
      Field f = org.microemu.app.Common.class.getDeclaredField("instance");
      f.setAccessible(true);
      emulator = f.get(null);
    } else {
      Method m = org.microemu.app.Common.class.getMethod("initMIDlet", new Class[] { boolean.class });
      m.invoke(emulator, new Object[] { Boolean.TRUE });
    }
    long end = System.currentTimeMillis() + TIMEOUT;
    while (System.currentTimeMillis() < end) {
      Displayable d = org.microemu.MIDletBridge.getCurrentMIDlet() == old ? null : shown();
      if (d != null && (seen.isEmpty() || seen.lastElement() != d.getClass())) seen.addElement(d.getClass());
      if (d instanceof javax.microedition.lcdui.Form) return;
      if (MenuEntry.lock != null && d instanceof Form && ScreenStack.top() != null) return;
      Thread.sleep(5);
    }
    throw new AssertionError("the program did not start; seen " + seen);
  }

  /** Ends the program as its Exit does (destroyApp: saves the accounts and settings). */
  public static synchronized void exit() throws Exception {
    if (SlotStore.slots == null || SlotStore.getMidlet() == null || MenuEntry.stopped) return;
    SlotStore.getMidlet().destroyApp(true);
    Thread.sleep(300); // the main loop and the socket poller end within a tick
  }

  /** A first start: exit, delete every record store, start. */
  public static void fresh() throws Exception {
    exit();
    String[] names = emulator == null ? null : RecordStore.listRecordStores();
    for (int i = 0; names != null && i < names.length; i++) RecordStore.deleteRecordStore(names[i]);
    start();
  }

  /**
   * The Displayable shown by the running program, or null. Its MIDlet is asked of the host, since
   * the program names it (slot 1254) only after the splash; the host's Display for none (null)
   * would still show the last one's screen. Its Display is read, never made: Display.getDisplay
   * makes one when there is none, and one made here alongside the program's first would take its
   * place, so the splash would show on the other.
   */
  public static Displayable shown() {
    try {
      javax.microedition.midlet.MIDlet m = org.microemu.MIDletBridge.getCurrentMIDlet();
      org.microemu.DisplayAccess a = m == null ? null : org.microemu.MIDletBridge.getMIDletAccess(m).getDisplayAccess();
      return a == null ? null : a.getCurrent();
    } catch (RuntimeException e) {
      return null; // not started yet, or ended
    }
  }

  /** The text of the LCDUI Form shown (the start-up error screen), or null. */
  public static String errorText() {
    Displayable d = shown();
    if (!(d instanceof javax.microedition.lcdui.Form)) return null;
    javax.microedition.lcdui.Form f = (javax.microedition.lcdui.Form) d;
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < f.size(); i++) sb.append(((StringItem) f.get(i)).getText());
    return sb.toString();
  }

  public static Object call(Callable c) throws Exception {
    synchronized (MenuEntry.lock) {
      return c.call();
    }
  }

  public static RecordWriter top() throws Exception {
    return (RecordWriter) call(() -> ScreenStack.top());
  }

  /** The texts of the rows of a screen, parts joined (icons left out). */
  public static Vector rows(RecordWriter screen) throws Exception {
    Field parts = Operation.class.getDeclaredField("parts");
    parts.setAccessible(true);
    Vector rows = new Vector();
    synchronized (MenuEntry.lock) {
      Vector ops = screen.getOps();
      for (int i = 0; i < ops.size(); i++) {
        StringBuffer sb = new StringBuffer();
        Vector p = (Vector) parts.get(ops.elementAt(i));
        for (int j = 0; j < p.size(); j++)
          if (p.elementAt(j) instanceof Object[]) sb.append(((Object[]) p.elementAt(j))[0]);
        rows.addElement(sb.toString());
      }
    }
    return rows;
  }

  public static void key(int code) {
    ((Form) SlotStore.getRootForm()).keyPressed(code);
  }

  /** A key, then waits until the main loop has taken it and finished that tick. */
  public static void keyAndWait(int code) throws Exception {
    Form form = (Form) SlotStore.getRootForm();
    Field head = Form.class.getDeclaredField("head"), tail = Form.class.getDeclaredField("tail");
    head.setAccessible(true);
    tail.setAccessible(true);
    key(code);
    long end = System.currentTimeMillis() + TIMEOUT;
    while (head.getInt(form) != tail.getInt(form)) {
      if (System.currentTimeMillis() > end) throw new AssertionError("the main loop took no key");
      Thread.sleep(10);
    }
    call(() -> null); // the tick that took the key has ended
  }

  public static void waitFor(Callable condition, long ms) throws Exception {
    long end = System.currentTimeMillis() + ms;
    while (!((Boolean) call(condition)).booleanValue()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
      Thread.sleep(20);
    }
  }

  /** Selects the row of the top screen whose key is 'key' (a menu row's key is its text) and presses FIRE. */
  public static void pick(String key) throws Exception {
    call(() -> {
      RecordWriter top = ScreenStack.top();
      top.withText(key).clampScroll();
      if (!key.equals(top.getSelectedKey())) throw new AssertionError("no row " + key + " in " + rows(top));
      return null;
    });
    keyAndWait(-5);
  }

  /** Types text (unless null) into the text box shown and chooses one of its commands (slot 1143 or 1144; 0 none). */
  public static void type(String text, int command) throws Exception {
    call(() -> {
      TextBox box = (TextBox) SlotStore.getObject(1142);
      if (text != null) box.setString(text);
      if (command == 0) return null;
      Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
      listener.setAccessible(true);
      ((CommandListener) listener.invoke(box)).commandAction((Command) SlotStore.getObject(command), box);
      return null;
    });
    call(() -> null);
  }
}
