package raltetia.minimob.com.listener;

/**
 * Implemented by the host activity: the offer wall server answered 401, so the host gets a new
 * token and reloads the wall.
 */
public interface RalteTiaAuthListener {

    void onInvalidTokenSent();
}
