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
			return zones.removeElement(r);
		}

		/**
		 * Returns the preferred region that covers the given area and is
		 * nearer than the given distance.
		 */
		public final Zone findZone(long x, long y, int w, int h, int zoom)
		{
			Zone result = null;

			/* Temporarily add the built-in region covering the point. */
			Zone builtinZone = findBuiltin(x, y);
			// The built-in region is added only for the duration of the search and removed before
			// returning. If it was already a candidate, it is removed too.
			add(builtinZone);

			Zone zone = null;

			for (Enumeration e = zones.elements(); e.hasMoreElements();)
			{
				zone = (Zone) e.nextElement();

				if (zone.fitsAt(x, y, w, h, zoom))
				{
					// A later region replaces the current result only if it is preferred and also
					// its largest scale is below zoom.
					if (result != null)
					{
						if (zone.isSmallerThan(result))
						{
							if (zone.maxScaleFor(w, h) < zoom)
							{
								result = zone;
							}
						}
						continue;
					}

					/* First matching region. */
					else if (zone.maxScaleFor(w, h) < zoom)
					{
						result = zone;
					}
				}
			}

			/* Before returning, remove the built-in region again. */
			remove(builtinZone);
			return result;
		}

		/** Return the preferred region that covers the given area. */
		public final Zone findFallbackZone(long x, long y, int w, int h, int zoom)
		{
			Zone result = null;

			/* Temporarily add the built-in region covering the point. */
			Zone builtinZone = findBuiltin(x, y);
			add(builtinZone);
			Zone zone = null;

			for (Enumeration e = zones.elements(); e.hasMoreElements();)
			{
				zone = (Zone) e.nextElement();

				if (zone.fitsAt(x, y, w, h, zoom))
				{
					// This keeps the region the current result is preferred to, which is the
					// reverse of findZone.
					if (result == null || result.isSmallerThan(zone))
					{
						result = zone;
					}
				}
			}

			/* Before returning, remove the built-in region again. */
			remove(builtinZone);
			return result;
		}

		/** Return the preferred region with an id that contains the given point. */
		public final Zone findZoneAt(long x, long y)
		{
			Zone result = null;
			Zone zone = null;

			for (Enumeration e = zones.elements(); e.hasMoreElements();)
			{
				zone = (Zone) e.nextElement();

				// Regions with level -1, such as both built-in regions, are never returned.
				if (zone.contains(x, y) && zone.level != -1)
				{
					if (result == null || zone.isSmallerThan(result))
					{
						result = zone;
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
