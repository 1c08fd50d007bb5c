/*
 * Wraps all HTTP traffic to the configured server and keeps the phone's membership state in the
 * private "ring" preferences. call builds each request from BuildConfig.SERVER plus a path and
 * adds the stored token as a bearer header. It returns a JSONObject in every case where a response
 * arrives, either parsed from the body or built from the status code, and clears the membership
 * when the server answers 401 with not_in_family. hello collects battery, charging state, the
 * stored FCM token and the app version, posts them to /api/hello and caches an ok reply.
 * helloQuietly runs hello on its own thread, and only when a token is stored.
 */
package com.drarerel.ring;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

// All server conversation. Plain HttpURLConnection; no dependency on an HTTP library.
final class Api {

    private Api() {}

    /**
     * Every stored value goes through this one private file: the token, me, fcm, family and
     * helloAt keys.
     */
    static SharedPreferences sp(Context c) {
        return c.getSharedPreferences("ring", Context.MODE_PRIVATE);
    }

    static String token(Context c) { return sp(c).getString("token", ""); }
    /**
     * Membership means only that a non-empty token is stored, so call clearing "token" makes this
     * false.
     */
    static boolean inFamily(Context c) { return !token(c).isEmpty(); }
    static String myId(Context c) { return sp(c).getString("me", ""); }

    // Generic request -> parsed JSON. Returns a JSONObject even on HTTP errors
    // so callers can show an error message.
    static JSONObject call(Context c, String method, String path, JSONObject body) throws Exception {
        // The path is appended as given, so it must start with a slash, as in "/api/hello".
        URL url = new URL(BuildConfig.SERVER + path);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setConnectTimeout(15000);
        con.setReadTimeout(20000);
        con.setRequestMethod(method);
        con.setRequestProperty("content-type", "application/json");
        String t = token(c);
        // Without a stored token the request is sent with no authorization header.
        if (!t.isEmpty()) con.setRequestProperty("authorization", "Bearer " + t);
        if (body != null) {
            con.setDoOutput(true);
            try (OutputStream os = con.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = con.getResponseCode();
        // Status 400 and above read the error stream so the server's JSON error body still reaches
        // the caller; that stream can be null, hence the check below.
        InputStream is = code >= HttpURLConnection.HTTP_BAD_REQUEST
                ? con.getErrorStream() : con.getInputStream();
        String text = "";
        if (is != null) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            // Copies in 8 KB chunks until read yields no bytes, and the finally closes the stream
            // even if a read throws.
            try { for (int n; (n = is.read(chunk)) > 0; ) buf.write(chunk, 0, n); }
            finally { is.close(); }
            text = buf.toString("UTF-8");
        }
        JSONObject json;
        // An empty or non-JSON body, such as an HTML page with status 502, becomes
        // {"ok":false,"error":"http_502"}, so callers always find an ok flag and an error code.
        try { json = new JSONObject(text); }
        catch (Exception e) { json = new JSONObject().put("ok", false).put("error", "http_" + code); }
        // The server no longer knows us as a family member: drop the stored membership.
        if (code == HttpURLConnection.HTTP_UNAUTHORIZED
                && "not_in_family".equals(json.optString("error", ""))
                && !t.isEmpty()) {
            // The cached family snapshot is removed along with the token and id; this runs only
            // when a token was actually sent, so a request made without one never wipes state.
            sp(c).edit().remove("token").remove("me").remove("family").apply();
        }
        return json;
    }

    // ---- battery helpers -------------------------------------------------------

    static int battery(Context c) {
        try {
            // With a null receiver nothing is registered; the call just returns the last sticky
            // battery intent.
            Intent i = c.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (i == null) return -1;
            int level = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // Scales to a percentage, e.g. level 45 on scale 50 gives 90; a missing level gives
            // -1.
            return level < 0 ? -1 : Math.round(level * 100f / scale);
        } catch (Exception e) { return -1; }
    }

    static boolean charging(Context c) {
        try {
            Intent i = c.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            // A full battery counts as charging, so a phone plugged in at 100% reports true.
            int st = i == null ? -1 : i.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            return st == BatteryManager.BATTERY_STATUS_CHARGING
                || st == BatteryManager.BATTERY_STATUS_FULL;
        } catch (Exception e) { return false; }
    }

    // ---- calls -----------------------------------------------------------------

    // Hello sends battery, charging state and the FCM token; a successful answer
    // is cached as the family snapshot together with its time.
    static JSONObject hello(Context c) throws Exception {
        JSONObject body = new JSONObject();
        int b = battery(c);
        // An unknown level is left out of the body rather than sent as -1.
        if (b >= 0) body.put("battery", b);
        body.put("charging", charging(c));
        String fcm = sp(c).getString("fcm", "");
        if (!fcm.isEmpty()) body.put("fcm", fcm);
        body.put("app", BuildConfig.VERSION_NAME);
        JSONObject json = call(c, "POST", "/api/hello", body);
        // Only an ok answer replaces the snapshot and its time; errors keep the previous cache.
        if (json.optBoolean("ok")) {
            sp(c).edit().putString("family", json.toString())
                .putLong("helloAt", System.currentTimeMillis()).apply();
        }
        return json;
    }

    // Fire-and-forget hello in a background thread; all errors are swallowed.
    static void helloQuietly(Context c) {
        // Not in a family means no request at all; the network call runs on a new thread so
        // callers such as receivers are not blocked.
        if (!inFamily(c)) return;
        new Thread(() -> {
            try { hello(c); } catch (Exception ignored) {}
        }, "ring-hello").start();
    }
}
