package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One messenger account: the base of the MRIM session (ContactList, kind 0) and the ICQ session
 * (ProtocolSession, kind 1). It holds the account data, the contact groups and the item table, the
 * connection state that both login state machines step through, the chat events of the items and
 * the user actions. An action returns 0 or an error text id; the subclass calls the base action
 * first and sends its packet only when that returned 0.
 */
public abstract class ContactListBase {
    /** Session number; the prefix of item keys ("7_bob") and of group row keys. */
    public int id;
    /** 0 = MRIM, 1 = ICQ. */
    public final int kind;
    public String login;
    public String password;
    /** Status now in effect; the offline value is what resetState() returns. */
    public int currentStatus;
    /** Status chosen by the user; sent at login. */
    public int requestedStatus;
    /** ICQ x-status index (0 = none). */
    public int xStatus;
    /** Own nick name as the server reports it (MRIM user info). */
    public String ownNick;

    /** Group of contacts that are not on the server list. */
    public Group tempGroup;
    /** The three special groups made by the factories; their items come from unauthorizedItems() etc. */
    public final Group unauthorizedGroup;
    public final Group ignoredGroup;
    public final Group phoneGroup;
    /** The real contact groups. */
    public final Vector contactGroups = new Vector();
    /** Items by id (address, UIN, or first phone number of a phone contact). */
    public final Hashtable contacts = new Hashtable();
    /** Queued requests {Integer seq, Integer tag, args...} that wait for their reply. */
    public final Vector pending = new Vector();

    public AsyncStream connection;
    /** Receive buffer filled from the connection. */
    public final ByteBuffer input = new ByteBuffer();
    /** Login state: 0 idle, 1..99 connecting, 100 logged in, negative after a failure. */
    public int stage;
    /** Percent shown while connecting. */
    public int progress;
    /** Keep-alive period in ms (0 = off) and the time of the last send. */
    public long pingInterval;
    public long lastPing;
    /** Last MRIM sequence number / OSCAR request id handed out. */
    public int sequence;
    /** Traffic since the start: bytes received (even index) and sent (odd index) per statistics scope. */
    public final int[] traffic = new int[8];

    public ContactListBase(int id, String login, String password, int kind) {
        this.id = id;
        this.login = login;
        this.password = password;
        this.kind = kind;
        unauthorizedGroup = createUnauthorizedGroup();
        ignoredGroup = createIgnoredGroup();
        phoneGroup = createPhoneGroup();
    }

    /**
     * Reads what writeTo wrote after the kind; the subclass then reads its groups and temp group.
     */
    public ContactListBase(ByteBuffer in, int kind) {
        this.kind = kind;
        id = in.readInt();
        login = in.readUtf16LeString();
        password = in.readUtf16LeString();
        requestedStatus = in.readInt();
        xStatus = in.readInt();
        currentStatus = kind == 0 ? 0 : -1;
        unauthorizedGroup = createUnauthorizedGroup();
        ignoredGroup = createIgnoredGroup();
        phoneGroup = createPhoneGroup();
    }

    /** Reads one session of the accounts record, or returns null at its end. */
    public static ContactListBase readFrom(ByteBuffer in) {
        if (in.size < 4)
            return null;
        if (in.readInt() == 0)
            return new ContactList(in);
        return new ProtocolSession(in);
    }

    /** Writes the kind, the account, every group and the temp group. */
    public void writeTo(ByteBuffer out) {
        out.writeInt(kind).writeInt(id).writeUtf16Le(login).writeUtf16Le(password).writeInt(requestedStatus).writeInt(xStatus);
        int n = contactGroups.size();
        out.writeInt(n);
        for (int i = 0; i < n; i++)
            ((Group) contactGroups.elementAt(i)).write(out);
        tempGroup.write(out);
    }

    public abstract Group createUnauthorizedGroup();

    public abstract Group createIgnoredGroup();

    public abstract Group createPhoneGroup();

    /** Drops the connection and the queue; returns the offline status. */
    public abstract int resetState();

