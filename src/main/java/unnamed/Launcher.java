/*
 * Starts the shared Messages runtime when given a MIDlet. Given null, it shuts down under
 * Messages.lock: it resets, reloads settings, closes connections, deactivates, then saves and
 * flushes.
 */
package unnamed;

public final class Launcher {
    public Launcher(final Object midlet, final int width, final int height) {
        if (midlet != null) {
            Messages.start(midlet, width, height);
        } else {
            // Without a lock there is nothing to shut down, so a null call is a no-op.
            if (Messages.lock == null) {
                return;
            }
            synchronized (Messages.lock) {
                Messages.ready = true;
                Messages.resetState();
                Messages.loadSettings();
                Messages.closeConnections();
                Messages.setActive(false);
                Messages.saveState();
                Messages.flush();
            }
        }
    }
}
