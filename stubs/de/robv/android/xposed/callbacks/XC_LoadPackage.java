/* Stand-in for the Xposed API's XC_LoadPackage, which no registry serves: what a host hands in. */
package de.robv.android.xposed.callbacks;

public class XC_LoadPackage {
    public static class LoadPackageParam {
        public String packageName;
        public ClassLoader classLoader;
    }
}
