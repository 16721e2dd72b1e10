package io.github.elvoto.bsbforpiliplus;

import de.robv.android.xposed.XposedBridge;

/** Log lines of the hook, written to the Xposed log under the tag BSBForPiliPlus. */
public final class XLog {
    private static final String TAG = "BSBForPiliPlus: ";

    private XLog() {
    }

    public static void i(String msg) {
        XposedBridge.log(TAG + msg);
    }

    public static void w(String msg) {
        XposedBridge.log(TAG + "W " + msg);
    }

    public static void e(String msg, Throwable t) {
        XposedBridge.log(TAG + "E " + msg);
        XposedBridge.log(t);
    }
}
