/*
 * Resolves resource ids, classes and the installed package name against the application context.
 */
package com.dallania.config;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppContextUtils {
    /**
     * Resources.getIdentifier returns 0 when no resource of that type and name exists.
     */
    public static int getResourceId(String resourceType, String resourceName, Context context) {
        String packageName = context.getApplicationContext().getPackageName();
        return context.getResources().getIdentifier(resourceName, resourceType, packageName);
    }
    
    /**
     * Tries the class under the app's own package first and then under "com.dallania"; only a
     * failure of the second lookup reaches the caller as ClassNotFoundException.
     */
    public static Class loadClass(String className, Context context) throws ClassNotFoundException {
        Class clazz;
        String packageName = context.getApplicationContext().getPackageName();
        try {
            clazz = Class.forName(packageName + "." + className);
        } catch (ClassNotFoundException e) {
            clazz = Class.forName("com.dallania." + className);
        }
        
        return clazz;
    }
    
    /**
     * Returns "" if the package lookup fails; SecureTokenCipher uses this value in its key
     * material.
     */
    public static String getInstalledPackageName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
