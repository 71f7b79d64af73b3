/*
 * Stand-in for the JSR-179 Location API, which MicroEmulator lacks: only the members the program
 * calls. Positions come from a track file named by the system property "location.track", one fix a
 * line: latitude longitude speed(m/s) ('#' starts a comment line); a listener gets them one a
 * second, and the track repeats.
 */
package javax.microedition.location;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

public class LocationProvider implements Runnable {
    private final Vector track = new Vector();
    private LocationListener listener;
    private Thread thread;

    private LocationProvider(String file) throws IOException {
        BufferedReader in = new BufferedReader(new FileReader(file));
        try {
            for (String line; (line = in.readLine()) != null;) {
                String[] f = line.trim().split("\\s+");
                if (f.length >= 3 && !line.startsWith("#")) {
                    track.addElement(new Location(Double.parseDouble(f[0]), Double.parseDouble(f[1]), Float.parseFloat(f[2])));
                }
            }
        } finally {
            in.close();
        }
    }

    /** Null when no track is configured, as on a phone without GPS. */
    public static LocationProvider getInstance(Criteria criteria) throws LocationException {
        String file = System.getProperty("location.track");
        try {
            return file == null ? null : new LocationProvider(file);
        } catch (IOException e) {
            return null;
        }
    }

    public synchronized void setLocationListener(LocationListener listener, int interval, int timeout, int maxAge) {
        this.listener = listener;
        if (listener != null && thread == null && track.size() > 0) {
            thread = new Thread(this);
            thread.setDaemon(true);
            thread.start();
        }
    }

    public void run() {
        for (int i = 0;; i = (i + 1) % track.size()) {
            LocationListener l;
            synchronized (this) {
                if ((l = listener) == null) {
                    thread = null;
                    return;
                }
            }
            l.locationUpdated(this, (Location) track.elementAt(i));
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
