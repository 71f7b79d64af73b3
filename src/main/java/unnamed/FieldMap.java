/*
 * Stores the profile fields of a contact or list entry in a Hashtable keyed by Messages.key(code),
 * and turns them into display nodes. Key -2 holds the owning id or BaseSession, and every other
 * code holds a non-empty string. The setters write through putValue and return this, so calls can
 * be chained. build() and populate() read those codes back: they take one path when the stored
 * action is a MrimConnection and another path otherwise.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class FieldMap extends Hashtable {
    /**
     * Copies the entry's id under -2 and its name under 0, then either the MrimContact address
     * (code 3) or, for any other entry, the Unit label read as an int under 60; entries of neither
     * kind fail the cast.
     */
    public FieldMap(final ListEntry listEntry) {
        this.put(Messages.key(-2), listEntry.id);
        this.putValue(0, listEntry.name);

        if (listEntry instanceof MrimContact) {
            this.putValue(3, ((MrimContact) listEntry).address);
        } else {
            this.setLength(Messages.toInt((Object) ((Unit) listEntry).label));
        }
    }

    public FieldMap() {
    }

    /**
     * Both of and ofAlt go through here; the session lives under key -2, which getAction reads
     * back.
     */
    private FieldMap(final BaseSession action) {
        this.put(Messages.key(-2), action);
    }

    public final FieldMap setLabel(final String value) {
        return this.putValue(-1, value);
    }

    public static final FieldMap of(final BaseSession action) {
        return new FieldMap(action);
    }

    public static final FieldMap ofAlt(final BaseSession action) {
        return new FieldMap(action);
    }

    public final BaseSession getAction() {
        return (BaseSession) this.get(Messages.key(-2));
    }

    public final String getValue(final int code) {
        return (String) this.get(Messages.key(code));
    }

    /**
     * Null or empty values are dropped, so a missing field stays absent and getValue returns null
     * for it rather than an empty string.
     */
    private final FieldMap putValue(final int code, final String value) {
        if (value != null && value.length() > 0) {
            this.put(Messages.key(code), value);
        }

        return this;
    }

    public final FieldMap setName(final String value) {
        return this.putValue(0, value);
    }

    public final FieldMap setFirstName(final String value) {
        return this.putValue(1, value);
    }

    public final FieldMap setLastName(final String value) {
        return this.putValue(2, value);
    }

    public final FieldMap setAddress(final String value) {
        return this.putValue(3, value);
    }

    public final FieldMap setPrimary() {
        return this.putValue(4, Messages.text(258));
    }

    public final FieldMap setSecondary() {
        return this.putValue(4, Messages.text(259));
    }

    public final FieldMap setOption(final String value) {
        return this.putValue(6, value);
    }

    public final FieldMap setInfo(final String value) {
        return this.putValue(9, value);
    }

    public final FieldMap setBirthday(final String value) {
        return this.putValue(10, value);
    }

    public final FieldMap setTitle(final String value) {
        return this.putValue(32, value);
    }

    public final FieldMap setTimezone(final String value) {
        return this.putValue(33, value);
    }

    public final FieldMap setSource(final String value) {
        return this.putValue(34, value);
    }

    public final FieldMap setCity(final String value) {
        return this.putValue(35, value);
    }

    public final FieldMap setRegion(final String value) {
        return this.putValue(36, value);
    }

    public final FieldMap setCountry(final String value) {
        return this.putValue(37, value);
    }

    public final FieldMap setZip(final String value) {
        return this.putValue(8, value);
    }

    /**
     * Picks the suffix text by count: 5..20 takes 260, else a last digit of 1 takes 261, a last
     * digit of 2..4 takes 262, and any other count takes 260. For example 12 gives 260, 21 gives
     * 261, 23 gives 262 and 25 gives 260. A count of 0 or less, or 100 or more, gets text 263 with
     * no number.
     */
    public final FieldMap setDaysAgo(final int count) {
        final int lastDigit = count % 10;
        String text;

        if (count > 0 && count < 100) {
            if (count >= 5 && count <= 20) {
                text = new StringBuffer().append(count).append(Messages.text(260)).toString();
            } else if (lastDigit == 1) {
                text = new StringBuffer().append(count).append(Messages.text(261)).toString();
            } else if (lastDigit >= 2 && lastDigit <= 4) {
                text = new StringBuffer().append(count).append(Messages.text(262)).toString();
            } else {
                text = new StringBuffer().append(count).append(Messages.text(260)).toString();
            }
        } else {
            text = Messages.text(263);
        }

        return this.putValue(5, text);
    }

    /**
     * Maps 1 to setSecondary and 2 to setPrimary; any other value stores text 257, all under code
     * 4.
     */
    public final FieldMap setRelativeDay(final int value) {
        if (value == 1) {
            return this.setSecondary();
        }

        if (value == 2) {
            return this.setPrimary();
        }

        return this.putValue(4, Messages.text(257));
    }

    /**
     * The parsed month number indexes the list directly, so 1 picks element 1. A result of 0
     * writes nothing, and the list is handed back through release once it has been read.
     */
    public final FieldMap setMonth(final String s) {
        final int month = Messages.parseField(s, 1, 12, 0);
        if (month != 0) {
            final Vector months = Messages.list(543);
            this.putValue(7, (String) months.elementAt(month));
            Messages.release(months);
        }
        return this;
    }

    public final FieldMap setLink(final String value) {
        return this.putValue(50, value);
    }

    public final FieldMap setImage(final String value) {
        return this.putValue(51, value);
    }

    public final FieldMap setThumbnail(final String value) {
        return this.putValue(52, value);
    }

    public final FieldMap setVideo(final String value) {
        return this.putValue(53, value);
    }

    public final FieldMap setLength(final int value) {
        return this.putValue(60, Integer.toString(value));
    }

    public final FieldMap setLengthText(final String value) {
        return this.putValue(60, value);
    }

    public final FieldMap setSize(final int value) {
        return this.putValue(61, Integer.toString(value));
    }

    /**
     * Falls back to text 901 when the code is absent, which includes a value set as null or empty.
     */
    private final String textOrDefault(final int code) {
        String s;
        if ((s = this.getValue(code)) == null) {
            s = Messages.text(901);
        }
        return s;
    }

    public final String getName() {
        return this.textOrDefault(0);
    }

    public final String getAddress() {
        return this.textOrDefault(3);
    }

    /**
     * Tries the name (0) first, then the address (3), then the default text 901.
     */
    public final String getDisplayName() {
        String name;
        if ((name = this.getValue(0)) == null) {
            name = this.textOrDefault(3);
        }
        return name;
    }

    /**
     * Both branches set owner so the node can reach this map again.
     */
    public final TextNode build() {
        final BaseSession action = this.getAction();
        TextNode textNode = null;

        // The type comes from computeValue applied to code 10 (parsed within 0..4) and code 12,
        // followed by "name, " and then the address.
        if (action instanceof MrimConnection) {
            textNode = TextNode.create().setType(Messages.computeValue(Messages.parseField(this.getValue(10), 0, 4, 0), this.getValue(12))).append(new StringBuffer().append(this.textOrDefault(0)).append(',').append(' ').toString(), 1, 0).setText(this.getValue(3));
            textNode.owner = this;
        } else {
            // Code 61 is stored by setSize as a decimal string: 0 selects type 256, 1 selects 257,
            // and anything else selects 264.
            int kind = Messages.toInt((Object) this.getValue(61));
            textNode = TextNode.create().setType((kind == 0) ? 256 : ((kind == 1) ? 257 : 264)).setText(Messages.parseValue(this.getValue(60))).append(new StringBuffer().append(this.textOrDefault(0)).append(',').append(' ').toString(), 1, 0).setText(new StringBuffer().append(this.textOrDefault(1)).append(' ').append(this.textOrDefault(2)).toString());
            textNode.owner = this;
        }

        return textNode;
    }

    /**
     * Builds a labelled InfoBlock of the given width; the labels come from list 251, indexed by
     * field code, and the list is released before returning.
     */
    public final InfoBlock populate(final int width) {
        final BaseSession action = this.getAction();
        final InfoBlock newInfo = Messages.newInfo(width);

        final Vector list = Messages.list(251);
        final int size = list.size();

        if (action instanceof MrimConnection) {
            // A contact found under this map's address supplies a live status code and status
            // text; without one, the status row falls back to codes 10 and 12.
            final MrimContact mrimContact = (MrimContact) action.findContact(this.getValue(3));
            for (int i = 0; i < size; ++i) {
                // Each row is guarded on its own, so a value that makes substring or a list lookup
                // throw only loses that row.
                try {
                    final String text = Messages.toText(Messages.buffer().append(list.elementAt(i)).append(':').append(' '));
                    String s;
                    if ((s = this.getValue(i)) != null) {
                        // Code 6 is rearranged from characters 0-3, 5-6 and 8-9 into
                        // "8-9/5-6/0-3"; a value shorter than 10 characters throws and its row is
                        // skipped.
                        if (i == 6) {
                            s = Messages.toText(Messages.buffer().append(s.substring(8, 10)).append('/').append(s.substring(5, 7)).append('/').append(s.substring(0, 4)));
                            newInfo.add(text, s);
                        } else {
                            // Code 10 becomes a status row whose text is code 13, followed by "
                            // (code 11)" when code 11 is present. The break then ends the loop, so
                            // codes after 10 are never listed on this path.
                            if (i == 10) {
                                final int field = Messages.parseField(s, 0, 4, 0);
                                String s2 = Messages.orEmpty(this.getValue(13));
                                final String orEmpty = Messages.orEmpty(this.getValue(11));
                                if (orEmpty.length() > 0) {
                                    s2 = Messages.toText(Messages.buffer().append(s2).append(' ').append('(').append(orEmpty).append(')'));
                                }
                                newInfo.addNode(TextNode.createField().append(text, 0, 6).setType((mrimContact == null) ? Messages.computeValue(field, Messages.orEmpty(this.getValue(12))) : mrimContact.getStatusCode()).setText(s2));
                                break;
                            }
                            newInfo.add(text, s);
                        }
                    }
                } catch (Throwable t) {}
            }

            if (mrimContact != null) {
                final TextNode append = TextNode.createField().append(Messages.text(256), 0, 6);
                final String status = mrimContact.status;
                int type = -1;

                // An icon type is picked by the first of the five status texts that matches; with
                // no match or no status, the type stays -1.
                if (status != null) {
                    if (Messages.matches(status, 780)) {
                        type = 319;
                    } else if (Messages.matches(status, 779)) {
                        type = 316;
                    } else if (Messages.matches(status, 782)) {
                        type = 317;
                    } else if (Messages.matches(status, 781)) {
                        type = 318;
                    } else if (Messages.matches(status, 783)) {
                        type = 320;
                    }
                }

                final TextNode setType = append.setType(type);
                final String term = Messages.orEmpty(mrimContact.status);
                final int label;

                if (Messages.matches(term, 780)) {
                    label = 786;
                } else if (Messages.matches(term, 779)) {
                    label = 785;
                } else if (Messages.matches(term, 782)) {
                    label = 787;
                } else if (Messages.matches(term, 781)) {
                    label = 788;
                } else if (Messages.matches(term, 783)) {
                    label = 789;
                } else {
                    label = 784;
                }

                final StringBuffer buffer = Messages.buffer();
                int start;
                int index;
                // With no known status match, the shown text is cut from the raw status: it starts
                // 8 characters after text 790 and runs up to the next double quote (char 34). The
                // quote search starts one character later, so the cut text is never empty.
                if (label == 784) {
                    if ((start = term.indexOf(Messages.text(790))) >= 0 && (index = term.indexOf(34, start + 9)) >= 0) {
                        buffer.append(term.substring(start + 8, index));
                    }
                } else {
                    buffer.append(Messages.text(label));
                }

                // The same cut is used after text 791 (offset 10) and, only when that one is
                // found, after text 792 (offset 8). These add a 793-separated part and a
                // dot-separated part.
                if ((start = term.indexOf(Messages.text(791))) >= 0 && (index = term.indexOf(34, start + 11)) >= 0) {
                    buffer.append(Messages.text(793)).append(term.substring(start + 10, index));
                    int start2;
                    int index2;
                    if ((start2 = term.indexOf(Messages.text(792))) >= 0 && (index2 = term.indexOf(34, start2 + 9)) >= 0) {
                        buffer.append('.').append(term.substring(start2 + 8, index2));
                    }
                }

                newInfo.addNode(setType.setText(Messages.toText(buffer)));
            }
        } else {
            // The non-Mrim path lists code 60 first, then codes 0..4 with list labels, then 5, 32,
            // 37 and 36 with fixed labels; this order is the display order.
            final String value;
            if ((value = this.getValue(60)) != null) {
                newInfo.add(Messages.parseValue(Messages.text(563)), value);
            }
            for (int j = 0; j < 5; ++j) {
                try {
                    final String text2 = Messages.toText(Messages.buffer().append(list.elementAt(j)).append(':').append(' '));
                    final String s3;
                    if ((s3 = this.getValue(j)) != null) {
                        newInfo.add(text2, s3);
                    }
                } catch (Throwable t2) {}
            }

            String value2;
            if ((value2 = this.getValue(5)) != null) {
                newInfo.add(Messages.text(254), value2);
            }

            if ((value2 = this.getValue(32)) != null) {
                newInfo.add(Messages.text(252), value2);
            }

            if ((value2 = this.getValue(37)) != null) {
                newInfo.add(Messages.text(253), value2);
            }

            if ((value2 = this.getValue(36)) != null) {
                newInfo.add(Messages.text(255), value2);
            }

        }

        Messages.release(list);

        return newInfo;
    }

    /**
     * Code 12 feeds computeValue in build and populate.
     */
    public final void setPhoneText(final String phone) {
        this.putValue(12, phone);
    }

    /**
     * Code 13 is the main text of the Mrim status row.
     */
    public final void setCityText(final String city) {
        this.putValue(13, city);
    }

    /**
     * Code 11 is appended in parentheses after code 13 in that row, and only when it is non-empty.
     */
    public final void setAddressText(final String text) {
        this.putValue(11, text);
    }

}
