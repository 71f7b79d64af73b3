/*
 * Rebuilds the list screen as a RecordWriter and pushes it on ScreenStack, carrying the selection
 * across rebuilds in slot 1331 for the index and slot 1171 for the key text. snapshotState saves
 * the selection of the screen on top, while commitState and commitWithText build a fresh list,
 * push it and restore that selection. buildSnapshot picks one of three layouts from flags 99 and
 * 100: a flat sorted contact list, groups per entry, or groups merged by label across all entries,
 * with flags 98 and 101 choosing which items and headers appear. sortItems and sortGroups sort
 * Vectors in place.
 */
package unnamed;

import java.util.Vector;

public abstract class SnapshotBuilder {
    /**
     * Relies on 1331 and 1171 having been filled by an earlier snapshotState or commitWithText.
     */
    public static final void commitState() {
        SlotStore.setCurrentPage(null);
        SlotStore.setCurrent(null);
        RecordWriter writer = buildSnapshot().withText(SlotStore.getString(1171));
        ScreenStack.push(writer);
        // The index is set after the push and then passed through clampScroll, as the rebuilt list
        // can have fewer rows than the one the index came from.
        writer.selectedIndex = SlotStore.getInt(1331);
        writer.clampScroll();
        MenuEntry.setMode(4);
    }

    /**
     * Records the top screen's selected index and key for a later commitState; if anything throws,
     * later steps are skipped while earlier writes stay.
     */
    public static final void snapshotState() {
        try {
            SlotStore.setCurrentPage(null);
            SlotStore.setCurrent(null);
            RecordWriter writer = ScreenStack.top();
            SlotStore.setInt(1331, writer.selectedIndex);
            SlotStore.setObject(1171, writer.getSelectedKey());
        } catch (Throwable t) {
            return;
        }
    }

    /**
     * Same rebuild as commitState, but saves the current selection first, lets the caller replace
     * the key text, with null keeping the selected key, and also sets flag 1291.
     */
    public static final void commitWithText(String text) {
        SlotStore.setCurrentPage(null);
        SlotStore.setCurrent(null);
        RecordWriter writer = ScreenStack.top();
        SlotStore.setInt(1331, writer.selectedIndex);
        if (text == null) {
            text = writer.getSelectedKey();
        }
        SlotStore.setObject(1171, text);
        RecordWriter snapshot = buildSnapshot().withText(SlotStore.getString(1171));
        ScreenStack.push(snapshot);
        snapshot.selectedIndex = SlotStore.getInt(1331);
        snapshot.clampScroll();
        MenuEntry.setMode(4);
        SlotStore.setInt(1291, 1);
    }

