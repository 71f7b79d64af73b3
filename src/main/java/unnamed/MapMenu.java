package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The map's actions (MenuEntry.run passes 113 and 230..250 here): the map screen's keys, its menu
 * (spec 2300), the text form (spec 2360), the lists (spec 2376: places, bookmarks, cities,
 * contacts) and the bookmark options (spec 2386), each joined to the map's own handlers
 * (SplashCanvas, MapController, Constants.handlePageAction). Form texts go through setting 43.
 */
public final class MapMenu {
  private MapMenu() {
  }

  /** Runs one map action; returns the next one. */
  public static final int run(int action) {
    Operation row = ScreenStack.topRow();
    switch (action) {
      case 113:
        // Back from the map: the contact list is the first screen again.
        SlotStore.setInt(34, 0);
        SnapshotBuilder.commitState();
        return 0;
      case 230:
        SplashCanvas.openMap();
        return 0;
      case 231:
        return SplashCanvas.updateOrDisplay(ScreenStack.top());
      case 232:
        return SplashCanvas.drawAfterUpdate(ScreenStack.top());
      case 233:
        MapController.zoomIn();
        return toMap();
      case 234:
        MapController.zoomOut();
        return toMap();
      case 235:
        return form(501, 502, 236, 503, null);
      case 236: {
        String query = form();
        if (query.length() != 0) MapController.searchPlaces(query);
        return 0;
      }
      case 237:
        return list(504, SlotStore.getVector(1284), 241);
      case 238: {
        RecordWriter list = build(2376, 505);
        list.addAction(-1, SlotStore.getString(506), 239, null);
        for (Enumeration e = SplashCanvas.getElements(); e.hasMoreElements();) {
          Page page = (Page) e.nextElement();
          list.addAction(-1, page.getKeyPrefix(), 242, page);
        }
        ScreenStack.pushAndPlace(list);
        return 0;
      }
      case 239:
        return form(506, 508, 240, 507, MapController.currentMarkerName());
      case 240: {
        String name = form();
        if (name.length() != 0) MapController.addMarker(name);
        return 0;
      }
      case 241:
        toMap();
        SplashCanvas.setScreenState((Page) row.data, true);
        return 0;
      case 242: {
        MenuEntry.currentPage = (Page) row.data;
        RecordWriter menu = build(2386, 505);
        for (int text = 911; text <= 913; text++) menu.addItem(-1, text, 243);
        ScreenStack.pushAndPlace(menu);
        return 0;
      }
      case 243: {
        String option = ScreenStack.topKey();
        int result = Constants.handlePageAction(option);
        if (result != 0) return result;
        if (option == SlotStore.getString(911)) return toMap();
        if (option == SlotStore.getString(912)) {
          toMap();
          return form(534, 920, 5, 901, SlotStore.getString(43));
        }
        // Deleted: the list again, without it.
        MenuEntry.popScreen();
        return 238;
      }
      case 244:
        MapController.setOverlay(!SlotStore.getBool(41));
        return toMap();
      case 245:
        return list(519, MapController.getZones(), 246);
      case 246:
        toMap();
        MapController.centerOn((Zone) row.data);
        return 0;
      case 247: {
        String name = MapController.currentMarkerName();
        return form(522, 524, 248, 523, name != null ? name : SlotStore.getString(901));
      }
      case 248: {
        // The description stays in setting 43 until a contact is chosen.
        SlotStore.setObject(43, form());
        RecordWriter list = build(2376, 525);
        Vector items = MenuEntry.collectContacts();
        for (int i = 0, n = items.size(); i < n; i++) {
          Item item = (Item) items.elementAt(i);
          if (!item.owner.isConnected()) continue;
          Operation op = item.toLabel();
          op.type = 249;
          op.data = item;
          list.add(op);
        }
        SplashCanvas.releaseVector(items);
        if (list.getOps().isEmpty()) return MenuEntry.handleReturn(533);
        ScreenStack.pushAndPlace(list);
        return 0;
      }
      case 249: {
        int result = ((Item) row.data).submit(MapController.formatLocation(SlotStore.getStringOrDefault(43)));
        if (result != 0) return MenuEntry.handleReturn(result);
        toMap();
        return MenuEntry.handleReturn(530);
      }
      case 250: {
        // The places of the links in received messages, newest last.
        Vector places = new Vector();
        Vector items = MenuEntry.collectContacts();
        for (int i = 0, n = items.size(); i < n; i++) {
          Item item = (Item) items.elementAt(i);
          for (int j = 0, m = item.events.size(); j < m; j++) {
            Object[] event = (Object[]) item.events.elementAt(j);
            String text = (String) event[1];
            if (((Integer) event[0]).intValue() != 0 || text == null || text.indexOf(SlotStore.getString(853)) < 0) continue;
            Page page = new Page(text);
            if (page.zoom == 0) continue;
            if (page.name == null) page.name = SlotStore.getString(901);
            places.addElement(page);
          }
        }
        SplashCanvas.releaseVector(items);
        return list(526, places, 241);
      }
      default:
        return 0;
    }
  }

  /** While the map is shown: found places (slot 1283, MapController.loadPlaces) in a list. */
  public static final void tick() {
    Vector found = SlotStore.getVector(1283);
    if (found == null) return;
    SlotStore.clearSlot(1283);
    if (found.isEmpty()) MenuEntry.handleReturn(528);
    else list(535, found, 241);
  }

  /** Closes the screens above the map. */
  private static int toMap() {
    RecordWriter top;
    while ((top = ScreenStack.top()) != null && top.getCode() != 6) MenuEntry.popScreen();
    return 0;
  }

  /** Builds a list or menu spec with another title. */
  private static RecordWriter build(int spec, int title) {
    SlotStore.setInt(spec, title);
    return ScreenStack.buildFromSpec(spec);
  }

  /** A list of places (or zones) whose rows run an action with the place. */
  private static int list(int title, Vector places, int action) {
    if (places.isEmpty()) return MenuEntry.handleReturn(529);
    RecordWriter list = build(2376, title);
    for (int i = 0, n = places.size(); i < n; i++) {
      Object o = places.elementAt(i);
      list.addAction(-1, o instanceof Page ? ((Page) o).getKeyPrefix() : ((Zone) o).label, action, o);
    }
    ScreenStack.pushAndPlace(list);
    return 0;
  }

  /** The text form: a title, the left soft key and its action, the field's name and text. */
  private static int form(int title, int left, int action, int field, String text) {
    SlotStore.setObject(43, text);
    SlotStore.setInt(2364, left);
    SlotStore.setInt(2366, action);
    SlotStore.setInt(2371, field);
    ScreenStack.pushAndPlace(build(2360, title));
    return 0;
  }

  /** The text of the form, which closes with the screens above the map. */
  private static String form() {
    SplashCanvas.applyOps();
    String text = ArrayUtil.trim(SlotStore.getStringOrDefault(43));
    toMap();
    return text;
  }
}
