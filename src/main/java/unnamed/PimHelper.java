/*
 * Static helpers: createInstance builds a throwaway instance whose constructor allocates
 * collections it does not keep, and closePimList closes a PIM list and swallows any Throwable.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.pim.PIMList;

public final class PimHelper {
	private PimHelper() {
		new Vector();
		new Hashtable();
		new Hashtable();
	}

	public static final void createInstance() {
		new PimHelper();
	}

	public static final void closePimList() {
		try {
			PIMList list = null;
			list.close();
		} catch (Throwable ignored) {
		}
	}
}
