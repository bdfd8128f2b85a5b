/*
 * Each check asks ConnectivityManager afresh for the active network and reads its NetworkInfo, so
 * every answer reflects the moment of the call and nothing is cached. With no active network,
 * getActiveNetworkInfo returns null, which every check turns into false.
 */
package com.calvenor.soundifya.metadata;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Connection checks on the active network of ConnectivityManager.
 */
public class NetworkUtils {

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // Requires connected, not just connecting: a network that is still being set up gives
        // false.
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // Only the active network is tested, so a second connection of this type that is not the
        // default one is not seen.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isMobileConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * Wi-Fi and Ethernet count as fast; mobile data counts as fast from 3G (UMTS, EVDO, HSPA)
     * up to LTE and 5G, while GPRS, EDGE, CDMA, 1xRTT and iDEN are slow.
     */
    public static boolean isConnectionFast(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return false;
        }
        // Every path of the inner switch returns, so the mobile case never falls through to the
        // outer default.
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_ETHERNET:
                return true;
            case ConnectivityManager.TYPE_MOBILE:
                switch (info.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_LTE:
                    case TelephonyManager.NETWORK_TYPE_NR:
                        return true;
                    default:
                        // Any subtype not listed, such as NETWORK_TYPE_UNKNOWN, counts as slow.
                        return false;
                }
            default:
                // Other network types, such as Bluetooth or VPN, count as slow.
                return false;
        }
    }
}
