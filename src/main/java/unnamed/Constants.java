/*
 * Static helpers shared by the rest of the program. They build outgoing requests for two account
 * kinds: ProtocolSession through Codec.snac and ContactList through Codec.createPacket, each
 * returned through wrapPacket with a tag array. They also parse incoming frames, tables and
 * base64, persist buffers in record stores, queue image requests, keep the clock text, and run the
 * screen command handlers. Nearly all state passes through numbered Registry slots, so several
 * pairs depend on call order: startRequest fills slot 1154 that checkVersion reads,
 * openIcqAccountForm seeds the slots submitIcqAccountForm checks, and loadResources fills slots
 * that releaseResources clears. The class also acts as the CommandListener for a TextBox.
 */
package unnamed;

import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

public class Constants
  implements CommandListener
{

    /**
     * boxBool hands out one of these two shared instances, so both must be assigned before its
     * first call or it returns null.
     */
    public static Boolean trueBoolean;
    public static Boolean falseBoolean;
    public static Object sentinel;
    /**
     * boxInt indexes this array directly for values 0..127, so it must hold at least 128 entries
     * before any boxing happens.
     */
    public static Integer smallIntCache[];

    /**
     * Stores the trimmed TextBox text in slot 1162 and whether it is non-empty in slot 1321 before
     * either notifier runs, so the OK path and the cancel path see the same stored text. A command
     * of priority 0 counts as OK and any other priority counts as cancel.
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        String text;
        Registry.setObject(1162, text = ArrayUtil.trim(((TextBox)displayable).getString()));
        Registry.setBool(1321, text.length() > 0);
        if(command.getPriority() == 0)
        {
            Notifier.onOk();
            return;
        }
        Notifier.onCancel();
    }

    public static final ByteBuffer beginListEdit(ProtocolSession session)
    {
        return Codec.snac(session, 4881, null);
    }

    public static final ByteBuffer endListEdit(ProtocolSession session)
    {
        return Codec.snac(session, 4882, null);
    }

    /**
     * Lists every contact group id in one request. An inner block of 200 with length 2n holds the
     * ids, and an outer length of 2n+4 adds that block's 4 header bytes. With three groups the
     * lengths are 10 and 6, followed by three ids.
     */
    public static final ByteBuffer buildSizedList(ProtocolSession session)
    {
        Object request[] = new Object[2];
        ByteBuffer buffer = new ByteBuffer();
        int i = session.contactGroups.size();
        ByteBuffer body = buffer.writeInt(0).writeShort(0).writeShort(1).writeShort((i << 1) + 4).writeShort(200).writeShort(i << 1);
        for(int j = 0; j < i; j++)
            body.writeShort(((Folder)session.getGroup(j)).groupId);

        // Element 0 is the encoded request and element 1 is a tag. wrapPacket receives the whole
        // array so the tag travels with the packet.
        request[0] = Codec.snac(session, 4873, body);
        request[1] = boxInt(3);
        return session.wrapPacket(request);
    }

    /**
     * Encodes the contact's id, the caller's value i, the group id, name, title and phones. The
     * contact object and i are kept in the request array alongside tag 11 so they remain available
     * with the packet.
     */
    public static final ByteBuffer buildRequest(ContactList channel, ContactEntry contact, int i)
    {
        Object request[] = new Object[4];
        request[0] = Codec.createPacket(channel, 4123, (new ByteBuffer()).writeInt(contact.contactId).writeInt(i).writeInt(contact.groupId).writeAscii(contact.name).writeUtf16Le(contact.title).writeAscii(contact.phones));
        request[1] = boxInt(11);
        request[2] = contact;
        request[3] = boxInt(i);
        return channel.wrapPacket(request);
    }

    /**
     * Parses text of the form "key|a|b" per line into key -> {a, b}. A line with fewer than three
     * fields makes elementAt throw, and the whole result becomes null rather than a partial table.
     * A repeated key keeps its last line.
     */
    public static final Hashtable parseTable(ByteBuffer buffer)
    {
        String text = buffer.asciiToString();
        try
        {
            Hashtable hashtable = new Hashtable();
            Vector lines = ArrayUtil.split(text, '\n');
            int i = lines.size();
            for(int j = 0; j < i; j++)
            {
                Vector fields = ArrayUtil.split((String)lines.elementAt(j), '|');
                hashtable.put((String)fields.elementAt(0), new String[] {
                    (String)fields.elementAt(1), (String)fields.elementAt(2)
                });
            }

            return hashtable;
        }
        catch(Exception exception)
        {
            return null;
        }
    }

    // Longs hold raw double bits; multiplies by pi and divides by 180.
    public static final long scaleUp(long l)
    {
        return DoubleMath.div(DoubleMath.mul(l, 4614256656552045841L), 4640537203540230144L);
    }

    // Inverse of scaleUp: divides by pi and multiplies by 180.
    public static final long scaleDown(long l)
    {
        return DoubleMath.mul(DoubleMath.div(l, 4614256656552045841L), 4640537203540230144L);
    }

    // Iteratively solves the latitude for a projected y value and formats it with 9 digits.
    public static final String toDecimalString(long l)
    {
        long ts = DoubleMath.exp(DoubleMath.div(DoubleMath.negate(DoubleMath.toDouble(l)), 4708606483430899712L));
        long halfFactor = DoubleMath.div(4590560114707566468L, 4611686018427387904L);
        long latitude = DoubleMath.sub(4609753056924675352L, DoubleMath.mul(DoubleMath.atan(ts), 4611686018427387904L));
        long tolerance = 4502148214488346440L;
        // The pre-decrement caps the loop at 14 passes, running the test with i from 14 down to 1.
        int i = 15;
        long delta = 4591870180066957722L;
        // The initial delta must exceed the tolerance for the loop to run at all. Masking off the
        // sign bit takes the absolute value of the double, so the loop stops once the latest
        // correction is within tolerance in either direction.
        while(--i > 0 && DoubleMath.compare(delta & 0x7fffffffffffffffL, tolerance) > 0)
        {
            long scaledSin = DoubleMath.mul(4590560114707566468L, DoubleMath.sin(latitude));
            delta = DoubleMath.sub(DoubleMath.sub(4609753056924675352L, DoubleMath.mul(DoubleMath.atan(DoubleMath.mul(ts, DoubleMath.pow(DoubleMath.div(DoubleMath.sub(4607182418800017408L, scaledSin), DoubleMath.add(4607182418800017408L, scaledSin)), halfFactor))), 4611686018427387904L)), latitude);
            latitude = DoubleMath.add(latitude, delta);
        }

        // The solved latitude passes through scaleDown before formatting.
        return DoubleMath.format(scaleDown(latitude), 9);
    }

    /**
     * Takes the result left in element 0 of the slot 1154 array. A newer remote version opens
     * screen 3312. An equal or older one, a non-buffer value or any failure while reading ends in
     * handleReturn(587) instead.
     */
    public static final void checkVersion()
    {
        int i = 0;
        Object obj = ((Object[])Registry.slots[1154])[0];
        // An Integer in the first element is an error code; otherwise it must be a ByteBuffer
        // holding two space-separated tokens.
        if(obj instanceof Integer)
        {
            MenuEntry.handleReturn(((Integer)obj).intValue());
            return;
        }
        try
        {
            StringBuffer versionText = Buffers.obtain();
            StringBuffer address = Buffers.obtain();
            ByteBuffer buffer = (ByteBuffer)obj;
            // Copies bytes up to the first space, or to the end of the buffer, as the first token.
            while(buffer.size > 0) 
            {
                i = buffer.readByteSigned();
                if(32 == i)
                    break;
                versionText.append((char)i);
            }
            // The update step appends each byte, and break skips it, so the terminating space is
            // read but never appended to the second token.
            for(; buffer.size > 0; address.append((char)i))
            {
                i = buffer.readByteSigned();
                if(32 == i)
                    break;
            }

            Registry.setBuffer(1203, versionText);
            Registry.setBuffer(1204, address);
            // Compares the version from slot 1261 with the token just stored in 1203. Throwing
            // here deliberately routes an equal or older remote version to the same 587 return as
            // a parse failure.
            if(parseVersion(Registry.getString(1261)) >= parseVersion(Registry.getString(1203)))
                throw new Throwable();
            ScreenStack.pushAndPlace(ScreenStack.buildFromSpec(3312));
        }
        catch(Throwable throwable)
        {
            MenuEntry.handleReturn(587);
        }
    }

    public static final int resetState()
    {
        Registry.setStringRef(1130, 1204);
        return 0;
    }

    /**
     * Folds dotted numbers into one int with each component weighted by 100, so order is kept
     * while each component stays below 100. For example, "1.2.3" gives ((1*100+2)*100)+3 = 10203.
     * Characters other than digits and dots are skipped.
     */
    private static final int parseVersion(String s)
    {
        int i = 0;
        int j = 0;
        for(int k = 0; k < s.length(); k++)
        {
            char c = s.charAt(k);
            if(c == '.')
            {
                i = i * 100 + j;
                j = 0;
            } else
            if(c >= '0' && c <= '9')
                j = j * 10 + (c - 48);
        }

        return i * 100 + j;
    }

    /**
     * Acts on the folder chosen by slot 1366 and the entry named in slot 1227. Strings 661, 660,
     * 659 and 664 match by equals, but 1231 and 930 match by identity, so those two fire only when
     * the caller passes the exact instance held in the registry. Always returns 0.
     */
    public static final int handleCommand(String s)
    {
        String entry = Registry.getString(1227);
        int i = Registry.getInt(1366);
        ContactList channel = Registry.getCurrentPanel();
        Roster roster = channel.findFolderById(i);
        if(Registry.getString(661).equals(s))
            roster.selected.addElement(entry);
        else
        if(Registry.getString(660).equals(s))
            roster.deselect(entry);
        else
        if(Registry.getString(659).equals(s))
        {
            MenuEntry.popScreen();
            // Calling with all nulls stores an empty recipient list and subject, and a body made
            // only of the configured prefixes.
            buildMessage(null, null, null);
        } else
        if(s == Registry.getString(1231))
            Notifier.showList(roster.selected);
        else
        if(s == Registry.getString(930))
        {
            MenuEntry.popScreen();
            MenuEntry.repaint();
        } else
        if(Registry.getString(664).equals(s))
        {
            Registry.setInt(1367, 0);
            Registry.clearSlot(1226);
            channel.modified = true;
            roster.setEnabled(false);
            Registry.setInt(1365, 41);
        }
        return 0;
    }

    /**
     * The mask test accepts exactly 0..127, so negative values and values of 128 or more get a
     * fresh Integer. For example, 5 returns the cached smallIntCache[5] and 200 returns a new
     * Integer.
     */
    public static final Integer boxInt(int i)
    {
        if((i & 0xffffff80) == 0)
            return smallIntCache[i];
        else
            return new Integer(i);
    }

    public static final Boolean boxBool(boolean flag)
    {
        return flag ? trueBoolean : falseBoolean;
    }

    /**
     * Rescales six long slots in place and replaces 843 and 844 with formatted strings. Each call
     * converts the already converted values again, so it must run once per stored value set.
     */
    public static final void convertSettings()
    {
        Registry.setLong(837, scaleUp(Registry.getLong(837)));
        Registry.setLong(838, scaleUp(Registry.getLong(838)));
        Registry.setLong(841, scaleUp(Registry.getLong(841)));
        Registry.setLong(842, scaleUp(Registry.getLong(842)));
        Registry.setLong(840, scaleDown(Registry.getLong(840)));
        Registry.setLong(839, scaleDown(Registry.getLong(839)));
        Registry.setString(843, toDecimalString(Registry.getLong(843)));
        Registry.setString(844, toDecimalString(Registry.getLong(844)));
    }

    /**
     * Packs every 8 bytes big-endian into one long, and ignores trailing bytes beyond a multiple
     * of 8. For example, {0,0,0,0,0,0,1,2} gives 258. The source array is handed back to Buffers,
     * so callers must not use it afterwards.
     */
    private static final long[] bytesToLongs(byte bytes[])
    {
        int i = bytes.length >> 3;
        long values[] = new long[i];
        int j = 0;
        for(int k = 0; k < i; k++)
        {
            long l = 0L;
            do
            {
                l = l << 8 | (long)(bytes[j++] & 0xff);
            } while((j & 7) != 0);
            values[k] = l;
        }

        Buffers.releaseBuffer(bytes);
        return values;
    }

    /**
     * Reads pairs high byte first, and the sign comes from the high byte. For example, {0xFF,0x00}
     * gives -256. An odd last byte is dropped and the array goes back to Buffers.
     */
    private static final short[] bytesToShorts(byte bytes[])
    {
        int i = bytes.length >> 1;
        short values[] = new short[i];
        int j = 0;
        for(int k = 0; k < i; k++)
            values[k] = (short)(bytes[j++] << 8 | bytes[j++] & 0xff);

        Buffers.releaseBuffer(bytes);
        return values;
    }

    /**
     * Packs every 4 bytes big-endian into one int, ignores leftover bytes and returns the array to
     * Buffers.
     */
    private static final int[] bytesToInts(byte bytes[])
    {
        int i = bytes.length >> 2;
        int values[] = new int[i];
        int j = 0;
        for(int k = 0; k < i; k++)
        {
            int l = 0;
            do
                l = l << 8 | bytes[j++] & 0xff;
            while((j & 3) != 0);
            values[k] = l;
        }

        Buffers.releaseBuffer(bytes);
        return values;
    }

    public static final long getLongTableEntry(int i)
    {
        return ((long[])Registry.getObject(842))[i];
    }

    public static final int getIntTableEntry(int i)
    {
        return ((int[])Registry.getObject(843))[i];
    }

    /**
     * Opens the detail screen for the message keyed by slot 1227 in the current folder. Tier 2
     * folders show the copies list and others show recipients, and when there is no first pair the
     * label falls back to string 901.
     */
    public static final void loadEntries()
    {
        String key = Registry.getString(1227);
        int i = Registry.getInt(1366);
        ContactList channel = Registry.getCurrentPanel();
        Roster roster = channel.findFolderById(i);
        int j = roster.getTier();
        ChatMessage chatmessage = roster.getRecord(key);
        String parts[] = ImageCache.firstPair(j != 2 ? chatmessage.getRecipients() : chatmessage.getCopies());
        String label = parts != null ? parts[1] : Registry.getString(901);
        // These three slots exist only while buildFromSpec reads them, and are cleared right after
        // so no stale message text stays in the registry.
        Registry.setObject(1228, label);
        Registry.setObject(1229, chatmessage.summary());
        Registry.setObject(1230, chatmessage.text);
        RecordWriter screen = ScreenStack.buildFromSpec(3784);
        Registry.clearSlot(1228);
        Registry.clearSlot(1229);
        Registry.clearSlot(1230);
        Object attachments[] = chatmessage.attachments;
        if(attachments != null)
        {
            // Each attachment is a String[] whose element 1 becomes the row text.
            for(int k = 0; k < attachments.length; k++)
                screen.add(Operation.create().setIcon(223).appendText(((String[])attachments[k])[1], 1, 0));

        }
        ScreenStack.pushAndPlace(screen);
    }

    /**
     * Lists the label of each session under a header string 644. With no sessions it shows string
     * 420 on a screen without selection instead. The session vector goes back to Buffers only
     * after every label has been added.
     */
    public static final void showMenu()
    {
        Registry.setSelection(null);
        RecordWriter screen = ScreenStack.buildFromSpec(3754);
        Vector vector = MenuEntry.getMrimSessions();
        int i = vector.size();
        if(i > 0)
        {
            screen.add(Operation.create().setLabel(Registry.getString(644)));
            for(int j = 0; j < i; j++)
                screen.add(((ContactListBase)vector.elementAt(j)).getLabel());

        } else
        {
            screen.withoutSelection().add(Operation.create().setLabel(Registry.getString(420)));
        }
        Buffers.releaseVector(vector);
        ScreenStack.push(screen);
        MenuEntry.repaint();
        MenuEntry.setMode(36);
    }

    /**
     * A null target returns -1 and changes nothing. Otherwise it records the selection and sets
     * slot 1365 to 38.
     */
    public static final int handleTarget(Object obj)
    {
        if(obj == null)
        {
            return -1;
        } else
        {
            Registry.setInt(1365, 38);
            Registry.setSelection(obj);
            return 0;
        }
    }

    /**
     * Swaps the two commands so 917 comes first when input is present. When flag 104 is set, the
     * value in slot 1385 is checked against stamp 1323 at most once per 5000 units. A notification
     * goes out only if the input length changed since the last one and at least 10000 units have
     * passed since stamp 1322. For example, with stamps at 0 a tick at 6000 checks, and a tick at
     * 9000 after that does not. Any exception is swallowed and the result is always 0.
     */
    public static final int refreshStatus()
    {
        try
        {
            boolean flag = MenuEntry.getInput().length() != 0;
            if(flag)
                MenuEntry.setCommands(917, 928);
            else
                MenuEntry.setCommands(928, 917);
            int i;
            if(Registry.getBool(104) && ArrayUtil.abs((i = Registry.getInt(1385)) - Registry.getInt(1323)) > 5000)
            {
                Registry.setInt(1323, i);
                int j = MenuEntry.getInput().length();
                if(j != Registry.getInt(1324) && ArrayUtil.abs(i - Registry.getInt(1322)) > 10000)
                {
                    Item item = Registry.currentItem();
                    // Hidden, blocked or pinned items still advance the stamps but send nothing.
                    if(!item.isHidden() && !item.isBlocked() && !item.isPinned())
                        item.owner.sendNotification(item);
                    Registry.setInt(1322, i);
                    Registry.setInt(1324, j);
                }
            }
        }
        catch(Throwable throwable) { }
        return 0;
    }

    /**
     * For 928, the text in slot 1162 is submitted and cleared only on success, while a non-zero
     * result goes to handleReturn and leaves the input intact. 355 restores the copy saved in
     * 1163, 356 saves the current input there and sets flag 1325, and 360 normalizes the input in
     * place.
     */
    public static final int handleAction(String s)
    {
        String input = Registry.getString(1162);
        if(s == Registry.getString(928))
        {
            int i = Registry.currentItem().submit(input);
            if(0 != i)
                return MenuEntry.handleReturn(i);
            Registry.setInt(1321, 0);
            Registry.clearSlot(1162);
        } else
        if(Registry.getString(355).equals(s))
            Registry.setBuffer(1162, Buffers.newBuffer().append(Registry.getString(1163)));
        else
        if(Registry.getString(356).equals(s))
        {
            Registry.setObject(1163, input);
            Registry.setBool(1325, true);
        } else
        if(Registry.getString(360).equals(s))
            Registry.setObject(1162, Buffers.normalize(input));
        return 0;
    }

    /**
     * Joins element 0 of each String[] in the vector, with string 901 before the first and string
     * 1117 before each later one, into slot 1236. The body in slot 1238 is built as prefix plus
     * second prefix plus trimmed body plus trailer string 693. Each prefix is string 93 or 95
     * followed by a newline when flag 92 or 94 is set, and string 901 otherwise.
     */
    public static final int buildMessage(Vector vector, String s, String body)
    {
        StringBuffer stringbuffer = Buffers.obtain();
        for(int i = 0; i < (vector != null ? vector.size() : 0); i++)
        {
            String separator = i <= 0 ? Registry.getString(901) : Registry.getString(1117);
            stringbuffer.append(separator).append(((String[])vector.elementAt(i))[0]);
        }

        String recipients = Buffers.finish(stringbuffer);
        Registry.setObject(1236, recipients);
        Registry.setObject(1237, ArrayUtil.trim(s));
        String second = Registry.getString(901);
        String first = Registry.getBool(92) ? (new StringBuffer()).append(Registry.getString(93)).append('\n').toString() : second;
        if(Registry.getBool(94))
        {
            String line = (new StringBuffer()).append(Registry.getString(95)).append('\n').toString();
            second = line;
        }
        first = (new StringBuffer()).append(first).append(second).append(ArrayUtil.trim(body)).append(Registry.getString(693)).toString();
        Registry.setObject(1238, first);
        // 0x36 is 54, the same code dispatchKey handles by calling this method.
        return 0x36;
    }

    /**
     * Code 63 needs a connected owner, else it returns 239 before anything else. Codes 54, 63 and
     * 85 pop the current screen. The 575 action takes priority over the code. 65 pops a further
     * screen and goes back, 66 stores the item's attributes in slot 1207, and 54 starts a message
     * addressed from the contact's name.
     */
    public static final int dispatchKey(String s, int i)
    {
        Registry.setSelection(null);
        Item item = Registry.currentItem();
        if(i == 63 && !item.owner.isConnected())
            return MenuEntry.handleReturn(239);
        if(i == 54 || i == 63 || i == 85)
            MenuEntry.popScreen();
        if(Registry.getString(575).equals(s))
        {
            // Reaching 575 or 54 requires the item to be a ContactEntry, or the cast throws.
            int j = ((ContactEntry)item).requestUpdate();
            if(0 != j)
                return MenuEntry.handleReturn(j);
            else
                return i;
        }
        if(i == 65)
        {
            MenuEntry.popScreen();
            return MenuEntry.goBack();
        }
        if(i == 66)
            Registry.setObject(1207, new ItemAttributes(item));
        else
        if(i == 54)
        {
            Registry.setSelection(item.owner);
            buildMessage(ImageCache.parseAddressList(((ContactEntry)item).name), null, null);
        }
        return i;
    }

    public static final void startRequest(String s, ContactListBase account)
    {
        int i = s.indexOf('@');
        String domain = s.substring(i + 1);
        String address = Buffers.finish(Buffers.obtain().append(Registry.getString(350)).append(domain.substring(0, domain.indexOf('.'))).append('/').append(s.substring(0, i)).append(Registry.getString(351)));
        new NetworkTask(1, Registry.setObject(1154, new Object[] {
            address, account, null
        }));
    }

    /**
     * Matches s by identity against the options. With no match the index stays 0, so the first
     * option is used, and with duplicates the last match wins. The target row is rebuilt with the
     * chosen text, and its data becomes {index, options} before the screen is laid out again.
     */
    public static final int handleChoice(String s, Operation operation)
    {
        Object data[] = (Object[])operation.data;
        Object entry[] = (Object[])data[0];
        Operation target = (Operation)data[1];
        RecordWriter screen = (RecordWriter)data[2];
        String options[] = (String[])entry[1];
        int i = 0;
        // Options are matched by identity.
        for(int j = 0; j < options.length; j++)
            if(s == options[j])
                i = j;

        String choice = options[i];
        target.reset().setLabel(ArrayUtil.normalize(target.label)).appendText(choice, 1, 7).setIcon(249).data = new Object[] {
            boxInt(i), options
        };
        screen.relayout();
        Notifier.show(target);
        return 0;
    }

    /**
     * Expects at least seven entries in list 802: six resource paths loaded as GraphicsContexts
     * into slots 1243..1248, then an image path for slot 1249. Fewer entries, or a missing
     * resource, throws before the list is released.
     */
    public static final void loadResources()
        throws IOException
    {
        Vector vector = ArrayUtil.loadList(802);
        Registry.clearSlot(802);
        for(int i = 0; i < 6; i++)
        {
            Object obj = vector.elementAt(i);
            GraphicsContext gc = new GraphicsContext(new ByteBuffer(obj.getClass().getResourceAsStream((String)obj)));
            Registry.slots[1243 + i] = gc;
        }

        Image image = Image.createImage((String)vector.elementAt(6));
        Registry.slots[1249] = image;
        Buffers.releaseVector(vector);
    }

    /**
     * Clears 1243 through 1250 inclusive, which also covers slot 1250, one past the slots
     * loadResources fills.
     */
    public static final void releaseResources()
    {
        for(int i = 1243; i <= 1250; i++)
            Registry.clearSlot(i);

    }

    /**
     * Writes the node name with a one-byte count, then the text as modified UTF-8, then a zero
     * short.
     */
    public static final ByteBuffer buildAuthRequest(ProtocolSession session, Node node, String s)
    {
        return Codec.snac(session, 4888, (new ByteBuffer()).writeByteCountedString(node.name).writeModifiedUtf(s).writeShort(0));
    }

    /**
     * Shows the folder's selection list before acting, whichever option is chosen. 665 empties the
     * selection, 666 and 667 set slot 1378 to 2 and 1, and 658 stores the default folder id in
     * 1380.
     */
    public static final int handleMenuOption(String s)
    {
        int i = Registry.getInt(1366);
        ContactList channel = Registry.getCurrentPanel();
        Roster roster = channel.findFolderById(i);
        Notifier.showList(roster.selected);
        if(Registry.getString(665).equals(s))
            roster.selected.removeAllElements();
        else
        if(Registry.getString(666).equals(s))
            Registry.setInt(1378, 2);
        else
        if(Registry.getString(667).equals(s))
            Registry.setInt(1378, 1);
        else
        if(Registry.getString(658).equals(s))
            Registry.setInt(1380, channel.getDefaultFolder().id);
        return 0;
    }

    /**
     * Maps the standard base64 alphabet: A-Z to 0-25, a-z to 26-51 (97-71), 0-9 to 52-61 (48+4),
     * '+' to 62 and '/' to 63. For example, 'a' gives 26. Any other character, including '=',
     * throws, which decodeBase64 uses to detect the end.
     */
    private static final int decodeBase64Char(int i)
    {
        if(i >= 65 && i <= 90)
            return i - 65;
        if(i >= 97 && i <= 122)
            return i - 71;
        if(i >= 48 && i <= 57)
            return i + 4;
        if(i == 43)
            return 62;
        if(i == 47)
            return 63;
        else
            throw new RuntimeException();
    }

    /**
     * Decodes groups of four symbols and skips CR and LF between them. A full group gives three
     * bytes. A group cut short by '=' or by the end of input gives one byte less than the symbols
     * read, so "xx==" gives 1 byte and "xxx=" gives 2. An invalid symbol stops decoding the rest
     * of the string.
     */
    public static final ByteBuffer decodeBase64(String s)
    {
        ByteBuffer buffer = new ByteBuffer();
        int i = 0;
        int j = s.length();
        while(i < j) 
        {
            int k = 0;
            int l = 0;
            int i1 = 0;
            int j1 = 0;
            int count = 0;
            try
            {
                char c;
                do
                    c = s.charAt(i++);
                while(c == '\n' || c == '\r');
                k = decodeBase64Char(c);
                count++;
                do
                    c = s.charAt(i++);
                while(c == '\n' || c == '\r');
                l = decodeBase64Char(c);
                count++;
                do
                    c = s.charAt(i++);
                while(c == '\n' || c == '\r');
                i1 = decodeBase64Char(c);
                count++;
                do
                    c = s.charAt(i++);
                while(c == '\n' || c == '\r');
                j1 = decodeBase64Char(c);
                count++;
            }
            catch(Throwable throwable)
            {
                // End of input or padding: the last symbol read does not count.
                count--;
                i = j;
            }
            // When count drops to -1 or 0, as after trailing newlines at the end, no bytes are
            // written.
            if(count > 0)
                buffer.writeByte(k << 2 | l >> 4);
            if(count > 1)
                buffer.writeByte(l << 4 | i1 >> 2);
            if(count > 2)
                buffer.writeByte(i1 << 6 | j1);
        }
        return buffer;
    }

    /**
     * Turns a menu index into a status change for the current account kind. For kind 0, 6 returns
     * 17, 5 disconnects and 0..4 index the status table. For kind 1, 13 returns 17, 12 disconnects
     * and 0..11 index its table. Success returns 4, and other kinds return 0.
     */
    public static final int mapResult(int i)
    {
        ContactListBase account = Registry.getCurrentPage();
        switch(account.kind)
        {
        case 0:
        {
            ContactList channel = (ContactList)account;
            if(i == 6)
                return 17;
            if(i == 5)
            {
                int j = channel.disconnect();
                if(0 != j)
                    return MenuEntry.handleReturn(j);
                else
                    return 4;
            }
            // An index beyond the table throws. For example, 3 sends status 516.
            int k = channel.setStatus((new int[] {
                1, 260, 2, 516, 3
            })[i]);
            if(0 != k)
                return MenuEntry.handleReturn(k);
            else
                return 4;
        }

        case 1:
        {
            ProtocolSession session = (ProtocolSession)account;
            if(i == 13)
                return 17;
            if(i == 12)
            {
                int j = session.disconnect();
                if(0 != j)
                    return MenuEntry.handleReturn(j);
                else
                    return 4;
            }
            int k = session.setStatus((new int[] {
                0, 32, 256, 2, 1, 4, 16, 24576, 20480, 16384, 
                12288, 8193
            })[i]);
            if(0 != k)
                return MenuEntry.handleReturn(k);
            else
                return 4;
        }

        default:
            return 0;
        }
    }

    /**
     * All three queue methods lock the vector in slot 1282 so that concurrent threads see a
     * consistent queue.
     */
    public static final void removeStream(ImageRequest request)
    {
        Vector vector = Registry.getVector(1282);
        synchronized(vector)
        {
            vector.removeElement(request);
        }
    }

    /**
     * Returns the head without removing it, or null when the queue is empty.
     */
    public static final ImageRequest peekStream()
    {
        Vector vector = Registry.getVector(1282);
        synchronized(vector)
        {
            return (ImageRequest)(vector.size() != 0 ? vector.firstElement() : null);
        }
    }

    /**
     * Duplicates are ignored. Priority 3 goes to the tail. Any other priority is placed right
     * after the last priority-1 entry, or at the front if there is none. For example, [p1, p2, p3]
     * plus a new p2 gives [p1, p2new, p2, p3].
     */
    public static final void enqueueStream(ImageRequest request)
    {
        Vector vector = Registry.getVector(1282);
        synchronized(vector)
        {
            if(!vector.contains(request))
            {
                if(request.priority == 3)
                {
                    vector.addElement(request);
                } else
                {
                    // Insert after the last stream of priority 1.
                    int i;
                    for(i = vector.size(); i > 0 && ((ImageRequest)vector.elementAt(i - 1)).priority != 1; i--);
                    vector.insertElementAt(request, i);
                }
            }
        }
    }

    public static final ByteBuffer buildInfoRequest(ProtocolSession session, int i)
    {
        Object request[] = new Object[3];
        // The first two shorts use the default writer. The fields after them are written low byte
        // first, including the session uin and i.
        ByteBuffer buffer = (new ByteBuffer()).writeShort(1).writeShort(16).writeShortLowToHigh(14).writeIntLowToHigh(session.uin).writeShortLowToHigh(2000).writeShortLowToHigh(0).writeShortLowToHigh(1202).writeIntLowToHigh(i);
        // i is stored in the request array as well as in the body, next to tag 7.
        request[0] = Codec.snac(session, 5378, buffer);
        request[1] = boxInt(7);
        request[2] = boxInt(i);
        return session.wrapPacket(request);
    }

    /**
     * Reads the flags at offset 10 before skipping the 16-byte header. Only the exact value 32768
     * skips a further length-prefixed section, so other bits set alongside it disable the skip.
     */
    public static final ByteBuffer readBlockHeader(ByteBuffer buffer)
    {
        int i = buffer.peekShortUnsigned(10);
        buffer.skip(16);
        if(i == 32768)
            buffer.skip(buffer.readShortHighToLow());
        return buffer.trim();
    }

    /**
     * Byte 1 is the kind that newFrame writes after the leading 42.
     */
    public static final boolean isSignoffFrame(ByteBuffer buffer)
    {
        return buffer.peekByteUnsigned(1) == 4;
    }

    public static final boolean isSignonFrame(ByteBuffer buffer)
    {
        return buffer.peekByteUnsigned(1) == 1;
    }

    public static final boolean isSnacFrame(ByteBuffer buffer)
    {
        return buffer.peekByteUnsigned(1) == 2;
    }

    /**
     * Walks id/size/payload blocks from the start and returns a copy of the first payload whose id
     * matches, or null when the walk passes the buffer size.
     */
    public static final byte[] findBlock(ByteBuffer buffer, int i)
    {
        int end = buffer.size;
        int k;
        // Blocks are laid out as: id (2 bytes), size (2 bytes), payload.
        for(int j = 0; j < end; j += k + 4)
        {
            int l = buffer.peekShortUnsigned(j);
            k = buffer.peekShortUnsigned(j + 2);
            if(l == i)
            {
                byte block[] = new byte[k];
                int start = j + 4;
                System.arraycopy(buffer.data, buffer.offset + start, block, 0, block.length);
                return block;
            }
        }

        return null;
    }

    public static final ByteBuffer newFrame(ProtocolSession session, int kind)
    {
        // The 24-bit mask keeps the value non-negative even after flapSequence overflows int, so the
        // frame number stays in 0..32767. If flapSequence was 32767, the incremented 32768 wraps to 0.
        return (new ByteBuffer()).writeByte(42).writeByte(kind).writeShort((++session.flapSequence & 0xffffff) % 32768).writeShort(0);
    }

    /**
     * Reads a row count, then six UTF-16LE strings per row. A count of 0 and any read failure both
     * return null.
     */
    public static final Object[] readStringTable(ByteBuffer buffer)
    {
        try
        {
            int i = buffer.readInt();
            if(i == 0)
                return null;
            Object rows[] = new Object[i];
            for(int j = 0; j < i; j++)
            {
                String row[] = new String[6];
                for(int k = 0; k < 6; k++)
                    row[k] = buffer.readUtf16LeString();

                rows[j] = row;
            }

            return rows;
        }
        catch(Throwable throwable)
        {
            return null;
        }
    }

    /**
     * The own nick and extra are written as a counted pair of UTF-16LE strings, base64-encoded and
     * appended as ASCII after the body. The request array keeps s, value, the group and i with tag
     * 9.
     */
    public static final ByteBuffer buildDeclaration(ContactList channel, int i, String s, String value, String extra, ContactGroup declaration)
    {
        Object request[] = new Object[6];
        ByteBuffer buffer = (new ByteBuffer()).writeInt(i);
        ByteBuffer body = buffer.writeInt(declaration.id).writeAscii(s).writeUtf16Le(value).writeInt(0);
        String strings[] = (new String[] {
            channel.ownNick, extra
        });
        ByteBuffer names = new ByteBuffer();
        names.writeInt(2);
        for(int j = 0; j < 2; j++)
            names.writeUtf16Le(strings[j]);

        request[0] = Codec.createPacket(channel, 4121, body.writeAscii(names.bytesToBase64()).writeInt(0));
        request[1] = boxInt(9);
        request[2] = s;
        request[3] = value;
        request[4] = declaration;
        request[5] = boxInt(i);
        return channel.wrapPacket(request);
    }

    /**
     * Works like dispatchKey but takes the item from slot 1253, and code 40 also pops a screen.
     * For 54 the object must be a ContactEntry, or the cast throws.
     */
    public static final int dispatchKeyInContext(String s, int i)
    {
        Registry.setSelection(null);
        Object obj = Registry.slots[1253];
        if(i == 63 && !((Item)obj).owner.isConnected())
            return MenuEntry.handleReturn(239);
        if(i == 54 || i == 40 || i == 63 || i == 85)
            MenuEntry.popScreen();
        if(Registry.getString(575).equals(s))
        {
            int j = ((ContactEntry)obj).requestUpdate();
            if(0 != j)
                return MenuEntry.handleReturn(j);
            else
                return i;
        }
        if(i == 65)
        {
            MenuEntry.popScreen();
            return MenuEntry.goBack();
        }
        if(i == 66)
            Registry.setObject(1207, new ItemAttributes((Item)obj));
        else
        if(i == 54)
        {
            Registry.setSelection(((ContactEntry)obj).owner);
            buildMessage(ImageCache.parseAddressList(((ContactEntry)obj).name), null, null);
        }
        return i;
    }

    /**
     * No calendar minute equals -1, so the next minute check redraws. That check still runs only
     * when the coarse tick in updateClock has changed.
     */
    public static final void resetClock()
    {
        Registry.setInt(1311, -1);
        updateClock();
    }

    /**
     * The value in slot 1385 shifted right by 10 is the tick compared with slot 1313. The calendar
     * is read only when that tick changes, and the text is rebuilt only when the minute differs
     * from slot 1311.
     */
    public static final void updateClock()
    {
        int i = Registry.getInt(1385) >>> 10;
        if(i != Registry.getInt(1313))
        {
            Calendar calendar = Registry.calendar();
            int minute = calendar.get(12);
            if(minute != Registry.getInt(1311))
            {
                // Calendar fields 11 and 12 are hour of day and minute, padded to two digits, so
                // 9:05 becomes "09:05". Its width goes to 1312 and slot 1291 is set to 1.
                String time = Buffers.finish(Buffers.obtain().append(ArrayUtil.twoDigits(calendar.get(11))).append(':').append(ArrayUtil.twoDigits(minute)));
                Registry.setObject(1146, time);
                Registry.setInt(1312, Registry.getItem(0).measureText(time));
                Registry.setInt(1311, minute);
                Registry.setInt(1291, 1);
            }
        }
        Registry.setInt(1313, i);
    }

    /**
     * Needs a current page, else it returns 288. Strings 911, 912 and 913 match by identity: hide
     * the page, store its formatted text in slot 43, or remove it from list 1285 and save that
     * list.
     */
    public static final int handlePageAction(String s)
    {
        Page page = MenuEntry.currentPage;
        if(page == null)
            return MenuEntry.handleReturn(288);
        if(s == Registry.getString(911))
            SplashCanvas.setScreenState(MenuEntry.currentPage, false);
        else
        if(s == Registry.getString(912))
        {
            String text = page.format();
            Registry.setObject(43, text);
        } else
        if(s == Registry.getString(913))
        {
            Vector vector = Registry.getVector(1285);
            vector.removeElement(page);
            LruCache.saveEntries(vector, 226);
        }
        return 0;
    }

    private static final ByteBuffer buildListAdd(ProtocolSession session, Node node, int listType)
    {
        int itemId;
        Object request[] = new Object[5];
        // A new id is drawn for each request and sent along with it; the remove form reuses the
        // caller's index instead.
        ByteBuffer buffer = (new ByteBuffer()).writeCounted(node.name).writeShort(0).writeShort(itemId = session.newItemId()).writeShort(listType).writeShort(0);
        request[0] = Codec.snac(session, 4872, buffer);
        request[1] = boxInt(18);
        request[2] = node;
        request[3] = boxInt(listType);
        request[4] = boxInt(itemId);
        return session.wrapPacket(request);
    }

    /**
     * Reuses the id the node already holds, so no new id is drawn. Tag 19 and the list type travel
     * with the packet.
     */
    private static final ByteBuffer buildListRemove(ProtocolSession session, Node node, int itemId, int listType)
    {
        Object request[] = new Object[4];
        ByteBuffer buffer = (new ByteBuffer()).writeCounted(node.name).writeShort(0).writeShort(itemId).writeShort(listType).writeShort(0);
        request[0] = Codec.snac(session, 4874, buffer);
        request[1] = boxInt(19);
        request[2] = node;
        request[3] = boxInt(listType);
        return session.wrapPacket(request);
    }

    public static final ByteBuffer buildVisibleToggle(ProtocolSession session, Node node)
    {
        // A node with a from-index uses the remove request; otherwise it uses an add request with
        // a new id.
        return node.inVisibleList() ? buildListRemove(session, node, node.visibleId, 2) : buildListAdd(session, node, 2);
    }

    public static final ByteBuffer buildInvisibleToggle(ProtocolSession session, Node node)
    {
        return node.inInvisibleList() ? buildListRemove(session, node, node.invisibleId, 3) : buildListAdd(session, node, 3);
    }

    /**
     * Same toggle as the visible and invisible forms, for list type 14 with the node's ignore id.
     */
    public static final ByteBuffer buildIgnoreToggle(ProtocolSession session, Node node)
    {
        return node.inIgnoreList() ? buildListRemove(session, node, node.ignoreId, 14) : buildListAdd(session, node, 14);
    }

    public static final void openIcqAccountForm()
    {
        ContactListBase account = Registry.getCurrentPage();
        // A locked account shows error 240 and leaves 1337 and 1175 untouched.
        if(account != null && account.isLocked())
        {
            MenuEntry.handleReturn(240);
            return;
        }
        // Both slots are reset first so that, with no account, submitIcqAccountForm sees -1 and fails.
        Registry.setInt(1337, -1);
        Registry.clearSlot(1175);
        if(account != null)
        {
            // A current account must be a ProtocolSession here, or the cast throws.
            Registry.setInt(1337, ((ProtocolSession)account).uin);
            Registry.setObject(1175, account.password);
        }
        ScreenStack.pushAndPlace(ScreenStack.buildFromSpec(2212));
    }

    /**
     * Flushes Buffers before reading the form slots.
     */
    public static final int submitIcqAccountForm()
    {
        Buffers.flush();
        String title = Registry.getStringOrDefault(1175);
        int i = Registry.getInt(1337);
        // Zero or negative ids, including the -1 from openIcqAccountForm, fail with 241.
        if(i <= 0)
            return MenuEntry.handleReturn(241);
        String id = Integer.toString(i);
        ContactListBase account = Registry.getCurrentPage();
        // On success the new session is looked up by its id string and selected.
        int j = MenuEntry.addAccount(1, account, id, title);
        if(0 != j)
        {
            return MenuEntry.handleReturn(j);
        } else
        {
            MenuEntry.selectSession(MenuEntry.findSession(id));
            return 0;
        }
    }

    /**
     * For kind 0 it opens the form with y+159 and y+151. For example, y=2 gives 161 and 153. Kind
     * 1 stores y as the session's xStatus, and y of 0 returns 3 without a form. Other kinds return
     * 0.
     */
    public static final int computeOffset(int y)
    {
        ContactListBase account = Registry.getCurrentPage();
        switch(account.kind)
        {
        case 0:
            return MenuEntry.showXStatusForm(y + 163 - 4, y + 155 - 4, 4);

        case 1:
            ProtocolSession session = (ProtocolSession)account;
            session.xStatus = y;
            if(y == 0)
                return 3;
            else
                return MenuEntry.showXStatusForm(y + 267, y + 118, 3);
        }
        return 0;
    }

    /**
     * Reads record 1 of the named store. Any failure, including a missing store, returns an empty
     * buffer instead of throwing.
     */
    public static final ByteBuffer readRecordStore(String s)
    {
        RecordStore recordstore = null;
        ByteBuffer buffer = new ByteBuffer();
        try
        {
            recordstore = RecordStore.openRecordStore(s, false);
            buffer.writeBytes(recordstore.getRecord(1));
        }
        catch(Throwable throwable) { }
        ArrayUtil.close(recordstore);
        return buffer;
    }

    /**
     * An empty buffer deletes the store, and errors are ignored. Otherwise record 1 is added or
     * overwritten. The buffer is cleared afterwards even when the write failed, but not on the
     * delete path.
     */
    public static final void writeRecordStore(String s, ByteBuffer buffer)
    {
        int i = buffer.size;
        if(i == 0)
        {
            try
            {
                RecordStore.deleteRecordStore(s);
            }
            catch(Throwable throwable) { }
            return;
        }
        RecordStore recordstore = null;
        try
        {
            byte data[] = buffer.data;
            int j = buffer.offset;
            recordstore = RecordStore.openRecordStore(s, true);
            // openRecordStore with true may create the store, and a new store has no record 1 for
            // setRecord, so the first write must add it.
            if(recordstore.getNumRecords() == 0)
                recordstore.addRecord(data, j, i);
            else
                recordstore.setRecord(1, data, j, i);
        }
        catch(Throwable throwable1) { }
        ArrayUtil.close(recordstore);
        buffer.clear();
    }

    /**
     * Splits s at '@' and writes the local part and the domain as separate ASCII fields. Without
     * '@', substring(0, -1) throws. The caller's i becomes the tag in the request array.
     */
    public static final ByteBuffer buildInfoRequest(ContactList channel, String s, int i)
    {
        Object request[] = new Object[2];
        ByteBuffer buffer = (new ByteBuffer()).writeInt(0);
        int j = s.indexOf('@');
        buffer = buffer.writeAscii(s.substring(0, j)).writeInt(1).writeAscii(s.substring(j + 1));
        request[0] = Codec.createPacket(channel, 4137, buffer);
        request[1] = boxInt(i);
        return channel.wrapPacket(request);
    }
}
