package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.TextBox;

/**
 * The contact-list screens that every session kind shares (MenuEntry.run hands over the actions
 * 120..169, 65 and 66): FIRE and the menus of the contact list, the chat and its text box, the
 * accounts list and the status menu, the contact and group forms, contact info and user search
 * with their replies. A row of a popup menu closes the popup before its action runs.
 */
public final class Contacts {
  /** Codes of the screens built on the base spec 1788 (and of the small popups). */
  private static final int CHAT = 1789, FORM = 1790, INFO = 1791, FOUND = 1792, PICK = 1793;
  /** The chat shown or typed into; its text box sends an SMS (to the number in 1199). */
  private static Item chat;
  private static boolean sms;
  /** The chat text box is shown: Constants.refreshStatus runs every tick meanwhile. */
  private static boolean typing;
  /** The chat changed while another screen covered it. */
  private static boolean chatChanged;
  /** An action posted by the text box (LCDUI thread), run by the next tick. */
  private static volatile int posted;
  /** The session and the groups (of the choice row) of the open form, the info view shown. */
  private static ContactListBase owner;
  private static Vector groups;
  private static ItemAttributes info;

  private Contacts() {
  }

  public static int run(int action) {
    RecordWriter top = ScreenStack.top();
    Operation row = ScreenStack.topRow();
    String key = ScreenStack.topKey();
    int index = top != null ? top.selectedIndex : 0;
    if (action == 65) return Constants.dispatchKey(key, 65);
    // A mail to the contact: Constants.dispatchKey closes the menu and fills the compose form (54).
    if (action == 164) return Constants.dispatchKey(key, 54);
    if (top != null && top.fullScreen) {
      MenuEntry.popScreen();
      top = ScreenStack.top();
    }
    Object data = row != null ? row.data : null;
    Object current = SlotStore.getObject(1253);
    Item item = current instanceof Item ? (Item) current : null;
    Group group = current instanceof Group ? (Group) current : null;
    switch (action) {
      case 66:
        // Contact info: the local record at once, the server's when its reply comes (tick).
        if (Constants.dispatchKey(key, 66) != 66) return 0;
        showInfo((ItemAttributes) SlotStore.getObject(1207));
        item.owner.requestInfo(item);
        return 0;
      case 120:
        // FIRE on the contact list: a group collapses or opens (4 builds the list again), a
        // contact's chat opens.
        if (data instanceof Group) return ((Group) data).toggleCollapsed();
        if (data instanceof Item) openChat((Item) data);
        return 0;
      case 121:
        // "Действия": the menu of the selected contact or group.
        if (data instanceof MergedGroup) data = ((MergedGroup) data).source;
        if (data instanceof Item || data instanceof Group) {
          SlotStore.setCurrent(data);
          RecordWriter m = ScreenStack.buildFromSpec(data instanceof Item ? 1708 : 1754);
          // An MRIM contact with an address (not a phone contact) also gets a mail (164) and the alarm (165).
          if (data instanceof ContactEntry && !((ContactEntry) data).isPinned()) m.addItem(-1, 659, 164).addItem(-1, 575, 165);
          ScreenStack.pushAndPlace(m);
        }
        return 0;
      case 122: {
        // Main menu "Статус": the only account's, or that of the selected contact, else the list.
        ContactListBase s = MenuEntry.count() == 1 ? MenuEntry.entryAt(0) : ownerOf(selected());
        return s == null ? 123 : statusMenu(s);
      }
      case 123: {
        // The account chosen last (1164) stays selected.
        RecordWriter s = ScreenStack.buildFromSpec(1694);
        s.addItem(-1, 411, 411); // a new ICQ account (IcqMenu)
        for (int i = 0, n = MenuEntry.count(); i < n; i++) s.add(MenuEntry.entryAt(i).getLabel());
        Object chosen = SlotStore.getCurrentPage();
        if (chosen != null) s.withText(((ContactListBase) chosen).getLabel().label);
        ScreenStack.pushAndPlace(s);
        return 0;
      }
      case 124:
        return data instanceof ContactListBase ? statusMenu((ContactListBase) data) : 0;
      case 125:
        // A row of the status menu of account 1164: its index is Constants.mapResult's.
        return Constants.mapResult(index);
      case 126:
        SlotStore.setCurrentPage(null);
        SlotStore.setInt(2186, 381);
        SplashCanvas.openMrimAccountForm();
        return 0;
      case 127:
        if (data instanceof ContactListBase) {
          SlotStore.setCurrentPage(data);
          SlotStore.setInt(2186, 384);
          if (((ContactListBase) data).kind == 0) SplashCanvas.openMrimAccountForm();
          else Constants.openIcqAccountForm();
        }
        return 0;
      case 128: {
        int r = SplashCanvas.submitMrimAccountForm();
        if (r != 0) return r;
        MenuEntry.popScreen();
        return 123;
      }
      case 131:
        // "Написать": a phone contact gets an SMS.
        return chat.isPinned() ? 135 : openInput(false);
      case 132:
        return send(key);
      case 133: {
        // "Меню" of the chat text box: sending (and the other chat commands, by their keys).
        RecordWriter m = popup();
        m.addItem(-1, 928, 132);
        // The chat input extras (extras.txt): copy and transliterate the text, paste the text
        // copied last, smileys (action 677).
        if (SlotStore.getBool(1321)) m.addItem(-1, 356, 132).addItem(-1, sms ? 358 : 360, 132);
        if (SlotStore.getBool(1325)) m.addItem(-1, 355, 132);
        if (!sms) m.addItem(-1, 571, 677);
        ScreenStack.pushAndPlace(m);
        return 0;
      }
      case 134:
        return send(SlotStore.getString(928));
      case 135: {
        // SMS to a phone of the contact: the number chosen (if it has several) goes to 1199.
        String phones = item instanceof ContactEntry ? ((ContactEntry) item).phones : null;
        if (phones == null || phones.length() == 0) return MenuEntry.handleReturn(559);
        chat = item;
        Vector v = ArrayUtil.split(phones, ',');
        RecordWriter m = popup();
        for (int i = 0, n = v.size(); i < n; i++) {
          String number = (String) v.elementAt(i);
          m.add(new Operation(136, number).setLabel(number));
        }
        SplashCanvas.releaseVector(v);
        if (m.size() > 1) {
          ScreenStack.pushAndPlace(m);
          return 0;
        }
        key = phones;
      }
      // fall through: the only number
      case 136:
        SlotStore.setObject(1199, key);
        return openInput(true);
      case 165:
        // The alarm (Constants.dispatchKey 575: ContactEntry.requestUpdate, once a minute).
        return Constants.dispatchKey(key, 0);
      case 140:
        return error(item.owner.removeContact(item));
      case 141: {
        RecordWriter f = form(384, 142);
        field(f, 399, item.title);
        field(f, 403, ArrayUtil.orEmpty(item.getPhones()));
        return show(f);
      }
      case 142: {
        Vector v = list(value(top, 1));
        v.insertElementAt(value(top, 0), 0);
        Object[] a = new Object[v.size()];
        v.copyInto(a);
        return done(item.owner.editContact(item, a));
      }
      case 143: {
        RecordWriter m = popup();
        Vector v = item.getActiveItems();
        for (int i = 0, n = v.size(); i < n; i++) {
          Group g = (Group) v.elementAt(i);
          Operation o = new Operation(144, g.label).setLabel(g.label);
          o.data = g;
          m.add(o);
        }
        SplashCanvas.releaseVector(v);
        return show(m);
      }
      case 144: {
        Group from = null;
        for (int i = item.owner.contactGroups.size() - 1; i >= 0; i--)
          if (item.owner.getGroup(i).hasItem(item)) from = item.owner.getGroup(i);
        return error(item.owner.moveContact(item, from, (Group) data));
      }
      case 145:
        return error(item.owner.toggleIgnored(item));
      case 146:
        return error(item.owner.toggleVisibleList(item));
      case 147:
        return error(item.owner.toggleInvisibleList(item));
      case 148:
        // Add a contact: to the group of the menu, or the contact that is not in the list.
        return item != null ? addForm(item.owner, String.valueOf(item.getId()), item.title, null)
            : addForm(group.owner, SlotStore.getString(901), SlotStore.getString(901), group);
      case 149: {
        String address = value(top, 0).toLowerCase();
        if (address.length() == 0) return MenuEntry.handleReturn(241);
        int g = ((Integer) ((Object[]) ((Operation) top.getOps().elementAt(2)).data)[0]).intValue();
        return done(owner.addContact(address, ArrayUtil.coalesce(value(top, 1), address), value(top, 3), (Group) groups.elementAt(g)));
      }
      case 150:
        owner = ownerOf(current);
        if (!(owner instanceof ContactList)) return MenuEntry.handleReturn(373);
        return nameForm(386, 151, SlotStore.getString(901), true);
      case 151: {
        Vector v = list(value(top, 1));
        String[] phones = new String[v.size()];
        v.copyInto(phones);
        return done(((ContactList) owner).addContact(value(top, 0), phones));
      }
      case 152:
        owner = ownerOf(current);
        return nameForm(387, 153, SlotStore.getString(901), false);
      case 153:
        return done(owner.addGroup(value(top, 0)));
      case 154:
        if (!group.hasChildren()) return MenuEntry.handleReturn(373);
        return nameForm(384, 155, group.label, false);
      case 155:
        return done(group.rename(value(top, 0)));
      case 156:
        return group.hasChildren() ? error(group.delete()) : MenuEntry.handleReturn(373);
      case 157: {
        owner = ownerOf(current);
        RecordWriter f = form(389, 158);
        field(f, 398, SlotStore.getString(901));
        return show(f);
      }
      case 158: {
        // A chat with an address: its contact, or a new one in the not-in-list group.
        String address = value(top, 0).toLowerCase();
        if (address.length() == 0 || owner.kind == 0 && address.indexOf('@') <= 0) return MenuEntry.handleReturn(428);
        Item it = owner.findEntry(address);
        MenuEntry.popScreen();
        openChat(it != null ? it : owner.createContact(address));
        return 0;
      }
      case 159: {
        owner = null;
        for (int i = MenuEntry.count() - 1; i >= 0; i--) {
          ContactListBase s = MenuEntry.entryAt(i);
          if (s.kind == 0 && (owner == null || s.isConnected())) owner = s;
        }
        if (owner == null) return MenuEntry.handleReturn(239);
        // The search form 2090, cleared.
        Zone.resetState();
        return show(ScreenStack.buildFromSpec(2090));
      }
      case 160:
        SplashCanvas.applyOps();
        return done(owner.search(Zone.loadSearchFields()));
      case 161:
        // An ICQ user's address is the UIN (key 60), an MRIM user's the e-mail (3).
        return addForm(info.getSource(), ArrayUtil.coalesce(info.getValue(60), info.getEmail()), info.getNickname(), null);
      case 162:
        // A search result: that user's info, from where the user can be added.
        if (data instanceof ItemAttributes) showInfo((ItemAttributes) data);
        return 0;
      default:
        return 0;
    }
  }

