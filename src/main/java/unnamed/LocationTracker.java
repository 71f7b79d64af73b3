/*
 * Listens for JSR-179 location fixes and converts each one into ellipsoidal Mercator metres. It
 * smooths the speed and, while the device moves, derives a compass heading from displacement every
 * fourth fix. The result goes to DoubleMath.positionUpdated. Nothing runs unless setting 1391 was
 * on at construction and a provider was obtained.
 */
package unnamed;

import javax.microedition.location.Coordinates;
import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;

public final class LocationTracker implements LocationListener {

    public LocationProvider provider;
    public boolean tracking;
    public Location location;
    /**
     * Notice created at construction; it is removed on every accepted fix.
     */
    public Object[] pending;
    public long fixTime;
    public boolean fresh;
    public double speed;
    public int heading;
    
    /**
     * Projected reference point for the heading; 0/0 means it has not been set yet.
     */
    private long prevLongitude, prevLatitude;
    /**
     * Counts moving fixes since the last heading was computed.
     */
    private int sampleCount;
    /**
     * The last two raw speeds, written in turn through historyIndex.
     */
    private double[] speedHistory;
    private int historyIndex;
    public Location lastLocation;

    /**
     * Without support, or with no provider in service, provider stays null and setTracking does nothing.
     */
    public LocationTracker() {
        if (SlotStore.getBool(1391)) {
            final Criteria criteria = new Criteria();
            criteria.setSpeedAndCourseRequired(true);
            try {
                // The provider stays null when no provider meets the criteria or when getInstance
                // throws.
                this.provider = LocationProvider.getInstance(criteria);
            } catch (LocationException e) {
            }
            this.pending = MenuEntry.newNotice(10, null);
            this.speedHistory = new double[2];
        }
    }

    public final void setTracking(boolean shouldTrack) {
        if (this.provider == null) {
            return;
        }

        if (shouldTrack) {
            if (!this.tracking) {
                // The -1 arguments ask for the provider's default interval, timeout and maximum
                // age; the guard avoids registering twice.
                this.provider.setLocationListener(this, -1, -1, -1);
            }
        } else {
            this.provider.setLocationListener(null, -1, -1, -1);
        }

        this.tracking = shouldTrack;
    }

