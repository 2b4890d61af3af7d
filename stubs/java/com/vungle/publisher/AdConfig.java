/** Stand-in for the Vungle publisher SDK: ad settings, accepted and unused. */
package com.vungle.publisher;

public class AdConfig {

    public void setSoundEnabled(boolean soundEnabled) {
    }

    public void setOrientation(Orientation orientation) {
    }

    public void setIncentivized(boolean incentivized) {
    }

    public void setIncentivizedUserId(String userId) {
    }
}
