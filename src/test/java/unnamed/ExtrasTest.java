package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.MrimServer;

/** The extras: chat input extras, traffic statistics, settings forms, the version notice, minimise. */
public class ExtrasTest {
  private static final Vector messages = new Vector();
  private static stubs.WebServer web;
  private static File release;

  @BeforeClass
  public static void servers() throws Exception {
    // The stand-in's data, with a release of the test's own.
    File dir = Files.createTempDirectory("extras").toFile();
    File[] data = new File("stubs/data").listFiles();
    for (int i = 0; i < data.length; i++) Files.copy(data[i].toPath(), new File(dir, data[i].getName()).toPath());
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

  private static void pick(int textId) throws Exception {
    Phone.pick(SlotStore.getString(textId));
  }

  /** The main menu, then its row with text textId. */
  private static void menu(int textId) throws Exception {
    Phone.keyAndWait(Form.SOFT_LEFT);
    pick(textId);
  }

  private static String row(int i) throws Exception {
    return (String) Phone.rows(Phone.top()).elementAt(i);
  }

  /** The chat text box: its text; "Меню" opens the chat menu. */
  private static String input(boolean menu) throws Exception {
    String text = ((TextBox) SlotStore.getObject(1142)).getString();
    if (menu) {
      Phone.type(text, 1143);
      MrimTest.until(() -> Phone.top().getCode() == 1793);
    }
    return text;
  }

  @Test
  public void chatInputTransliterationCopyPasteAndSmileys() throws Exception {
    MrimServer mrim = new MrimServer(12042, 12043, new File("stubs/data"));
    mrim.start();
    try {
      Phone.fresh();
      ContactList alice = MrimTest.connect("alice");
      ContactList bob = MrimTest.connect("bob");
      Phone.pick(MrimTest.key(alice, "bob@example.org"));
      Phone.keyAndWait(Form.SOFT_LEFT);
      Phone.type("privet, Schuka", 1143);
      MrimTest.until(() -> Phone.top().getCode() == 1793);
      assertEquals(-1, Phone.rows(Phone.top()).indexOf(SlotStore.getString(355)));
      pick(360);
      assertEquals("привет, Щука", input(true));
      pick(356);
      input(true);
      pick(571);
      Phone.pick(":-)");
      assertEquals("привет, Щука :-)", input(true));
      // Sent as an MRIM smiley tag, read back as the smiley.
      pick(928);
      MrimTest.until(() -> "привет, Щука :-)".equals(MrimTest.last(bob, "alice@example.org")[1]));
      // The text copied last replaces what is typed.
      Phone.keyAndWait(Form.SOFT_LEFT);
      Phone.type("x", 1143);
      MrimTest.until(() -> Phone.top().getCode() == 1793);
      pick(355);
      assertEquals("привет, Щука", input(false));
    } finally {
      mrim.stop();
    }
  }

  @Test
  public void statisticsShowTheTrafficAndItsCostByTheTariff() throws Exception {
    Phone.fresh();
    // The tariff (general settings): 2.50 a MB, billed in whole blocks of 100 KB.
    menu(564);
    pick(567);
    pick(679);
    Phone.type("250", 1143);
    pick(680);
    Phone.type("100", 1143);
    Phone.keyAndWait(Form.SOFT_LEFT);
    // An MRIM session's packets and one web request.
    ContactListBase s = (ContactListBase) Phone.call(() -> {
      MenuEntry.addAccount(0, null, "alice@example.org", "alice");
      MenuEntry.entryAt(0).countTraffic(0, 700000);
      MenuEntry.entryAt(0).countTraffic(1, 100000);
      MenuEntry.onConnected();
      return MenuEntry.entryAt(0);
    });
    pick(599);
    assertEquals(3492, Phone.top().specId);
    assertEquals(16, Phone.rows(Phone.top()).size());
    assertEquals("Принято: 683.6K", row(0));
    assertEquals("Передано: 97.9K", row(1));
    // 800255 bytes make 8 blocks of 102400: 819200 * 250 / 1048576 = 195 hundredths.
    assertEquals("Стоимость: 1.95 руб.", row(2));
    assertEquals("Принято: 683.6K", row(5));
    assertEquals("Передано: 255", row(12));

    // One account's traffic: its status menu (from the accounts list), "Трафик".
    MrimTest.home();
    menu(380);
    Phone.pick("#" + s.id);
    pick(599);
    assertEquals(3, Phone.rows(Phone.top()).size());
    assertEquals("Передано: 97.7K", row(1));
    assertEquals("Стоимость: 1.95 руб.", row(2));
  }

  @Test
  public void settingsFormsChangeTheProgramAndStayForTheNextStart() throws Exception {
    Phone.fresh();
    menu(564);
    pick(567);
    pick(573);
    Phone.pick("Крупный");
    pick(589);
    Phone.pick("Ночная");
    pick(591);
    Phone.keyAndWait(Form.SOFT_LEFT);
    assertEquals(2, SlotStore.getInt(73));
    assertEquals(Font.SIZE_LARGE, SlotStore.getItem(0).font.getSize());
    assertEquals(5, SlotStore.getInt(72));
    assertFalse(SlotStore.getBool(63));

    // Back leaves a form as it was.
    pick(567);
    pick(591);
    Phone.keyAndWait(Form.SOFT_RIGHT);
    assertFalse(SlotStore.getBool(63));

    // Sounds: a message plays the chosen tone; a volume out of 0..100 gets the default.
    pick(568);
    pick(595);
    Phone.pick("Сигнал 2");
    pick(672);
    Phone.type("40", 1143);
    Phone.keyAndWait(Form.SOFT_LEFT);
    assertEquals(2, SlotStore.getInt(75));
    assertEquals(40, SlotStore.getInt(88));
    pick(568);
    pick(672);
    Phone.type("555", 1143);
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
    menu(564);
    pick(565);
    Phone.waitFor(() -> Boolean.valueOf(ScreenStack.top().specId == 3312), Phone.TIMEOUT);
    assertEquals("Обновление 3.10.0", row(0));
    assertEquals("http://127.0.0.1:18080/download", row(1));
    messages.removeAllElements();
    Phone.keyAndWait(Form.SOFT_LEFT);
    assertEquals(2400, Phone.top().specId);
    Phone.waitFor(() -> Boolean.valueOf(messages.size() > 0), Phone.TIMEOUT);
    assertTrue(((String) messages.elementAt(0)).endsWith("http://127.0.0.1:18080/download"));
  }

  @Test
  public void versionCheckFindsNothingNewerInTheSameOrAnOlderRelease() throws Exception {
    Phone.fresh();
    String[] versions = { "3.5.0", "3.4.9" };
    for (int i = 0; i < versions.length; i++) {
      Files.write(release.toPath(), ("version=" + versions[i] + "\nurl=http://127.0.0.1/x\n").getBytes());
      menu(564);
      pick(565);
      Phone.waitFor(() -> Boolean.valueOf(ScreenStack.top().specId == 3732), Phone.TIMEOUT);
      assertEquals(SlotStore.getString(587), row(0));
      Phone.keyAndWait(-5);
      Phone.keyAndWait(Form.SOFT_RIGHT);
      Phone.keyAndWait(Form.SOFT_RIGHT);
    }
  }

  @Test
  public void minimiseIsANoticeHereAndTheBackgroundOnTheVendorsThatCan() throws Exception {
    Phone.fresh();
    Displayable form = Phone.shown();
    menu(564);
    pick(566);
    assertEquals(3732, Phone.top().specId);
    assertEquals(SlotStore.getString(352), row(0));
    Phone.keyAndWait(-5);
    // Flag 1396 comes from the platform's vendor (ImageCache.initialize).
    Phone.call(() -> {
      SlotStore.setBool(1396, true);
      return null;
    });
    pick(566);
    assertFalse(Phone.call(() -> SlotStore.getObject(1252)) instanceof Displayable);
    assertSame(form, Phone.shown());
  }
}
