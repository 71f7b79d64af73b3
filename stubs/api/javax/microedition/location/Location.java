/* Stand-in for the JSR-179 Location API (see LocationProvider.java): one fix of the track. */
package javax.microedition.location;

public class Location {
    private final Coordinates coordinates;
    private final float speed;

    Location(double latitude, double longitude, float speed) {
        this.coordinates = new Coordinates(latitude, longitude);
        this.speed = speed;
    }

    public Coordinates getQualifiedCoordinates() {
        return coordinates;
    }

    public float getSpeed() {
        return speed;
    }
}
