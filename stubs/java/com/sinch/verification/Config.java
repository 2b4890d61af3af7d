/** Stand-in for the Sinch verification SDK: configuration; key and context are accepted and unused. */
package com.sinch.verification;

import android.content.Context;

public class Config {

    private Config() {
    }

    public static class Builder {

        public Builder applicationKey(String applicationKey) {
            return this;
        }

        public Builder context(Context context) {
            return this;
        }

        public Config build() {
            return new Config();
        }
    }
}
