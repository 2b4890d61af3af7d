package raltetia.minimob.com.listener;

import raltetia.minimob.com.model.Retention;

/**
 * Told when a loyalty app row is tapped.
 */
public interface OnRetentionItemClickedListener {

    void OnRetentionItemClicked(Retention retention);
}
