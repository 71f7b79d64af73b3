/*
 * Edits a TextNode's text in a text box: the constructor opens the box from the record's Object[]
 * data (text, limit, constraints, a string, a type), and commandAction writes an accepted change
 * back and rebuilds the record.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public final class TextEditListener implements CommandListener {
    private Screen screen;
    private TextNode record;

    public TextEditListener( Screen screen, TextNode record ) {
        this.screen = screen;
        this.record = record;
        Object[] data = (Object[]) record.data;
        String text = (String) data[ 0 ];
        int limit = ( (Integer) data[ 1 ] ).intValue();
        // The box cannot hold more than its limit, so the text is cut first; 12 chars with limit
        // 10 opens showing the first 10.
        if ( text.length() > limit ) {
            text = text.substring( 0, limit );
        }
        Messages.showTextBox( Messages.getString( 901 ), text, limit, ( (Integer) data[ 2 ] ).intValue(), (String) data[ 3 ], 920, 923, this );
    }


    public final void commandAction( Command cmd, Displayable dsp ) {
        // Only a priority 0 command saves; any other one just returns to the main screen.
        if ( cmd.getPriority() == 0 ) {
            String txt = ( (TextBox) dsp ).getString();
            Object[] data = (Object[]) record.data;
            if ( !txt.equals( data[ 0 ] ) ) {
                data[ 0 ] = txt;
                // Text from a 65536 (password) box is shown encoded.
                String val = ( (Integer) data[ 2 ] ).intValue() != 65536 ? txt :  Messages.encodeSecret( txt );
                if ( val.length() == 0 ) {
                    val = null;
                }
                // The record is rebuilt from scratch: a String data[4] is resolved to a type, an
                // Integer is used directly, then the text or an empty mark is added.
                record.clear();
                if ( data[ 4 ] instanceof String ) {
                    record.setResolvedType( Messages.resolveType( (String) data[ 4 ] ) );
                }
                else {
                    record.setType( ( (Integer) data[ 4 ] ).intValue() );
                }
                if ( val != null ) {
                    record.addText( val, 1, 7 );
                }
                else {
                    record.markEmpty();
                }
                screen.refresh();
            }
        }
        Messages.showScreen( Messages.mainScreen() );
    }

}
