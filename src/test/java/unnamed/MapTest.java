package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The map against the HTTP stand-in (tiles, zones, search): open, tiles, pan, zoom, scale bar,
 * focus; place search, recent places; bookmarks; traffic zones; sending a place to an MRIM
 * contact (MRIM stand-in) and opening a received one. Each job from the menus, by keys.
 */
public class MapTest {
  private static stubs.WebServer web;
  private static stubs.MrimServer mrim;

  @BeforeClass
  public static void servers() throws Exception {
    web = new stubs.WebServer(18080, new File("stubs/data"));
    web.start();
    mrim = new stubs.MrimServer(12042, 12043, new File("stubs/data"));
    mrim.start();
  }

  @AfterClass
  public static void stop() throws Exception {
    Phone.fresh();
    web.stop();
    mrim.stop();
  }

  /** A first start, then the map from the main menu; waits for the zone list. */
  @Before
  public void openMap() throws Exception {
    Phone.fresh();
    Phone.keyAndWait(Form.SOFT_LEFT);
    choose(SlotStore.getString(268));
    assertEquals(1431, Phone.top().specId);
    Phone.waitFor(() -> Boolean.valueOf(view().zoneIndex.zones.size() == 4), Phone.TIMEOUT);
  }

  private static MapView view() {
    return (MapView) SlotStore.slots[1270];
  }

  /** Moves the selection of the top screen to the row with this text and presses FIRE. */
  private static void choose(String text) throws Exception {
    int i = Phone.rows(Phone.top()).indexOf(text);
    assertTrue(text, i >= 0);
    while (((Integer) Phone.call(() -> Integer.valueOf(Phone.top().selectedIndex))).intValue() != i) Phone.keyAndWait(-2);
    Phone.keyAndWait(-5);
  }

  /** A row of the map's menu (main menu, "Карта"). */
  private static void mapMenu(int text) throws Exception {
    Phone.keyAndWait(Form.SOFT_LEFT);
    choose(SlotStore.getString(268));
    choose(SlotStore.getString(text));
  }

  /** Types text into the form's field (FIRE opens the text box, OK puts the text back). */
  private static void type(String text) throws Exception {
    Phone.keyAndWait(-5);
    Phone.call(() -> {
      TextBox box = (TextBox) SlotStore.getObject(1142);
      box.setString(text);
      Method m = Displayable.class.getDeclaredMethod("getCommandListener");
      m.setAccessible(true);
      ((CommandListener) m.invoke(box)).commandAction((Command) SlotStore.getObject(1143), box);
      return null;
    });
  }

  @Test
  public void opensTheMapAndLoadsItsTiles() throws Exception {
    MapView v = view();
    ImageRequest centre = new ImageRequest(1, v.zoom, (int) (v.pixelX >> 7), (int) (v.pixelY >> 7));
    Phone.waitFor(() -> Boolean.valueOf(HttpException.isCached(centre)), Phone.TIMEOUT);
    assertTrue(HttpException.getImage(centre) != HttpException.getPlaceholder());
    assertEquals(1, SlotStore.getInt(34));
  }

  @Test
  public void pansAndZoomsWithTheScaleBar() throws Exception {
    MapView v = view();
    long x = v.centerLon, y = v.centerLat;
    Phone.keyAndWait(-4); // RIGHT pans east while held
    Phone.waitFor(() -> Boolean.valueOf(v.centerLon > x), Phone.TIMEOUT);
    Phone.call(() -> {
      ((Form) SlotStore.getRootForm()).keyReleased(-4);
      return null;
    });
    Thread.sleep(300);
    long east = v.centerLon;
    Thread.sleep(300);
    assertEquals(east, v.centerLon);
    assertEquals(0, (east - x) % (9 * (40075016L / (256L << v.zoom))));
    assertEquals(y, v.centerLat);

    // Zoom: the first start's level is 12; level 8 is skipped both ways; the scale bar shows
    // 50 px at the centre's latitude, rounded down (7: 1 px = 1223 m, x cos 55.8 = 0.56).
    assertEquals(12, v.zoom);
    for (int i = 0; i < 4; i++) mapMenu(521);
    assertEquals(7, v.zoom);
    assertEquals("30км", scaleLabel());
    mapMenu(520);
    assertEquals(9, v.zoom);
    assertEquals(1431, Phone.top().specId);
    mapMenu(521);
    assertEquals(7, v.zoom);
    mapMenu(521);
    assertEquals(6, v.zoom);
    assertEquals(6, SlotStore.getInt(39));
    assertEquals("60км", scaleLabel());
  }

  private static Object scaleLabel() throws Exception {
    Phone.waitFor(() -> Boolean.valueOf(!view().dirty), Phone.TIMEOUT);
    java.lang.reflect.Field label = OverlayPainter.class.getDeclaredField("scaleLabel");
    label.setAccessible(true);
    return label.get(null);
  }

