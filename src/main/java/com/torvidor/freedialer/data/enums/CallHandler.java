package com.torvidor.freedialer.data.enums;

/**
 * Who places the user's calls. Stored by ordinal in PreferencesManager, so keep the order:
 * the first constant is the default.
 */
public enum CallHandler {
    FREEDIALER,
    NATIVE
}
