/** Stand-in for the AdColony SDK: a rewarded ad that never loads; show() only reports the attempt finished. */
package com.jirbo.adcolony;

public class AdColonyV4VCAd extends AdColonyAd {

    private AdColonyAdListener mListener;

    public AdColonyV4VCAd(String zoneId) {
    }

    public AdColonyV4VCAd withListener(AdColonyAdListener listener) {
        mListener = listener;
        return this;
    }

    public void show() {
        if (mListener != null) {
            mListener.onAdColonyAdAttemptFinished(this);
        }
    }
}
