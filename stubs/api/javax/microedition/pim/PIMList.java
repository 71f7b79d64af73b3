/* Stand-in for the JSR-75 PIM API (see PIM.java): a list of contacts kept in a text file. */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Vector;

public class PIMList {
    private final String file;
    private final int mode;

    PIMList(String file, int mode) {
        this.file = file;
        this.mode = mode;
    }

    public Enumeration items() throws PIMException {
        if (mode == PIM.WRITE_ONLY) {
            throw new SecurityException("write-only list");
        }
        Vector items = new Vector();
        if (file == null) {
            return items.elements();
        }
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            try {
                for (String line; (line = in.readLine()) != null;) {
                    int semi = line.indexOf(';');
                    if (semi > 0) {
                        items.addElement(new Contact(line.substring(0, semi).trim(), line.substring(semi + 1).split(",")));
                    }
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new PIMException(e.toString());
        }
        return items.elements();
    }

    void append(String line) throws PIMException {
        if (mode == PIM.READ_ONLY || file == null) {
            throw new SecurityException("read-only list");
        }
        try {
            Writer out = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
            out.write(line + "\n");
            out.close();
        } catch (IOException e) {
            throw new PIMException(e.toString());
        }
    }

    public boolean isSupportedField(int field) {
        return field == Contact.TEL || field == Contact.FORMATTED_NAME;
    }

    public void close() throws PIMException {
    }
}
