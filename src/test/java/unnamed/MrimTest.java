package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

import stubs.MrimServer;

/**
 * MRIM through the program's menus and keys against the MRIM stand-in (users alice, bob and carol
 * of stubs/data/mrim-users.txt); the program runs one session per user it needs.
 */
public class MrimTest {
  static MrimServer mrim;

  @Before
  public void restart() throws Exception {
    Phone.fresh();
    if (mrim != null) mrim.stop();
    mrim = new MrimServer(12042, 12043, new File("stubs/data"));
    mrim.start();
  }

  @AfterClass
  public static void clean() throws Exception {
    Phone.fresh();
    mrim.stop();
  }

  static String text(int id) {
    return SlotStore.getString(id);
  }

  static void until(Callable<Boolean> condition) throws Exception {
    Phone.waitFor(condition, Phone.TIMEOUT);
  }

  /** Main menu, "Аккаунты", a new MRIM account and its form; then its status menu, a status. */
  static ContactList account(String login, String password, int status) throws Exception {
    home();
    menu(380);
    Phone.pick(text(381));
    fill(408, login + "@example.org");
    fill(404, password);
    Phone.keyAndWait(Form.SOFT_LEFT);
    ContactList s = (ContactList) Phone.call(() -> MenuEntry.entryAt(MenuEntry.count() - 1));
    Phone.pick("#" + s.id);
    Phone.pick(text(status));
    return s;
  }

  static ContactList connect(String login) throws Exception {
    ContactList s = account(login, login, 509);
    until(() -> s.isConnected());
    notices();
    return s;
  }

  /** Closes the message boxes shown (e.g. the unread-mail notice at login); returns the last text. */
  static String notices() throws Exception {
    String text = null;
    Phone.call(() -> null);
    while (Phone.top().getCode() == 63) {
      text = Phone.rows(Phone.top()).toString();
      Phone.keyAndWait(Form.SOFT_LEFT);
    }
    return text;
  }

  /** Back to the contact list ("Назад" of every screen above it). */
  static void home() throws Exception {
    notices();
    while (((Integer) Phone.call(() -> SlotStore.getVector(1155).size())).intValue() > 1) Phone.keyAndWait(Form.SOFT_RIGHT);
  }

  static void menu(int row) throws Exception {
    Phone.keyAndWait(Form.SOFT_LEFT);
    Phone.pick(text(row));
  }

  static void select(String row) throws Exception {
    Phone.call(() -> {
      RecordWriter top = ScreenStack.top();
      top.withText(row).clampScroll();
      assertEquals(Phone.rows(top).toString(), row, top.getSelectedKey());
      return null;
    });
  }

  /** A row of the contact list, "Действия", a row of its menu. */
  static void act(String row, int action) throws Exception {
    home();
    select(row);
    Phone.keyAndWait(Form.SOFT_RIGHT);
    Phone.pick(text(action));
  }

  /** An edit field of the form shown: its text box, the text, OK. */
  static void fill(int label, String value) throws Exception {
    Phone.pick(text(label));
    Phone.type(value, 1143);
  }

  /** In the chat shown: "Написать", the text, "Меню", "Отправить". */
  static void say(String message) throws Exception {
    Phone.keyAndWait(Form.SOFT_LEFT);
    Phone.type(message, 1143);
    until(() -> Phone.top().getCode() == 1793);
    Phone.pick(text(928));
  }

  static String key(ContactListBase s, String address) {
    return s.id + "_" + address;
  }

  static String group(ContactListBase s, int id) {
    return "#" + s.id + "#" + id;
  }

  /** The rows of the contact list (the bottom screen). */
  static String rows() throws Exception {
    return Phone.rows((RecordWriter) Phone.call(() -> SlotStore.getVector(1155).firstElement())).toString();
  }

  static String shown() throws Exception {
    return Phone.rows(Phone.top()).toString();
  }

  static Object[] last(ContactListBase s, String address) {
    Item item = s.findEntry(address);
    return item == null || item.events.isEmpty() ? new Object[5] : (Object[]) item.events.lastElement();
  }

