package raltetia.minimob.com.model;

/**
 * One day of the daily rewards, in day order as the server sends them.
 */
public class DailyReward {

    /** Already claimed. */
    public boolean mConsumed;

    /** Epoch milliseconds from which it can be claimed, or -1 when no time is known. */
    public long mAvailableAt = -1;

    public int mCredits;
}
