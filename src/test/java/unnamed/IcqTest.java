package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.Callable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.IcqServer;

/**
 * ICQ against its stand-in (one server for the class; each test logs in the users whose server-side
 * lists it changes): account and status through the menus, messages, typing and acks, list edits,
 * privacy lists, authorization, info and search. IcqPeer is a second user outside the program.
 */
public class IcqTest {
  static IcqServer server;

  @BeforeClass
  public static void up() throws Exception {
    server = new IcqServer(5190, 15191, new File("stubs/data"));
    server.start();
  }

  @Before
  public void fresh() throws Exception {
    Phone.fresh();
  }

  @AfterClass
  public static void clean() throws Exception {
    Phone.fresh();
    server.stop();
  }

  /** Runs an action of the session, which must return 0, and waits until its reply made cond true. */
  static void act(Callable action, Callable cond) throws Exception {
    assertEquals(new Integer(0), Phone.call(action));
    Phone.waitFor(cond, Phone.TIMEOUT);
  }

  static ProtocolSession login(String uin, String password, int status) throws Exception {
    ProtocolSession s = (ProtocolSession) Phone.call(() -> {
      MenuEntry.addAccount(1, null, uin, password);
      ProtocolSession p = (ProtocolSession) MenuEntry.findSession(uin);
      p.setStatus(status);
      return p;
    });
    Phone.waitFor(() -> Boolean.valueOf(s.isConnected()), Phone.TIMEOUT);
    return s;
  }

  /** Main menu, "Аккаунты", a new ICQ account and its form; then its status menu, a status. */
  static ProtocolSession account(String uin, String password, int status) throws Exception {
    MrimTest.home();
    MrimTest.menu(380);
    Phone.pick(SlotStore.getString(411));
    MrimTest.fill(412, uin);
    MrimTest.fill(404, password);
    Phone.keyAndWait(Form.SOFT_LEFT);
    ProtocolSession s = (ProtocolSession) Phone.call(() -> MenuEntry.entryAt(MenuEntry.count() - 1));
    Phone.pick("#" + s.id);
    Phone.pick(SlotStore.getString(status));
    return s;
  }

  @Test
  public void createsAnAccountAndConnectsWithAStatus() throws Exception {
    ProtocolSession s = account("100001", "alpha1", 509);
    Phone.waitFor(() -> Boolean.valueOf(s.isConnected()), Phone.TIMEOUT);
    Phone.call(() -> {
      assertEquals(2, s.contactGroups.size());
      assertEquals("Боб", s.findEntry("100002").title);
      assertEquals(0, s.currentStatus);
      assertEquals("alice", s.ownNick);
      return null;
    });
    // Do not disturb, as the server confirms it (01/0F); then disconnect.
    MrimTest.menu(379);
    Phone.pick(SlotStore.getString(512));
    Phone.waitFor(() -> Boolean.valueOf(s.currentStatus == 2 && s.pending.isEmpty()), Phone.TIMEOUT);
    MrimTest.menu(379);
    Phone.pick(SlotStore.getString(383));
    assertEquals(-1, s.currentStatus);
    // The account and its list come back at the next start.
    Phone.exit();
    Phone.start();
    ProtocolSession r = (ProtocolSession) MenuEntry.entryAt(0);
    assertEquals("alpha1", r.password);
    assertEquals("Боб", r.findEntry("100002").title);
    assertEquals(2, r.requestedStatus);
  }

  @Test
  public void xStatusThatAContactSees() throws Exception {
    ProtocolSession alice = login("100001", "alpha1", 0);
    ProtocolSession bob = login("100002", "bravo2", 0);
    Item toAlice = bob.findEntry("100001");
    Phone.waitFor(() -> Boolean.valueOf(toAlice.isOnline()), Phone.TIMEOUT);
    // The fifth x-status (text 123), OK in its form: Alice and Bob show its icon 272; then none
    // (text 118, no form): the online icon 257 again.
    xStatus(alice, 123);
    Phone.keyAndWait(Form.SOFT_LEFT);
    Phone.waitFor(() -> Boolean.valueOf(toAlice.getIconId() == 272 && alice.getStatusIcon() == 272), Phone.TIMEOUT);
    xStatus(alice, 118);
    Phone.waitFor(() -> Boolean.valueOf(toAlice.getIconId() == 257 && alice.getStatusIcon() == 257), Phone.TIMEOUT);
  }