  @Test
  public void fireTogglesTheFocusAndTheRightKeyLeavesTheMap() throws Exception {
    RecordWriter map = Phone.top();
    assertTrue(SlotStore.getBool(1303));
    Phone.keyAndWait(-5);
    assertFalse(SlotStore.getBool(1303));
    assertEquals(SlotStore.getString(268), map.rightLabel);
    Phone.keyAndWait(Form.SOFT_RIGHT); // the focus back
    assertTrue(SlotStore.getBool(1303));
    Phone.keyAndWait(Form.SOFT_RIGHT); // back to the contact list
    assertEquals(1986, Phone.top().specId);
    assertEquals(0, SlotStore.getInt(34));
  }

  /** Searches from the map's menu; waits for the list of found places. */
  private static Vector search(String text) throws Exception {
    mapMenu(501);
    type(text);
    Phone.keyAndWait(Form.SOFT_LEFT);
    Phone.waitFor(() -> Boolean.valueOf(ScreenStack.top().specId == 2376), Phone.TIMEOUT);
    return Phone.rows(Phone.top());
  }

  @Test
  public void findsAPlaceAndShowsItWithItsBalloon() throws Exception {
    assertEquals("[Красная площадь;Москва]", search("красная").toString());
    Phone.keyAndWait(-5);
    MapView v = view();
    assertEquals(1431, Phone.top().specId);
    assertEquals(16, v.zoom);
    assertEquals(v.marker.lon, v.centerLon);
    assertEquals(v.marker.lat, v.centerLat);
    // At the centre the place has its balloon (the name), elsewhere a pin.
    assertEquals("Красная площадь;Москва", MapController.currentMarkerName());
    Phone.keyAndWait(-4);
    Phone.waitFor(() -> Boolean.valueOf(MapController.currentMarkerName() == null), Phone.TIMEOUT);

    // Nothing found: a message, no list.
    mapMenu(501);
    type("нигде");
    Phone.keyAndWait(Form.SOFT_LEFT);
    Phone.waitFor(() -> Boolean.valueOf(ScreenStack.top().specId == 3732), Phone.TIMEOUT);
    assertEquals(SlotStore.getString(528), Phone.rows(Phone.top()).firstElement());
    // Found places sent with CRLF line ends: every one is read.
    assertEquals(2, LruCache.parseEntries("Вокзал|1|2|16\r\nТеатр|3|4|15\r\n").size());
  }

  @Test
  public void recentPlacesKeepTheLastFiveNewestFirst() throws Exception {
    search("вокзал");
    choose("Вокзал Ленинградский;Москва");
    search("театр");
    choose("Большой театр;Москва");
    mapMenu(504);
    assertEquals("[Большой театр;Москва, Вокзал Ленинградский;Москва]", Phone.rows(Phone.top()).toString());
    choose("Вокзал Ленинградский;Москва");
    assertEquals("Вокзал Ленинградский;Москва", MapController.currentMarkerName());
    // Four more: the oldest one goes.
    String[] more = { "Эрмитаж", "Плотинка", "Парк Горького", "Останкинская башня" };
    for (int i = 0; i < more.length; i++) {
      search(more[i].toLowerCase());
      Phone.keyAndWait(-5);
    }
    mapMenu(504);
    Vector rows = Phone.rows(Phone.top());
    assertEquals(5, rows.size());
    assertTrue(rows.firstElement().toString().startsWith("Останкинская башня"));
    assertFalse(rows.contains("Вокзал Ленинградский;Москва"));
  }

  @Test
  public void bookmarksAreAddedListedOpenedCopiedAndDeleted() throws Exception {
    MapView v = view();
    long x = v.centerLon, y = v.centerLat;
    mapMenu(505);
    choose(SlotStore.getString(506));
    type("Дача");
    Phone.keyAndWait(Form.SOFT_LEFT);
    assertEquals(1431, Phone.top().specId);

    // Kept for the next start, which opens the map again.
    Phone.exit();
    Phone.start();
    Phone.keyAndWait(Form.SOFT_LEFT);
    choose(SlotStore.getString(268));
    choose(SlotStore.getString(519));
    choose("Санкт-Петербург");
    mapMenu(505);
    assertEquals("[" + SlotStore.getString(506) + ", Дача]", Phone.rows(Phone.top()).toString());
    choose("Дача");
    choose(SlotStore.getString(911));
    assertEquals(1431, Phone.top().specId);
    assertEquals(x, view().centerLon);
    assertEquals(y, view().centerLat);

    mapMenu(505);
    choose("Дача");
    choose(SlotStore.getString(912));
    assertEquals(2360, Phone.top().specId);
    Page page = (Page) SlotStore.getVector(1285).firstElement();
    assertEquals(page.format(), SlotStore.getString(43));
    assertTrue(Phone.rows(Phone.top()).firstElement().toString().endsWith(page.format()));
    Phone.keyAndWait(Form.SOFT_LEFT);

    mapMenu(505);
    choose("Дача");
    choose(SlotStore.getString(913));
    assertEquals("[" + SlotStore.getString(506) + "]", Phone.rows(Phone.top()).toString());
    assertEquals(0, LruCache.loadEntries(226).size());
  }

