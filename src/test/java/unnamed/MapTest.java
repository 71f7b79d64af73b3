package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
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
    assertEquals(1431, Phone.top().index);
    Phone.waitFor(() -> Boolean.valueOf(view().tileCache.zones.size() == 4), Phone.TIMEOUT);
  }

  private static MapView view() {
    return (MapView) SlotStore.slots[1270];
  }

  /** Moves the selection of the top screen to the row with this text and presses FIRE. */
  private static void choose(String text) throws Exception {
    int i = Phone.rows(Phone.top()).indexOf(text);
    assertTrue(text + " in " + Phone.rows(Phone.top()), i >= 0);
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

  private static Object await(java.util.concurrent.Callable value) throws Exception {
    Phone.waitFor(() -> Boolean.valueOf(value.call() != null), Phone.TIMEOUT);
    return Phone.call(value);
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

    // Zoom: level 8 is skipped both ways; the scale bar shows 50 px at the centre's latitude,
    // rounded down (7: 1 px = 1223 m, x cos 55.8 = 0.56).
    assertEquals(7, v.zoom);
    assertEquals("30км", scaleLabel());
    mapMenu(520);
    assertEquals(9, v.zoom);
    assertEquals(1431, Phone.top().index);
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
    assertEquals(SlotStore.getString(268), map.subtitle);
    Phone.keyAndWait(Form.SOFT_RIGHT); // the focus back
    assertTrue(SlotStore.getBool(1303));
    Phone.keyAndWait(Form.SOFT_RIGHT); // back to the contact list
    assertEquals(1986, Phone.top().index);
    assertEquals(0, SlotStore.getInt(34));
  }
}
