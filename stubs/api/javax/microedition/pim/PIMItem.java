/* Stand-in for the JSR-75 PIM API (see PIM.java). */
package javax.microedition.pim;

public interface PIMItem {
    int countValues(int field);

    String getString(int field, int index);

    String[] getStringArray(int field, int index);

    void addString(int field, int attributes, String value);

    void addStringArray(int field, int attributes, String[] value);

    void commit() throws PIMException;
}
