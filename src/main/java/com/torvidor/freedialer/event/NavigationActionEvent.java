package com.torvidor.freedialer.event;

/**
 * Asks the main screen to show a section, e.g. "showOfferwallFragment" or "showStoreFragment".
 */
public class NavigationActionEvent {
    private String mAction;

    public NavigationActionEvent() {
    }

    public String getAction() {
        return mAction;
    }

    public void setAction(String action) {
        mAction = action;
    }
}