    /** Icon of the session (status, or connecting). */
    public abstract int getStatusIcon();

    /** One step of the login state machine and of the packet loop. */
    public abstract void processState();

    /** Queues a request record {packet, Integer tag, args...} and returns its packet. */
    public abstract ByteBuffer wrapPacket(Object request);

    public abstract int setStatus(int status);

    /** Groups a contact can be moved or added to. */
    public abstract Vector getTargetGroups();

    /** Opens a chat with an address that is not in the list. */
    public abstract Item createContact(String address);

    public String toString() {
        return login;
    }

    /** Row of this session in the account lists. */
    public Operation getLabel() {
        Operation row = Operation.create(SplashCanvas.releaseStringBuffer(SplashCanvas.acquireStringBuffer().append('#').append(id))).setIcon(getStatusIcon()).appendText(login, 0, 0);
        row.data = this;
        return row;
    }

    public int configure(String login, String password) {
        if (isLocked())
            return 240;
        this.login = login;
        this.password = password;
        return 0;
    }

    /** The account cannot be edited while it is connected or connecting. */
    public boolean isLocked() {
        return isConnected() || isConnecting();
    }

    public boolean isConnected() {
        return stage >= 100;
    }

    public boolean isConnecting() {
        return stage >= 1 && stage < 100;
    }

    public int connect() {
        stage = 1;
        progress = 0;
        SlotStore.addToInt(1291, 1);
        return 0;
    }

    /** Appends a packet to the connection's output; the keep-alive counts from here. */
    public final void send(ByteBuffer packet) {
        AsyncStream c = connection;
        if (c != null && packet != null) {
            int n = packet.size;
            ByteBuffer out = c.outBuffer;
            synchronized (out) {
                out.writeBuffer(packet);
            }
            countTraffic(1, n);
        }
        lastPing = SlotStore.getLong(1384);
    }

    /** Adds n bytes received (dir 0) or sent (dir 1) to every scope. */
    public final void countTraffic(int dir, int n) {
        for (int i = dir; i < traffic.length; i += 2)
            traffic[i] += n;
    }

    /** Traffic of one statistics scope, received (dir 0) or sent (dir 1). */
    public final int getTraffic(int scope, int dir) {
        int i = (scope << 1) + dir;
        return i >= 0 && i < traffic.length ? traffic[i] : 0;
    }

    /** After a disconnect every item goes back to offline. */
    public final void resetItems() {
        Enumeration e = contacts.elements();
        while (e.hasMoreElements())
            ((Item) e.nextElement()).reset();
        SlotStore.setInt(1290, 1);
    }

    /** Empties the groups and the server contacts before the contact list is rebuilt. */
    public final void resetContacts() {
        contactGroups.removeAllElements();
        Vector items = SplashCanvas.acquireVector();
        Enumeration e = contacts.elements();
        while (e.hasMoreElements())
            items.addElement(e.nextElement());
        for (int i = items.size() - 1; i >= 0; i--) {
            Item item = (Item) items.elementAt(i);
            if (!item.isTemporary())
                contacts.remove(item.getId());
        }
        SplashCanvas.releaseVector(items);
        SlotStore.setInt(1290, 1);
    }

    /** The server refused the login (wrong login or password). */
    public final void handleLoginRejected() {
        closeConnection(-1);
        Zone.logEvent(this, 376);
    }

    /** The server ended the session (the account logged in elsewhere). */
    public final void handleServerEvent() {
        closeConnection(0);
        Zone.logEvent(this, 377);
    }

    private void closeConnection(int newStage) {
        if (connection != null)
            connection.state = 3;
        connection = null;
        stage = newStage;
        currentStatus = resetState();
    }

    public final void applyInfo(String nick) {
        ownNick = nick;
    }

    public final Group getGroup(int i) {
        return (Group) contactGroups.elementAt(i);
    }

    public final Item findEntry(Object id) {
        return (Item) contacts.get(id);
    }

    public final void register(Item item) {
        contacts.put(item.getId(), item);
    }