    /**
     * Returns a new writer filled row by row with toLabel strings; slot 1171's text is applied at
     * the end.
     */
    private static final RecordWriter buildSnapshot() {
        RecordWriter writer = ScreenStack.buildFromSpec(1986);
        // Flag 99 off gives the flat list at the end; with it on, flag 100 chooses merging across
        // entries over listing each entry's groups.
        if (SlotStore.getBool(99)) {
            if (SlotStore.getBool(100)) {
                // Flag 101 forces a header for every group; flag 98 on makes shouldInclude drop
                // offline items.
                boolean showAll = SlotStore.getBool(101);
                boolean hideHidden = !SlotStore.getBool(98);
                Vector merged = SplashCanvas.acquireVector();
                // Groups from all entries are folded by label: each label gets one MergedGroup,
                // found by a backward scan of those made so far, and every item of each source
                // group with that label is added to it, so two entries each holding a group with
                // the same label yield one group with both sets of items.
                Vector pending = MenuEntry.collectGroups();
                int pendingCount = pending.size();
                for (int i = 0; i < pendingCount; i++) {
                    Group group = (Group) pending.elementAt(i);
                    Vector mergedList = merged;
                    String key = group.label;
                    Vector items = group.items;
                    Group target = null;
                    for (int j = mergedList.size() - 1; j >= 0; j--) {
                        Group candidate = (MergedGroup) mergedList.elementAt(j);
                        if (candidate.label.equals(key)) {
                            target = candidate;
                            break;
                        }
                    }
                    if (target == null) {
                        // The third argument is the group's position in merged; the special groups
                        // below pass -1, -2 and -3.
                        target = new MergedGroup(group.owner, group, mergedList.size());
                        mergedList.addElement(target);
                    }
                    int itemCount = items.size();
                    for (int k = 0; k < itemCount; k++) {
                        target.addItem(items.elementAt(k));
                    }
                }
                // The collected vector goes back to the pool once its groups have been folded.
                SplashCanvas.releaseVector(pending);
                int mergedSize = merged.size();
                // An empty or single-group list returns at once from sortGroups, since hi is then
                // below or equal to lo.
                sortGroups(merged, 0, mergedSize - 1);
                for (int i = 0; i < mergedSize; i++) {
                    Group group = (Group) merged.elementAt(i);
                    boolean emitted = false;
                    // The header is written up front when headers are forced or the group is
                    // collapsed.
                    if (showAll || !group.isExpanded()) {
                        writer.add(group.toLabel());
                        emitted = true;
                    }
                    // Items are listed only when isExpanded() is true. If the header was not yet
                    // written, it goes out just before the first item that passes shouldInclude.
                    // So with flag 101 off, an expanded group with no passing items writes
                    // nothing.
                    if (group.isExpanded()) {
                        Vector items = group.items;
                        int itemSize = items.size();
                        // Sorting happens inside the group's own vector, so the items stay in that
                        // order afterwards.
                        sortItems(items, 0, itemSize - 1);
                        for (int k = 0; k < itemSize; k++) {
                            Item item = (Item) items.elementAt(k);
                            if (shouldInclude(hideHidden, item)) {
                                if (!emitted) {
                                    writer.add(group.toLabel());
                                    emitted = true;
                                }
                                writer.add(item.toLabel());
                            }
                        }
                    }
                }
                SplashCanvas.releaseVector(merged);
                // Each entry's unauthorized, ignored and phone lists are pooled into at most one
                // group of each kind across all entries, created from the first entry that has
                // items of that kind; each entry's item vector is released after copying.
                int panelCount = MenuEntry.count();
                Group wap = null;
                Group symbian = null;
                Group sms = null;
                for (int i = 0; i < panelCount; i++) {
                    ContactListBase panel = MenuEntry.entryAt(i);
                    Group group = panel.unauthorizedGroup;
                    Vector items = panel.unauthorizedItems();
                    int size = items.size();
                    if (size > 0) {
                        if (wap == null) {
                            wap = new MergedGroup(group.owner, group, -1);
                        }
                        for (int k = 0; k < size; k++) {
                            wap.addItem(items.elementAt(k));
                        }
                    }
                    SplashCanvas.releaseVector(items);
                    group = panel.ignoredGroup;
                    items = panel.ignoredItems();
                    size = items.size();
                    if (size > 0) {
                        if (symbian == null) {
                            symbian = new MergedGroup(group.owner, group, -2);
                        }
                        for (int k = 0; k < size; k++) {
                            symbian.addItem(items.elementAt(k));
                        }
                    }
                    SplashCanvas.releaseVector(items);
                    group = panel.phoneGroup;
                    items = panel.phoneItems();
                    size = items.size();
                    if (size > 0) {
                        if (sms == null) {
                            sms = new MergedGroup(group.owner, group, -3);
                        }
                        for (int k = 0; k < size; k++) {
                            sms.addItem(items.elementAt(k));
                        }
                    }
                    SplashCanvas.releaseVector(items);
                }
                // A special group shows its header whenever it has items and lists them all when
                // expanded, without the shouldInclude filter; the order here is unauthorized,
                // phone, then ignored.
                if (wap != null) {
                    writer.add(wap.toLabel());
                    if (wap.isExpanded()) {
                        Vector items = wap.items;
                        int size = items.size();
                        sortItems(items, 0, size - 1);
                        for (int k = 0; k < size; k++) {
                            writer.add(((Item) items.elementAt(k)).toLabel());
                        }
                        SplashCanvas.releaseVector(items);
                    }
                }
                if (sms != null) {
                    writer.add(sms.toLabel());
                    if (sms.isExpanded()) {
                        Vector items = sms.items;
                        int size = items.size();
                        sortItems(items, 0, size - 1);
                        for (int k = 0; k < size; k++) {
                            writer.add(((Item) items.elementAt(k)).toLabel());
                        }
                        SplashCanvas.releaseVector(items);
                    }
                }
                if (symbian != null) {
                    writer.add(symbian.toLabel());
                    if (symbian.isExpanded()) {
                        Vector items = symbian.items;
                        int size = items.size();
                        sortItems(items, 0, size - 1);
                        for (int k = 0; k < size; k++) {
                            writer.add(((Item) items.elementAt(k)).toLabel());
                        }
                        SplashCanvas.releaseVector(items);
                    }
                }
            } else {
                // Per-entry layout: groups are sorted and written with the same header and filter
                // rules as the merged branch.
                Vector pending = MenuEntry.collectGroups();
                int pendingCount = pending.size();
                sortGroups(pending, 0, pendingCount - 1);
                boolean showAll = SlotStore.getBool(101);
                boolean hideHidden = !SlotStore.getBool(98);
                for (int i = 0; i < pendingCount; i++) {
                    Group group = (Group) pending.elementAt(i);
                    boolean emitted = false;
                    if (showAll || !group.isExpanded()) {
                        writer.add(group.toLabel());
                        emitted = true;
                    }
                    if (group.isExpanded()) {
                        Vector items = group.items;
                        int size = items.size();
                        sortItems(items, 0, size - 1);
                        for (int k = 0; k < size; k++) {
                            Item item = (Item) items.elementAt(k);
                            if (shouldInclude(hideHidden, item)) {
                                if (!emitted) {
                                    writer.add(group.toLabel());
                                    emitted = true;
                                }
                                writer.add(item.toLabel());
                            }
                        }
                    }
                }
                SplashCanvas.releaseVector(pending);
                // Special lists stay per entry here and are written kind by kind across all
                // entries: unauthorized, then ignored, then phone, so the last two come in the
                // opposite order to the merged branch.
                int panelCount = MenuEntry.count();
                for (int i = 0; i < panelCount; i++) {
                    ContactListBase panel = MenuEntry.entryAt(i);
                    Group header = panel.unauthorizedGroup;
                    Vector items = panel.unauthorizedItems();
                    int size = items.size();
                    if (size > 0) {
                        writer.add(header.toLabel());
                        if (header.isExpanded()) {
                            sortItems(items, 0, size - 1);
                            for (int k = 0; k < size; k++) {
                                writer.add(((Item) items.elementAt(k)).toLabel());
                            }
                        }
                    }
                    SplashCanvas.releaseVector(items);
                }
                for (int i = 0; i < panelCount; i++) {
                    ContactListBase panel = MenuEntry.entryAt(i);
                    Group header = panel.ignoredGroup;
                    Vector items = panel.ignoredItems();
                    int size = items.size();
                    if (size > 0) {
                        writer.add(header.toLabel());
                        if (header.isExpanded()) {
                            sortItems(items, 0, size - 1);
                            for (int k = 0; k < size; k++) {
                                writer.add(((Item) items.elementAt(k)).toLabel());
                            }
                        }
                    }
                    SplashCanvas.releaseVector(items);
                }
                for (int i = 0; i < panelCount; i++) {
                    ContactListBase panel = MenuEntry.entryAt(i);
                    Group header = panel.phoneGroup;
                    Vector items = panel.phoneItems();
                    int size = items.size();
                    if (size > 0) {
                        writer.add(header.toLabel());
                        if (header.isExpanded()) {
                            sortItems(items, 0, size - 1);
                            for (int k = 0; k < size; k++) {
                                writer.add(((Item) items.elementAt(k)).toLabel());
                            }
                        }
                    }
                    SplashCanvas.releaseVector(items);
                }
            }
        } else {
            // Flat layout: every contact from all entries, sorted, with no group headers.
            boolean hideHidden = !SlotStore.getBool(98);
            Vector items = MenuEntry.collectContacts();
            int size = items.size();
            sortItems(items, 0, size - 1);
            for (int i = 0; i < size; i++) {
                Item item = (Item) items.elementAt(i);
                // Always-shown and pinned items are always listed and hidden ones are skipped;
                // with flag 98 on, a remaining item needs to be online when its owner is
                // connected, or marked when it is not, so a marked offline item is kept under a
                // disconnected owner but dropped under a connected one.
                if (!item.isAlwaysShown() && !item.isPinned()) {
                    if (item.isHidden())
                        continue;
                    if (!hideHidden) {
                        boolean connected = item.owner.isConnected();
                        if ((!connected || !item.isOnline()) && (connected || !item.isMarked()))
                            continue;
                    }
                }
                writer.add(item.toLabel());
            }
            SplashCanvas.releaseVector(items);
        }
        writer.withText(SlotStore.getString(1171));
        return writer;
    }

