package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class ZoneIndex {

		public Vector candidates = new Vector();

		private Zone primary;

		private Zone builtin;

		public ZoneIndex()
		{
			primary = new Zone(App.getString(809), 4115426L, 7539707L, 4267459L, 7412592L);
			primary.setRange(-1, 0);

			builtin = new Zone(App.getString(810), 3296652L, 8443279L, 3441729L, 8289182L);
			builtin.setRange(-1, 0);
		}

		public final void addCandidate(Zone r)
		{
			// Null and duplicates are ignored, so a missing built-in region never enters the list.
			if (!candidates.contains(r) && r != null)
				candidates.addElement(r);
		}

		private boolean removeCandidate(Zone r)
		{
			boolean remove = candidates.removeElement(r);
			return remove;
		}

		/**
		 * Returns the preferred region that covers the given area and is
		 * nearer than the given distance.
		 */
		public final Zone findNearest(long x, long y, int w, int h, int r)
		{
			Zone result = null;

			/* Temporarily add the built-in region covering the point. */
			Zone map = findBuiltin(x, y);
			// The built-in region is added only for the duration of the search and removed before
			// returning. If it was already a candidate, it is removed too.
			addCandidate(map);

			Zone o = null;

			for (Enumeration e = candidates.elements(); e.hasMoreElements();)
			{
				o = (Zone) e.nextElement();

				if (o.intersects(x, y, w, h, r))
				{
					// A later region replaces the current result only if it is preferred and also
					// closer than r.
					if (result != null)
					{
						if (o.isPreferredTo(result))
						{
							if (o.distance(w, h) < r)
							{
								result = o;
							}
						}
						continue;
					}

					/* First matching region. */
					else if (o.distance(w, h) < r)
					{
						result = o;
					}
				}
			}

			/* Before returning, remove the built-in region again. */
			removeCandidate(map);
			return result;
		}

		/** Return the preferred region that covers the given area. */
		public final Zone findBestMatch(long x, long y, int w, int h, int r)
		{
			Zone result = null;

			/* Temporarily add the built-in region covering the point. */
			Zone map = findBuiltin(x, y);
			addCandidate(map);
			Zone r2 = null;

			for (Enumeration e = candidates.elements(); e.hasMoreElements();)
			{
				r2 = (Zone) e.nextElement();

				if (r2.intersects(x, y, w, h, r))
				{
					// This keeps the region the current result is preferred to, which is the
					// reverse of findNearest.
					if (result == null || result.isPreferredTo(r2))
					{
						result = r2;
					}
				}
			}

			/* Before returning, remove the built-in region again. */
			removeCandidate(map);
			return result;
		}

		/** Return the preferred region with an id that contains the given point. */
		public final Zone findByKey(long a, long b)
		{
			Zone result = null;
			Zone r = null;

			for (Enumeration e = candidates.elements(); e.hasMoreElements();)
			{
				r = (Zone) e.nextElement();

				// Regions with id -1, such as both built-in regions, are never returned.
				if (r.contains(a, b) && r.id != -1)
				{
					if (result == null || r.isPreferredTo(result))
					{
						result = r;
					}
				}
			}

			return result;
		}

		/** Return the built-in region containing the point, if any. */
		private Zone findBuiltin(long x, long y)
		{
			// The primary region is checked first, so it wins where the two overlap.
			if (primary.contains(x, y))
			{
				return primary;
			}
			else if (builtin.contains(x, y))
			{
				return builtin;
			}
			return null;
		}
}
