package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The extras: traffic statistics, settings forms, the version notice, minimise. */
public class ExtrasTest {
  private static final int DOWN = -2, FIRE = -5;
  private static final Vector messages = new Vector();
  private static stubs.WebServer web;
  private static File release;

  @BeforeClass
  public static void servers() throws Exception {
    File dir = Files.createTempDirectory("extras").toFile();
    release = new File(dir, "release.txt");
    web = new stubs.WebServer(18080, dir);
    web.start();
    // What the host shows for the program (platformRequest).
    org.microemu.app.ui.Message.addListener((level, title, text, t) -> messages.addElement(String.valueOf(text)));
  }

  @AfterClass
  public static void clean() throws Exception {
    web.stop();
    Phone.fresh();
  }

  /** Moves to the row of the top screen with this text and runs it with FIRE. */
  private static void choose(String text) throws Exception {
    for (int i = 0; i < 40 && !text.equals(Phone.call(() -> ScreenStack.topTitle())); i++) Phone.keyAndWait(DOWN);
    Phone.keyAndWait(FIRE);
  }

  private static void choose(int textId) throws Exception {
    choose(SlotStore.getString(textId));
  }

  /** The main menu, then its row with text textId. */
  private static void menu(int textId) throws Exception {
    Phone.keyAndWait(Form.SOFT_LEFT);
    choose(textId);
  }

  /** Types into the text box the program shows and takes it with OK. */
  private static void type(String text) throws Exception {
    Phone.waitFor(() -> Boolean.valueOf(Phone.shown() instanceof TextBox), Phone.TIMEOUT);
    TextBox box = (TextBox) Phone.shown();
    box.setString(text);
    java.lang.reflect.Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
    listener.setAccessible(true);
    ((javax.microedition.lcdui.CommandListener) listener.invoke(box)).commandAction((Command) SlotStore.getObject(1143), box);
    Phone.waitFor(() -> Boolean.valueOf(Phone.shown() instanceof Form), Phone.TIMEOUT);
  }

  private static String row(int i) throws Exception {
    return (String) Phone.rows(Phone.top()).elementAt(i);
  }

  @Test
  public void statisticsShowTheTrafficAndItsCostByTheTariff() throws Exception {
    Phone.fresh();
    // The tariff form: 2.50 a MB, billed in whole blocks of 100 KB.
    menu(564);
    choose(569);
    choose(679);
    type("250");
    choose(680);
    type("100");
    Phone.keyAndWait(Form.SOFT_LEFT);
    Phone.keyAndWait(Form.SOFT_RIGHT);
    // An MRIM session's packets and one web request.
    Phone.call(() -> {
      MenuEntry.addWidget(0, null, "alice@example.org", "alice");
      MenuEntry.entryAt(0).countTraffic(0, 700000);
      MenuEntry.entryAt(0).countTraffic(1, 100000);
      MenuEntry.onConnected();
      return null;
    });
    choose(599);
    assertEquals(3492, Phone.top().index);
    assertEquals(16, Phone.rows(Phone.top()).size());
    assertEquals("Принято: 683.6K", row(0));
    assertEquals("Передано: 97.9K", row(1));
    // 800255 bytes make 8 blocks of 102400: 819200 * 250 / 1048576 = 195 hundredths.
    assertEquals("Стоимость: 1.95 руб.", row(2));
    assertEquals("Принято: 683.6K", row(5));
    assertEquals("Передано: 255", row(12));

    // One session alone: its totals in a box.
    Phone.keyAndWait(Form.SOFT_RIGHT);
    Phone.call(() -> {
      SlotStore.setCurrentPage(MenuEntry.entryAt(0));
      Zone.updateMemoryStats();
      return null;
    });
    assertEquals(3, Phone.rows(Phone.top()).size());
    assertEquals("Передано: 97.7K", row(1));
    assertEquals("Стоимость: 1.95 руб.", row(2));
  }

