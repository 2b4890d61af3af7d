/** Stand-in for the Sinch calling SDK: push payload pair (type only). */
package com.sinch.android.rtc;

public interface PushPair {
}
