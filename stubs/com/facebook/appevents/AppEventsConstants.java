// Stand-in for the Facebook SDK's com.facebook.appevents.AppEventsConstants (the one event name the
// app logs). No registry serves the library.
package com.facebook.appevents;

public class AppEventsConstants {

    public static final String EVENT_NAME_ACTIVATED_APP = "fb_mobile_activate_app";
}
