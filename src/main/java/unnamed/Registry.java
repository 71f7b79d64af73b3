package unnamed;

import java.util.Calendar;

/** Another name of SlotStore; forwarders only for the members whose names differ. */
public abstract class Registry extends SlotStore {
    public static final void commit() { saveAll(); }
    public static final void addCounter(int i, int delta) { addToInt(i, delta); }
    public static final Calendar calendar() { return getCalendar(); }
    public static final boolean getFlag(int i) { return getBool(i); }
    public static final void setString(int i, String s) { setText(i, s); }
    public static final void setSelection(Object obj) { setCurrentPage(obj); }
    public static final Item currentItem() { return getCurrentItem(); }
    public static final ContactList getPanel() { return getCurrentPanel(); }
}
