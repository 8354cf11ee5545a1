/*
 * Checks that XRMain starts the native main with the first path and answers without waiting for
 * it, that it answers -1 for empty or null arguments, and that XRExit returns the native answer.
 */
package com.pelvovik.componentbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvovik.stubs.ShadowXRNativeHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Job 12: running and ending a native main. */
@RunWith(RobolectricTestRunner.class)
public class ComponentBridgeTest {

    @Test
    public void xrMainStartsTheNativeMainOnAThreadAndXrExitAnswersWhatNativeAnswers() throws Exception {
        ComponentBridge bridge = ComponentBridge.getInstance();
        File main = File.createTempFile("libjob12", ".so");

        // Only the first path reaches nativeXRMain; the second argument never appears in the
        // record.
        assertEquals(0, bridge.XRMain(new String[] {main.getPath(), "unused"}));
        assertTrue(ShadowXRNativeHandler.await("nativeXRMain[" + main.getPath() + "]", 5000));
        assertEquals(-1, bridge.XRMain(new String[0]));
        assertEquals(-1, bridge.XRMain(null));

        assertEquals(0, bridge.XRExit());
        assertTrue(ShadowXRNativeHandler.calls().contains("nativeXRExit[]"));
    }
}
