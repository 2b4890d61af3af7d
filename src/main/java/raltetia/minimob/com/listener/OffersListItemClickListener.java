package raltetia.minimob.com.listener;

/**
 * Told which item of the earn-credits list was tapped; RalteTiaContainerFragment opens the matching
 * screen.
 */
public interface OffersListItemClickListener {

    void onRalteTiaClicked();

    void onDailyRewardsClicked();

    void onLoyaltyRewardsClicked();

    void onMultiLevelClicked();
}
