/** Stand-in for the Sinch calling SDK: registration credentials callback (type only). */
package com.sinch.android.rtc;

public interface ClientRegistration {
}
