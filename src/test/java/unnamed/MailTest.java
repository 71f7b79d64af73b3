package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.MailService;
import stubs.MrimServer;
import stubs.WebServer;

/**
 * The web mailbox of an MRIM account, from the main menu, against the HTTP stand-in
 * (stubs.MailService, fresh for each test) with the mailboxes of stubs/data/mail.txt.
 */
public class MailTest {
  static final int FIRE = -5, DOWN = -2;
  static final File DATA = new File("stubs/data");
  static MrimServer mrim;
  static WebServer web;

  @BeforeClass
  public static void servers() throws Exception {
    mrim = new MrimServer(12042, 12043, DATA);
    mrim.start();
    web = new WebServer(18080, DATA);
    web.start();
  }

  @AfterClass
  public static void clean() throws Exception {
    Phone.fresh();
    mrim.stop();
    web.stop();
  }

  @Before
  public void account() throws Exception {
    web.mail = new MailService(DATA);
    web.mail.mrim = mrim;
    Phone.fresh();
    Phone.call(() -> new Integer(MenuEntry.addWidget(0, null, "alice@example.org", "alice")));
  }

  /** Waits until the top screen is the one of this spec (or screen code); returns its rows. */
  static Vector screen(int spec) throws Exception {
    Phone.waitFor(() -> Boolean.valueOf(ScreenStack.top() != null && ScreenStack.top().getCode() == spec), Phone.TIMEOUT);
    return Phone.rows(Phone.top());
  }

  static void keys(int... codes) throws Exception {
    for (int i = 0; i < codes.length; i++) Phone.keyAndWait(codes[i]);
  }

  /** Main menu, Mail, FIRE on the account: its folders. */
  static Vector openMailbox() throws Exception {
    keys(Form.SOFT_LEFT, DOWN, FIRE);
    screen(3754);
    keys(FIRE);
    return screen(1900);
  }

  /** Opens the mail at row n (0 = the newest) of folder f; returns the rows of its view. */
  static Vector openMail(int f, int n) throws Exception {
    openMailbox();
    for (int i = 0; i < f; i++) keys(DOWN);
    keys(FIRE);
    screen(3774);
    for (int i = 0; i < n; i++) keys(DOWN);
    keys(FIRE);
    return screen(3784);
  }

  /** Types a text into edit row i of the top form, as its text box does. */
  static void type(int i, String text) throws Exception {
    Phone.call(() -> {
      RecordWriter form = ScreenStack.top();
      TextBoxListener box = new TextBoxListener(form, (Operation) form.getOps().elementAt(i));
      TextBox tb = (TextBox) SlotStore.getObject(1142);
      tb.setString(text);
      box.commandAction((Command) SlotStore.getObject(1143), tb);
      return null;
    });
  }

  /** The text of the message box shown on top. */
  static String message() throws Exception {
    return (String) screen(63).elementAt(0);
  }

  static String newest(String user, int folder) {
    return web.mail.folderOf(user, folder).get(0).subject;
  }

  @Test
  public void listsTheFoldersOfTheAccount() throws Exception {
    assertEquals("[Входящие [2/12], Корзина [0/1], Отправленные [0/1], Черновики [0/0], Спам [0/0]]",
        openMailbox().toString());
  }

  @Test
  public void aWrongPasswordGetsTheServerError() throws Exception {
    Phone.call(() -> new Integer(MenuEntry.addWidget(0, MenuEntry.entryAt(0), "alice@example.org", "wrong")));
    keys(Form.SOFT_LEFT, DOWN, FIRE);
    screen(3754);
    keys(FIRE);
    assertEquals(SlotStore.getString(704), message());
  }

  @Test
  public void listsAFolderAPageAtATime() throws Exception {
    openMailbox();
    keys(FIRE);
    Vector page = screen(3774);
    assertEquals(11, page.size());
    assertTrue(page.elementAt(0).toString(), page.elementAt(0).toString().endsWith("Обед?"));
    assertEquals(SlotStore.getString(459), page.lastElement());
    keys(Canvas.KEY_NUM9, FIRE);
    Phone.waitFor(() -> Boolean.valueOf(ScreenStack.top().size() == 12), Phone.TIMEOUT);
    assertEquals(10, Phone.top().selectedIndex);
    assertTrue(Phone.rows(Phone.top()).lastElement().toString().endsWith("Встреча в понедель…"));
  }

