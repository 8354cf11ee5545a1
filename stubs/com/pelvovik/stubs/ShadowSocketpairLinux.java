/*
 * Stand-in for Os.socketpair, which is a no-op under Robolectric 4.18.1: a shadow of libcore.io.Linux
 * that gives each of the two FileDescriptors the descriptor of a temp file of its own, kept open.
 * Robolectric's ParcelFileDescriptor.dup copies a seekable file, which a real socket is not.
 */
package com.pelvovik.stubs;

import android.system.ErrnoException;
import android.system.OsConstants;

import libcore.io.Linux;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@Implements(value = Linux.class, isInAndroidSdk = false)
public class ShadowSocketpairLinux extends ShadowLinux {
    private static final List<RandomAccessFile> OPENED = new ArrayList<>();

    @Implementation
    protected void socketpair(int domain, int type, int protocol, FileDescriptor fd1, FileDescriptor fd2)
            throws ErrnoException {
        // Domain, type and protocol are ignored, and the two ends are separate files, so bytes
        // written to one cannot be read from the other, unlike socketpair(2), whose two ends are
        // connected.
        setFd(fd1, openEnd());
        setFd(fd2, openEnd());
    }

    private static int openEnd() throws ErrnoException {
        try {
            File file = File.createTempFile("socketpair", ".end");
            file.deleteOnExit();
            RandomAccessFile end = new RandomAccessFile(file, "rw");
            synchronized (OPENED) {
                OPENED.add(end);
            }
            return fdNumber(end.getFD());
        } catch (IOException e) {
            throw new ErrnoException("socketpair", OsConstants.EMFILE);
        }
    }

    /** The number of a descriptor that Java holds, read from FileDescriptor's own field. */
    static int fdNumber(FileDescriptor fd) {
        try {
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            return field.getInt(fd);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void setFd(FileDescriptor fd, int number) {
        try {
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            field.setInt(fd, number);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
