package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * Either forwards an object to MenuEntry or saves the entries and commits the
 * registry on shutdown.
 */
public final class SessionSaver {

  /**
   * @param obj
   *          object to forward, or null to save and commit
   * @param posX
   *          horizontal position
   * @param posY
   *          vertical position
   */
  public SessionSaver(final Object obj, final int posX, final int posY) throws IOException {
    // A non-null object starts a session, and nothing is saved.
    if (obj != null) {
      MenuEntry.startSession(obj, posX, posY);
      return;
    }
    // save entries and commit storage
    if (MenuEntry.lock != null) {
      // Under the lock, stops, releases, drops the backlog and saves, in that order. Nothing
      // happens while the lock is null.
      synchronized (MenuEntry.lock) {
        MenuEntry.stopped = true;
        AppController.releaseResources();

        final Vector nxtBacklog = Registry.getVector(1241);
        if (nxtBacklog != null) {
          synchronized (nxtBacklog) {
            Registry.clearSlot(1241);
          }
        }
        HttpException.clear();
        MenuEntry.setActive(false);
        // Save failures are swallowed so the commit still runs.
        try {
          final ByteBuffer out = new ByteBuffer();
          out.ensureCapacity(20480);
          final int nMut = MenuEntry.count();
          for (int i = 0; i < nMut; i++) {
            MenuEntry.entryAt(i).writeTo(out);
          }
          AppController.writeRecordStore(Registry.unpackString(6513505), out);
        } catch (final Throwable tmpThr) {
        }
        Registry.commit();
      }
    }
  }
}