  @Test
  public void trafficZonesOverlayStatusBarAndCityOverview() throws Exception {
    MapView v = view();
    mapMenu(519);
    assertEquals("[Москва, Санкт-Петербург, Екатеринбург, Новосибирск]", Phone.rows(Phone.top()).toString());
    choose("Екатеринбург");
    assertTrue(MapController.isTracking());
    Zone zone = (Zone) v.zoneIndex.zones.elementAt(2);
    assertEquals(zone.getCenterX(), v.centerLon);
    Phone.waitFor(() -> Boolean.valueOf("Пробки: 80 баллов".equals(SlotStore.getString(1271))), Phone.TIMEOUT);
    // The right key leaves the overview for the detailed map.
    Phone.keyAndWait(Form.SOFT_RIGHT);
    assertFalse(MapController.isTracking());
    assertEquals(1431, Phone.top().specId);

    // The traffic layer: tiles of kind 3 over the map, inside a zone, at zooms above 8.
    mapMenu(517);
    assertTrue(SlotStore.getBool(41));
    ImageRequest layer = new ImageRequest(3, v.zoom, (int) (v.pixelX >> 7), (int) (v.pixelY >> 7));
    Phone.waitFor(() -> Boolean.valueOf(HttpException.isCached(layer)), Phone.TIMEOUT);
    mapMenu(518);
    assertFalse(SlotStore.getBool(41));

    // A zone without data: the bar says so.
    mapMenu(519);
    choose("Новосибирск");
    Phone.waitFor(() -> Boolean.valueOf("Пробки: нет данных".equals(SlotStore.getString(1271))), Phone.TIMEOUT);

    // A zone just larger than the view at 17, so its largest scale is 17 (no zone at 17 but the
    // fallback one): its overview too.
    long w = v.viewWidth * MenuEntry.equatorMetres(17) / MenuEntry.equatorPixels(17) / 2 * 2 + 2;
    long h = v.viewHeight * MenuEntry.equatorMetres(17) / MenuEntry.equatorPixels(17) / 2 * 2 + 2;
    Zone yard = new Zone("Двор", 0, 100000 + h, w, 100000);
    assertEquals(17, yard.maxScaleFor(v.viewWidth, v.viewHeight));
    Phone.keyAndWait(Form.SOFT_RIGHT);
    Phone.call(() -> {
      v.zoneIndex.add(yard);
      MapController.centerOn(yard);
      return null;
    });
    assertTrue(MapController.isTracking());
    assertEquals(17, v.zoom);
  }

  @Test
  public void sendsThePlaceToAContactWhoOpensIt() throws Exception {
    Phone.call(() -> {
      MenuEntry.addAccount(0, null, "alice@example.org", "alice");
      MenuEntry.addAccount(0, null, "bob@example.org", "bob");
      MenuEntry.entryAt(0).setStatus(1);
      return Integer.valueOf(MenuEntry.entryAt(1).setStatus(1));
    });
    Phone.waitFor(() -> Boolean.valueOf(MenuEntry.entryAt(0).isConnected() && MenuEntry.entryAt(1).isConnected()), Phone.TIMEOUT);
    Phone.waitFor(() -> Boolean.valueOf(ScreenStack.top().specId == 3732), Phone.TIMEOUT); // Alice's mail notice
    Phone.keyAndWait(Form.SOFT_LEFT);
    search("эрмитаж");
    Phone.keyAndWait(-5);
    MapView v = view();
    long x = v.centerLon, y = v.centerLat;

    mapMenu(522);
    assertEquals("Эрмитаж;Санкт-Петербург", Phone.rows(Phone.top()).firstElement().toString().substring(SlotStore.getString(523).length() + 1));
    Phone.keyAndWait(Form.SOFT_LEFT);
    assertEquals(2376, Phone.top().specId);
    choose("Боб");
    assertEquals(SlotStore.getString(530), Phone.rows(Phone.top()).firstElement());
    Item alice = MenuEntry.entryAt(1).findEntry("alice@example.org");
    Phone.waitFor(() -> Boolean.valueOf(alice.events.size() > 0), Phone.TIMEOUT);
    String text = (String) ((Object[]) alice.events.lastElement())[1];
    assertEquals(MapController.formatLocation("Эрмитаж;Санкт-Петербург"), text);

    // Bob, elsewhere, opens it.
    Phone.keyAndWait(Form.SOFT_LEFT);
    mapMenu(519);
    choose("Москва");
    mapMenu(526);
    assertEquals("[Эрмитаж;Санкт-Петербург]", Phone.rows(Phone.top()).toString());
    choose("Эрмитаж;Санкт-Петербург");
    assertEquals(16, v.zoom);
    assertTrue(Math.abs(v.centerLon - x) <= 1 && Math.abs(v.centerLat - y) <= 1);
    assertEquals("Эрмитаж;Санкт-Петербург", MapController.currentMarkerName());
    // A place in the south (about 30° S) keeps its latitude.
    assertEquals(-3500000, new Page(Zone.buildUrl(x, -3500000, 16, "Юг")).lat, 1);
  }
}