    /** Removes an item (may be null) from the table and its group; redraws when asked. */
    public final void removeEntry(Item item, boolean redraw) {
        if (item == null)
            return;
        if (contacts.get(item.getId()) == item)
            contacts.remove(item.getId());
        for (int i = contactGroups.size() - 1; i >= 0; i--)
            getGroup(i).removeItem(item);
        tempGroup.removeItem(item);
        if (redraw)
            SlotStore.setInt(1290, 1);
    }

    /** Removes a group locally once the server accepted its removal. */
    public final void removeGroup(Group group) {
        contactGroups.removeElement(group);
        SlotStore.setInt(1290, 1);
    }

    /** Incoming text for an address; an unknown sender becomes a temporary contact. */
    public final void receiveMessage(String address, long time, String text) {
        Item item = findEntry(address);
        if (item == null)
            item = createContact(address);
        item.setValue(time, text);
    }

    /** Delivery state (64 delivered, 128 acknowledged) of the sent message with this cookie. */
    public final void setDeliveryState(String address, long cookie, int state) {
        Item item = findEntry(address);
        if (item != null)
            item.setTimeValue(cookie, state);
    }

    /** The contact started typing. */
    public final void onTypingStarted(Object address) {
        Item item = findEntry(address);
        if (item != null)
            item.setTyping(true);
    }

    /** The contact stopped typing. */
    public final void onTypingStopped(Object address) {
        Item item = findEntry(address);
        if (item != null)
            item.setTyping(false);
    }

    /** Items shown under unauthorizedGroup: contacts that have not authorized us. */
    public final Vector unauthorizedItems() {
        Vector v = SplashCanvas.acquireVector();
        Enumeration e = contacts.elements();
        while (e.hasMoreElements()) {
            Item item = (Item) e.nextElement();
            if (item.isHidden())
                v.addElement(item);
        }
        return v;
    }

    /** Items shown under ignoredGroup: ignored contacts. */
    public final Vector ignoredItems() {
        Vector v = SplashCanvas.acquireVector();
        Enumeration e = contacts.elements();
        while (e.hasMoreElements()) {
            Item item = (Item) e.nextElement();
            if (item.isBlocked() && !item.isHidden())
                v.addElement(item);
        }
        return v;
    }

    /** Items shown under phoneGroup: phone contacts. */
    public final Vector phoneItems() {
        Vector v = SplashCanvas.acquireVector();
        Enumeration e = contacts.elements();
        while (e.hasMoreElements()) {
            Item item = (Item) e.nextElement();
            if (item.isPinned() && !item.isHidden() && !item.isBlocked())
                v.addElement(item);
        }
        return v;
    }

    private int checkConnected() {
        return isConnected() ? 0 : 239;
    }

    public int sendMessage(Item item, String text, long time) {
        return checkConnected();
    }

    public int renameGroup(Group group, String name) {
        return checkConnected();
    }

    public int addGroup(String name) {
        return checkConnected();
    }

    public int deleteGroup(Group group) {
        return checkConnected();
    }

    public int requestInfo(Item item) {
        return checkConnected();
    }

    public int addContact(String address, String nick, String text, Group group) {
        return checkConnected();
    }

    public int removeContact(Item item) {
        return checkConnected();
    }

    /** Typing notification; the ICQ session sends none. */
    public int sendNotification(Item item) {
        return checkConnected();
    }

    public int search(Object fields) {
        return checkConnected();
    }

    public int editContact(Item item, Object[] data) {
        return checkConnected();
    }

    public int toggleIgnored(Item item) {
        return checkConnected();
    }

    public int toggleVisibleList(Item item) {
        return checkConnected();
    }

    public int toggleInvisibleList(Item item) {
        return checkConnected();
    }

    public int moveContact(Item item, Group from, Group to) {
        return checkConnected();
    }

    /** The subclass sends its logout packet and drops the connection when this returns 0. */
    public int disconnect() {
        if (connection == null) {
            // Offline, or still before the first socket was opened.
            stage = 0;
            currentStatus = resetState();
            return 239;
        }
        return 0;
    }
}
