package com.flurry.android;

/**
 * Stand-in for the Flurry analytics SDK's session listener (the SDK is not served by any
 * registry). a() runs once a session has started.
 */
public interface b {
    void a();
}
