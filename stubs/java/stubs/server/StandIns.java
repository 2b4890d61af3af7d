/**
 * Starts the four stand-in servers (account, shop, offer wall, install pixel) once per JVM and
 * points the app's settings (system properties freedialer.server, freedialer.shop,
 * freedialer.offerwall, freedialer.pixel) at them.
 */
package stubs.server;

public class StandIns {

    private static StandIns sInstance;

    public final AccountServer account;
    public final ShopServer shop;
    public final OfferWallServer offerWall;
    public final PixelServer pixel;

    private StandIns() {
        account = new AccountServer();
        shop = new ShopServer(account);
        offerWall = new OfferWallServer(account);
        pixel = new PixelServer();
        System.setProperty("freedialer.server", account.url());
        System.setProperty("freedialer.shop", shop.url());
        System.setProperty("freedialer.offerwall", offerWall.url());
        System.setProperty("freedialer.pixel", pixel.url());
    }

    public static synchronized StandIns start() {
        if (sInstance == null) {
            sInstance = new StandIns();
        }
        return sInstance;
    }

    public void resetAll() {
        account.reset();
        shop.reset();
        offerWall.reset();
        pixel.reset();
    }
}