  /**
   * One tick: the unread-message icons (glyphs 4 and 6, drawn while 1388 is set) blink; the chat
   * shown is built again when its contact changed; the chat text box updates its commands and
   * sends typing notices; the replies to info and search requests are shown; an action posted by
   * the text box runs.
   */
  public static void tick(boolean changed) {
    boolean blink = (SlotStore.getLong(1384) & 512) == 0;
    if (blink != SlotStore.getBool(1388)) {
      SlotStore.setBool(1388, blink);
      SlotStore.setInt(1291, 1);
    }
    if (changed) chatChanged = true;
    RecordWriter top = ScreenStack.top();
    if (chatChanged && top != null && top.getCode() == CHAT) {
      chatChanged = false;
      showChat();
    }
    if (typing && SlotStore.getObject(1252) instanceof TextBox) Constants.refreshStatus();
    Object reply = SlotStore.getObject(1201);
    if (reply != null) {
      SlotStore.clearSlot(1201);
      String failure = ((ItemAttributes) reply).getValue(-1);
      if (failure != null) MenuEntry.showMessage(failure);
      else showInfo((ItemAttributes) reply);
    }
    int failure = SlotStore.getInt(1360);
    if (failure != 0) {
      SlotStore.setInt(1360, 0);
      MenuEntry.handleReturn(failure);
    }
    reply = SlotStore.getObject(1206);
    if (reply != null) {
      SlotStore.clearSlot(1206);
      RecordWriter s = decorate(ScreenStack.buildFromSpec(1788), FOUND, SlotStore.getString(388), 391, 162, 162);
      ScreenStack.pushAndPlace(SplashCanvas.drawItems(s, (Vector) reply));
    }
    int action = posted;
    if (action != 0) {
      posted = 0;
      MenuEntry.handleCommand(action);
    }
  }

