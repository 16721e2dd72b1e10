/*
 * Stand-in for the Xposed API's XposedBridge and hook registry, which no registry serves. Nothing
 * rewrites methods here: findAndHookMethod records the hook, and a host that plays the target app
 * calls {@link #callHooked} where the real method would run, so each hook sees the call.
 */
package de.robv.android.xposed;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class XposedBridge {
    private static final Map<String, List<XC_MethodHook>> HOOKS = new ConcurrentHashMap<>();

    private XposedBridge() {
    }

    public static void log(String text) {
        System.out.println(text);
    }

    public static void log(Throwable t) {
        t.printStackTrace(System.out);
    }

    static void hook(Class<?> cls, String method, XC_MethodHook hook) {
        HOOKS.computeIfAbsent(cls.getName() + "#" + method, k -> new ArrayList<>()).add(hook);
    }

    /** Hooks every overload of cls#method; like findAndHookMethod, hooks are kept by name. */
    public static void hookAllMethods(Class<?> cls, String method, XC_MethodHook hook) {
        hook(cls, method, hook);
    }

    /** Runs the hooks for cls#method around the call that the host makes itself. */
    public static void callHooked(Class<?> cls, String method, Object thiz, Runnable original, Object... args) throws Throwable {
        XC_MethodHook.MethodHookParam p = new XC_MethodHook.MethodHookParam();
        p.thisObject = thiz;
        p.args = args;
        List<XC_MethodHook> hooks = HOOKS.getOrDefault(cls.getName() + "#" + method, new ArrayList<>());
        for (XC_MethodHook h : hooks) h.beforeHookedMethod(p);
        if (original != null) original.run();
        for (XC_MethodHook h : hooks) h.afterHookedMethod(p);
    }
}