    public final void locationUpdated(final LocationProvider source, final Location fix) {
        final Coordinates coord = fix.getQualifiedCoordinates();
        // Fixes without qualified coordinates are ignored and change no state.
        if (coord == null) return;

        this.fixTime = System.currentTimeMillis();
        this.location = fix;

        // Ellipsoidal (WGS 84) Mercator projection; powers and logarithms are computed with series expansions
        final double deg2rad = 0.017453292519943278;
        // Easting is the equatorial radius times the longitude in radians; for example, 90° gives
        // about 10018754 m.
        final long mlon = (long) (6378137.0 * (coord.getLongitude() * deg2rad));
        double phi = coord.getLatitude();

        // The clamp keeps tan(π/4−φ/2) away from 0, where the logarithm below would diverge.
        if (phi > 89.5) {
            phi = 89.5;
        }

        if (phi < -89.5) {
            phi = -89.5;
        }

        final double arg = phi * deg2rad;
        final double sarg = Math.sin(arg);
        // Uses the WGS 84 eccentricity e; halfEcc is e/2.
        final double esl = sarg * 0.081819190928;
        final double halfEcc = 0.040909595464;
        final double base = (1.0 - esl) / (esl + 1.0);
        double t;

        // t = base ^ halfEcc, computed as exp(halfEcc * ln(base))
        if (halfEcc - Math.floor(halfEcc) != 0.0) {
            // ln is taken as a series: ln(1+x) with x = base−1 when |base−1| ≤ 1, else the sum of
            // ((b−1)/b)^k/k.
            final boolean far = !(Math.sqrt((base - 1.0) * (base - 1.0)) <= 1.0);
            final double x = far ? base / (base - 1.0) : base - 1.0;
            double ln = far ? 1.0 / x : x;
            int sign = -1;

            for (int cnt = 2; cnt < 30; ++cnt) {
                double top = x;

                for (int m = 1; m < cnt; ++m) {
                    top *= x;
                }

                final double term = far ? 1.0 / (cnt * top) : top / cnt;
                ln = far ? ln + term : ln + term * sign;
                sign = -sign;
            }

            final double y = halfEcc * ln;
            // exp(y) = 1 + y + Σ y^k/k! for k = 2..30; down builds k! as 2·3·…·k.
            double exp = y + 1.0;

            for (int cnt = 2; cnt <= 30; ++cnt) {
                double top = y;

                for (int m = 1; m < cnt; ++m) {
                    top *= y;
                }

                int down = 2;

                for (int z = cnt; z > 2; --z) {
                    down *= z;
                }

                exp += top / down;
            }

            t = exp;
        } else {
            t = base;
        }

        // With t as above, −ln(res) equals ln(tan(π/4+φ/2)·t), the ellipsoidal Mercator northing
        // factor. At φ = 0, res is 1 and the northing is 0.
        final double res = Math.tan(0.5 * (1.570796326794895 - arg)) / t;

        // ln(res)
        final boolean farRes = !(Math.sqrt((res - 1.0) * (res - 1.0)) <= 1.0);
        final double xRes = farRes ? res / (res - 1.0) : res - 1.0;
        double lnRes = farRes ? 1.0 / xRes : xRes;
        int signRes = -1;

        for (int cnt = 2; cnt < 40; ++cnt) {
            double top = xRes;

            for (int m = 1; m < cnt; ++m) {
                top *= xRes;
            }

            final double term = farRes ? 1.0 / (cnt * top) : top / cnt;
            lnRes = farRes ? lnRes + term : lnRes + term * signRes;
            signRes = -signRes;
        }

        // The negation makes the northing grow northward, so bearings below are clockwise from
        // north.
        final long mlat = (long) (0.0 - 6378137.0 * lnRes);

        // Speed
        final double rawSpeed = fix.getSpeed();
        double sp = rawSpeed;
        // A zero reading while either of the last two raw speeds was above 3.3 is replaced by
        // their mean; 4.0 and 3.0 give 3.5. Only the raw reading enters the history.
        if (sp == 0 && (this.speedHistory[0] > 3.3 || this.speedHistory[1] > 3.3)) {
            sp = (this.speedHistory[0] + this.speedHistory[1]) / 2;
        }
        this.speedHistory[this.historyIndex++] = rawSpeed;

        if (this.historyIndex > 1) {
            this.historyIndex = 0;
        }
        this.speed = sp;

        // Heading in degrees; 400 means no heading
        int h = 400;

        if (this.speed >= 1.9) {
            h = this.heading;
            if (this.prevLongitude == 0 && this.prevLatitude == 0) {
                this.prevLongitude = mlon;
                this.prevLatitude = mlat;
            }
            // Only the fourth moving fix after a reset recomputes the heading; the fixes in
            // between repeat the stored heading.
            if (++this.sampleCount > 3) {
                long dLon = mlon - this.prevLongitude;
                long dLat = mlat - this.prevLatitude;

                // If both deltas are 0, the ratio is NaN, every comparison passes and the result
                // is 270.
                double distance = Math.sqrt(dLat * dLat + dLon * dLon);
                double lDeg = 0.017453292519943278;
                double absLon = (double)Math.abs(dLon);
                double ratio = absLon/distance;
                double degrees = 90;
                
                // degrees ends as the largest whole degree whose sine is at most |dLon|/distance. For
                // dLon 3 and dLat 4 the ratio is 0.6 and asin is 36.87°, so degrees is 36.
                for (int i = 0; i <= 90; ++i){
                    double angle = i*lDeg;
                    double sine = Math.sin(angle);
                    if (!(ratio<sine)){
                        degrees = i;
                    }
                }
                double bearing = degrees;
                
                // Maps the angle into its quadrant: dLon 3, dLat −4 gives 180−36 = 144, and dLon
                // −3, dLat 4 gives 360−36 = 324.
                if (dLon > 0) {
                    if (dLat < 0) {
                        bearing = (double) 180 - bearing;
                    } //else 0-90
                } else {
                    if (dLat > 0) {
                        bearing = (double) 360 - bearing;
                    } else {
                        bearing = (double) 180 + bearing;
                    }
                }
                
                h = (int)bearing;
                this.heading = h;
                this.prevLongitude = mlon;
                this.prevLatitude = mlat;
                this.sampleCount = 0;
            }
        }

        // Each fix clears the pending notice and the fresh flag before the position is passed on.
        MenuEntry.removeNotice(this.pending);
        this.fresh = false;
        DoubleMath.positionUpdated(mlon, mlat, h);
    }

    public final void providerStateChanged(final LocationProvider source, final int state) {

    }
    /**
     * Keeps the current location as the last location.
     */
    public final void saveLastLocation() {
        this.lastLocation = this.location;
    }
}
