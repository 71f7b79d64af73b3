/*
 * Mutable public holder for a route: two-element start and end coordinate arrays, segment and
 * point vectors, and a changed flag.
 */
package unnamed;

import java.util.Vector;

public final class Route {
	public long[] fromCoords;

	public long[] toCoords;

	public Vector segments;

	public Vector points;

	public boolean changed;

	public Route() {
		this.segments = new Vector();
		this.points = new Vector();
		this.fromCoords = new long[2];
		this.toCoords = new long[2];
	}
}
