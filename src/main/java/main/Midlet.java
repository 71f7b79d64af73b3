/*
 * Runs the app's lifecycle: the first start builds a SplashCanvas with this MIDlet, pausing
 * reports the pause, and destroying builds one with null before exiting.
 */
package main;

import javax.microedition.midlet.MIDlet;

import unnamed.SplashCanvas;

public final class Midlet 
extends MIDlet {

	/** Indica si la MIDlet ha sido iniciada. */
	private boolean started;
	
	
	public final void startApp() {
		// The platform calls startApp again after every resume, so the flag limits the
		// SplashCanvas to the first start.
		if (!this.started) {
			this.started = true;
			new SplashCanvas(this);
		}
	}
	
	
	public final void pauseApp() {
		notifyPaused();
	}
	
	
	public final void destroyApp(boolean forced) {
		new SplashCanvas(null);
		notifyDestroyed();
	}
	
}