  @Test
  public void settingsFormsChangeTheProgramAndStayForTheNextStart() throws Exception {
    Phone.fresh();
    menu(564);
    choose(567);
    choose(573);
    choose("Крупный");
    choose(589);
    choose("Ночная");
    choose(591);
    Phone.keyAndWait(Form.SOFT_LEFT);
    assertEquals(2, SlotStore.getInt(73));
    assertEquals(Font.SIZE_LARGE, SlotStore.getItem(0).font.getSize());
    assertEquals(5, SlotStore.getInt(72));
    assertFalse(SlotStore.getBool(63));

    // Back leaves a form as it was.
    choose(567);
    choose(591);
    Phone.keyAndWait(Form.SOFT_RIGHT);
    assertFalse(SlotStore.getBool(63));

    // Sounds: a message plays the chosen tone; a volume out of 0..100 gets the default.
    choose(568);
    choose(595);
    choose("Сигнал 2");
    choose(672);
    type("40");
    Phone.keyAndWait(Form.SOFT_LEFT);
    assertEquals(2, SlotStore.getInt(75));
    assertEquals(40, SlotStore.getInt(88));
    choose(568);
    choose(672);
    type("555");
    Phone.keyAndWait(Form.SOFT_LEFT);
    assertEquals(80, SlotStore.getInt(88));
    Phone.call(() -> {
      SlotStore.clearSlot(1147);
      Zone.applyPreset(2);
      return null;
    });
    assertTrue(Phone.call(() -> SlotStore.getObject(1147)) != null);

    Phone.exit();
    Phone.start();
    assertEquals(2, SlotStore.getInt(73));
    assertEquals(5, SlotStore.getInt(72));
    assertFalse(SlotStore.getBool(63));
    assertEquals(2, SlotStore.getInt(75));
  }

  @Test
  public void versionNoticeShowsANewerReleaseAndHandsItsAddressToThePlatform() throws Exception {
    Files.write(release.toPath(), "version=3.10.0\nurl=http://127.0.0.1:18080/download\n".getBytes());
    Phone.fresh();
    menu(565);
    Phone.waitFor(() -> Boolean.valueOf(ScreenStack.top().index == 3312), Phone.TIMEOUT);
    assertEquals("Обновление 3.10.0", row(0));
    assertEquals("http://127.0.0.1:18080/download", row(1));
    messages.removeAllElements();
    Phone.keyAndWait(Form.SOFT_LEFT);
    assertEquals(1600, Phone.top().index);
    Phone.waitFor(() -> Boolean.valueOf(messages.size() > 0), Phone.TIMEOUT);
    assertTrue(((String) messages.elementAt(0)).endsWith("http://127.0.0.1:18080/download"));
  }

  @Test
  public void versionCheckFindsNothingNewerInTheSameOrAnOlderRelease() throws Exception {
    Phone.fresh();
    String[] versions = { "3.5.0", "3.4.9" };
    for (int i = 0; i < versions.length; i++) {
      Files.write(release.toPath(), ("version=" + versions[i] + "\nurl=http://127.0.0.1/x\n").getBytes());
      menu(565);
      Phone.waitFor(() -> Boolean.valueOf(ScreenStack.top().index == 3732), Phone.TIMEOUT);
      assertEquals(SlotStore.getString(587), row(0));
      Phone.keyAndWait(FIRE);
      Phone.keyAndWait(Form.SOFT_RIGHT);
    }
  }

  @Test
  public void minimiseIsANoticeHereAndTheBackgroundOnTheVendorsThatCan() throws Exception {
    Phone.fresh();
    Displayable form = Phone.shown();
    menu(566);
    assertEquals(3732, Phone.top().index);
    assertEquals(SlotStore.getString(352), row(0));
    Phone.keyAndWait(FIRE);
    // Flag 1396 comes from the platform's vendor (ImageCache.initialize).
    Phone.call(() -> {
      SlotStore.setBool(1396, true);
      return null;
    });
    choose(566);
    assertFalse(Phone.call(() -> SlotStore.getObject(1252)) instanceof Displayable);
    assertSame(form, Phone.shown());
  }
}
