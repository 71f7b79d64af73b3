package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * The controller: start-up and the main loop, the list of sessions (accounts), notices, the screen
 * helpers and the action dispatcher, the traffic counters and the map scale.
 */
public final class MenuEntry {
  /** Held by the main loop for every tick and by shutdown; null until start-up is done. */
  public static Object lock;
  /** Set at shutdown under lock; the main loop ends when it sees it. */
  public static boolean stopped;
  /** The map bookmark the bookmark menu works on. */
  public static Page currentPage;

  /** The sessions (accounts), in the order of the accounts store. */
  private static final Vector sessions = new Vector();
  /** Traffic since the start in bytes: [row * 2 + dir]; rows 2 web mail, 3 map; dir 0 received, 1 sent. */
  private static final int[] traffic = new int[8];
  /** The main-screen mode chosen after the last root screen change (4 contact list, 6 map, ...). */
  private static int rootMode;
  /** The text of the last failure of a tick. */
  private static String lastError;
  /** The contact list changed: it is built again as soon as it is the only screen. */
  private static boolean listDirty;
  /** The version check waiting for its answer (NetworkTask mode 2 fills [0]); also in slot 1154. */
  private static Object[] versionCheck;
  /** The action that the OK of the x-status form runs (the 'next' of showXStatusForm). */
  private static int xStatusNext;

  private MenuEntry() {
  }

  // ---------------------------------------------------------------------------------------------
  // Start-up and the main loop

  /**
   * Starts the program: slots, screen size, layout, resources, the socket poller, the accounts,
   * the main canvas, the first screen and the main loop; lock is created last.
   */
  public static final void startSession(Object midlet, int width, int height) throws IOException {
    // A start after an exit in the same VM (the host may start the MIDlet again) begins afresh;
    // the main loop of the last start ends when it sees that lock is not its own.
    lock = null;
    stopped = false;
    sessions.removeAllElements();
    rootMode = 0;
    listDirty = false;
    setActive(false);
    gps = null;
    // The traffic statistics count from each start.
    for (int i = 0; i < traffic.length; i++) traffic[i] = 0;
    SlotStore.init(midlet);
    SlotStore.setBounds(width, height);
    SlotStore.setLong(1384, System.currentTimeMillis());
    SlotStore.setObject(1155, new Vector());
    SlotStore.setObject(1241, new Vector());
    SlotStore.setObject(1242, new Vector());
    SlotStore.setObject(1288, new Vector());
    SlotStore.setObject(1135, new Vector());
    SlotStore.setObject(1138, new Vector());
    SlotStore.setObject(1139, new Vector());
    ScreenStack.initLayout();
    Constants.loadResources();
    Constants.resetClock();
    new NetworkTask(3);
    // The accounts store holds the sessions one after another, each starting with its kind.
    ByteBuffer in = Constants.readRecordStore(SlotStore.unpackString(6513505));
    try {
      ContactListBase s;
      while ((s = ContactListBase.readFrom(in)) != null) sessions.addElement(s);
    } catch (Throwable t) {
    }
    Form form = new Form();
    form.setFullScreenMode(true);
    SlotStore.setObject(1251, form);
    SlotStore.setRootObject(form);
    // Setting 34 is set while the map is open (SplashCanvas.openMap), so the map comes back.
    if (SlotStore.getBool(34)) SplashCanvas.openMap();
    else SnapshotBuilder.commitState();
    SlotStore.setInt(1291, 1);
    lock = new Object();
    new NetworkTask(0);
  }

  /** The main loop (the thread of NetworkTask mode 0): one tick at a time under lock until stopped. */
  public static final void start() {
    Object shown = null;
    // The loop of one start: it ends at shutdown, or when a new start made another lock.
    Object own = lock;
    while (true) {
      long begin = System.currentTimeMillis();
      synchronized (own) {
        if (stopped || lock != own) return;
        try {
          shown = tick(shown);
        } catch (Throwable t) {
          // A failing tick is shown once, not on every following tick.
          if (!t.toString().equals(lastError)) Zone.enqueue(lastError = t.toString());
        }
      }
      try {
        Thread.sleep(ArrayUtil.max(10, 50 - (int) (System.currentTimeMillis() - begin)));
      } catch (Throwable t) {
      }
    }
  }

