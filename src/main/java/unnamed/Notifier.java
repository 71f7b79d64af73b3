package unnamed;

import java.util.Vector;

/** Another name of Zone's statics; forwarders only for the members whose names differ. */
public abstract class Notifier extends Zone {
  public static final void showNotice(ContactList cl, int count, String from, String subject) { notifyUser(cl, count, from, subject); }
  public static final void signal(int preset) { applyPreset(preset); }
  public static final void showMessage(String text) { MenuEntry.showMessage(text); }
  public static final void onOk() { MenuEntry.onOk(); }
  public static final void onCancel() { MenuEntry.onCancel(); }
  public static final void show(Operation row) { MenuEntry.popScreen(); Contacts.chosen(row); }
  public static final void showList(Vector list) { pushItem(list); }
}
