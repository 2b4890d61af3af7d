package com.torvidor.freedialer.data.interfaces;

/**
 * What a recent-calls row asks of a single call or of a day's calls to one number.
 */
public interface CallsInterface {

    boolean isToday();

    boolean isYesterday();

    boolean isOlder();

    String getFormattedDate();

    boolean isIncoming();

    boolean isOutgoing();

    boolean isMissed();
}
