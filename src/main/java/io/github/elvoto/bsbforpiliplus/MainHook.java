package io.github.elvoto.bsbforpiliplus;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityManager;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

/** Xposed entry (assets/xposed_init): in the target app, hands MediaSession and activities to SkipEngine. */
public final class MainHook implements IXposedHookLoadPackage {
    public static final String TARGET_PKG = "com.example.piliplus";
    /** Accessibility listeners that DecorOverlay asks to build semantics. */
    public static final Set<Object> A11Y_LISTENERS = new CopyOnWriteArraySet<>();
    private static boolean receiverRegistered;

    @Override
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) {
        if (!TARGET_PKG.equals(lpparam.packageName)) return;
        XLog.i("loaded in " + lpparam.packageName);
        XposedHelpers.findAndHookMethod(MediaSession.class, "setMetadata", MediaMetadata.class, new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                SkipEngine.get().onMetadata((MediaSession) param.thisObject, (MediaMetadata) param.args[0]);
            }
        });
        XposedHelpers.findAndHookMethod(MediaSession.class, "setPlaybackState", PlaybackState.class, new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                SkipEngine.get().onPlaybackState((MediaSession) param.thisObject, (PlaybackState) param.args[0]);
            }
        });
        // Every overload: the listeners that the app registers, for DecorOverlay.forceSemantics.
        XposedBridge.hookAllMethods(AccessibilityManager.class, "addAccessibilityStateChangeListener", new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                A11Y_LISTENERS.add(param.args[0]);
            }
        });
        XposedBridge.hookAllMethods(AccessibilityManager.class, "removeAccessibilityStateChangeListener", new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                A11Y_LISTENERS.remove(param.args[0]);
            }
        });
        XposedHelpers.findAndHookMethod(Activity.class, "onCreate", Bundle.class, new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                Activity activity = (Activity) param.thisObject;
                SkipEngine.APP_CONTEXT = activity.getApplicationContext();
                register(activity.getApplicationContext());
                DecorOverlay.attach(activity);
            }
        });
        XposedHelpers.findAndHookMethod(Activity.class, "onResume", new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                foreground(true);
            }
        });
        XposedHelpers.findAndHookMethod(Activity.class, "onPause", new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                foreground(false);
            }
        });
        XposedHelpers.findAndHookMethod(Activity.class, "onDestroy", new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                DecorOverlay.detach((Activity) param.thisObject);
            }
        });
        XposedHelpers.findAndHookMethod(Activity.class, "dispatchKeyEvent", KeyEvent.class, new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                KeyEvent e = (KeyEvent) param.args[0];
                if (e.getAction() != KeyEvent.ACTION_DOWN) return;
                if (e.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) DecorOverlay.nudge(2);
                else if (e.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) DecorOverlay.nudge(-2);
            }
        });
    }

    private static void foreground(boolean fg) {
        SkipEngine.send(new Intent(Prefs.MODULE_PKG + ".FOREGROUND").putExtra("foreground", fg));
    }

    /** The app's forwarded SETTINGS / SKIP_NOW / SKIP_TO; asks for the settings once. */
    private static synchronized void register(Context ctx) {
        if (receiverRegistered) return;
        receiverRegistered = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Prefs.MODULE_PKG + ".SETTINGS_NATIVE");
        filter.addAction(Prefs.MODULE_PKG + ".SKIP_NOW_NATIVE");
        filter.addAction(Prefs.MODULE_PKG + ".SKIP_TO_NATIVE");
        ctx.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = String.valueOf(intent.getAction());
                if (action.endsWith(".SETTINGS_NATIVE")) Prefs.get().applyKv(intent.getStringExtra("kv"));
                else if (action.endsWith(".SKIP_NOW_NATIVE")) SkipEngine.get().skipNow();
                else SkipEngine.get().skipTo(intent.getLongExtra("positionMs", 0L));
            }
        }, filter, Context.RECEIVER_EXPORTED);
        SkipEngine.send(new Intent(Prefs.MODULE_PKG + ".SETTINGS_REQUEST"));
    }
}
