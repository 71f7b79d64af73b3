/*
 * Full-screen splash canvas that a background thread shows and repaints every 50 ms, for at least
 * three frames and then until 200 ms pass or a key or pointer press sets the skip flag, before
 * creating MainScreen with the canvas size. A null MIDlet skips the splash and builds MainScreen
 * at size zero.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class SplashScreen extends Canvas implements Runnable {
	private MIDlet midlet;
	private boolean skipSplash;
	private Image logo;

	public SplashScreen(MIDlet midlet) {
		this.midlet = midlet;
		if (midlet != null) {
			try {
				logo = Image.createImage("/splash.png");
			} catch (Throwable tblb) {
			}
			new Thread(this).start();
		} else {
			new MainScreen(null, 0, 0);
		}
	}

	public final void keyPressed(int x) {
		skipSplash = true;
	}

	public final void pointerPressed(int x, int y) {
		skipSplash = true;
	}

	public final void run() {
		try {
			setFullScreenMode(true);
			Display.getDisplay(midlet).setCurrent(this);
			long start = System.currentTimeMillis();
			for (int i = 0; i < 3
					|| System.currentTimeMillis() - start < 200L && !skipSplash; ++i) {
				repaint();
				serviceRepaints();
				if (i == 2)
					System.gc();
				Thread.sleep(50L);
			}
		} catch (Throwable tblb) {
		}
		new MainScreen(midlet, getWidth(), getHeight());
	}

	public final void paint(Graphics g) {
		try {
			
		g.setColor(0x468C);
		int w = getWidth();
		int h = getHeight();
		g.fillRect(0, 0, w, h);
		int cx = w >> 1;
		// Anchor 3 combines HCENTER and VCENTER, so the logo is centred on screen.
		g.drawImage(logo, cx, h >> 1, 3);
		g.setColor(0);
		String ver = "\u0412\u0435\u0440\u0441\u0438\u044f: 3.5";
		// Anchor 33 is HCENTER plus BOTTOM, and this black copy sits one pixel below and right of
		// the white one as a shadow.
		g.drawString(ver, cx, h - 2, 33);
		g.setColor(0xFFFFFF);
		g.drawString(ver, cx - 1, h - 3, 33);
		
		} catch(Throwable tblb) {}
	}

}
