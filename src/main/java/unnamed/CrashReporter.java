package unnamed;

import javax.microedition.midlet.MIDlet;

/** Another name of ErrorScreen, the start-up error form. */
public final class CrashReporter extends ErrorScreen {
	public CrashReporter(final MIDlet midlet, final Throwable error) {
		super(midlet, error);
	}
}
