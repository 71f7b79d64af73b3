/*
 * Opens a text box to edit one value of an Operation row and writes the result back. The row's
 * data array holds the text, the maximum length, an int and a string passed to showTextBox, and a
 * label or icon. On confirm, the row is rebuilt and the screen is laid out again.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public final class TextBoxListener implements CommandListener {
	private RecordWriter screen;
	private Operation item;

	public TextBoxListener(RecordWriter screen, Operation item) {
		this.screen = screen;
		String text = (String) ((Object[]) (this.item = item).data)[0];
		int maxLength = ((Integer) ((Object[]) item.data)[1]).intValue();

		// Longer text is cut to the limit first; 12 characters with a limit of 10 keep the first
		// 10.
		if (text.length() > maxLength) {
			text = text.substring(0, maxLength);
		}

		LruCache.showTextBox(SlotStore.getString(901), text, maxLength, ((Integer) ((Object[]) item.data)[2]).intValue(),
				(String) ((Object[]) item.data)[3], 920, 923, this);
	}

	public final void commandAction(Command command, Displayable displayable) {
		// Only a priority-0 command applies the edit; unchanged text leaves the row alone.
		if (command.getPriority() == 0) {
			String string = ((TextBox) displayable).getString();
			Object[] data;

			data = (Object[]) this.item.data;
			// data[0] keeps the typed text; only what is shown is masked when data[2] is 65536
			// (a password).
			if (!string.equals(data[0])) {
				data[0] = string;
				// Empty text becomes null, so the row is marked empty instead of a value being
				// shown.
				String value = (string = (((Integer) data[2]).intValue() == 65536 ? ArrayUtil.maskPassword(string) : string))
						.length() == 0 ? null : string;
				this.item.reset();
				if (data[4] instanceof String) {
					this.item.setLabel(ArrayUtil.normalize((String) data[4]));
				} else {
					this.item.setIcon(((Integer) data[4]).intValue());
				}

				if (value != null) {
					this.item.appendText(value, 1, 7);
				} else {
					this.item.markEmpty();
				}

				this.screen.relayout();
			}
		}

		// Runs for every command, so cancelling also returns to the root form.
		SlotStore.setRootObject(SlotStore.getRootForm());
	}
}
