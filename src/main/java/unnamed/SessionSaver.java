package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * Either forwards an object to MenuEntry or saves the entries and commits the
 * registry on shutdown.
 */
public final class SessionSaver {

  /**
   * @param midlet
   *          the MIDlet to start with, or null to save and commit
   * @param width
   *          screen width
   * @param height
   *          screen height
   */
  public SessionSaver(final Object midlet, final int width, final int height) throws IOException {
    // A non-null object starts a session, and nothing is saved.
    if (midlet != null) {
      MenuEntry.startSession(midlet, width, height);
      return;
    }
    // save entries and commit storage
    if (MenuEntry.lock != null) {
      // Under the lock, stops, releases, drops the backlog and saves, in that order. Nothing
      // happens while the lock is null.
      synchronized (MenuEntry.lock) {
        MenuEntry.stopped = true;
        AppController.releaseResources();

        final Vector backlog = Registry.getVector(1241);
        if (backlog != null) {
          synchronized (backlog) {
            Registry.clearSlot(1241);
          }
        }
        HttpException.clear();
        MenuEntry.setActive(false);
        // Save failures are swallowed so the commit still runs.
        try {
          final ByteBuffer out = new ByteBuffer();
          out.ensureCapacity(20480);
          final int count = MenuEntry.count();
          for (int i = 0; i < count; i++) {
            MenuEntry.entryAt(i).writeTo(out);
          }
          AppController.writeRecordStore(Registry.unpackString(6513505), out);
        } catch (final Throwable t) {
        }
        Registry.commit();
      }
    }
  }
}
