package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.Test;

/** Start (splash, first screen, its menu), the start-up error screen, exit with save and restore. */
public class StartTest {
  @AfterClass
  public static void clean() throws Exception {
    Phone.fresh();
  }

  @Test
  public void startsWithTheContactListAndItsMenu() throws Exception {
    Phone.fresh();
    assertEquals(SplashCanvas.class, Phone.seen.firstElement());
    assertEquals(Form.class, Phone.seen.lastElement());
    RecordWriter list = Phone.top();
    assertEquals(1986, list.specId);
    assertEquals(SlotStore.getString(931), list.leftLabel);
    // Key 3 (to the top) on the list still empty: no error box (the next tick would show it).
    Phone.keyAndWait(Canvas.KEY_NUM3);
    Phone.keyAndWait(Canvas.KEY_NUM3);
    assertEquals(list, Phone.top());

    Phone.keyAndWait(Form.SOFT_LEFT);
    RecordWriter menu = Phone.top();
    assertEquals(1600, menu.specId);
    assertEquals(SlotStore.getString(906), Phone.rows(menu).lastElement());
    Phone.keyAndWait(Form.SOFT_RIGHT);
    assertEquals(list, Phone.top());
  }

  @Test
  public void showsTheErrorScreenWhenStartUpFails() throws Exception {
    Phone.fresh();
    // A font-size setting that is not a number: the next start-up fails in ScreenStack.initLayout.
    Phone.call(() -> SlotStore.setObject(73, "large"));
    Phone.exit();
    Phone.start();
    String text = Phone.errorText();
    assertNotNull(text);
    assertTrue(text, text.indexOf("ClassCastException") >= 0);
  }

  @Test
  public void exitSavesSettingsAndAccountsForTheNextStart() throws Exception {
    Phone.fresh();
    Phone.call(() -> {
      SlotStore.setInt(72, 2);
      return new Integer(MenuEntry.addAccount(0, null, "test@mail.ru", "secret"));
    });
    // Exit from the menu: left soft key, FIRE on its row "Выход".
    Phone.keyAndWait(Form.SOFT_LEFT);
    Phone.pick(SlotStore.getString(906));
    Phone.waitFor(() -> Boolean.valueOf(MenuEntry.stopped), Phone.TIMEOUT);
    Phone.start();
    assertEquals(2, SlotStore.getInt(72));
    assertEquals(1, MenuEntry.count());
    assertEquals("test@mail.ru", MenuEntry.entryAt(0).login);
    assertEquals("secret", MenuEntry.entryAt(0).password);
  }
}
