package unnamed;

/** Another name of SlotStore. */
public abstract class AppState extends SlotStore {
}
