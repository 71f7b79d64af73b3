package unnamed;

/**
 * The ICQ screens that the shared contact-list screens (Contacts) do not have (MenuEntry.run hands
 * over the actions 411..414): a new ICQ account (the go-to-number form 2212 of Constants.openIcqAccountForm
 * and submitIcqAccountForm) and the ICQ user search.
 */
public final class IcqMenu {
  /** Labels of the search form's fields: UIN, nick, first and last name, e-mail, city, keywords. */
  private static final int[] LABELS = {412, 431, 399, 434, 435, 436, 432};
  /** The ICQ session the search form was opened for. */
  private static ProtocolSession owner;

  private IcqMenu() {
  }

  public static int run(int action) {
    // A row of a popup menu (the main menu) closes it first.
    RecordWriter top = ScreenStack.top();
    if (top != null && top.fullScreen) MenuEntry.popScreen();
    switch (action) {
      case 411:
        // Accounts list: a new ICQ account.
        SlotStore.setCurrentPage(null);
        Constants.openIcqAccountForm();
        return 0;
      case 412: {
        // OK of form 2212: the account is added or changed; back to the accounts list.
        int r = Constants.submitIcqAccountForm();
        if (r != 0) return r;
        MenuEntry.popScreen();
        return 123;
      }
      case 413: {
        // Main menu: the search form, for an ICQ account (a connected one first).
        owner = null;
        for (int i = MenuEntry.count() - 1; i >= 0; i--) {
          ContactListBase s = MenuEntry.entryAt(i);
          if (s.kind == 1 && (owner == null || s.isConnected())) owner = (ProtocolSession) s;
        }
        if (owner == null) return MenuEntry.handleReturn(239);
        RecordWriter f = Contacts.form(413, 414);
        for (int i = 0; i < LABELS.length; i++) Contacts.field(f, LABELS[i], SlotStore.getString(901));
        // The UIN row takes digits alone, 10 of them, as the account form's (2212).
        Object[] uin = (Object[]) ((Operation) f.getOps().elementAt(0)).data;
        uin[1] = Constants.boxInt(10);
        uin[2] = Constants.boxInt(2);
        String key = SlotStore.getString(433);
        Operation online = new Operation(2, key).appendCode(26, key, 0, 0);
        online.data = AppController.boxBool(false);
        f.add(online);
        ScreenStack.pushAndPlace(f);
        return 0;
      }
      case 414: {
        // OK of the search form: ProtocolSession.search takes the UIN, or else the other fields
        // (1: online only, when not empty).
        RecordWriter f = ScreenStack.top();
        String[] fields = new String[LABELS.length + 1];
        // A UIN outside 2212's range (10000..2147483647) counts as none.
        int uin = ArrayUtil.parseIndex(Contacts.value(f, 0), 10000, 2147483647, -1);
        fields[0] = uin < 0 ? SlotStore.getString(901) : Integer.toString(uin);
        fields[1] = ((Boolean) ((Operation) f.getOps().elementAt(LABELS.length)).data).booleanValue() ? SlotStore.getString(433) : SlotStore.getString(901);
        for (int i = 1; i < LABELS.length; i++) fields[i + 1] = Contacts.value(f, i);
        int r = owner.search(fields);
        if (r != 0) return MenuEntry.handleReturn(r);
        MenuEntry.popScreen();
        return 0;
      }
      default:
        return 0;
    }
  }
}