  /** Main menu, "Аккаунты", the account's status menu, "X-статус", the row of that title. */
  static void xStatus(ProtocolSession s, int title) throws Exception {
    MrimTest.home();
    MrimTest.menu(380);
    Phone.pick("#" + s.id);
    Phone.pick(SlotStore.getString(272));
    Phone.pick(SlotStore.getString(title));
  }

  @Test
  public void showsUserInfoAndSearches() throws Exception {
    ProtocolSession s = login("100001", "alpha1", 0);
    MrimTest.act(s.id + "_100002", 391);
    Phone.waitFor(() -> Boolean.valueOf(Phone.rows(ScreenStack.top()).contains(SlotStore.getString(252) + "Tver")), Phone.TIMEOUT);
    assertTrue(Phone.rows(Phone.top()).contains(SlotStore.getString(254) + "33" + SlotStore.getString(262)));
    MrimTest.home();
    MrimTest.menu(413);
    // The UIN takes 10 digits alone, as the account form's; one outside its range counts as none.
    MrimTest.fill(412, "5000");
    TextBox box = (TextBox) SlotStore.getObject(1142);
    assertEquals(TextField.NUMERIC + "/10", box.getConstraints() + "/" + box.getMaxSize());
    MrimTest.fill(436, "tver");
    Phone.keyAndWait(Form.SOFT_LEFT);
    Phone.waitFor(() -> Boolean.valueOf(ScreenStack.top().getCode() == 1792), Phone.TIMEOUT);
    assertEquals("[100002 bob, Bob Petrov, 100005 eve, Eve Sidorova]", Phone.rows(Phone.top()).toString());
    // Nobody found: the search says so.
    MrimTest.home();
    MrimTest.menu(413);
    MrimTest.fill(431, "nobody");
    Phone.keyAndWait(Form.SOFT_LEFT);
    Phone.waitFor(() -> Boolean.valueOf(ScreenStack.top().getCode() == 63), Phone.TIMEOUT);
    assertEquals("[" + SlotStore.getString(762) + "]", Phone.rows(Phone.top()).toString());
  }

  @Test
  public void refusesAWrongPasswordAndAnUnknownNumber() throws Exception {
    String[][] cases = {{"100001", "wrong", "376"}, {"123456", "secret", "341"}};
    for (int i = 0; i < cases.length; i++) {
      String[] c = cases[i];
      ProtocolSession s = (ProtocolSession) Phone.call(() -> {
        MenuEntry.addAccount(1, null, c[0], c[1]);
        ProtocolSession p = (ProtocolSession) MenuEntry.findSession(c[0]);
        p.setStatus(0);
        return p;
      });
      Phone.waitFor(() -> Boolean.valueOf(s.stage < 0 && ScreenStack.top().specId == 3732), Phone.TIMEOUT);
      assertTrue(Phone.rows(Phone.top()).firstElement().toString().endsWith(SlotStore.getString(Integer.parseInt(c[2]))));
      assertEquals(-1, s.currentStatus);
      Phone.keyAndWait(Form.SOFT_LEFT);
    }
  }

  @Test
  public void editsGroupsAndContacts() throws Exception {
    ProtocolSession s = login("100001", "alpha1", 0);
    act(() -> new Integer(s.addGroup("Семья")), () -> Boolean.valueOf(s.contactGroups.size() == 3));
    Folder family = (Folder) s.getGroup(2), friends = s.findNode(1);
    act(() -> new Integer(family.rename("Родные")), () -> Boolean.valueOf("Родные".equals(family.label)));
    act(() -> new Integer(s.addContact("100005", "Ева", "Добавь меня", family)), () -> Boolean.valueOf(s.findEntry("100005") != null));
    Node eve = (Node) s.findEntry("100005");
    assertTrue(family.hasItem(eve));
    act(() -> new Integer(s.editContact(eve, new Object[] {"Ева С."})), () -> Boolean.valueOf("Ева С.".equals(eve.title)));
    act(() -> new Integer(s.moveContact(eve, family, friends)), () -> Boolean.valueOf(friends.hasItem(eve)));
    assertTrue(!family.hasItem(eve));
    act(() -> new Integer(s.removeContact(eve)), () -> Boolean.valueOf(s.findEntry("100005") == null));
    act(() -> new Integer(family.delete()), () -> Boolean.valueOf(s.contactGroups.size() == 2));
    // The server's list is what the next login shows.
    Phone.call(() -> new Integer(s.disconnect()));
    Phone.call(() -> new Integer(s.setStatus(0)));
    Phone.waitFor(() -> Boolean.valueOf(s.isConnected()), Phone.TIMEOUT);
    Phone.call(() -> {
      assertEquals(2, s.contactGroups.size());
      assertEquals(null, s.findEntry("100005"));
      return null;
    });
  }

