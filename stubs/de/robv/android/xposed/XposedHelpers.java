/* Stand-in for the Xposed API's XposedHelpers, which no registry serves: see XposedBridge. */
package de.robv.android.xposed;

public final class XposedHelpers {
    private XposedHelpers() {
    }

    /** The last of parameterTypesAndCallback is the hook; the parameter types are not checked. */
    public static void findAndHookMethod(Class<?> cls, String method, Object... parameterTypesAndCallback) {
        XposedBridge.hook(cls, method, (XC_MethodHook) parameterTypesAndCallback[parameterTypesAndCallback.length - 1]);
    }
}
