/*
 * Application class built on MultiDexApplication, adding no behaviour of its own.
 */
package de.selletro.callblocker;

import android.support.multidex.MultiDexApplication;

/**
 * Multidex-Support
 */
public class callblocker extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