  /** The chat text box was closed: OK ("Меню") opens the chat menu, the other command sends when it reads 928. */
  public static void closeInput(boolean ok) {
    typing = false;
    posted = ok ? 133 : SlotStore.getInt(1310) == 928 ? 134 : 0;
  }

  private static void openChat(Item it) {
    chat = it;
    SlotStore.setCurrent(it);
    showChat();
  }

  /** The chat: one row an event (sender and time, then the text; a delivered message is marked). */
  private static void showChat() {
    Item it = chat;
    RecordWriter s = decorate(ScreenStack.buildFromSpec(1788), CHAT, it.title, 390, 131, 131).withoutSelection();
    s.setTitle(it.getIconId(), it.title);
    Calendar c = Calendar.getInstance();
    for (int i = 0, n = it.events.size(); i < n; i++) {
      Object[] e = (Object[]) it.events.elementAt(i);
      boolean in = ((Integer) e[0]).intValue() == 0;
      c.setTime(new Date(((Long) e[2]).longValue()));
      Operation o = Operation.create();
      if (!in && (((Integer) e[4]).intValue() & 64) != 0) o.setIcon(27);
      String name = in ? it.title : ArrayUtil.coalesce(it.owner.ownNick, it.owner.login);
      s.add(o.appendText(SplashCanvas.releaseStringBuffer(SplashCanvas.acquireStringBuffer().append(name).append(' ')
          .append(ArrayUtil.twoDigits(c.get(Calendar.HOUR_OF_DAY))).append(':').append(ArrayUtil.twoDigits(c.get(Calendar.MINUTE)))), 1, in ? 19 : 10)
          .appendText("\n" + ArrayUtil.orEmpty((String) e[1]), 0, 0));
    }
    ScreenStack.pushAndPlace(s.scrollToLatest());
    it.markRead();
  }