  /** One tick of the main loop; shown is the Displayable made current last time. */
  private static Object tick(Object shown) {
    SlotStore.setLong(1384, System.currentTimeMillis());
    Vector connecting = SlotStore.getVector(1139);
    connecting.removeAllElements();
    for (int i = 0, n = count(); i < n; i++) {
      ContactListBase s = entryAt(i);
      try {
        s.processState();
      } catch (Throwable t) {
        // The socket failed or the stream went out of step: the session goes offline.
        s.stage = 0;
        s.currentStatus = s.resetState();
        Zone.logEvent(s, 378);
      }
      if (s.isConnecting()) connecting.addElement(s);
    }
    // The connect banner of the contact list: one line per session that is connecting.
    int banner = connecting.size() * ArrayUtil.max(SlotStore.getInt(1315), 16);
    if (banner != SlotStore.getInt(1297)) {
      SlotStore.setInt(1297, banner);
      SlotStore.setInt(1291, 1);
    }
    showEvents();
    Mailbox.poll();
    Constants.updateClock();
    boolean map = isMapShown();
    setActive(map);
    if (map) {
      MapController.tick();
      MapMenu.tick();
      if (SlotStore.getBool(1403)) SlotStore.setInt(1291, 1);
    }
    Form form = (Form) SlotStore.getRootForm();
    int key;
    while ((key = form.takeKey()) != 0) {
      handleKey(form, key);
      SlotStore.setInt(1291, 1);
    }
    if (form.released) {
      form.released = false;
      SlotStore.setInt(1422, -1);
    }
    // A changed contact list is built again as soon as it is the only screen.
    boolean changed = SlotStore.getInt(1290) != 0;
    if (changed) {
      SlotStore.setInt(1290, 0);
      listDirty = true;
      SlotStore.setInt(1291, 1);
    }
    if (listDirty && rootMode == 4 && SlotStore.getVector(1155).size() == 1) {
      listDirty = false;
      SnapshotBuilder.commitWithText(null);
    }
    Contacts.tick(changed);
    // The answer to the version check has come: the new-version notice (3312) or a message.
    if (versionCheck != null && versionCheck[0] != null) {
      if (SlotStore.getObject(1154) == versionCheck) {
        Constants.checkVersion();
        SlotStore.clearSlot(1154);
        SlotStore.setInt(1291, 1);
      }
      versionCheck = null;
    }
    Object d = SlotStore.getObject(1252);
    if (d != shown) {
      shown = d;
      Display.getDisplay(SlotStore.getMidlet()).setCurrent(d instanceof Displayable ? (Displayable) d : null);
      SlotStore.setInt(1291, 1);
    }
    if (SlotStore.getInt(1291) != 0) {
      SlotStore.setInt(1291, 0);
      form.repaint();
    }
    return shown;
  }

  /** True while a screen of the stack is the map (screen code 6). */
  private static boolean isMapShown() {
    Vector stack = SlotStore.getVector(1155);
    for (int i = stack.size() - 1; i >= 0; i--)
      if (((RecordWriter) stack.elementAt(i)).getCode() == 6) return true;
    return false;
  }

  /** The GPS receiver of this start, made when the map first shows. */
  private static LocationTracker gps;

  /**
   * GPS on or off: on while the map shows, whose MapController.tick takes the fixes
   * (DoubleMath.positionUpdated) and follows them from each opening, off when it closes and at
   * shutdown (SessionSaver). Slot 1391 says whether the phone has the Location API (the class
   * named by text 890).
   */
  public static final void setActive(boolean on) {
    if (gps == null && on) {
      try {
        Class.forName(SlotStore.getString(890));
        SlotStore.setBool(1391, true);
      } catch (Throwable t) {
      }
      gps = new LocationTracker();
    }
    if (gps != null && gps.tracking != on) {
      gps.setTracking(on);
      // The map opens (again): it follows my position until the user moves it (positionUpdated).
      if (gps.tracking) {
        SlotStore.setBool(1404, true);
        DoubleMath.followed = null;
      }
    }
  }

