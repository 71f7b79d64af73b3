/*
 * Shows a form that reports a startup failure, with the error's text and the runtime's total and
 * free memory, and closes the application when its one command is pressed. The whole constructor
 * body sits in a catch-all, so no failure while building or showing the form reaches the caller.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import main.Midlet;

public class ErrorScreen implements CommandListener {

	private MIDlet midlet;

	public ErrorScreen(final MIDlet midlet, final Throwable error) {
		try {
			this.midlet = midlet;

			final Form form = new Form("Ошибка");
			form.append("При запуске программы произошла ошибка.\nПри повторении ситуации попробуйте стереть программу и установить ее заново или обратитесь к разработчику.\nДетали ошибки:\n" + error + "\nПамяти всего=" + Runtime.getRuntime().totalMemory() + "\nПамяти свободно=" + Runtime.getRuntime().freeMemory() + "\n");
			// Command type 4 is Command.OK in MIDP; it is the only command, so it is the only way
			// off this screen.
			form.addCommand(new Command("OK", 4, 0));
			form.setCommandListener(this);

			Display.getDisplay(midlet).setCurrent(form);
		} catch (Throwable t) {
		}
	}

	/**
	 * Ignores which command and screen fired and requires the stored MIDlet to be a main.Midlet,
	 * since it is cast to call destroyApp(true).
	 */
	public final void commandAction(final Command command, final Displayable form) {
		((Midlet) this.midlet).destroyApp(true);
	}
}
