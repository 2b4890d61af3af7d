/** Stand-in for the Sinch calling SDK: a client error (type only). */
package com.sinch.android.rtc;

public interface SinchError {
}
