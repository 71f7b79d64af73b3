package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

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
    mrim.mail = web.mail;
    Phone.fresh();
    Phone.call(() -> new Integer(MenuEntry.addAccount(0, null, "alice@example.org", "alice")));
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
    keys(Form.SOFT_LEFT);
    Phone.pick(SlotStore.getString(458));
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

  /** The Inbox, its menu, "Написать письмо": the compose form. */
  static void openCompose() throws Exception {
    openMailbox();
    keys(FIRE);
    screen(3774);
    keys(Form.SOFT_LEFT, FIRE);
    screen(1950);
  }

  /** Types a text into the edit field of the compose form with this label, with its text box. */
  static void type(int label, String text) throws Exception {
    Phone.pick(SlotStore.getString(label));
    Phone.type(text, 1143);
  }

  /** Menu, a row. */
  static void menu(int row) throws Exception {
    keys(Form.SOFT_LEFT);
    Phone.pick(SlotStore.getString(row));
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
    Phone.call(() -> new Integer(MenuEntry.addAccount(0, MenuEntry.entryAt(0), "alice@example.org", "wrong")));
    keys(Form.SOFT_LEFT);
    Phone.pick(SlotStore.getString(458));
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
  public void foldersAndAReadMailAreKeptAcrossARestart() throws Exception {
    String view = openMail(0, 1).toString();
    Phone.exit();
    Phone.start();
    // Saved again before the mailbox is opened: the folders stay.
    Phone.exit();
    Phone.start();
    int sent = MenuEntry.sumCell(2, 0, 1);
    assertEquals(view, openMail(0, 1).toString());
    assertEquals(sent, MenuEntry.sumCell(2, 0, 1));
  }

  @Test
  public void marksTwoMailsUnreadThenReadsOne() throws Exception {
    openMailbox();
    keys(FIRE);
    screen(3774);
    keys(DOWN, DOWN);
    menu(661);
    keys(DOWN);
    menu(661);
    menu(1231);
    Phone.pick(SlotStore.getString(666));
    Phone.waitFor(() -> Boolean.valueOf(SlotStore.getCurrentPanel().findFolderById(0).remaining == 4), Phone.TIMEOUT);
    assertTrue(web.mail.folderOf("alice@example.org", 0).get(2).unread);
    // The focused one, read: its text, and a plain read marks it read.
    keys(FIRE);
    assertEquals("Главное за неделю.", screen(3784).elementAt(1));
    assertFalse(web.mail.folderOf("alice@example.org", 0).get(3).unread);
  }

  @Test
  public void aSentMailShowsItsRecipient() throws Exception {
    assertEquals("Bob", openMail(2, 0).elementAt(0));
  }

  @Test
  public void composesAndSendsAMail() throws Exception {
    openCompose();
    type(687, "bob@example.org");
    type(460, "Тест");
    type(461, "Письмо из телефона");
    keys(Form.SOFT_LEFT);
    assertEquals(SlotStore.getString(463), message());
    assertEquals("Тест", newest("bob@example.org", 0));
    assertEquals("Тест", newest("alice@example.org", 2));
  }

  @Test
  public void aMailWithoutRecipientIsNotSent() throws Exception {
    openCompose();
    type(460, "Тест");
    keys(Form.SOFT_LEFT);
    assertEquals(SlotStore.getString(464), message());
    assertEquals("Фото", newest("alice@example.org", 2));
  }

  @Test
  public void repliesRepliesToAllAndForwards() throws Exception {
    openMail(0, 2);
    keys(Form.SOFT_LEFT, FIRE);
    String quote = SlotStore.getString(651) + "Предлагаю обсудить план в среду.";
    assertEquals("[Кому: carol@example.org, Тема: Re: План на апрель, Текст: " + quote + "]", screen(1950).toString());
    keys(Form.SOFT_RIGHT, FIRE);
    screen(3784);
    keys(Form.SOFT_LEFT, DOWN, FIRE);
    assertEquals("Кому: carol@example.org, alice@example.org, bob@example.org", screen(1950).elementAt(0));
    keys(Form.SOFT_RIGHT, FIRE);
    screen(3784);
    keys(Form.SOFT_LEFT, DOWN, DOWN, FIRE);
    assertEquals("[Кому: , Тема: Fwd: План на апрель, Текст: " + quote + "]", screen(1950).toString());
  }

  @Test
  public void theNewMailNoticeOpensTheMailbox() throws Exception {
    Phone.call(() -> new Integer(MenuEntry.entryAt(0).setStatus(1)));
    // At login the MRIM server tells the unread count: a notice; OK closes it.
    assertTrue(message().startsWith(SlotStore.getString(770) + "2"));
    keys(Form.SOFT_LEFT);
    // She reads the newest unread mail, then Bob writes to her: the MRIM new-mail notice (4168)
    // counts the Inbox's unread mails, and its "Открыть" opens her mailbox.
    openMail(0, 0);
    String data = URLEncoder.encode("[\"alice@example.org\",\"Привет\",\"\"]", "UTF-8");
    HttpURLConnection bob = (HttpURLConnection) new URL("http://127.0.0.1:18080/mail/send?data=" + data).openConnection();
    bob.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("bob@example.org:bob".getBytes()));
    assertEquals(200, bob.getResponseCode());
    String notice = message();
    assertTrue(notice, notice.startsWith(SlotStore.getString(769) + "Bob \"Привет\".") && notice.indexOf(SlotStore.getString(770) + "2") > 0);
    keys(Form.SOFT_RIGHT);
    assertEquals("Входящие [2/13]", screen(1900).elementAt(0));
  }
}
