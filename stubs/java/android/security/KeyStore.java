/*
 * Stand-in for the box's android.security.KeyStore, of which the code uses only the static
 * getApplicationContext().
 */
package android.security;

import android.app.ActivityThread;
import android.content.Context;

public class KeyStore {
    public static Context getApplicationContext() {
        return ActivityThread.currentApplication();
    }
}
