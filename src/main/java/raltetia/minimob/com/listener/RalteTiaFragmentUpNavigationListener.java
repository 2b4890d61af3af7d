package raltetia.minimob.com.listener;

/**
 * Optional for a host with a drawer layout: told whether up navigation should show after the
 * offer wall's child back stack changed.
 */
public interface RalteTiaFragmentUpNavigationListener {

    void onRalteTiaFragmentAdded(boolean displayHomeUp);
}