  @Test
  public void readsAMailWithItsAttachments() throws Exception {
    Vector view = openMail(0, 1);
    assertEquals("[Bob, Билеты на пятницу во вложении.\nНе забудь паспорт., tickets.pdf]", view.toString());
    keys(Form.SOFT_RIGHT);
    screen(3774);
    keys(Form.SOFT_RIGHT);
    assertEquals("Входящие [1/12]", screen(1900).elementAt(0));
  }

  @Test
  public void aMailReadAgainIsNotFetchedOrCountedAgain() throws Exception {
    openMail(0, 1);
    keys(Form.SOFT_RIGHT);
    screen(3774);
    int sent = MenuEntry.sumCell(2, 0, 1);
    keys(FIRE);
    assertEquals("Bob", screen(3784).elementAt(0));
    keys(Form.SOFT_RIGHT, Form.SOFT_RIGHT);
    assertEquals("Входящие [1/12]", screen(1900).elementAt(0));
    assertEquals(sent, MenuEntry.sumCell(2, 0, 1));
  }

  @Test
  public void aSentMailShowsItsRecipient() throws Exception {
    assertEquals("Bob", openMail(2, 0).elementAt(0));
  }

  @Test
  public void composesAndSendsAMail() throws Exception {
    openMailbox();
    keys(FIRE);
    screen(3774);
    keys(Form.SOFT_LEFT, FIRE);
    screen(1950);
    type(0, "bob@example.org");
    type(1, "Тест");
    type(2, "Письмо из телефона");
    keys(Form.SOFT_LEFT);
    assertEquals(SlotStore.getString(463), message());
    assertEquals("Тест", newest("bob@example.org", 0));
    assertEquals("Тест", newest("alice@example.org", 2));
  }

  @Test
  public void aMailWithoutRecipientIsNotSent() throws Exception {
    openMailbox();
    keys(FIRE);
    screen(3774);
    keys(Form.SOFT_LEFT, FIRE);
    screen(1950);
    type(1, "Тест");
    keys(Form.SOFT_LEFT);
    assertEquals(SlotStore.getString(464), message());
    assertEquals("Фото", newest("alice@example.org", 2));
  }

  @Test
  public void repliesRepliesToAllAndForwards() throws Exception {
    openMail(0, 2);
    keys(Form.SOFT_LEFT, FIRE);
    String quote = SlotStore.getString(651) + "Предлагаю обсудить план в среду.";
    assertEquals("[Кому:carol@example.org, Тема:Re: План на апрель, Текст:" + quote + "]", screen(1950).toString());
    keys(Form.SOFT_RIGHT, FIRE);
    screen(3784);
    keys(Form.SOFT_LEFT, DOWN, FIRE);
    assertEquals("Кому:carol@example.org, alice@example.org, bob@example.org", screen(1950).elementAt(0));
    keys(Form.SOFT_RIGHT, FIRE);
    screen(3784);
    keys(Form.SOFT_LEFT, DOWN, DOWN, FIRE);
    assertEquals("[Кому:, Тема:Fwd: План на апрель, Текст:" + quote + "]", screen(1950).toString());
  }

  @Test
  public void theNewMailNoticeOpensTheMailbox() throws Exception {
    Phone.call(() -> {
      // What the MRIM session does with the new-mail packet 4168 (ContactList.processState).
      Notifier.showNotice((ContactList) MenuEntry.entryAt(0), 3, "Bob", "Привет");
      return null;
    });
    assertTrue(screen(1978).elementAt(0).toString().startsWith(SlotStore.getString(769) + "Bob \"Привет\"."));
    keys(Form.SOFT_LEFT);
    assertEquals("Входящие [2/12]", screen(1900).elementAt(0));
  }
}