  /**
   * Empties the event queue 1149: texts are shown in a message box, {session, text} new-mail
   * notices in a box that opens that mailbox; the markers and events of Zone carry nothing to show.
   */
  private static void showEvents() {
    Vector queue = SlotStore.getVector(1149);
    while (true) {
      Object e;
      synchronized (queue) {
        if (queue.isEmpty()) return;
        e = queue.elementAt(0);
        queue.removeElementAt(0);
      }
      if (e instanceof String) showMessage((String) e);
      else if (e instanceof Object[]) Mailbox.notice((Object[]) e);
      repaint();
    }
  }

  /** A key of the main canvas: soft keys run the screen's actions, the others move in it. */
  private static void handleKey(Form form, int key) {
    RecordWriter top = ScreenStack.top();
    if (top == null) return;
    if (key == Form.SOFT_LEFT) {
      handleCommand(top.getLeftAction());
      return;
    }
    if (key == Form.SOFT_RIGHT) {
      handleCommand(top.getRightAction());
      return;
    }
    switch (form.getGameAction(key)) {
      case Canvas.UP:
        top.moveSelectionUp();
        break;
      case Canvas.DOWN:
        top.moveSelectionDown();
        break;
      case Canvas.LEFT:
        top.pressLeft();
        break;
      case Canvas.RIGHT:
        top.pressRight();
        break;
      case Canvas.FIRE:
        int action = top.getSelectedAction();
        handleCommand(action != 200 ? action : top.getFireAction());
        break;
      default:
        if (key == Canvas.KEY_NUM1) top.pageUp();
        else if (key == Canvas.KEY_NUM7) top.pageDown();
        else if (key == Canvas.KEY_NUM3) top.scrollToTop();
        else if (key == Canvas.KEY_NUM9) top.scrollToBottom();
        break;
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Sessions

  public static final int count() {
    return sessions.size();
  }

  public static final ContactListBase entryAt(int i) {
    return (ContactListBase) sessions.elementAt(i);
  }

  /** The MRIM sessions (the mail accounts) in a pooled Vector (release it with releaseVector). */
  public static final Vector getMrimSessions() {
    Vector v = SplashCanvas.acquireVector();
    for (int i = 0, n = count(); i < n; i++) if (entryAt(i).kind == 0) v.addElement(entryAt(i));
    return v;
  }

  /** Every group of every session (its not-in-list group last), in a pooled Vector. */
  public static final Vector collectGroups() {
    Vector v = SplashCanvas.acquireVector();
    for (int i = 0, n = count(); i < n; i++) {
      Vector groups = entryAt(i).contactGroups;
      for (int j = 0, m = groups.size(); j < m; j++) v.addElement(groups.elementAt(j));
      v.addElement(entryAt(i).tempGroup);
    }
    return v;
  }

  /** Every contact of every session, in a pooled Vector. */
  public static final Vector collectContacts() {
    Vector v = SplashCanvas.acquireVector();
    for (int i = 0, n = count(); i < n; i++) {
      for (Enumeration e = entryAt(i).contacts.elements(); e.hasMoreElements();) v.addElement(e.nextElement());
    }
    return v;
  }

  /**
   * The account form was submitted: sets the login and password of session s, or adds a new
   * session of this kind (0 MRIM, 1 ICQ) when s is not one; 0 or the id of an error text.
   */
  public static final int addAccount(int kind, ContactListBase s, String login, String password) {
    if (s != null && s.kind == kind) return s.configure(login, password);
    int id = 0;
    for (int i = count() - 1; i >= 0; i--) {
      if (entryAt(i).id == id) {
        id++;
        i = count();
      }
    }
    sessions.addElement(kind == 0 ? (ContactListBase) new ContactList(id, login, password) : new ProtocolSession(id, login, password));
    SlotStore.addToInt(1290, 1);
    return 0;
  }

  /** The session whose login this is, or null. */
  public static final Object findSession(String login) {
    for (int i = 0, n = count(); i < n; i++) {
      ContactListBase s = entryAt(i);
      if (login.equals(s.login)) return s;
    }
    return null;
  }

  /** Makes a session the current one. */
  public static final void selectSession(Object session) {
    if (session != null) {
      SlotStore.setCurrentPage(session);
      SlotStore.addToInt(1291, 1);
    }
  }

  /** A contact read as marked from the accounts store: the list must be rebuilt. */
  public static final void addMarked(Item item) {
    SlotStore.addToInt(1290, 1);
  }

  /** A session has news: redraw. */
  public static final void notifyPanel(ContactListBase session) {
    SlotStore.addToInt(1291, 1);
  }

  // ---------------------------------------------------------------------------------------------
  // Screens, keys and notices

  /** Removes the top screen of the stack (slot 1155). */
  public static final void popScreen() {
    Vector stack = SlotStore.getVector(1155);
    if (!stack.isEmpty()) stack.removeElementAt(stack.size() - 1);
    SlotStore.addToInt(1291, 1);
  }

  /** Shows the text msgId in a message box and returns -1, the result of a failed handler. */
  public static final int handleReturn(int msgId) {
    SplashCanvas.setTextFieldOf(63, msgId);
    return -1;
  }

  /** Shows a text in a message box. */
  public static final void showMessage(String text) {
    SplashCanvas.setTextField(63, SplashCanvas.acquireStringBuffer().append(text));
  }

  /** The result of the back command: nothing more to do. */
  public static final int goBack() {
    return 0;
  }

  /** Chooses the main-screen mode after a root screen change. */
  public static final void setMode(int mode) {
    rootMode = mode;
    SlotStore.addToInt(1291, 1);
  }

  /** After the map screen is pushed: nothing more to do here. */
  public static final void ensureSecondEntry() {
  }

  public static final void repaint() {
    SlotStore.addToInt(1291, 1);
  }

  /**
   * The x-status chosen in the picker (action 17, then Constants.computeOffset): its title, the
   * text slot 'text' (a setting), in a form of screen code 49 whose edit row is keyed by the icon
   * (ScreenStack); its OK (action 273) keeps the title and runs 'next'.
   */
  public static final int showXStatusForm(int icon, int text, int next) {
    SlotStore.setInt(2661, icon);
    SlotStore.setInt(2665, text);
    xStatusNext = next;
    ScreenStack.pushAndPlace(ScreenStack.buildFromSpec(2650));
    return 0;
  }

  /** The text typed so far in the chat text box. */
  public static final String getInput() {
    return LruCache.getInputText();
  }

  /** The chat text box's second command: text id 'to' in place of 'from' when that one shows. */
  public static final void setCommands(int from, int to) {
    LruCache.refreshInputMode(from, to);
  }

  /** The chat text box was closed with OK ("Меню"): back to the main canvas, the chat menu opens. */
  public static final void onOk() {
    SlotStore.setRootObject(SlotStore.getRootForm());
    SlotStore.addToInt(1291, 1);
    Contacts.closeInput(true);
  }

  /** ... with its other command: "Назад", or "Отправить" while it has text. */
  public static final void onCancel() {
    SlotStore.setRootObject(SlotStore.getRootForm());
    Contacts.closeInput(false);
  }

  /** A status-bar notice {Integer priority, String text}. */
  public static final Object[] newNotice(int priority, String text) {
    return new Object[] { AppController.boxInt(priority), text };
  }

  /** Shows a notice (list 1288). */
  public static final void addNotice(Object[] notice) {
    Vector v = SlotStore.getVector(1288);
    if (!v.contains(notice)) v.addElement(notice);
    SlotStore.addToInt(1291, 1);
  }

  public static final void removeNotice(Object[] notice) {
    SlotStore.getVector(1288).removeElement(notice);
    SlotStore.addToInt(1291, 1);
  }

  /** Map screen keys: the pan direction 1422 (0 east, 1 west, 2 north, 3 south). */
  public static final void panWest() {
    SlotStore.setInt(1422, 1);
  }

  public static final void panEast() {
    SlotStore.setInt(1422, 0);
  }

  public static final void panNorth() {
    SlotStore.setInt(1422, 2);
  }

  public static final void panSouth(RecordWriter screen) {
    SlotStore.setInt(1422, 3);
  }

  public static final void handleSelect() {
    handleCommand(ScreenStack.topAction());
  }

  /**
   * The action dispatcher: runs the handler of an action code and then the action it returns; 0
   * and negative results end the chain.
   */
  public static final void handleCommand(int action) {
    while (action > 0 && action != 200) action = run(action);
  }

  /** Runs one action (a soft key, FIRE or a row of a screen names it); returns the next one. */
  private static int run(int action) {
    RecordWriter top = ScreenStack.top();
    Operation row = ScreenStack.topRow();
    switch (action) {
      case 1:
        // Exit: saves the accounts and settings (SessionSaver) and ends the program.
        SlotStore.getMidlet().destroyApp(true);
        return 0;
      case 5:
        // Back: closes the top screen (a menu, a message box).
        popScreen();
        return 0;
      case 7:
        // The left soft key of a menu: the action of the selected row.
        return ScreenStack.topAction();
      case 20:
        // "Menu", the left soft key of the root screens (SplashCanvas.setMapSoftKeys gives it to the map).
        // The contact list keeps its place (1331/1171) for when Mail or the Map has replaced it.
        if (rootMode == 4) SnapshotBuilder.snapshotState();
        ScreenStack.pushAndPlace(ScreenStack.buildFromSpec(1600));
        return 0;
      case 2: {
        // A check box row: its key is the label, data the Boolean value.
        boolean on = !((Boolean) row.data).booleanValue();
        row.reset().appendCode(on ? 27 : 26, row.label, 0, 0).data = AppController.boxBool(on);
        top.relayout();
        return 0;
      }
      case 4:
        // A text item row: data is {caption, value}.
        if (row != null && row.type == 4) {
          showMessage(ArrayUtil.orEmpty(((String[]) row.data)[1]));
          return 0;
        }
        // Else back to the contact list, built again (a status was chosen, a group collapsed).
        while (SlotStore.getVector(1155).size() > 1) popScreen();
        listDirty = true;
        return 0;
      // The contact list, chat, accounts and status, contact and group menus (Contacts).
      case 65:
      case 66:
        return Contacts.run(action);
      // The ICQ account form and the ICQ search (IcqMenu).
      case 411:
      case 412:
      case 413:
      case 414:
        return IcqMenu.run(action);
      case 9: {
        // A choice row: its options in a menu (LEFT closes it); choosing one runs action 16.
        String[] options = (String[]) ((Object[]) row.data)[1];
        RecordWriter menu = ScreenStack.buildCentered(112);
        menu.fullScreen = true;
        for (int i = 0; i < options.length; i++) {
          Operation option = new Operation(16, options[i]).setLabel(options[i]);
          option.data = new Object[] { row.data, row, top };
          menu.add(option);
        }
        menu.withText(options[((Integer) ((Object[]) row.data)[0]).intValue()]);
        ScreenStack.pushAndPlace(menu);
        return 0;
      }
      case 15:
        // An edit field row: the text box (TextBoxListener puts the value back into the row).
        new TextBoxListener(top, row);
        return 0;
      case 16:
        return Constants.handleChoice(row.label, row);
      // The map: 113 leaves it, 230-250 are its keys, menu, lists and forms.
      case 113: case 230: case 231: case 232: case 233: case 234: case 235: case 236: case 237:
      case 238: case 239: case 240: case 241: case 242: case 243: case 244: case 245: case 246:
      case 247: case 248: case 249: case 250:
        return MapMenu.run(action);
      // ---- web mail (Mailbox): the mailbox of an MRIM account
      case 36:
        // The mail accounts (spec 3754), a root screen.
        Constants.showMenu();
        return 0;
      case 38:
        return Mailbox.folders();
      case 41:
        return Mailbox.list(0);
      case 54:
        // The compose form with 1236-1238 (Constants.buildMessage returns 54).
        ScreenStack.pushAndPlace(ScreenStack.buildFromSpec(1950));
        return 0;
      case 72:
        // The view of mail 1227 (the pending action of the read request).
        Constants.loadEntries();
        return 0;
      case 487:
        return Constants.handleTarget(row != null ? row.data : null);
      case 488:
        SnapshotBuilder.commitState();
        return 0;
      case 489:
        return Mailbox.openFolder();
      case 490:
        return Mailbox.read();
      case 491:
        return Mailbox.more();
      case 492:
        return Mailbox.showFolders();
      case 493:
        return Constants.handleCommand(ScreenStack.topKey());
      case 494:
        Constants.handleCommand(ScreenStack.topKey());
        return 54;
      case 495: {
        // Reply, reply to all, forward: with setting 96 the reply quoting the text is pending.
        int next = Zone.dispatchAction(ScreenStack.topKey(), 48);
        return next != 0 ? next : LruCache.checkPending();
      }
      case 496:
        return Mailbox.showList();
      case 480:
        return Mailbox.mark();
      case 481:
        // The marked mails (1231): their list into 1240 (Constants.handleCommand), their menu.
        Constants.handleCommand(ScreenStack.topKey());
        return 1996;
      case 482:
        return Mailbox.marked();
      case 483:
        // The mail's menu: mark it read or unread (Zone.dispatchAction: mode 1378, the mail in 1240).
        Zone.dispatchAction(ScreenStack.topKey(), 48);
        return Mailbox.apply();
      case 497:
        return Mailbox.send();
      case 498:
        return Mailbox.openNotice();
      // Extras: statistics, settings forms, version notice, minimise, smileys.
      case 670:
        // Traffic and cost of all sessions and web requests.
        SlotStore.setCurrentPage(null);
        Zone.showTraffic();
        return 0;
      case 671:
        // OK of a settings form: its rows go back into the settings; fonts and lists follow them.
        SplashCanvas.applyOps();
        popScreen();
        ScreenStack.initLayout();
        SlotStore.setInt(1290, 1);
        return 0;
      case 672:
        // Version check: NetworkTask mode 2 answers into the request in slot 1154 (see tick).
        new NetworkTask(2, versionCheck = (Object[]) SlotStore.setObject(1154, new Object[1]));
        return 0;
      case 673:
        // Download of the new version: the platform opens its address, which Constants.resetState
        // puts into 1130; a platform that must end the program first gets Exit.
        Constants.resetState();
        popScreen();
        try {
          return SlotStore.getMidlet().platformRequest(SlotStore.popString(1130)) ? 1 : 0;
        } catch (Exception e) {
          showMessage(e.toString());
          return 0;
        }
      case 674:
        // Minimise (only on the vendors of flag 1396).
        return ScreenStack.minimise();
      case 677: {
        // The smileys (texts 933..1006); choosing one runs 678.
        RecordWriter menu = ScreenStack.buildCentered(677);
        menu.fullScreen = true;
        for (int i = 933; i <= 1006; i++) menu.add(new Operation(678, SlotStore.getString(i)).setLabel(SlotStore.getString(i)));
        ScreenStack.pushAndPlace(menu.setSoftKeys(SlotStore.getString(907), SlotStore.getString(917), 7, 5, 0));
        return 0;
      }
      case 678:
        // A smiley goes to the end of the chat input, after a space; the chat text box again (131).
        popScreen();
        SlotStore.setBuffer(1162, SplashCanvas.getPrefixedText().append(row.label));
        SlotStore.setBool(1321, true);
        return 131;
      case 679:
        // The traffic of the session chosen in the accounts list (1164): its totals in a box.
        Zone.showTraffic();
        return 0;
      // X-status (the row of a status menu for which Constants.mapResult returns 17): the picker
      // of the session 1164, MRIM n = 4..53 (icon 159 + n, title 151 + n), ICQ y = 0..36 (icon
      // 267 + y, title 118 + y): the x-statuses of Constants.computeOffset, which a row runs.
      case 17: {
        boolean icq = SlotStore.getCurrentPage().kind == 1;
        RecordWriter menu = ScreenStack.buildFromSpec(2670);
        for (int y = icq ? 0 : 4; y <= (icq ? 36 : 53); y++)
          menu.addAction(icq ? 267 + y : 159 + y, SlotStore.getString(icq ? 118 + y : 151 + y), 272, AppController.boxInt(y));
        ScreenStack.pushAndPlace(menu);
        return 0;
      }
      case 272:
        popScreen();
        return Constants.computeOffset(((Integer) row.data).intValue());
      case 273: {
        // OK of the x-status form: the title goes into its slot; an MRIM x-status n is the status
        // 4 | n << 8, sent with that title (ContactList.setStatus); then showXStatusForm's 'next'.
        SplashCanvas.applyOps();
        popScreen();
        ContactListBase s = SlotStore.getCurrentPage();
        int r = s.kind == 0 ? s.setStatus(4 | (SlotStore.getInt(2661) - 159) << 8) : 0;
        return r != 0 ? handleReturn(r) : xStatusNext;
      }
      case 3: {
        // ICQ, after computeOffset stored the x-status: the status again, which now carries its
        // capability (ProtocolSession.setStatus, Codec.readyPacket); then the contact list.
        ContactListBase s = SlotStore.getCurrentPage();
        int r = s.setStatus(s.requestedStatus);
        return r != 0 ? handleReturn(r) : 4;
      }
      default:
        if (action >= 120 && action < 170) return Contacts.run(action);
        // A code in the screen-spec area opens that screen (a submenu or a form) over the others.
        if (action >= 1431 && action < 4135) {
          ScreenStack.pushAndPlace(ScreenStack.buildFromSpec(action));
          return 0;
        }
        throw new RuntimeException("no handler for action " + action);
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Traffic statistics

  private static final void count(int row, int dir, int bytes) {
    traffic[row * 2 + dir] += bytes;
  }

  /** Bytes sent for map tiles. */
  public static final void addMapSent(int bytes) {
    count(3, 1, bytes);
  }

  /** Bytes received for a map tile or a map-data download. */
  public static final void addLoaded(int bytes) {
    count(3, 0, bytes);
  }

  /** Bytes of an HTTP result or a web-mail reply. */
  public static final void addReceived(int bytes) {
    count(2, 0, bytes);
  }

  /** One HTTP connection: its request and reply headers. */
  public static final void onConnected() {
    count(2, 1, 255);
  }

  /** A map download runs (slot 1402, reset to 0 when it ends). */
  public static final void beginLoading() {
    SlotStore.setInt(1402, 1);
  }

  public static final void setProgress(int value) {
    SlotStore.setInt(1402, value);
    SlotStore.addToInt(1291, 1);
  }

  /** Traffic of a row (0 MRIM, 1 ICQ sessions, 2 web mail, 3 map) in a direction. */
  public static final int sumCell(int row, int scope, int dir) {
    if (row >= 2) return traffic[row * 2 + dir];
    int sum = 0;
    for (int i = 0, n = count(); i < n; i++) {
      ContactListBase s = entryAt(i);
      if (s.kind == row) sum += s.getTraffic(scope, dir);
    }
    return sum;
  }

  public static final int sumTotal(int scope, int dir) {
    int sum = 0;
    for (int row = 0; row < 4; row++) sum += sumCell(row, scope, dir);
    return sum;
  }

  // ---------------------------------------------------------------------------------------------
  // Map scale: Mercator metres per pixel at zoom z = 40075016 / (256 << z)

  public static final long equatorMetres(int zoom) {
    return 40075016L;
  }

  public static final long equatorPixels(int zoom) {
    return 256L << zoom;
  }

  /** Metres to pixels at a zoom. */
  public static final long scale(long metres, int zoom) {
    return metres * equatorPixels(zoom) / equatorMetres(zoom);
  }

  public static final int power(int base, int exp) {
    int v = 1;
    while (exp-- > 0) v *= base;
    return v;
  }
}
