/*
 * Plain holder of five strings for one tapped offer: app id, click id, referrer, device id and
 * click date. Each field has one getter and one setter, and nothing checks or converts a value, so
 * a field that no setter reached stays null and readers must allow for that.
 */
package raltetia.minimob.com.model;

/**
 * One tapped offer whose redirects reached the Play Store, as stored by RalteTiaDBOperations.
 */
public class ClickedOfferDetails {

    private String mAppid;
    private String mClickid;
    private String mReferrer;
    private String mDeviceid;
    private String mClickdate;

    public String getmAppid() {
        return mAppid;
    }

    public void setmAppid(String appid) {
        mAppid = appid;
    }

    public String getmClickid() {
        return mClickid;
    }

    public void setmClickid(String clickid) {
        mClickid = clickid;
    }

    public String getmReferrer() {
        return mReferrer;
    }

    public void setmReferrer(String referrer) {
        mReferrer = referrer;
    }

    public String getmDeviceid() {
        return mDeviceid;
    }

    public void setmDeviceid(String deviceid) {
        mDeviceid = deviceid;
    }

    public String getmClickdate() {
        return mClickdate;
    }

    public void setmClickdate(String clickdate) {
        mClickdate = clickdate;
    }
}
