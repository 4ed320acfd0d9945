/*
 * Looks up a string resource by name at runtime, returning "" when no such resource exists, and
 * holds the permission request code.
 */
package de.selletro.callblocker;

import android.content.Context;

class Common {

    public static final int REQUEST_CODE_FEATURE_PERMISSIONS = 1239;

    public static String getStringResourceByName(String aString, Context context) {
        String packageName = context.getPackageName();
        int resId = 0;
        try {
            resId = context.getResources().getIdentifier(aString, "string", packageName);
            return context.getString(resId);
        } catch (Exception e) {
            return "";
        }
    }
}
