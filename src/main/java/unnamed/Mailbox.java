package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The web mailbox of an MRIM account (ContactList.folders: Roster folders of ChatMessage mails):
 * the requests of the mail API, one at a time through slot 1154 (Props.build, Zone.queueMessage;
 * URL = text 716 + the method's path + the client part 1269 + text 1063 + the URL-encoded JSON
 * array of the arguments), their replies, the folder list, the message list with its pages and
 * the new-mail notice. The actions that reach these are in MenuEntry.run (web mail).
 */
public final class Mailbox {
  /** The action run when our request in slot 1154 has its result; 0 when none is ours. */
  private static int expect;
  /** The first mail of the page the last list request asked for. */
  private static int offset;
  /** The account of the last new-mail notice. */
  private static Object noticeAccount;

  private Mailbox() {
  }

  /** Once a tick: handles the reply of our request, or runs the pending action 1365 when idle. */
  public static final void poll() {
    Object[] envelope = (Object[]) SlotStore.getObject(1154);
    if (envelope == null) {
      int pending = SlotStore.getInt(1365);
      if (pending != 0) {
        SlotStore.setInt(1365, 0);
        MenuEntry.handleCommand(pending);
        MenuEntry.repaint();
      }
    } else if (expect != 0 && envelope[0] instanceof Object[] && Props.result(envelope) != null) {
      int action = expect;
      expect = 0;
      // The read request is Zone.flushReport's: LruCache.checkPending takes its reply.
      MenuEntry.handleCommand(action == 72 ? LruCache.checkPending() : reply(action));
      MenuEntry.repaint();
    }
  }

  /** Sends a request: the path text of the method, its arguments; action takes the reply. */
  private static int request(int path, Vector args, int action) {
    if (SlotStore.getObject(1154) != null) return 0;
    expect = action;
    Zone.queueMessage(Props.build(SlotStore.getString(682), Zone.appendData(SplashCanvas.acquireStringBuffer()
        .append(SlotStore.getString(716)).append(SlotStore.getString(path)), Props.encode(Props.serialize(args)))));
    return 0;
  }

  /** Action 38: the folders of the selected account, fetched unless they are known and unchanged. */
  public static final int folders() {
    ContactList account = SlotStore.getCurrentPanel();
    return account.folders != null && !account.modified ? showFolders() : request(466, new Vector(), 38);
  }

  /** Action 41 (from = 0) and the next-page row: a page of the mails of folder 1366. */
  public static final int list(int from) {
    if (SlotStore.getObject(1154) != null) return 0;
    Vector args = new Vector();
    args.addElement(AppController.boxInt(SlotStore.getInt(1366)));
    args.addElement(AppController.boxInt(offset = from));
    return request(467, args, 41);
  }

  private static int reply(int action) {
    Object[] envelope = Zone.takeMessage();
    ContactList account = (ContactList) envelope[1];
    int status = Zone.checkResponse(Props.result(envelope));
    if (status != 0) return status;
    Object result = Zone.takeResult();
    if (action == 38) {
      account.load(result);
      return showFolders();
    }
    if (action == 41) {
      // A page: the folder's counts, then its mails; the first page starts the list afresh, a
      // text already fetched is kept.
      Roster folder = account.findFolderById(Props.getInt(result, 1076));
      if (folder == null) return 0;
      if (offset == 0) folder.keys.removeAllElements();
      folder.initFrom(result);
      folder.dirty = false;
      folder.enabled = true;
      Vector mails = Props.getArray(result, SlotStore.getString(469));
      for (int i = 0; i < mails.size(); i++) {
        ChatMessage mail = new ChatMessage(mails.elementAt(i)), known = folder.getRecord(mail.sender);
        if (known != null) {
          mail.subject = known.subject;
          mail.attachments = known.attachments;
        }
        if (!folder.hasKey(mail.sender)) folder.keys.addElement(mail.sender);
        folder.records.put(mail.sender, mail);
      }
      return folder.id == SlotStore.getInt(1366) ? showList() : 0;
    }
    // Sent: the form closes, also under a new-mail notice; every folder may have changed (Sent, and
    // Inbox when sent to oneself); the folder the form was opened from is fetched again.
    Vector boxes = lift();
    if (ScreenStack.top().getCode() == 1950) MenuEntry.popScreen();
    boolean list = ScreenStack.top().getCode() == 3774;
    restore(boxes);
    account.modified = true;
    for (Enumeration e = account.folders != null ? account.folders.elements() : new Vector().elements(); e.hasMoreElements();)
      ((Roster) e.nextElement()).dirty = true;
    MenuEntry.handleReturn(463);
    return list ? 41 : 0;
  }

  /** The folders of the current account (spec 1900); fetched again first when they changed. */
  public static final int showFolders() {
    ContactList account = SlotStore.getCurrentPanel();
    // No folder is open: every row shows its counts (Roster.describe).
    SlotStore.setInt(1366, -1);
    RecordWriter screen = ScreenStack.buildFromSpec(1900).setTitle(-1, account.login);
    for (Enumeration e = account.folders.elements(); e.hasMoreElements();) {
      Roster folder = (Roster) e.nextElement();
      if (folder == account.getLastFolder()) continue;
      Operation row = Operation.create(String.valueOf(folder.id)).setLabel(folder.describe());
      row.data = folder;
      screen.add(row);
    }
    ScreenStack.pushAndPlace(screen);
    return account.modified ? 38 : 0;
  }

