package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.location.Coordinates;

/**
 * Watches the GPS position, switches between stationary, moving and idle
 * modes and reports the position while moving.
 */
public final class Tracker {
        /** Connection to the session. */
        public MapView session;
        public LocationTracker provider;

        /** Pointer icon. */
        public Image icon;
        public boolean navigating;

        public boolean muted;
        public boolean locked = false;

        /** Default position. */
        public long baseLat = 4178628l, baseLon = 7482960l;
        public long startedAt, updatedAt;

        private int targetLevel = 11;

        public long totalDistance;

        public int ticks, count;
        public boolean enabled = false, ready, busy;

        public Vector listeners = new Vector(), pending = new Vector();
        public Vector queue;
        public Object[] messages;

        private long lastCheck;
        private long lastAlert;
        private long phaseStart;

        public int level;

        public int[] ids;

        public int mode;

        public Tracker() {
                App.bindList(pending, 225);
                queue = new Vector();
                App.bindList(queue, 226);
                messages = App.createMessage(30, null);
                App.setValue(1250, this);
        }

        public final void setMuted(boolean n) {
                final MapView view = session;
                view.routeEnabled = n;
                synchronized (view.repaintLock) {
                        view.repaintPending = true;
                }
                App.setBool(41, n);
        }

        /** Enable or disable following on the map view. */
        public final void applyMuted(boolean n) {
                session.setFollowing(n);
        }

        public final void increaseLevel() {
                session.setZoom(targetLevel = session.zoom + 1);
        }

        public final void decreaseLevel() {
                session.setZoom(targetLevel = session.zoom - 1);
        }

        public final void setNavigating(boolean n) {
                if (provider != null) {
                        final LocationTracker tracker = provider;

                        if (tracker.locator != null) {
                                tracker.searching = n;

                                if (n) {
                                        tracker.setListening(true);
                                        tracker.status[1] = "\u041e\u043f\u0440\u0435\u0434\u0435\u043b\u0435\u043d\u0438\u0435 \u043c\u0435\u0441\u0442\u043e\u043f\u043e\u043b\u043e\u0436\u0435\u043d\u0438\u044f...";
                                        App.showMessage(tracker.status);
                                } else {
                                        App.hideMessage(tracker.status);
                                }
                        }

                        navigating = n;
                        App.setBool(42, n);
                }
        }

        public final void setTracking(boolean n) {
                if (provider != null) {
                        if (n == false)
                                setNavigating(false);

                        provider.setListening(n);
                }
        }

        public final void reset() {
                ready = busy = true;

                App.hideMessage(messages);
        }

        public final void restore(DataStream in) {
                App.readState(in);
                App.setValue(231, in.readObject());
        }

        /** Display message as need. */
        public final void showMessage(String msg) {
                new Request(11, msg);

                messages[1] = (App.getString(827));
                App.showMessage(messages);
        }

