package unnamed;

/** Another name of Constants. */
public abstract class AppController extends Constants {
}