  /** FIRE on a folder: its mails, fetched first unless they are loaded and unchanged. */
  public static final int openFolder() {
    Operation row = ScreenStack.topRow();
    if (row == null) return 0;
    Roster folder = (Roster) row.data;
    SlotStore.setInt(1366, folder.id);
    SlotStore.setInt(1367, 0);
    SlotStore.clearSlot(1226);
    return folder.dirty || !folder.enabled ? 41 : showList();
  }

  private static Roster folder() {
    return SlotStore.getCurrentPanel().findFolderById(SlotStore.getInt(1366));
  }

  /**
   * The mails of folder 1366 (Zone.reportRecords), and a row for the next page if any; message
   * boxes on top (a new-mail notice) stay on top, which pushAndPlace does for one only.
   */
  public static final int showList() {
    Vector boxes = lift();
    Zone.reportRecords();
    Roster folder = folder();
    if (folder.keys.size() < folder.total)
      ScreenStack.top().add(new Operation(491, SlotStore.getString(459)).setLabel(SlotStore.getString(459)));
    return restore(boxes);
  }

  /** Takes the message boxes (screen 63) off the top of the stack. */
  private static Vector lift() {
    Vector boxes = new Vector();
    while (ScreenStack.top().getCode() == 63) {
      boxes.insertElementAt(ScreenStack.top(), 0);
      MenuEntry.popScreen();
    }
    return boxes;
  }

  private static int restore(Vector boxes) {
    for (int i = 0; i < boxes.size(); i++) SlotStore.getVector(1155).addElement(boxes.elementAt(i));
    return 0;
  }

  /** The next-page row: the next page is added to the list, which keeps its place. */
  public static final int more() {
    SlotStore.setInt(1367, ScreenStack.top().selectedIndex);
    SlotStore.clearSlot(1226);
    return list(folder().keys.size());
  }

  /** The mail focused in the list: the current mail 1227, and the list's place. */
  private static String focus() {
    RecordWriter list = ScreenStack.top();
    String key = list.getSelectedKey();
    SlotStore.setObject(1227, key);
    SlotStore.setObject(1226, key);
    SlotStore.setInt(1367, list.selectedIndex);
    return key;
  }

  /**
   * FIRE on a mail: its view (action 72), after its text and attachments are fetched once; an
   * unread one (marked so since) is read again, which marks it read.
   */
  public static final int read() {
    if (ScreenStack.topKey() == null || SlotStore.getObject(1154) != null) return 0;
    String key = focus();
    ChatMessage mail = folder().getRecord(key);
    if (mail.subject != null && mail.isRead()) {
      LruCache.saveState(72, 0);
      return LruCache.checkPending();
    }
    Zone.appendLog(key);
    expect = 72;
    Zone.flushReport();
    return 0;
  }

  /** Mark, unmark (the folder's menu, Constants.handleCommand): the mail focused in the list. */
  public static final int mark() {
    String label = ScreenStack.topKey();
    MenuEntry.popScreen();
    if (folder().getRecord(focus()) == null) return 0;
    Constants.handleCommand(label);
    return showList();
  }

  /**
   * A row of the marked mails' menu (Constants.handleMenuOption): unmark all, or mark them read
   * or unread on the server; LruCache.checkPending takes the reply as the text of the first.
   */
  public static final int marked() {
    String label = ScreenStack.topKey();
    MenuEntry.popScreen();
    MenuEntry.popScreen();
    Constants.handleMenuOption(label);
    Vector marked = folder().selected;
    if (marked.isEmpty()) return showList();
    SlotStore.setObject(1227, marked.firstElement());
    return apply();
  }

  /**
   * Sends the mails of 1240 with the mode 1378 (Zone.flushReport); mode 1 marks them read, 2
   * unread. A later read is a plain read (0) again. The folder is listed again after the reply.
   */
  public static final int apply() {
    Zone.flushReport();
    SlotStore.setInt(1378, 0);
    LruCache.saveState(41, 0);
    expect = 72;
    return 0;
  }

  /** Send on the compose form (spec 1950): its fields into 1236-1238, then the send request. */
  public static final int send() {
    SplashCanvas.applyOps();
    String to = SlotStore.getStringOrDefault(1236);
    if (to.trim().length() == 0) return MenuEntry.handleReturn(464);
    Vector args = new Vector();
    args.addElement(to);
    args.addElement(SlotStore.getStringOrDefault(1237));
    args.addElement(SlotStore.getStringOrDefault(1238));
    return request(468, args, 497);
  }

  /**
   * A new-mail notice {account, text} (Zone.notifyUser): the message box (spec 3732, as
   * SplashCanvas.setTextField builds it) with a right soft key that opens that mailbox (498).
   */
  public static final void notice(Object[] event) {
    SlotStore.setInt(3733, 63);
    SlotStore.setBuffer(1225, SplashCanvas.acquireStringBuffer().append((String) event[1]));
    RecordWriter box = ScreenStack.buildFromSpec(3732)
        .setSoftKeys(SlotStore.getString(920), SlotStore.getString(465), 5, 498, 5);
    SlotStore.clearSlot(1225);
    ScreenStack.pushAndPlace(box);
    noticeAccount = event[0];
    // New mail: the folders are fetched again when they show next.
    ((ContactList) noticeAccount).modified = true;
  }

  /** "Открыть" on the new-mail notice: the mail accounts, then that account's folders. */
  public static final int openNotice() {
    Constants.showMenu();
    return Constants.handleTarget(noticeAccount);
  }
}
