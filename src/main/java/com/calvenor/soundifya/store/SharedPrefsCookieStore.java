/*
 * Holds HTTP cookies in memory, backed by a private SharedPreferences file of JSON strings. The
 * constructor reloads every entry and drops the unreadable and expired ones. After that, each
 * change writes to both the map and the file under the same key. Readers call removeExpired first,
 * so expired cookies are never returned. All public methods are synchronized on the store, and the
 * map and file are only touched under that lock.
 */
package com.calvenor.soundifya.store;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A CookieStore kept in its own SharedPreferences file, so cookies survive a restart of the
 * process. Each cookie is stored with its absolute expiry time and dropped once that has passed;
 * cookies without a max age never expire here.
 */
public class SharedPrefsCookieStore implements CookieStore {
    private static final String PREFS_NAME = "CookiePrefsFile";

    private final SharedPreferences cookiePrefs;
    private final Map<String, StoredCookie> cookies = new HashMap<>();

    public SharedPrefsCookieStore(Context context) {
        // Entries are rebuilt one by one; removals are collected in a single editor and applied
        // once at the end.
        cookiePrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = cookiePrefs.edit();
        for (Map.Entry<String, ?> entry : cookiePrefs.getAll().entrySet()) {
            // An entry that fails to parse decodes to null and is removed here, including one
            // written as an empty string by encode.
            StoredCookie stored = decode(String.valueOf(entry.getValue()));
            if (stored == null || stored.hasExpired()) {
                editor.remove(entry.getKey());
            } else {
                cookies.put(entry.getKey(), stored);
            }
        }
        editor.apply();
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        URI owner = ownerOf(uri);
        // The key uses only the owner's host, so an http and an https owner on the same host share
        // one entry.
        String key = keyOf(owner, cookie);
        // A max age of 0 is the server deleting the cookie.
        if (cookie.getMaxAge() == 0) {
            if (cookies.remove(key) != null) {
                cookiePrefs.edit().remove(key).apply();
            }
            return;
        }
        // A negative max age is stored as -1, meaning no expiry. A max age of 3600 set at time t
        // is stored as t + 3,600,000 ms.
        long expiresAt = cookie.getMaxAge() < 0 ? -1 : System.currentTimeMillis() + cookie.getMaxAge() * 1000L;
        StoredCookie stored = new StoredCookie(owner, cookie, expiresAt);
        cookies.put(key, stored);
        // apply writes asynchronously; the in-memory map is already current, so reads see the
        // change at once.
        cookiePrefs.edit().putString(key, encode(stored)).apply();
    }

    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        removeExpired();
        List<HttpCookie> result = new ArrayList<>();
        // A uri without a host matches nothing.
        String host = uri.getHost();
        if (host == null) {
            return result;
        }
        for (StoredCookie stored : cookies.values()) {
            String domain = stored.cookie.getDomain();
            // With a domain, matching follows domainMatches. Without one, the cookie goes back
            // only to the exact host that set it.
            boolean matches = domain != null ? domainMatches(domain, host)
                    : stored.uri != null && host.equalsIgnoreCase(stored.uri.getHost());
            if (matches) {
                result.add(stored.cookie);
            }
        }
        return result;
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        removeExpired();
        List<HttpCookie> result = new ArrayList<>();
        for (StoredCookie stored : cookies.values()) {
            result.add(stored.cookie);
        }
        return result;
    }

    @Override
    public synchronized List<URI> getURIs() {
        removeExpired();
        List<URI> result = new ArrayList<>();
        for (StoredCookie stored : cookies.values()) {
            // Owners are deduplicated by URI equality, so two cookies from one host yield one
            // entry.
            if (stored.uri != null && !result.contains(stored.uri)) {
                result.add(stored.uri);
            }
        }
        return result;
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        String key = keyOf(ownerOf(uri), cookie);
        if (cookies.remove(key) != null) {
            cookiePrefs.edit().remove(key).apply();
            return true;
        }
        return false;
    }

    @Override
    public synchronized boolean removeAll() {
        // The result reflects the in-memory map; the whole preferences file is cleared either way.
        boolean hadCookies = !cookies.isEmpty();
        cookies.clear();
        cookiePrefs.edit().clear().apply();
        return hadCookies;
    }

    private void removeExpired() {
        // The editor is created lazily, so nothing is written when no cookie has expired.
        SharedPreferences.Editor editor = null;
        Iterator<Map.Entry<String, StoredCookie>> iterator = cookies.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, StoredCookie> entry = iterator.next();
            if (entry.getValue().hasExpired()) {
                iterator.remove();
                if (editor == null) {
                    editor = cookiePrefs.edit();
                }
                editor.remove(entry.getKey());
            }
        }
        if (editor != null) {
            editor.apply();
        }
    }

    /**
     * Cookies are kept per scheme and host of the uri that set them.
     */
    private static URI ownerOf(URI uri) {
        if (uri == null || uri.getHost() == null) {
            return null;
        }
        try {
            return new URI(uri.getScheme() != null ? uri.getScheme() : "http", uri.getHost(), null, null);
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /**
     * One entry per owner, domain, path and name, so a cookie set again replaces the old one.
     */
    private static String keyOf(URI owner, HttpCookie cookie) {
        // Domain and name are lowercased, the path is not. A cookie sid with domain .Example.com
        // and path / from example.com gets the key example.com|.example.com|/|sid.
        return (owner != null ? owner.getHost() : "") + "|"
                + (cookie.getDomain() != null ? cookie.getDomain().toLowerCase(Locale.US) : "") + "|"
                + (cookie.getPath() != null ? cookie.getPath() : "") + "|"
                + cookie.getName().toLowerCase(Locale.US);
    }

    /**
     * ".example.com" and "example.com" both match example.com and its subdomains.
     */
    private static boolean domainMatches(String domain, String host) {
        String bareDomain = (domain.startsWith(".") ? domain.substring(1) : domain).toLowerCase(Locale.US);
        String lowerHost = host.toLowerCase(Locale.US);
        // The "." before bareDomain keeps a plain suffix from matching: badexample.com does not
        // match example.com, but music.example.com does.
        return lowerHost.equals(bareDomain) || lowerHost.endsWith("." + bareDomain);
    }

    private static String encode(StoredCookie stored) {
        try {
            JSONObject json = new JSONObject();
            json.put("uri", stored.uri != null ? stored.uri.toString() : "");
            json.put("name", stored.cookie.getName());
            json.put("value", stored.cookie.getValue());
            json.put("domain", stored.cookie.getDomain() != null ? stored.cookie.getDomain() : "");
            json.put("path", stored.cookie.getPath() != null ? stored.cookie.getPath() : "");
            json.put("secure", stored.cookie.getSecure());
            json.put("version", stored.cookie.getVersion());
            json.put("expiresAt", stored.expiresAt);
            return json.toString();
        } catch (JSONException e) {
            // The empty string is stored as is and then discarded by the constructor on the next
            // load.
            return "";
        }
    }

    private static StoredCookie decode(String text) {
        try {
            JSONObject json = new JSONObject(text);
            HttpCookie cookie = new HttpCookie(json.getString("name"), json.getString("value"));
            // Empty strings stand for a missing domain or path, as written by encode.
            if (!json.getString("domain").equals("")) {
                cookie.setDomain(json.getString("domain"));
            }
            if (!json.getString("path").equals("")) {
                cookie.setPath(json.getString("path"));
            }
            cookie.setSecure(json.getBoolean("secure"));
            cookie.setVersion(json.getInt("version"));
            long expiresAt = json.getLong("expiresAt");
            if (expiresAt > 0) {
                // The max age is rebuilt from the remaining time and floored at 0. An expiry
                // 90,500 ms away gives 90 seconds.
                cookie.setMaxAge(Math.max(0, (expiresAt - System.currentTimeMillis()) / 1000L));
            }
            URI owner = json.getString("uri").equals("") ? null : new URI(json.getString("uri"));
            return new StoredCookie(owner, cookie, expiresAt);
        } catch (JSONException | URISyntaxException | IllegalArgumentException e) {
            // Missing keys, a malformed uri or an illegal cookie name all turn the entry into
            // null.
            return null;
        }
    }

    private static class StoredCookie {
        final URI uri;
        final HttpCookie cookie;
        /**
         * Absolute expiry in milliseconds, or -1 for a cookie without a max age.
         */
        final long expiresAt;

        StoredCookie(URI uri, HttpCookie cookie, long expiresAt) {
            this.uri = uri;
            this.cookie = cookie;
            this.expiresAt = expiresAt;
        }

        boolean hasExpired() {
            // Only a positive expiry can pass, so -1 cookies stay until removed or replaced.
            return expiresAt > 0 && System.currentTimeMillis() >= expiresAt;
        }
    }
}
