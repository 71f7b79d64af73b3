/* Stand-in for the JSR-75 PIM API (see PIM.java). */
package javax.microedition.pim;

public class ContactList extends PIMList {
    ContactList(String file, int mode) {
        super(file, mode);
    }

    public Contact createContact() {
        return new Contact(this);
    }

    public int stringArraySize(int field) {
        return 0;
    }

    public boolean isSupportedArrayElement(int field, int element) {
        return false;
    }
}
