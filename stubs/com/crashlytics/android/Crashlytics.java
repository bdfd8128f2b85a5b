// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics, a Fabric kit). No registry serves the
// library; this stand-in reports nothing: keys are dropped and log() writes android.util.Log.
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public static class Builder {

        /**
         * Ignores the core, which the real builder installs in the kit.
         */
        public Builder core(CrashlyticsCore core) {
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics();
        }
    }

    public static void setString(String key, String value) {
    }

    public static void setInt(String key, int value) {
    }

    public static void log(String msg) {
        Log.i("Crashlytics", msg);
    }
}
