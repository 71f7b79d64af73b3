/* Stand-in for the JSR-179 Location API (see LocationProvider.java). */
package javax.microedition.location;

public class Coordinates {
    private final double latitude;
    private final double longitude;

    Coordinates(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
