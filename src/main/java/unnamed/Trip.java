package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public final class Trip {
		public String title;
		public long timestamp;
		public Vector stops, routes;
		public int count;
		public String label;
		public int flags;
		public Object extras[];
		public String note;

		/** Create search entry from searcher group */
		public Trip(Object group)
		{
			this.title = App.getStringField(group, App.getString(1068));
			// The field holds seconds and is converted to milliseconds.
			this.timestamp = App.getIntField(group, App.getString(1067)) * 1000l;
			this.stops = App.pairList(App.getStringField(group, App.getString(1065)), App.getStringField(group, App.getString(1066)));
			this.routes = App.pairList(App.getStringField(group, App.getString(1064)), App.getStringField(group, App.getString(1063)));
			this.count = App.getIntField(group, App.getString(1062));

			setFlag(1 << 6, App.getIntField(group, App.getString(1055)) != 0);
			setFlag(1 << 5, App.getIntField(group, App.getString(1056)) != 0);
			setFlag(1 << 4, App.getIntField(group, App.getString(1057)) != 0);
			setFlag(1 << 3, App.getIntField(group, App.getString(1058)) != 0);
			setFlag(1 << 2, App.getIntField(group, App.getString(1059)) != 0);
			// Bits 0 and 1 are set out of order relative to the field ids. Keep each bit paired
			// with its field.
			setFlag(1 << 0, App.getIntField(group, App.getString(1060)) != 0);
			setFlag(1 << 1, App.getIntField(group, App.getString(1061)) != 0);

			label = App.normalize(App.getStringField(group, App.getString(1071)));
		}

		/** Create search entry from data entered by user. */
		public Trip(Vector routes, String label, String notes)
		{
			SyncSession session = App.getSession();
			String stopId = session.stopId;

			final Vector items = App.addTo(App.newVector(), App.makePair(stopId, App.cleanText(session.stopName)));

			this.stops = items;
			this.routes = routes; 
			this.label = label;
			this.note = notes;
		}

		/** Create search entry from stored data */
		public Trip(DataStream in, String title)
		{
			this.title = title;
			this.timestamp = in.readLong();
			this.stops = App.readVector(in);
			this.routes = App.readVector(in);
			this.count = in.readInt();
			this.flags = in.readInt();
			this.label = in.readString();

			// Each optional field is preceded by an int marker, where non-zero means present.
			if (in.readInt() != 0)
				note = in.readString();

			if (in.readInt() != 0)
				extras = App.readArray(in);
		}

		/** Return whether entry is enabled. */
		public final boolean isEnabled()
		{
			return !hasFlag(1 << 2);
		}

		/** Return visual representation of current trip. */
		public final ListRow buildRow(Filter filter)
		{
			boolean removed = hasFlag(1 << 2);
			final int fontIndex = removed ? 1 : 0;

			final SpriteFont font = App.getFont(fontIndex);
			final int separatorWidth = font.stringWidth(App.bufferText(App.getBuffer().append('\u2026')));
			// This is the available width: the screen width in setting 1346 minus the ellipsis
			// width, and minus 23 in all.
			final int w = App.getInt(1346) - separatorWidth - 240 + 227 - 10;
			final int spaceWidth = removed ? 0 : 19;

			/* Initialize... */
			final SyncSession rs = App.getSession();
			final ListRow row = ListRow.create(title);
			row.owner = this;

			/* Check whether a filter of the session matches this entry. */
			boolean watched = false;
			for (Enumeration e = rs.filters.elements(); e.hasMoreElements();)
			{
				if (((Filter) e.nextElement()).matches(title))
				{
					watched = true;
					break;
				}
			}

			final ListRow own = row.addIcon(watched ? 27 : -1);
			final Calendar calendar = App.getCalendar();
			final int currentYear = calendar.get(Calendar.YEAR);
			final int currentMonth = calendar.get(Calendar.MONTH);
			final int currentDay = calendar.get(Calendar.DAY_OF_MONTH);

			/* Adding time (or date) and count... */
			calendar.setTime(new Date(timestamp));
			// Entries from today show HH:mm. Older ones show dd.MM.yy, with the year minus 2000
			// and the month made 1-based.
			String date = App.formatLabel(App.bufferText((currentYear == calendar.get(Calendar.YEAR) && currentMonth == calendar.get(Calendar.MONTH) && currentDay == calendar.get(Calendar.DAY_OF_MONTH) ? App.getBuffer().append(App.padNumber(calendar.get(Calendar.HOUR_OF_DAY), 2)).append(':').append(App.padNumber(calendar.get(Calendar.MINUTE), 2)) : App.getBuffer().append(App.padNumber(calendar.get(Calendar.DATE), 2)).append('.').append(App.padNumber(calendar.get(Calendar.MONTH) + 1, 2)).append('.').append(App.padNumber(calendar.get(Calendar.YEAR) - 2000, 2)))));
			final ListRow line = own.addText(date, fontIndex, 10);
			String passengers = App.bufferText(App.getBuffer().append('[').append(count).append(App.getString(1081)));
			final ListRow result = line.addText(passengers, fontIndex, spaceWidth);
			int usedWidth = font.stringWidth(App.bufferText(App.getBuffer().append(date).append(passengers)));

			/* Adding flags... */
			if (hasFlag(1 << 0))
			{
				result.addIcon(223);
				usedWidth += 20;
			}

			if (watched)
				usedWidth += 20;

			/* Choose which of stops and routes are shown. */
			final int options;

			// For the last group, options come from the group that owns this title. Otherwise they
			// come from the filter if it holds the title, or 3 (stops and routes) by default.
			if (filter == rs.lastGroup())
				options = rs.findGroupById(filter.groupIdFor(title)).getOptions();
			else if (filter != rs.lastGroup() && filter.contains(title))
				options = filter.getOptions();
			else
				options = 3;

			/* Adding values for stops... */
			String temp[];
			boolean row2 = false;

			if ((options & 1) != 0 && (temp = App.firstPair(getStops())) != null)
			{
				result.addText(fitText((App.bufferText(App.getBuffer().append(App.getString(642)).append(' ').append(temp[1]))), fontIndex, w - usedWidth, separatorWidth, true), fontIndex, spaceWidth);
				row2 = true;
			}

			/* Adding values for the routes... */
			if ((options & 2) != 0 && (temp = App.firstPair(getRoutes())) != null)
				result.addText(fitText((App.bufferText(App.getBuffer().append(App.getString(643)).append(' ').append(temp[1]))), fontIndex, w - (row2 ? 0 : usedWidth), separatorWidth, true), fontIndex, spaceWidth);

			/* Adding label... */
			final boolean current = filter == rs.lastGroup();
			result.addIconText(removed ? 227 : 239, fitText((getLabel()), fontIndex, w - 22, separatorWidth, current), fontIndex, spaceWidth);

			/* Adding caption of the group for the last group. */
			if (current)
			{
				result.addIcon(236);
				result.addText(fitText(rs.findGroupById(filter.groupIdFor(title)).caption, fontIndex, w - 22, separatorWidth, false), fontIndex, spaceWidth);
			}
			return result;
		}

		/** Return array of stops for this searcher entry. */
		public final Vector getStops()
		{
			if (stops == null)
				return App.newVector();
			return stops;
		}

		/** Return array of routes for this searcher entry. */
		public final Vector getRoutes()
		{
			if (routes == null)
				return App.newVector();
			return routes;
		}

		/** Modifies an entry. */
		public final void setFlag(int f, boolean n)
		{
			if (n)
				flags |= f;
			else
				flags &= ~f;
		}

		/** Return the value of the specified entry. */
		public final boolean hasFlag(int flag)
		{
			return (flags & flag) != 0;
		}

		/** Return trimmed string with ellipsis at the end, if needed. */
		private static String fitText(String s, int f, int w, int offset, boolean ln)
		{
			SpriteFont font = App.getFont(f);
			if (font.stringWidth(s) > w + offset)
			{
				// The search starts at 4 characters. Width is measured without the allowance for
				// the ellipsis.
				int i, low = 4, high = s.length();
				int mid = high + 4 >> 1;

				/* Binary search for the prefix length that fits. */
				while (mid != low && (i = font.substringWidth(s, 0, mid)) != w)
				{
					if (i > w)
						high = mid;
					else
						low = mid;
					mid = low + high >> 1;
				}

				// mid + 1 characters are kept. Near the end of a short string this can throw, so s
				// must be longer than mid.
				s = App.bufferText(App.getBuffer().append(s.substring(0, mid + 1)).append('\u2026'));
			}
			return ln ? App.bufferText(App.getBuffer().append(s).append('\n')) : s;
		}

		/** Return label of this searcher entry, or the default one. */
		public final String getLabel()
		{
			return label != null && label.length() != 0 ? label : App.getString(1080);
		}
}
