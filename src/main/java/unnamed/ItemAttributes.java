/*
 * ItemAttributes is a Hashtable of boxed int keys for one contact or search result. Key -2 holds
 * the ContactListBase it came from. The other keys hold strings, written through putValue, which
 * drops null and empty values. The with* builders return this, so calls can be chained. buildLabel
 * turns the attributes into one list row. createView fills a spec-built screen with labelled
 * fields. Both pick their layout by whether the source is a ContactList.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class ItemAttributes extends Hashtable {

	/**
	 * Key 0 takes the item's title. A ContactEntry puts its name under key 3. Any other item is
	 * cast to Node, and its name is parsed to an int and stored as the UIN under key 60.
	 */
	public ItemAttributes(Item entry) {
		put(AppController.boxInt(-2), entry.owner);
		putValue(0, entry.title);
		if (entry instanceof ContactEntry) {
			putValue(3, ((ContactEntry) entry).name);
		} else {
			withUin(ArrayUtil.toInt(((Node) entry).name));
		}
	}

	public ItemAttributes() {
	}

	private ItemAttributes(ContactListBase source) {
		put(AppController.boxInt(-2), source);
	}

	/**
	 * ofSource and ofTarget build identical objects holding only the source under key -2.
	 */
	public static final ItemAttributes ofSource(ContactListBase source) {
		return new ItemAttributes(source);
	}

	public static final ItemAttributes ofTarget(ContactListBase source) {
		return new ItemAttributes(source);
	}

	public final ContactListBase getSource() {
		return (ContactListBase) get(AppController.boxInt(-2));
	}

	/**
	 * Returns null for a missing key. The cast means key -2, which holds a ContactListBase, must
	 * be read through getSource instead.
	 */
	public final String getValue(int key) {
		return (String) get(AppController.boxInt(key));
	}

	public final ItemAttributes withMessage(String message) {
		return putValue(-1, message);
	}

	// stores only non-empty values
	private final ItemAttributes putValue(int key, String value) {
		if (value != null && value.length() > 0) {
			put(AppController.boxInt(key), value);
		}
		return this;
	}

	public final ItemAttributes withNickname(String nickname) {
		return putValue(0, nickname);
	}

	public final ItemAttributes withFirstName(String firstName) {
		return putValue(1, firstName);
	}

	public final ItemAttributes withLastName(String lastName) {
		return putValue(2, lastName);
	}

	public final ItemAttributes withEmail(String email) {
		return putValue(3, email);
	}

	/**
	 * Male and female both write key 4, so the last call wins.
	 */
	public final ItemAttributes withMale() {
		return putValue(4, SlotStore.getString(258));
	}

	public final ItemAttributes withFemale() {
		return putValue(4, SlotStore.getString(259));
	}

	public final ItemAttributes withBirthday(String date) {
		return putValue(6, date);
	}

	public final ItemAttributes withPhone(String phone) {
		return putValue(9, phone);
	}

	public final ItemAttributes withStatus(String status) {
		return putValue(10, status);
	}

	public final ItemAttributes withHomeCity(String city) {
		return putValue(32, city);
	}

	public final ItemAttributes withRating(String rating) {
		return putValue(33, rating);
	}

	public final ItemAttributes withCast(String cast) {
		return putValue(34, cast);
	}

	public final ItemAttributes withDirector(String director) {
		return putValue(35, director);
	}

	public final ItemAttributes withNotes(String notes) {
		return putValue(36, notes);
	}

	public final ItemAttributes withHomepage(String homepage) {
		return putValue(37, homepage);
	}

	public final ItemAttributes withCity(String city) {
		return putValue(8, city);
	}

	// picks the suffix form that matches the count
	public final ItemAttributes withAge(int age) {
		// Ages 0 or less and 100 or more get string 263 without the number. For example, 11 falls
		// in 5 to 20 and gets 260 even though it ends in 1. 21 gets 261, 23 gets 262, and 25 gets
		// 260.
		int mod10 = age % 10;
		return putValue(5,
			(age <= 0 || age >= 100)
				? SlotStore.getString(263)
				: (age >= 5 && age <= 20)
					? new StringBuffer().append(age).append(SlotStore.getString(260)).toString()
					: (mod10 == 1)
						? new StringBuffer().append(age).append(SlotStore.getString(261)).toString()
						: (mod10 >= 2 && mod10 <= 4)
							? new StringBuffer().append(age).append(SlotStore.getString(262)).toString()
							: new StringBuffer().append(age).append(SlotStore.getString(260)).toString());
	}

	/**
	 * Key 4 gets female for 1, male for 2 and string 257 for any other code.
	 */
	public final ItemAttributes withGender(int gender) {
		return (gender == 1)
			? withFemale()
			: (gender == 2)
				? withMale()
				: putValue(4, SlotStore.getString(257));
	}

	public final ItemAttributes withZodiac(String sign) {
		int idx = ArrayUtil.parseIndex(sign, 1, 12, 0);
		// A result of 0 leaves key 7 unset. The label list is indexed by the sign number itself,
		// not by sign minus one.
		if (idx != 0) {
			Vector labels = ArrayUtil.loadList(543);
			putValue(7, (String) labels.elementAt(idx));
			// The loaded list is handed back through releaseVector once the label is read, as
			// createView does with its own list.
			SplashCanvas.releaseVector(labels);
		}
		return this;
	}

	public final ItemAttributes withUser(String user) {
		return putValue(50, user);
	}

	public final ItemAttributes withDomain(String domain) {
		return putValue(51, domain);
	}

	public final ItemAttributes withCityId(String cityId) {
		return putValue(52, cityId);
	}

	public final ItemAttributes withCountryId(String countryId) {
		return putValue(53, countryId);
	}

	/**
	 * UIN and ref code share key 60, so the later call replaces the earlier one.
	 */
	public final ItemAttributes withUin(int uin) {
		return putValue(60, Integer.toString(uin));
	}

	public final ItemAttributes withRef(String refCode) {
		return putValue(60, refCode);
	}

	public final ItemAttributes withKind(int kind) {
		return putValue(61, Integer.toString(kind));
	}

	/**
	 * Missing keys fall back to string 901, so callers never see null.
	 */
	private final String getText(int key) {
		String value;
		return (null != (value = getValue(key)))
			? value
			: SlotStore.getString(901);
	}

	public final String getNickname() {
		return getText(0);
	}

	public final String getEmail() {
		return getText(3);
	}

	/**
	 * Tries key 0, then key 3, then string 901.
	 */
	public final String getNicknameOrEmail() {
		String value;
		return (null != (value = getValue(0)))
			? value
			: getText(3);
	}

	/**
	 * For a ContactList source, the row id and label are the value at key 3. The icon comes from
	 * the status at key 10, parsed into 0 to 4, and the URI at key 12, and the text is "nickname,
	 * ". For other sources, the id is key 60 and the icon follows key 61: kind 0 gives 256, kind 1
	 * gives 257, and any other gives 264. The text adds first and last name.
	 */
	public final Operation buildLabel() {
		ContactListBase src;
		Operation cmd = null;
		if ((src = getSource()) instanceof ContactList) {
			int code = Codec.formatStatus(
					ArrayUtil.parseIndex(getValue(10), 0, 4, 0),
					getValue(12));
			cmd = Operation.create(getValue(3))
				.setIcon(code)
				.appendText(new StringBuffer().append(getText(0)).append(',').append(' ').toString(), 1, 0)
				.setLabel(getValue(3));
			cmd.data = this;
		} else {
			int kind;
			cmd = Operation.create(getValue(60))
				.setIcon( (kind = ArrayUtil.toInt(getValue(61))) == 0
					? 256
					: kind == 1
						? 257
						: 264)
				.setLabel(ArrayUtil.normalize(getValue(60)))
				.appendText(new StringBuffer().append(getText(0)).append(',').append(' ').toString(), 1, 0)
				.setLabel(new StringBuffer().append(getText(1)).append(' ').append(getText(2)).toString());
			cmd.data = this;
		}
		return cmd;
	}

	/**
	 * Label i from list 251 is paired with attribute key i. Each field sits in its own try, so a
	 * value that throws, such as a date too short to cut, skips only that field.
	 */
	public final RecordWriter createView(int screenType) {
		ContactListBase source = getSource();
		RecordWriter view = ScreenStack.buildFromSpec(screenType);
		Vector labels = ArrayUtil.loadList(251);
		int labelCount = labels.size();
		if (source instanceof ContactList) {
			ContactEntry entry = (ContactEntry) source.findEntry(getValue(3));
			int i = 0;
			for (; i < labelCount; i++) {
				try {
					String label = SplashCanvas.releaseStringBuffer(
								SplashCanvas.acquireStringBuffer()
											.append(labels.elementAt(i))
											.append(':')
											.append(' ')
					);
					String value;
					if (null != (value = getValue(i))) {
						// "1990-07-15" becomes "15/07/1990". The value needs at least 10
						// characters, or substring throws and the catch skips it.
						if (i == 6) {
							// yyyy-mm-dd shown as dd/mm/yyyy
							view.addField(
								label,
								SplashCanvas.releaseStringBuffer(
										SplashCanvas.acquireStringBuffer()
													.append(value.substring(8, 10))
													.append('/')
													.append(value.substring(5, 7))
													.append('/')
													.append(value.substring(0, 4))
								)
							);
						} else if (i == 10) {
							// Text is the title at key 13, plus " (text)" when key 11 is set, so
							// "Away" with "lunch" reads "Away (lunch)". A found entry supplies its
							// own icon. Otherwise the icon comes from the parsed status and key
							// 12.
							int offset = ArrayUtil.parseIndex(value, 0, 4, 0);
							String timeText = ArrayUtil.orEmpty(getValue(13));
							String rightLabel = ArrayUtil.orEmpty(getValue(11));
							if (rightLabel.length() > 0) {
								timeText = SplashCanvas.releaseStringBuffer(
											SplashCanvas.acquireStringBuffer()
														.append(timeText)
														.append(' ')
														.append('(')
														.append(rightLabel)
														.append(')')
								);
							}
							view.add(
								Operation.create()
										.appendText(label, 0, 6)
										.setIcon(
											(entry == null)
												? Codec.formatStatus(offset,
													ArrayUtil.orEmpty(getValue(12)))
												: entry.getIconId())
										.setLabel(timeText)
							);
							// The break ends the label loop, so labels after index 10 are never
							// added in this branch.
							break;
						} else {
							view.addField(label, value);
						}
					}
				} catch (Throwable tex) {
				}
			}
			// Client row. The icon is chosen by the first code found among 780, 779, 782, 781 and
			// 783, or -1 when none matches or the user agent is null.
			if (entry != null) {
				Operation child = Operation.create().appendText(SlotStore.getString(256), 0, 6);
				String client = entry.userAgent;
				int iconId = client != null
					? ArrayUtil.hasCode(client, 780)
						? 319
						: ArrayUtil.hasCode(client, 779)
							? 316
							: ArrayUtil.hasCode(client, 782)
								? 317
								: ArrayUtil.hasCode(client, 781)
									? 318
									: ArrayUtil.hasCode(client, 783)
										? 320
										: -1
					: -1;
				child = child.setIcon(iconId);
				String tags = ArrayUtil.orEmpty(entry.userAgent);
				int labelId = ArrayUtil.hasCode(tags, 780) ? 786
							: ArrayUtil.hasCode(tags, 779) ? 785
							: ArrayUtil.hasCode(tags, 782) ? 787
							: ArrayUtil.hasCode(tags, 781) ? 788
							: ArrayUtil.hasCode(tags, 783) ? 789
							: 784;
				StringBuffer sb = SplashCanvas.acquireStringBuffer();
				int pos;
				// With no known code, the text runs from 8 characters past marker 790 to the next
				// quote, searched from 9 past. If either is missing, it stays empty.
				if (labelId == 784) {
					int startPos, endPos;
					if ((startPos = tags.indexOf(SlotStore.getString(790))) >= 0 && (endPos = tags.indexOf('"', (startPos + 9))) >= 0) {
						sb.append(tags.substring(startPos + 8, endPos));
					}
				} else {
					sb.append(SlotStore.getString(labelId));
				}
				// After marker 791, string 793 and the text from 10 past it up to a quote are
				// appended. If marker 792 follows with a closing quote, '.' and its value are
				// appended too.
				if ((pos = tags.indexOf(SlotStore.getString(791))) >= 0) {
					int endPos;
					if ((endPos = tags.indexOf('"', (pos + 11))) >= 0) {
						sb.append(SlotStore.getString(793)).append(tags.substring(pos + 10, endPos));
						if ((pos = tags.indexOf(SlotStore.getString(792))) >= 0 && (endPos = tags.indexOf('"', (pos + 9))) >= 0) {
							sb.append('.').append(tags.substring(pos + 8, endPos));
						}
					}
				}
				view.add(child.setLabel(SplashCanvas.releaseStringBuffer(sb)));
			}
		} else {
			// Non-ContactList sources show key 60 first, then keys 0 to 4 with their list labels.
			// Age, home city (key 32), homepage and notes follow, each under its own label string.
			// Keys 6, 8 and 10 are not shown here.
			String refValue;
			if (null != (refValue = getValue(60))) {
				view.addField(ArrayUtil.normalize(SlotStore.getString(563)), refValue);
			}
			final int fieldCount = 5;
			int i = 0;
			for (; i < fieldCount; i++) {
				try {
					String label = SplashCanvas.releaseStringBuffer(
								SplashCanvas.acquireStringBuffer()
											.append(labels.elementAt(i))
											.append(':')
											.append(' ')
					);
					String value;
					if (null != (value = getValue(i))) {
						view.addField(label, value);
					}
				} catch (Throwable tex) {
				}
			}
			String ageValue;
			if (null != (ageValue = getValue(5))) {
				view.addField(SlotStore.getString(254), ageValue);
			}
			String cityValue;
			if (null != (cityValue = getValue(32))) {
				view.addField(SlotStore.getString(252), cityValue);
			}
			String homepageValue;
			if (null != (homepageValue = getValue(37))) {
				view.addField(SlotStore.getString(253), homepageValue);
			}
			String notesValue;
			if (null != (notesValue = getValue(36))) {
				view.addField(SlotStore.getString(255), notesValue);
			}
		}
		// Both branches reach this release of the label list.
		SplashCanvas.releaseVector(labels);
		return view;
	}

	public final void setStatusUri(String uri) {
		// Keys 12, 13 and 11 are the status URI, title and text that buildLabel and createView
		// read.
		putValue(12, uri);
	}

	public final void setStatusTitle(String title) {
		putValue(13, title);
	}

	public final void setStatusText(String text) {
		putValue(11, text);
	}
}