  @Test
  public void accountConnectListStatusLogout() throws Exception {
    ContactList alice = connect("alice");
    assertTrue(rows(), rows().indexOf("Друзья (0/1)") >= 0 && rows().indexOf("Боб") > 0 && rows().indexOf(text(904)) > 0);
    ContactList bob = connect("bob");
    until(() -> rows().indexOf("Друзья (1/1)") >= 0);
    // "Статус" of the main menu is the status of the selected contact's account.
    select(key(alice, "bob@example.org"));
    menu(379);
    Phone.pick(text(511));
    until(() -> bob.findEntry("alice@example.org").icon == 159);
    assertEquals(159, alice.getStatusIcon());
    menu(379);
    Phone.pick(text(383));
    assertFalse(alice.isConnected());
    until(() -> bob.findEntry("alice@example.org").presence == 2);
    // The accounts store keeps the list: after a restart it is shown offline.
    Phone.exit();
    Phone.start();
    assertTrue(rows(), rows().indexOf("Друзья (0/1)") >= 0 && rows().indexOf("Боб") > 0 && rows().indexOf("Алиса") > 0);
  }

  @Test
  public void whatIsQueuedGoesOutBeforeTheStreamCloses() throws Exception {
    try (java.net.ServerSocket server = new java.net.ServerSocket(0)) {
      AsyncStream stream = (AsyncStream) Phone.call(() -> new AsyncStream("127.0.0.1:" + server.getLocalPort()));
      java.net.Socket peer = server.accept();
      until(() -> stream.state == 2);
      // As a logout: the last packet is queued, then the stream is closed (state 3).
      synchronized (stream.outBuffer) {
        stream.outBuffer.writeInt(4194);
        stream.state = 3;
      }
      peer.setSoTimeout((int) Phone.TIMEOUT);
      assertEquals(4194, Integer.reverseBytes(new java.io.DataInputStream(peer.getInputStream()).readInt()));
      until(() -> stream.state == 0);
    }
  }

  @Test
  public void contactListKeepsItsCursorWhenShorterAndAfterMail() throws Exception {
    connect("alice");
    // The last row (an offline contact), then settings, "Общие", "Только в сети" on, OK, back to the list.
    Phone.keyAndWait(javax.microedition.lcdui.Canvas.KEY_NUM9);
    int size = Phone.top().size();
    menu(564);
    Phone.pick(text(567));
    Phone.pick(text(674));
    Phone.keyAndWait(Form.SOFT_LEFT);
    home();
    until(() -> Phone.top().specId == 1986 && Phone.top().size() < size);
    assertEquals(Phone.top().size() - 1, Phone.top().selectedIndex);
    // Mail replaces the list; its "Контакты" brings it back on the row left.
    Phone.keyAndWait(javax.microedition.lcdui.Canvas.KEY_NUM3);
    String row = Phone.top().getSelectedKey();
    menu(458);
    Phone.keyAndWait(Form.SOFT_RIGHT);
    assertEquals(row, Phone.top().getSelectedKey());
  }

  @Test
  public void xStatusWithItsTitle() throws Exception {
    ContactList alice = connect("alice");
    ContactList bob = connect("bob");
    // Alice's status menu, "X-статус", "Сплю" (n = 11: text 162, icon 170), its title edited, OK.
    select(key(alice, "bob@example.org"));
    menu(379);
    Phone.pick(text(272));
    Phone.pick(text(162));
    fill(901, "Сплю до обеда");
    Phone.keyAndWait(Form.SOFT_LEFT);
    until(() -> bob.findEntry("alice@example.org").icon == 170);
    assertEquals(4 | 11 << 8, alice.currentStatus);
    assertEquals(170, alice.getStatusIcon());
    // Bob sees the title in her info.
    act(key(bob, "alice@example.org"), 391);
    until(() -> Phone.top().getCode() == 1791 && shown().indexOf("Сплю до обеда") > 0);
  }

