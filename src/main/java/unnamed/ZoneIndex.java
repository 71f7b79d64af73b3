package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class ZoneIndex {

		public Vector zones = new Vector();

		private Zone primary;

		private Zone builtin;

		public ZoneIndex()
		{
			primary = new Zone(SlotStore.getString(857), 4115426L, 7539707L, 4267459L, 7412592L);
			primary.setTraffic(-1, 0);

			builtin = new Zone(SlotStore.getString(858), 3296652L, 8443279L, 3441729L, 8289182L);
			builtin.setTraffic(-1, 0);
		}

		public final void add(Zone r)
		{
			// Null and duplicates are ignored, so a missing built-in region never enters the list.
			if (!zones.contains(r) && r != null)
				zones.addElement(r);
		}

		private boolean remove(Zone r)
		{
			boolean remove = zones.removeElement(r);
			return remove;
		}

		/**
		 * Returns the preferred region that covers the given area and is
		 * nearer than the given distance.
		 */
		public final Zone findZone(long x, long y, int w, int h, int r)
		{
			Zone result = null;

			/* Temporarily add the built-in region covering the point. */
			Zone map = findBuiltin(x, y);
			// The built-in region is added only for the duration of the search and removed before
			// returning. If it was already a candidate, it is removed too.
			add(map);

			Zone o = null;

			for (Enumeration e = zones.elements(); e.hasMoreElements();)
			{
				o = (Zone) e.nextElement();

				if (o.fitsAt(x, y, w, h, r))
				{
					// A later region replaces the current result only if it is preferred and also
					// closer than r.
					if (result != null)
					{
						if (o.isSmallerThan(result))
						{
							if (o.maxScaleFor(w, h) < r)
							{
								result = o;
							}
						}
						continue;
					}

					/* First matching region. */
					else if (o.maxScaleFor(w, h) < r)
					{
						result = o;
					}
				}
			}

			/* Before returning, remove the built-in region again. */
			remove(map);
			return result;
		}

		/** Return the preferred region that covers the given area. */
		public final Zone findFallbackZone(long x, long y, int w, int h, int r)
		{
			Zone result = null;

			/* Temporarily add the built-in region covering the point. */
			Zone map = findBuiltin(x, y);
			add(map);
			Zone r2 = null;

			for (Enumeration e = zones.elements(); e.hasMoreElements();)
			{
				r2 = (Zone) e.nextElement();

				if (r2.fitsAt(x, y, w, h, r))
				{
					// This keeps the region the current result is preferred to, which is the
					// reverse of findZone.
					if (result == null || result.isSmallerThan(r2))
					{
						result = r2;
					}
				}
			}

			/* Before returning, remove the built-in region again. */
			remove(map);
			return result;
		}

		/** Return the preferred region with an id that contains the given point. */
		public final Zone findZoneAt(long a, long b)
		{
			Zone result = null;
			Zone r = null;

			for (Enumeration e = zones.elements(); e.hasMoreElements();)
			{
				r = (Zone) e.nextElement();

				// Regions with level -1, such as both built-in regions, are never returned.
				if (r.contains(a, b) && r.level != -1)
				{
					if (result == null || r.isSmallerThan(result))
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
