package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * My position on the map: the GPS (Location API stand-in replaying stubs/data/track.txt, given
 * to this test alone, as the map follows it) runs while the map shows and centres it on each fix.
 */
public class GpsTest {
  private static stubs.WebServer web;
  /** The fixes of the track as the map's Mercator metres {x, y}. */
  private static final Vector fixes = new Vector();

  @BeforeClass
  public static void track() throws Exception {
    web = new stubs.WebServer(18080, new File("stubs/data"));
    web.start();
    System.setProperty("location.track", "stubs/data/track.txt");
    BufferedReader in = new BufferedReader(new FileReader("stubs/data/track.txt"));
    for (String line; (line = in.readLine()) != null;) {
      if (line.startsWith("#")) continue;
      String[] f = line.split(" ");
      double lat = Math.toRadians(Double.parseDouble(f[0])), e = 0.081819190928, es = e * Math.sin(lat);
      fixes.addElement(new long[] { (long) (6378137.0 * Math.toRadians(Double.parseDouble(f[1]))),
          (long) (6378137.0 * Math.log(Math.tan(Math.PI / 4 + lat / 2) * Math.pow((1 - es) / (1 + es), e / 2))) });
    }
    in.close();
  }

  @AfterClass
  public static void stop() throws Exception {
    System.clearProperty("location.track");
    Phone.fresh();
    web.stop();
  }

  /** A first start, then the map from the main menu ("Карта"). */
  @Before
  public void openMap() throws Exception {
    Phone.fresh();
    Phone.keyAndWait(Form.SOFT_LEFT);
    Phone.pick(SlotStore.getString(268));
    assertEquals(1431, Phone.top().specId);
  }

  /** The index of the fix the map is centred on (within 5 m), or -1. */
  private static int fixShown() {
    MapView v = (MapView) SlotStore.slots[1270];
    for (int i = 0; i < fixes.size(); i++) {
      long[] p = (long[]) fixes.elementAt(i);
      if (Math.abs(v.centerLon - p[0]) <= 5 && Math.abs(v.centerLat - p[1]) <= 5) return i;
    }
    return -1;
  }

  @Test
  public void theMapFollowsMyPosition() throws Exception {
    Phone.waitFor(() -> Boolean.valueOf(fixShown() >= 0), Phone.TIMEOUT);
    int first = fixShown();
    Phone.waitFor(() -> Boolean.valueOf(fixShown() >= 0 && fixShown() != first), Phone.TIMEOUT);
  }

  @Test
  public void aPlaceFoundStaysWhileFixesArrive() throws Exception {
    Phone.waitFor(() -> Boolean.valueOf(fixShown() >= 0), Phone.TIMEOUT);
    Phone.keyAndWait(Form.SOFT_LEFT); // the map's menu: search
    Phone.pick(SlotStore.getString(268));
    Phone.pick(SlotStore.getString(501));
    Phone.keyAndWait(-5);
    Phone.type("эрмитаж", 1143);
    Phone.keyAndWait(Form.SOFT_LEFT);
    Phone.waitFor(() -> Boolean.valueOf(ScreenStack.top().specId == 2376), Phone.TIMEOUT);
    Phone.keyAndWait(-5);
    Thread.sleep(2500);
    assertEquals("Эрмитаж;Санкт-Петербург", MapController.currentMarkerName());
  }

  @Test
  public void theGpsStopsWhenTheMapClosesAndAtExit() throws Exception {
    Phone.waitFor(() -> Boolean.valueOf(fixShown() >= 0), Phone.TIMEOUT);
    Phone.keyAndWait(Form.SOFT_RIGHT); // back to the contact list
    assertEquals(1986, Phone.top().specId);
    Thread.sleep(100); // a fix under way lands
    long x = SlotStore.getLong(1412);
    Thread.sleep(2500);
    assertEquals(x, SlotStore.getLong(1412));

    // Opened again, it follows again; after Exit no fix comes.
    Phone.keyAndWait(Form.SOFT_LEFT);
    Phone.pick(SlotStore.getString(268));
    Phone.waitFor(() -> Boolean.valueOf(fixShown() >= 0 && SlotStore.getLong(1412) != x), Phone.TIMEOUT);
    Phone.exit();
    long y = SlotStore.getLong(1414);
    Thread.sleep(2500);
    assertEquals(y, SlotStore.getLong(1414));
  }
}