  @Test
  public void messagesAcknowledgedReceivedOfflineAndTyping() throws Exception {
    ContactList alice = connect("alice");
    ContactList bob = connect("bob");
    Phone.pick(key(alice, "bob@example.org"));
    say("Привет, Боб");
    until(() -> (((Integer) last(alice, "bob@example.org")[4]).intValue() & 64) != 0);
    until(() -> "Привет, Боб".equals(last(bob, "alice@example.org")[1]));
    assertEquals(1, bob.findEntry("alice@example.org").unread);
    // Bob reads it in the chat and types: Alice sees him typing, "Назад" becomes "Отправить".
    home();
    Phone.pick(key(bob, "alice@example.org"));
    assertEquals(0, bob.findEntry("alice@example.org").unread);
    assertTrue(shown(), shown().indexOf("Привет, Боб") > 0);
    Phone.keyAndWait(Form.SOFT_LEFT);
    Phone.type("Привет", 0);
    until(() -> alice.findEntry("bob@example.org").getIconId() == 28 && SlotStore.getInt(1310) == 928);
    Phone.type(null, 1144);
    until(() -> "Привет".equals(last(alice, "bob@example.org")[1]));
    // To Carol, who is offline: she gets it when she logs in.
    home();
    Phone.pick(key(alice, "carol@example.org"));
    say("Ты где?");
    ContactList carol = connect("carol");
    until(() -> "Ты где?".equals(last(carol, "alice@example.org")[1]));
    // Its time is the server's Date header (to the minute).
    long sent = ((Long) last(carol, "alice@example.org")[2]).longValue();
    assertTrue(sent + " " + System.currentTimeMillis(), Math.abs(System.currentTimeMillis() - sent) < 120000);
  }

  @Test
  public void contactsAndGroups() throws Exception {
    ContactList alice = connect("alice");
    act(group(alice, 0), 387);
    fill(399, "Семья");
    Phone.keyAndWait(Form.SOFT_LEFT);
    until(() -> rows().indexOf("Семья (0/0)") >= 0);
    act(group(alice, 2), 384);
    fill(399, "Родные");
    Phone.keyAndWait(Form.SOFT_LEFT);
    until(() -> rows().indexOf("Родные (0/0)") >= 0);
    act(key(alice, "bob@example.org"), 392);
    Phone.pick("Родные");
    until(() -> ((ContactEntry) alice.findEntry("bob@example.org")).groupId == 2);
    act(key(alice, "bob@example.org"), 384);
    fill(399, "Бобби");
    fill(403, "79035550000");
    Phone.keyAndWait(Form.SOFT_LEFT);
    until(() -> rows().indexOf("Бобби") > 0 && alice.findEntry("bob@example.org").getPhones().equals("79035550000"));
    // A group with contacts is not removed: the server's refusal is shown.
    act(group(alice, 2), 393);
    until(() -> Phone.top().getCode() == 63);
    assertTrue(shown(), shown().indexOf(text(331) + "Родные") >= 0);
    act(key(alice, "bob@example.org"), 393);
    until(() -> alice.findEntry("bob@example.org") == null);
    act(group(alice, 2), 393);
    until(() -> rows().indexOf("Родные") < 0);
    // FIRE on a group collapses it and opens it again.
    home();
    Phone.pick(group(alice, 1));
    assertTrue(rows(), rows().indexOf("Работа") >= 0 && rows().indexOf("Carol") < 0);
    Phone.pick(group(alice, 1));
    assertTrue(rows(), rows().indexOf("Carol") > 0);
  }

