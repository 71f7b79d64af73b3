/* Stand-in for the JSR-179 Location API (see LocationProvider.java). */
package javax.microedition.location;

public class LocationException extends Exception {
}
