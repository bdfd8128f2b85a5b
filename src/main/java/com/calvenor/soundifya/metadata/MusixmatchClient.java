/*
 * Fetches a user token on a new thread once per constructor call and stores it for the app. A
 * failure only sets a flag that retryPendingRequest checks, so retrying is up to the caller.
 * signUrl is public, so other requests can be signed the same way. The static context set by the
 * constructor is what lets the static retry and the preference write work; before any instance
 * exists, retry does nothing.
 */
package com.calvenor.soundifya.metadata;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.calvenor.soundifya.GlobalApp;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Gets the Musixmatch user token that the subtitle requests of MetadataFetcher carry. The token
 * goes into GlobalApp.userToken and the "Usertoken" preference; until it arrives userToken stays
 * "". A failed request sets restartPending, and retryPendingRequest sends it again.
 */
public class MusixmatchClient {
    private static final String TOKEN_URL = "https://apic.musixmatch.com/ws/1.1/token.get?app_id=YOUR_APP_ID&format=json";
    private static final String SIGNATURE_SECRET = "YOUR_SIGNATURE_SECRET";
    private static final String SIGNATURE_ALGORITHM = "HmacSHA1";

    /**
     * Set when the last token request failed; cleared when a retry is sent.
     */
    public static boolean restartPending = false;
    /**
     * Holds the application context, so this static field does not keep an activity alive.
     */
    private static Context context;

    public MusixmatchClient(Context context) {
        MusixmatchClient.context = context.getApplicationContext();
        // Subtitle lookups now wait for the token (MetadataFetcher.TokenWaiter) instead of being
        // skipped.
        GlobalApp.checkUserToken = true;
        requestToken();
    }

    /**
     * The requests are signed with HMAC-SHA1, so the client can only work where the platform
     * provides it.
     */
    public static boolean isAvailable() {
        try {
            // Only the lookup matters: Mac.getInstance throws NoSuchAlgorithmException when no
            // provider offers HmacSHA1.
            Mac.getInstance(SIGNATURE_ALGORITHM);
            return true;
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
    }

    public static void retryPendingRequest() {
        if (restartPending && context != null) {
            requestToken();
        }
    }

    private static synchronized void requestToken() {
        // Cleared before the thread starts, so a retry called while a request is still out does
        // not send a second one; a failing request sets the flag again.
        restartPending = false;
        // Android does not allow network calls on the main thread, so each request gets its own
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetchToken();
            }
        }).start();
    }

    private static void fetchToken() {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(signUrl(TOKEN_URL, true));
            connection = (HttpURLConnection) url.openConnection();
            // Allows 20 s each for connecting and for reading; a timeout is an IOException and
            // ends in the retry flag.
            connection.setReadTimeout(20000);
            connection.setConnectTimeout(20000);
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            // A non-200 HTTP status takes the same failure path as a network error.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP error code: " + connection.getResponseCode());
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            reader.close();

            // Expects message.header.status_code and message.body.user_token; a missing object or
            // key throws JSONException, which the catch treats as a failed request.
            JSONObject message = new JSONObject(builder.toString()).getJSONObject("message");
            int statusCode = message.getJSONObject("header").getInt("status_code");
            String token = "";
            if (statusCode == 200) {
                token = message.getJSONObject("body").optString("user_token", "");
            }
            // A status other than 200, or a body with no user_token or an empty one, leaves token
            // empty and counts as a failure, so this method never writes an empty token.
            if (token.equals("")) {
                throw new IOException("no user token, status " + statusCode);
            }

            // Written from the worker thread; apply then saves the preference in the background.
            GlobalApp.userToken = token;
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putString("Usertoken", token);
            editor.apply();
            Log.i("MusixmatchClient", "user token fetched");
        } catch (IOException | JSONException e) {
            Log.i("MusixmatchClient", "token request failed " + e.getMessage());
            restartPending = true;
        } finally {
            // Disconnects on every path, including the throw for a bad HTTP status.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Appends the request signature: Base64 of the HMAC-SHA1 of the url followed by today's date
     * (yyyyMMdd, UTC). hasQuery tells whether the url already has a query string.
     */
    public static String signUrl(String url, boolean hasQuery) {
        try {
            // The date is in UTC, so the signed date changes at UTC midnight, not at local
            // midnight.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Mac mac = Mac.getInstance(SIGNATURE_ALGORITHM);
            mac.init(new SecretKeySpec(SIGNATURE_SECRET.getBytes("UTF-8"), SIGNATURE_ALGORITHM));
            // The digest covers the whole url as passed, query included, plus the date, so the url
            // must not change after it is signed.
            byte[] digest = mac.doFinal((url + dateFormat.format(new Date())).getBytes("UTF-8"));
            // A 20-byte HMAC-SHA1 digest gives 28 Base64 characters, the last one '=' padding;
            // NO_WRAP keeps a line break out of it.
            String signature = Base64.encodeToString(digest, Base64.NO_WRAP);
            // URL encoding turns '+', '/' and '=' into %2B, %2F and %3D, so the signature survives
            // as a query value.
            return url + (hasQuery ? "&" : "?") + "signature=" + URLEncoder.encode(signature, "UTF-8")
                    + "&signature_protocol=sha1";
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            Log.i("MusixmatchClient", "url not signed " + e.getMessage());
            // On failure the caller gets the url back unsigned, without either signature
            // parameter.
            return url;
        }
    }
}