  @Test
  public void authorizationRequestsAndLists() throws Exception {
    ContactList bob = connect("bob");
    ContactList carol = connect("carol");
    // Bob adds Carol with a request: she has not authorized him yet.
    act(group(bob, 0), 385);
    fill(398, "carol@example.org");
    Phone.keyAndWait(Form.SOFT_LEFT);
    until(() -> bob.findEntry("carol@example.org") != null && bob.findEntry("carol@example.org").isHidden());
    assertTrue(rows(), rows().indexOf(text(903)) >= 0);
    // Carol gets the request as a chat of a contact not in her list; adding him authorizes him.
    until(() -> text(406).equals(last(carol, "bob@example.org")[1]));
    act(key(carol, "bob@example.org"), 385);
    Phone.keyAndWait(Form.SOFT_LEFT);
    until(() -> !bob.findEntry("carol@example.org").isHidden() && !carol.findEntry("bob@example.org").isHidden());
    // Bob's lists for Carol: invisible (she sees him offline), visible, ignored (her messages stay away).
    act(key(bob, "carol@example.org"), 396);
    until(() -> carol.findEntry("bob@example.org").presence == 2);
    act(key(bob, "carol@example.org"), 395);
    until(() -> carol.findEntry("bob@example.org").presence == 0 && ((ContactEntry) bob.findEntry("carol@example.org")).flags == 8);
    act(key(bob, "carol@example.org"), 394);
    until(() -> bob.findEntry("carol@example.org").isBlocked() && rows().indexOf(text(905)) >= 0);
    home();
    Phone.pick(key(carol, "bob@example.org"));
    say("Ау");
    until(() -> (((Integer) last(carol, "bob@example.org")[4]).intValue() & 64) != 0);
    assertNull(last(bob, "carol@example.org")[1]);
  }

  @Test
  public void infoSearchAndChatWithAnAddress() throws Exception {
    ContactList alice = connect("alice");
    act(key(alice, "bob@example.org"), 391);
    until(() -> Phone.top().getCode() == 1791 && shown().indexOf("Борис") > 0 && shown().indexOf("Санкт-Петербург") > 0);
    // DOWN past the last field: the rows after it (status, client) cannot be selected; the
    // selection stops on the last row.
    int n = Phone.top().size();
    for (int i = 0; i < n && Phone.top().selectedIndex < n - 1; i++) Phone.keyAndWait(-2);
    assertEquals(1791, Phone.top().getCode());
    assertEquals(n - 1, Phone.top().selectedIndex);
    home();
    menu(388);
    fill(431, "Car");
    Phone.keyAndWait(Form.SOFT_LEFT);
    until(() -> Phone.top().getCode() == 1792);
    assertTrue(shown(), shown().indexOf("carol@example.org") > 0 && shown().indexOf("bob@") < 0);
    // Carol has no one in her list: a chat with Bob's address, titled by his nick name.
    ContactList carol = connect("carol");
    act(group(carol, 0), 389);
    fill(398, "bob@example.org");
    Phone.keyAndWait(Form.SOFT_LEFT);
    until(() -> Phone.top().getCode() == 1789 && "Bob".equals(carol.findEntry("bob@example.org").title));
    assertTrue(carol.findEntry("bob@example.org").isTemporary());
  }

  @Test
  public void searchByTheFullForm() throws Exception {
    connect("alice");
    menu(388);
    Phone.pick(text(470));
    Phone.pick("женский");
    Phone.pick(text(474));
    Phone.pick("Россия");
    Phone.pick(text(436));
    Phone.pick("Казань");
    Phone.pick(text(1008));
    Phone.pick("январь");
    Phone.keyAndWait(Form.SOFT_LEFT);
    until(() -> Phone.top().getCode() == 1792);
    assertEquals(shown(), 1, Phone.top().size());
    assertTrue(shown(), shown().indexOf("carol@example.org") > 0);
  }

  @Test
  public void searchResultsLeadToInfoAndAdding() throws Exception {
    ContactList bob = connect("bob");
    menu(388);
    fill(431, "Car");
    Phone.keyAndWait(Form.SOFT_LEFT);
    until(() -> Phone.top().getCode() == 1792);
    Phone.keyAndWait(-5);
    until(() -> Phone.top().getCode() == 1791 && shown().indexOf("Карина") > 0);
    Phone.keyAndWait(Form.SOFT_LEFT);
    Phone.keyAndWait(Form.SOFT_LEFT);
    until(() -> bob.findEntry("carol@example.org") != null);
  }