  /** The chat text box (Constants is its listener): OK is "Меню", the other command "Назад"/"Отправить". */
  private static int openInput(boolean toSms) {
    sms = toSms;
    typing = true;
    SlotStore.setCurrent(chat);
    LruCache.showTextBox(toSms ? SlotStore.getString(1199) : chat.title, SlotStore.getStringOrDefault(1162), toSms ? 160 : 1000, 0,
        SlotStore.getString(901), 931, 917, new Constants());
    return 0;
  }

  /** A command of the chat menu (928 sends); after any other the text box opens again. */
  private static int send(String key) {
    SlotStore.setCurrent(chat);
    int r = sms ? SplashCanvas.handleCommand(key) : Constants.handleAction(key);
    if (key != SlotStore.getString(928)) return openInput(sms);
    if (sms && r == 0) SlotStore.clearSlot(1162);
    return r;
  }

  private static void showInfo(ItemAttributes p) {
    info = p;
    ScreenStack.pushAndPlace(decorate(p.createView(1788), INFO, SlotStore.getString(391), 385, 161, 0));
  }

  /** A choice of the search form 2090 was made: the country (row 8) gives the city row its list, 476 + n. */
  static void chosen(Operation row) {
    RecordWriter f = ScreenStack.top();
    if (f.getCode() != 2090 || f.getOps().indexOf(row) != 8) return;
    Operation city = (Operation) f.getOps().elementAt(9);
    city.withItems(ArrayUtil.loadList(476 + ((Integer) ((Object[]) row.data)[0]).intValue()), 0, city.label);
    f.relayout();
  }

