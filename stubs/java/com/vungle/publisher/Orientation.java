/** Stand-in for the Vungle publisher SDK: video orientation. */
package com.vungle.publisher;

public enum Orientation {
    matchVideo
}