  @Test
  public void smsPhoneContactAndNewMail() throws Exception {
    ContactList alice = connect("alice");
    act(group(alice, 0), 386);
    fill(399, "Папа");
    fill(403, "89031112233");
    Phone.keyAndWait(Form.SOFT_LEFT);
    until(() -> alice.findEntry("89031112233") != null && rows().indexOf("Папа") > 0);
    // A number another contact has is refused.
    act(group(alice, 0), 386);
    fill(399, "Мама 2");
    fill(403, "79161234567");
    Phone.keyAndWait(Form.SOFT_LEFT);
    assertTrue(shown(), shown().indexOf(text(371)) > 0);
    // A draft of a chat longer than an SMS: the SMS text box opens with its first 160 characters.
    home();
    Phone.pick(key(alice, "bob@example.org"));
    Phone.keyAndWait(Form.SOFT_LEFT);
    String draft = "";
    for (int i = 0; i < 10; i++) draft += "Купи хлеба и молока. ";
    Phone.type(draft, 1143);
    until(() -> Phone.top().getCode() == 1793);
    // An SMS goes to +7... for a number written 8...
    act(key(alice, "89031112233"), 397);
    assertEquals(draft.substring(0, 160), ((TextBox) SlotStore.getObject(1142)).getString());
    Phone.type("Купи хлеба", 1143);
    until(() -> Phone.top().getCode() == 1793);
    Phone.pick(text(928));
    until(() -> mrim.sentSms.contains("alice@example.org|+79031112233|Купи хлеба"));
    mrim.notifyNewMail("alice@example.org", "shop@example.org", "Скидки");
    until(() -> Phone.top().getCode() == 63);
    assertTrue(shown(), shown().indexOf("shop@example.org \"Скидки\"") > 0 && shown().indexOf(text(770) + "3") > 0);
  }

  @Test
  public void contactMenuMailAndAlarm() throws Exception {
    ContactList alice = connect("alice");
    ContactList bob = connect("bob");
    act(key(alice, "bob@example.org"), 659);
    assertEquals("Кому: bob@example.org", Phone.rows(Phone.top()).elementAt(0));
    act(key(alice, "bob@example.org"), 575);
    until(() -> text(761).equals(last(bob, "alice@example.org")[1]));
    assertEquals(text(777), last(alice, "bob@example.org")[1]);
    act(key(alice, "bob@example.org"), 575);
    assertTrue(shown(), shown().indexOf(text(778)) > 0);
    // A phone contact has no address: neither row.
    home();
    select(key(alice, "79161234567"));
    Phone.keyAndWait(Form.SOFT_RIGHT);
    Vector menu = Phone.rows(Phone.top());
    assertTrue(menu.toString(), menu.indexOf(text(397)) >= 0 && menu.indexOf(text(659)) < 0 && menu.indexOf(text(575)) < 0);
  }

  @Test
  public void refusedLoginLoginElsewhereAndLostConnection() throws Exception {
    ContactList wrong = account("alice", "secret", 509);
    until(() -> Phone.top().getCode() == 63);
    assertTrue(shown(), shown().indexOf(text(376)) > 0);
    assertFalse(wrong.isConnected());
    // The account cannot be changed while it is connected.
    ContactList bob = connect("bob");
    home();
    menu(380);
    select("#" + bob.id);
    Phone.keyAndWait(Form.SOFT_LEFT);
    Phone.keyAndWait(Form.SOFT_LEFT);
    until(() -> Phone.top().getCode() == 63);
    assertTrue(shown(), shown().indexOf(text(240)) > 0);
    // A second session of Bob's account ends the first.
    ContactList second = account("bob", "bob", 509);
    until(() -> second.isConnected() && !bob.isConnected() && Phone.top().getCode() == 63);
    assertTrue(shown(), shown().indexOf(text(377)) > 0);
    // No server: the socket fails, the session stays offline, and the program still takes keys.
    notices();
    mrim.stop();
    menu(380);
    Phone.pick("#" + bob.id);
    Phone.pick(text(509));
    until(() -> Phone.top().getCode() == 63);
    assertTrue(shown(), shown().indexOf(text(378)) > 0);
    assertEquals(0, bob.stage);
    notices();
    Phone.keyAndWait(Form.SOFT_LEFT);
    assertEquals(1600, Phone.top().specId);
  }
}