  private static int statusMenu(ContactListBase s) {
    int spec = SlotStore.getInt(1650 + s.kind);
    if (spec != 0) {
      SlotStore.setCurrentPage(s);
      // Its last rows: the x-status (MRIM row 6, ICQ row 13, for which Constants.mapResult
      // returns 17; xstatus.txt) and the account's traffic (extras.txt, action 679).
      ScreenStack.pushAndPlace(ScreenStack.buildFromSpec(spec).addItem(s.kind == 0 ? 163 : 268, 272, 125).addItem(-1, 599, 679));
    }
    return 0;
  }

  private static int addForm(ContactListBase s, String address, String name, Group group) {
    owner = s;
    groups = s.getTargetGroups();
    if (groups.isEmpty()) return MenuEntry.handleReturn(370);
    Vector labels = SplashCanvas.acquireVector();
    int at = 0;
    for (int i = 0, n = groups.size(); i < n; i++) {
      if (groups.elementAt(i) == group) at = i;
      labels.addElement(((Group) groups.elementAt(i)).label);
    }
    RecordWriter f = form(385, 149);
    field(f, 398, address);
    field(f, 399, name);
    String key = SlotStore.getString(401);
    f.add(new Operation(9, key).withItems(labels, at, key));
    field(f, 402, SlotStore.getString(406));
    return show(f);
  }

  private static int nameForm(int title, int action, String name, boolean phones) {
    RecordWriter f = form(title, action);
    field(f, 399, name);
    if (phones) field(f, 403, SlotStore.getString(901));
    return show(f);
  }

  /** A screen on the base spec 1788: its code, title and soft keys ("Назад" on the right). */
  private static RecordWriter decorate(RecordWriter s, int code, String title, int left, int action, int fire) {
    s.code = code;
    s.setTitle(-1, title);
    return s.setSoftKeys(left > 0 ? SlotStore.getString(left) : null, SlotStore.getString(917), action, 5, fire);
  }

  static RecordWriter form(int title, int action) {
    return decorate(ScreenStack.buildFromSpec(1788), FORM, SlotStore.getString(title), 920, action, 0);
  }

  /** An edit-field row as the spec row type 5 makes it (TextBoxListener edits it). */
  static void field(RecordWriter f, int label, String value) {
    String key = SlotStore.getString(label);
    Operation o = new Operation(15, key).setLabel(ArrayUtil.normalize(key));
    if (value.length() > 0) o.appendText(value, 1, 7);
    else o.markEmpty();
    o.data = new Object[] { value, Constants.boxInt(200), Constants.boxInt(0), SlotStore.getString(901), key };
    f.add(o);
  }

  static String value(RecordWriter f, int i) {
    return ArrayUtil.trim(((Object[]) ((Operation) f.getOps().elementAt(i)).data)[0]);
  }

  /** The non-empty items of a comma-separated list, trimmed. */
  private static Vector list(String text) {
    Vector v = ArrayUtil.split(text, ',');
    for (int i = v.size() - 1; i >= 0; i--) {
      String s = ((String) v.elementAt(i)).trim();
      if (s.length() == 0) v.removeElementAt(i);
      else v.setElementAt(s, i);
    }
    return v;
  }

  /** A small centred popup (LEFT closes it) for choices built at run time. */
  private static RecordWriter popup() {
    RecordWriter m = ScreenStack.buildCentered(PICK);
    m.fullScreen = true;
    return m.setSoftKeys(SlotStore.getString(907), SlotStore.getString(917), 7, 5, 0);
  }

  private static int show(RecordWriter s) {
    ScreenStack.pushAndPlace(s);
    return 0;
  }

  /** A form was sent: it closes, or the error is shown. */
  private static int done(int result) {
    if (result != 0) return MenuEntry.handleReturn(result);
    MenuEntry.popScreen();
    return 0;
  }

  private static int error(int result) {
    return result != 0 ? MenuEntry.handleReturn(result) : 0;
  }

  private static Object selected() {
    Operation row = ScreenStack.topRow();
    return row != null ? row.data : null;
  }

  private static ContactListBase ownerOf(Object o) {
    return o instanceof Item ? ((Item) o).owner : o instanceof Group ? ((Group) o).owner : null;
  }
}
