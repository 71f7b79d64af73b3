/*
 * Stand-in for the JSR-75 PIM API, which MicroEmulator lacks: only the members the program calls.
 * The phone book is a text file named by the system property "pim.contacts", one contact a line:
 * name;number,number,...  Contacts committed by the program are appended to it.
 */
package javax.microedition.pim;

public class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;
    public static final int WRITE_ONLY = 2;

    private static final PIM instance = new PIM();

    public static PIM getInstance() {
        return instance;
    }

    public PIMList openPIMList(int type, int mode) throws PIMException {
        if (type != CONTACT_LIST) {
            throw new PIMException("list type " + type);
        }
        return new ContactList(System.getProperty("pim.contacts"), mode);
    }
}
