/* Stand-in for the JSR-75 PIM API (see PIM.java): a name and its phone numbers. */
package javax.microedition.pim;

import java.util.Vector;

public class Contact implements PIMItem {
    public static final int FORMATTED_NAME = 105;
    public static final int NAME = 106;
    public static final int NICKNAME = 107;
    public static final int TEL = 115;
    public static final int ATTR_HOME = 8;
    public static final int ATTR_MOBILE = 16;
    public static final int ATTR_WORK = 512;

    private final ContactList list;
    private String name;
    private final Vector numbers = new Vector();

    Contact(String name, String[] numbers) {
        this.list = null;
        this.name = name;
        for (int i = 0; i < numbers.length; i++) {
            if (numbers[i].trim().length() > 0) {
                this.numbers.addElement(numbers[i].trim());
            }
        }
    }

    Contact(ContactList list) {
        this.list = list;
    }

    public int countValues(int field) {
        if (field == TEL) {
            return numbers.size();
        }
        return field == FORMATTED_NAME && name != null ? 1 : 0;
    }

    public String getString(int field, int index) {
        if (field == TEL) {
            return (String) numbers.elementAt(index);
        }
        if (field == FORMATTED_NAME && name != null) {
            return name;
        }
        throw new IndexOutOfBoundsException();
    }

    public String[] getStringArray(int field, int index) {
        throw new IndexOutOfBoundsException();
    }

    public void addString(int field, int attributes, String value) {
        if (field == TEL) {
            numbers.addElement(value);
        } else if (field == FORMATTED_NAME) {
            name = value;
        }
    }

    public void addStringArray(int field, int attributes, String[] value) {
        throw new IllegalArgumentException("field " + field);
    }

    public void commit() throws PIMException {
        StringBuffer line = new StringBuffer(name == null ? "" : name).append(';');
        for (int i = 0; i < numbers.size(); i++) {
            line.append(i > 0 ? "," : "").append(numbers.elementAt(i));
        }
        list.append(line.toString());
    }
}