  @Test
  public void keepsTheVisibleInvisibleAndIgnoreLists() throws Exception {
    ProtocolSession s = login("100003", "charlie3", 0);
    Node alice = (Node) s.findEntry("100001");
    act(() -> new Integer(s.toggleVisibleList(alice)), () -> Boolean.valueOf(alice.inVisibleList()));
    act(() -> new Integer(s.toggleInvisibleList(alice)), () -> Boolean.valueOf(alice.inInvisibleList() && !alice.inVisibleList()));
    act(() -> new Integer(s.toggleIgnored(alice)), () -> Boolean.valueOf(alice.isBlocked()));
    Phone.call(() -> new Integer(s.disconnect()));
    Phone.call(() -> new Integer(s.setStatus(0)));
    Phone.waitFor(() -> Boolean.valueOf(s.isConnected()), Phone.TIMEOUT);
    Phone.call(() -> {
      Node a = (Node) s.findEntry("100001");
      assertTrue(a.inInvisibleList() && !a.inVisibleList() && a.isBlocked());
      return null;
    });
  }

  @Test
  public void sendsAndReceivesMessagesWithPresence() throws Exception {
    ProtocolSession alice = login("100001", "alpha1", 0);
    ProtocolSession bob = login("100002", "bravo2", 1);
    Item toBob = alice.findEntry("100002"), toAlice = bob.findEntry("100001");
    Phone.waitFor(() -> Boolean.valueOf(toBob.isOnline() && toAlice.isOnline()), Phone.TIMEOUT);
    act(() -> new Integer(toBob.submit("Привет, Боб")), () -> Boolean.valueOf(toAlice.unread == 1));
    assertEquals("Привет, Боб", ((Object[]) toAlice.events.lastElement())[1]);
    Phone.call(() -> new Integer(bob.disconnect()));
    Phone.waitFor(() -> Boolean.valueOf(!toBob.isOnline()), Phone.TIMEOUT);
    // To an offline contact: the server keeps it for the next login.
    act(() -> new Integer(toBob.submit("Ты тут?")), () -> Boolean.TRUE);
    act(() -> new Integer(bob.setStatus(0)), () -> Boolean.valueOf(bob.isConnected() && bob.findEntry("100001").unread == 1));
    assertEquals("Ты тут?", ((Object[]) bob.findEntry("100001").events.lastElement())[1]);
  }

