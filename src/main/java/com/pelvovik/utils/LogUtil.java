/*
 * Static logging facade over Android's Log. It drops info, debug, verbose and warning messages
 * unless logging is on, while error messages are always written. One Config object, built when the
 * class loads, holds the switches, and logEnabled reads them on every call. Logging is on when
 * silence is off and either the caller forces it, setLogSwitch turned it on, or the marker file
 * existed at load time. Calls without a tag build one from the calling class and method.
 */
package com.pelvovik.utils;

import android.text.TextUtils;
import android.util.Log;

import com.pelvovik.component.Utils;

import java.io.File;

public final class LogUtil {
    private static final String FILE_SEP = System.getProperty("file.separator");
    private static final String CONFIG_FILE = "/sdcard/iris/.log_config";
    /**
     * Created during class initialization, so Utils.getApp() must already return the application
     * before LogUtil is first used.
     */
    private static final Config CONFIG = new Config();

    public final static class Config {
        private String mDefaultDir;
        private String mDir;
        private String mFilePrefix = "util";
        private String mFileExtension = ".txt";
        private boolean mLogSwitch = false;
        private boolean mLog2ConsoleSwitch = true;
        private String mGlobalTag = "";
        private boolean mTagIsSpace = true;
        private boolean mLogHeadSwitch = true;
        private boolean mLog2FileSwitch = false;
        private boolean mLogBorderSwitch = true;
        private boolean mSingleTagSwitch = true;
        private boolean mEnableSilence = false;
        /**
         * Checked only once, in the constructor, so creating or deleting the marker file later has
         * no effect for the rest of the process.
         */
        private boolean mEnabledByFile;

        private Config() {
            mEnabledByFile = new File(CONFIG_FILE).exists();
            mDefaultDir = Utils.getApp().getFilesDir() + FILE_SEP + "log" + FILE_SEP;
        }

        public final Config setLogSwitch(boolean logSwitch) {
            mLogSwitch = logSwitch;
            return this;
        }

        public final Config setLog2FileSwitch(boolean log2FileSwitch) {
            mLog2FileSwitch = log2FileSwitch;
            return this;
        }

        public final Config setDir(String dir) {
            if (TextUtils.isEmpty(dir)) {
                this.mDir = null;
            } else {
                // Ensures a trailing separator, so "/data/logs" is stored as "/data/logs/"; a null
                // or empty argument clears the directory instead.
                this.mDir = dir.endsWith(FILE_SEP) ? dir : dir + FILE_SEP;
            }
            return this;
        }

        public final Config setDir(File dir) {
            // A null File clears the directory; otherwise a separator is appended to the absolute
            // path.
            this.mDir = dir == null ? null : dir.getAbsolutePath() + FILE_SEP;
            return this;
        }

        public final Config setGlobalTag(String tag) {
            // A null or empty tag resets the global tag to "" and marks it as blank through
            // mTagIsSpace.
            if (TextUtils.isEmpty(tag)) {
                mGlobalTag = "";
                mTagIsSpace = true;
            } else {
                mGlobalTag = tag;
                mTagIsSpace = false;
            }
            return this;
        }
    }

    private LogUtil() {

    }

    public static String genTagFromClsAndMethodName() {
        // Frame 0 is this method, frame 1 the LogUtil wrapper such as d(String), and frame 2 that
        // wrapper's caller. So MainActivity.onCreate calling LogUtil.d("x") is tagged
        // "com.app.MainActivity.onCreate". Calling this method directly names the caller's caller
        // instead.
        StackTraceElement[] elements = new Exception().getStackTrace();
        if (elements.length < 3) {
            return "DefaultTag";
        }
        return elements[2].getClassName() + "." + elements[2].getMethodName();
    }

    public static void i(String msg) {
        if (!logEnabled()) {
            return;
        }

        Log.i(genTagFromClsAndMethodName(), msg);
    }

    public static void i(String tag, String msg) {
        if (!logEnabled()) {
            return;
        }
        Log.i(tag, msg);
    }

    /**
     * Passing true for enableLogcat bypasses the switches and the marker file, but not silence.
     */
    public static void i(String tag, String msg, boolean enableLogcat) {
        if (!logEnabled(enableLogcat)) {
            return;
        }
        Log.i(tag, msg);
    }

    public static void d(String msg) {
        if (!logEnabled()) {
            return;
        }
        Log.d(genTagFromClsAndMethodName(), msg);
    }

    public static void d(String tag, String msg) {
        if (!logEnabled()) {
            return;
        }
        Log.d(tag, msg);
    }

    public static void d(String tag, String msg, boolean enableLogcat) {
        if (!logEnabled(enableLogcat)) {
            return;
        }
        Log.d(tag, msg);
    }

    public static void v(String msg) {
        if (!logEnabled()) {
            return;
        }
        Log.v(genTagFromClsAndMethodName(), msg);
    }

    public static void v(String tag, String msg) {
        if (!logEnabled()) {
            return;
        }
        Log.v(tag, msg);
    }

    public static void v(String tag, String msg, boolean enableLogcat) {
        if (!logEnabled(enableLogcat)) {
            return;
        }
        Log.v(tag, msg);
    }

    public static void w(String msg) {
        if (!logEnabled()) {
            return;
        }
        Log.w(genTagFromClsAndMethodName(), msg);
    }

    public static void w(String tag, String msg) {
        if (!logEnabled()) {
            return;
        }
        Log.w(tag, msg);
    }

    public static void w(String tag, String msg, boolean enableLogcat) {
        if (!logEnabled(enableLogcat)) {
            return;
        }
        Log.w(tag, msg);
    }

    public static Config getConfig() {
        return CONFIG;
    }

    /**
     * Error logging skips logEnabled, so it is written whatever the config says.
     */
    public static void e(String msg) {
        Log.e(genTagFromClsAndMethodName(), msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    private static boolean logEnabled() {
        return logEnabled(false);
    }

    private static boolean logEnabled(boolean enableLogcat) {
        // Silence overrides everything. For example, with the switch off and no marker file, a
        // call passing true still logs unless silence is set.
        return !CONFIG.mEnableSilence && (enableLogcat || CONFIG.mLogSwitch || CONFIG.mEnabledByFile);
    }

}
