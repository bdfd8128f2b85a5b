// Stand-in for the Facebook SDK's com.facebook.appevents.AppEventsLogger. No registry serves the
// library; this stand-in sends no event.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

public class AppEventsLogger {

    /**
     * Both arguments are ignored; the real logger uses them.
     */
    public static AppEventsLogger newLogger(Context context, String applicationId) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
    }

    public void logEvent(String eventName, Bundle parameters) {
    }
}
