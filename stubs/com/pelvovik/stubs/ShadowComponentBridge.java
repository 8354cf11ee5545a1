/*
 * Stand-in for the native library iriscomponent_bridge (the platform's XR runtime), which is not
 * here: a Robolectric shadow of componentbridge.ComponentBridge whose natives record their calls
 * in ShadowXRNativeHandler's record.
 */
package com.pelvovik.stubs;

import com.pelvovik.componentbridge.ComponentBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

@Implements(ComponentBridge.class)
public class ShadowComponentBridge {

    /** Answers 0 when the main's library file exists, else -1, as a failed load would. */
    @Implementation
    protected int nativeXRMain(String path) {
        ShadowXRNativeHandler.record("nativeXRMain", path);
        return new File(path).exists() ? 0 : -1;
    }

    @Implementation
    protected int nativeXRExit() {
        ShadowXRNativeHandler.record("nativeXRExit");
        return 0;
    }
}