  @Test
  public void typingTypeTwoMessagesAndTheirAcks() throws Exception {
    ProtocolSession alice = login("100001", "alpha1", 0);
    IcqPeer dan = new IcqPeer("100004", "delta4", SlotStore.getBytes(745));
    Node toDan = (Node) alice.findEntry("100004");
    Phone.waitFor(() -> Boolean.valueOf(toDan.isOnline() && toDan.expanded), Phone.TIMEOUT);
    dan.snac(0x0414, IcqPeer.cat(new byte[10], IcqPeer.uin("100001"), new byte[] {0, 2}));
    Phone.waitFor(() -> Boolean.valueOf(toDan.getIconId() == 28), Phone.TIMEOUT);
    // Dan has the type-2 capability: the message goes on channel 2; the server acknowledges it
    // (04/0C) and so does Dan (04/0B).
    assertEquals(new Integer(0), Phone.call(() -> new Integer(toDan.submit("Ответь"))));
    byte[] got = dan.await(0x0407);
    assertEquals(2, got[9]);
    assertTrue(new String(got, "windows-1251").indexOf("Ответь") > 0);
    dan.snac(0x040B, IcqPeer.cat(java.util.Arrays.copyOf(got, 10), IcqPeer.uin("100001"), new byte[] {0, 3}));
    Phone.waitFor(() -> Boolean.valueOf(((Integer) ((Object[]) toDan.events.lastElement())[4]).intValue() == 192), Phone.TIMEOUT);
    // A plain message in UTF-16 back; it ends the typing.
    byte[] text = "Да".getBytes("UTF-16BE");
    dan.snac(0x0406, IcqPeer.cat(new byte[8], new byte[] {0, 1}, IcqPeer.uin("100001"),
        IcqPeer.tlv(2, IcqPeer.cat(new byte[] {5, 1, 0, 1, 1, 1, 1, 0, (byte) (text.length + 4), 0, 2, 0, 0}, text))));
    Phone.waitFor(() -> Boolean.valueOf(toDan.unread == 1), Phone.TIMEOUT);
    assertEquals("Да", ((Object[]) toDan.events.lastElement())[1]);
    assertEquals(4, toDan.getIconId());
    dan.close();
  }

  @Test
  public void ownAccountsSeeEachOthersCapabilitiesAndAcks() throws Exception {
    ProtocolSession alice = login("100001", "alpha1", 0);
    ProtocolSession bob = login("100002", "bravo2", 0);
    Node toBob = (Node) alice.findEntry("100002");
    Phone.waitFor(() -> Boolean.valueOf(toBob.selected && toBob.expanded), Phone.TIMEOUT);
    MrimTest.home();
    Phone.pick(alice.id + "_100002");
    MrimTest.say("Привет");
    Phone.waitFor(() -> Boolean.valueOf(((Integer) MrimTest.last(alice, "100002")[4]).intValue() == 192), Phone.TIMEOUT);
    assertEquals("Привет", MrimTest.last(bob, "100001")[1]);
  }

  @Test
  public void asksForAuthorizationAndGetsTheReply() throws Exception {
    ProtocolSession bob = login("100002", "bravo2", 0);
    IcqPeer dan = new IcqPeer("100004", "delta4", new byte[0]);
    // A message from a UIN that is not in the list: a contact outside the list, named by a lookup.
    dan.snac(0x0406, IcqPeer.cat(new byte[8], new byte[] {0, 1}, IcqPeer.uin("100002"),
        IcqPeer.tlv(2, IcqPeer.cat(new byte[] {5, 1, 0, 1, 1, 1, 1, 0, 6, 0, 0, 0, 0}, "hi".getBytes()))));
    Phone.waitFor(() -> Boolean.valueOf(bob.findEntry("100004") != null && "dan".equals(bob.findEntry("100004").title)), Phone.TIMEOUT);
    assertTrue(bob.tempGroup.hasItem(bob.findEntry("100004")));
    // Adding Dan asks for his authorization; he grants it.
    act(() -> new Integer(bob.addContact("100004", "Дэн", "Добавь", bob.getGroup(0))), () -> Boolean.valueOf(bob.getGroup(0).items.size() == 2));
    byte[] request = dan.await(0x1319);
    assertEquals("100002", new String(request, 1, request[0]));
    dan.snac(0x131A, IcqPeer.cat(IcqPeer.uin("100002"), new byte[] {1, 0, 2}, "ok".getBytes()));
    Item node = bob.findEntry("100004");
    Phone.waitFor(() -> Boolean.valueOf(node.unread == 2), Phone.TIMEOUT);
    assertEquals(SlotStore.getString(366) + SlotStore.getString(367) + "ok", ((Object[]) node.events.lastElement())[1]);
    // Dan adds Bob: Bob is told.
    dan.snac(0x1308, IcqPeer.cat(new byte[] {0, 6}, "100002".getBytes(), new byte[] {0, 1, 0, 9, 0, 0, 0, 0}));
    Phone.waitFor(() -> Boolean.valueOf(node.unread == 3), Phone.TIMEOUT);
    assertEquals(SlotStore.getString(363), ((Object[]) node.events.lastElement())[1]);
    dan.close();
  }
}
