package raltetia.minimob.com.model;

import android.graphics.drawable.Drawable;

/**
 * A loyalty offer: an app the user installed through the wall, with the click id to report when
 * it is opened again.
 */
public class Retention {

    private String mPkgId;
    private String mTitle;
    private String mCredits;
    private String mClickId;
    private Drawable mLogoImage;

    public Retention(String pkgId, String title, String credits, String clickId) {
        mPkgId = pkgId;
        mTitle = title;
        mCredits = credits;
        mClickId = clickId;
    }

    public String getmPkgId() {
        return mPkgId;
    }

    public String getmTitle() {
        return mTitle;
    }

    public String getmCredits() {
        return mCredits;
    }

    public String getmClickId() {
        return mClickId;
    }

    public Drawable getmLogoImage() {
        return mLogoImage;
    }

    public void setmLogoImage(Drawable logoImage) {
        mLogoImage = logoImage;
    }
}