        /**
         * Single frame update for current tracker: switches tracking on or off
         * and advances the movement mode.
         */
        public final void update() {
                long time = System.currentTimeMillis();

                // When auto-off is enabled (settings 44 and 45 both non-zero), tracking stops once
                // it has been idle longer than setting 46 ms. In any other state the timer resets.
                if (isActive() && !App.getBool(1270) && App.getInt(44) != 0 && App.getInt(45) != 0) {
                        if (time - lastCheck > App.getInt(46))
                                setTracking(false);
                }

                else
                        lastCheck = time;

                // Tracking turns back on automatically only when setting 44 equals 2.
                if (App.getBool(1270) && !isActive() && App.getInt(44) == 2)
                        setTracking(true);

                final LocationTracker provider2;
                Tracker provider = this;

                switch (mode) {
                case 0:
                        /*
                         * This is the stationary mode, we are waiting for the
                         * car to start moving.
                         */
                        provider2 = provider.provider;

                        // Modes 0 to 2 move only while the fix is recent and flag 47 is on. In
                        // modes 1 and 2 a stale fix drops back to mode 0.
                        if (provider2.listening && provider.isFixRecent() && App.getBool(47)) {
                                final double speed = provider.provider.speed;

                                /* Convert mps to kph. */
                                App.setValue(1251, String.valueOf((int) (speed * 3600.0 / 1000.0)));
                                App.setValue(1252, String.valueOf(provider.provider.heading));

                                /* Wait until car is moving at > 20 kph. */
                                if (speed > 5.56)
                                        provider.mode = 1;
                        }

                        break;

                case 1:
                        /*
                         * This is the moving mode, we are waiting for the car
                         * to stop.
                         */
                        provider2 = provider.provider;

                        if (provider2.listening && provider.isFixRecent() && App.getBool(47)) {
                                final double speed = provider.provider.speed;

                                /* Convert mps to kph. */
                                App.setValue(1251, String.valueOf((int) (speed * 3600.0 / 1000.0)));
                                App.setValue(1252, String.valueOf(provider.provider.heading));

                                // The stop threshold (3.3 m/s, about 12 km/h) is lower than the
                                // start threshold (5.56 m/s, 20 km/h). The gap keeps the mode from
                                // flipping at a steady speed.
                                if (speed < 3.3) {
                                        provider.provider.rememberLocation();
                                        provider.phaseStart = System.currentTimeMillis();
                                        provider.mode = 2;
                                } else {
                                        provider.sendReport();
                                }
                        }

                        else
                                provider.mode = 0;

                        break;

                case 2:
                        /*
                         * This is the idle mode. We are waiting for either
                         * timeout or the car to start moving again, or for the
                         * car to move a certain distance.
                         */
                        provider2 = provider.provider;

                        if (provider2.listening && provider.isFixRecent() && App.getBool(47)) {
                                final double speed = provider.provider.speed;

                                /* Convert mps to kph. */
                                App.setValue(1251, String.valueOf((int) (speed * 3600.0 / 1000.0)));
                                App.setValue(1252, String.valueOf(provider.provider.heading));

                                if (speed > 5.56)
                                        provider.mode = 1;
                                else if (System.currentTimeMillis() - provider.phaseStart > 7 * 60 * 1000)
                                        provider.mode = 0;
                                else {
                                        final LocationTracker provider3 = provider.provider;
                                        final long dist;

                                        if (provider3.lastLocation == null || provider3.currentLocation == null)
                                                dist = 0;
                                        else {
                                                final Coordinates coord1 = provider3.currentLocation.getQualifiedCoordinates();
                                                final Coordinates coord2 = provider3.lastLocation.getQualifiedCoordinates();

                                                /* Distance in meters. */
                                                dist = (long) (coord1.distance(coord2));
                                        }

                                        /* Moved far enough: remember the new location. */
                                        if (dist > 300) {
                                                provider.phaseStart = System.currentTimeMillis();
                                                provider.provider.rememberLocation();
                                        }

                                        provider.sendReport();
                                }
                        }

                        else
                                provider.mode = 0;

                        break;
                }

                // Setting 1373 mirrors whether the fix is recent. A redraw is requested only when
                // that changes.
                final boolean old = App.getBool(1373);

                provider = this;

                if (provider.isFixRecent() && !old) {
                        App.setInt(1373, 1);
                        provider.session.requestRedraw();
                }

                else if (!provider.isFixRecent() && old) {
                        App.setInt(1373, 0);
                        provider.session.requestRedraw();
                }
        }

        /** Whether the location provider is listening. */
        public final boolean isActive() {
                if (provider != null)
                        return provider.listening;
                else
                        return false;
        }

        /** Send position report at most every 30 seconds. */
        private void sendReport() {
                final long time = System.currentTimeMillis();

                // The first report goes out at once, because lastAlert starts at 0.
                if (time - lastAlert > 30000) {
                        lastAlert = time;

                        final long lon = session.centerX, lat = session.centerY;
                        final int speed = (int) (provider.speed * 3600.0 / 1000.0);
                        final int course = provider.heading;
                        final String deviceId = App.getPreference(223);

                        final String info = new DataStream().appendText(826).appendLong(lon).appendChars(4028710).appendLong(lat).appendChars(4024102).appendInt(course).appendChars(4027942).appendInt(speed).appendChars(1029990694).appendString(deviceId).appendChars(4026150).appendChars(1635148138).toText();

                        new Request(13, info);
                }
        }

        /** Check if GPS fix is fairly recent. */
        private boolean isFixRecent() {
                // provider must be non-null here. update reads it before this check.
                return (System.currentTimeMillis() - provider.fixTime < 30000);
        }
}