    /**
     * Always-shown items pass regardless; otherwise an item must not be hidden, blocked, pinned or
     * marked, and with flag 98 on it must also be online. Pinned items thus appear in grouped
     * layouts only when always shown, while the flat list keeps them.
     */
    private static final boolean shouldInclude(boolean hideHidden, Item item) {
        return item.isAlwaysShown() || ((hideHidden || item.isOnline()) && !item.isHidden() && !item.isBlocked() && !item.isPinned() && !item.isMarked());
    }

    /**
     * Sorts lo..hi inclusive in ascending compareTo order. The pivot starts at hi; each swap moves
     * it to the other cursor and flips which cursor advances, so where the cursors meet it is in
     * its final place and both sides recurse. For [3,1,2], 3>2 swaps to [2,1,3] and the right
     * cursor moves to 1; 2>1 swaps to [1,2,3] and the left cursor reaches 1, leaving
     * single-element halves.
     */
    public static final void sortItems(Vector items, int lo, int hi) {
        if (lo >= hi) return;
        // An empty range, such as hi of -1 for an empty vector, returns at once; two elements need
        // one comparison.
        if (lo + 1 == hi) {
            if (((Item) items.elementAt(lo)).compareTo((Item) items.elementAt(hi)) > 0)
                ArrayUtil.swap(items, lo, hi);
            return;
        }
        int j = lo;
        int i = hi;
        int direction = 1;
        while (j != i) {
            if (((Item) items.elementAt(j)).compareTo((Item) items.elementAt(i)) > 0) {
                ArrayUtil.swap(items, j, i);
                direction = -direction;
            }
            if (direction > 0)
                j = j + 1;
            else
                i = i - 1;
        }
        sortItems(items, lo, j - 1);
        sortItems(items, i + 1, hi);
    }

    /**
     * Same scheme as sortItems using Group.compareTo, with i as the left cursor and j as the
     * right.
     */
    private static final void sortGroups(Vector groups, int lo, int hi) {
        if (lo >= hi) return;
        if (lo + 1 == hi) {
            if (((Group) groups.elementAt(lo)).compareTo((Group) groups.elementAt(hi)) > 0)
                ArrayUtil.swap(groups, lo, hi);
            return;
        }
        int i = lo;
        int j = hi;
        int direction = 1;
        while (i != j) {
            if (((Group) groups.elementAt(i)).compareTo((Group) groups.elementAt(j)) > 0) {
                ArrayUtil.swap(groups, i, j);
                direction = -direction;
            }
            if (direction > 0)
                i = i + 1;
            else
                j = j - 1;
        }
        sortGroups(groups, lo, i - 1);
        sortGroups(groups, j + 1, hi);
    }
}
