/*
 * Stand-in for libcore's IoUtils.acquireRawFd, which ParcelFileDescriptor.detachFd calls and which
 * fails under Robolectric 4.18.1 (no FileDescriptor.getOwnerId$): it answers the descriptor's
 * number, drops Java's cleanup of it and leaves the FileDescriptor at -1, so the caller owns the
 * number.
 */
package com.pelvovik.stubs;

import libcore.io.IoUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIoUtils;

import java.io.FileDescriptor;
import java.lang.reflect.Method;

@Implements(value = IoUtils.class, isInAndroidSdk = false)
public class ShadowDetachIoUtils extends ShadowIoUtils {

    @Implementation
    protected static int acquireRawFd(FileDescriptor fd) {
        int number = ShadowSocketpairLinux.fdNumber(fd);
        try {
            Method unregisterCleanup = FileDescriptor.class.getDeclaredMethod("unregisterCleanup");
            unregisterCleanup.setAccessible(true);
            unregisterCleanup.invoke(fd);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ShadowSocketpairLinux.setFd(fd, -1);
        return number;
    }
}
