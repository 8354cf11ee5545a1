/*
 * Static helpers only, never instantiated; the helper reaches the Application through a platform
 * class outside the public SDK, hence reflection.
 */
package com.pelvovik.component;

import android.app.Application;

public final class Utils {

    private Utils() {
    }

    /**
     * The running process's Application, asked of ActivityThread on each call, so nothing needs to
     * set it first.
     */
    public static Application getApp() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            // Failures to find, access or invoke the method all end up here, wrapped.
            throw new IllegalStateException("no running application", e);
        }
    }
}
