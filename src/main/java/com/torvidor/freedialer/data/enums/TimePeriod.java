package com.torvidor.freedialer.data.enums;

/**
 * Calendar day of a call relative to now; the name is stored as the call's period tag.
 */
public enum TimePeriod {
    TODAY,
    YESTERDAY,
    OLDER
}
