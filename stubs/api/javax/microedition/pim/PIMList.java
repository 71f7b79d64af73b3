/*
 * Stand-in for the JSR-75 PIM API, which MicroEmulator lacks: only the member the program calls
 * (PimHelper.closePimList). The phone-book importer that would read a list is out of the build.
 */
package javax.microedition.pim;

public class PIMList {
    public void close() throws PIMException {
    }
}
