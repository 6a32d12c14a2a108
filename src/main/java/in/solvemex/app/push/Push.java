/*
 * Configures Firebase from a bundled JSON asset, creates the notification channels and records
 * push status. PushApp calls createChannel and initApp at process start. init, given an Activity,
 * repeats both, asks once for notification permission, fetches the token asynchronously and
 * subscribes to a topic. The token is written by save and read by savedToken in the "solvemex"
 * preferences, and the shared instance's state keeps the latest outcome.
 */
package in.solvemex.app.push;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.webkit.JavascriptInterface;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.InputStream;

import org.json.JSONObject;

/** Firebase setup + the brand notification channel + sound. */
public class Push {
    public static final String CHANNEL = "solvemex";
    /**
     * Opaque ARGB, used as the accent and light color.
     */
    public static final int BRAND = 0xFF033C84;

    Context ctx;
    /**
     * Set true only once Firebase is configured; otherwise state keeps its default text.
     */
    boolean ready = false;
    String state = "Notifications: Firebase me Android app register hona baaki (app ID nahi mila).";
    /**
     * Reused by every init call, so ctx and state reflect the latest Activity and attempt.
     */
    static Push instance;

    /**
     * Sizes the buffer with available() and reads once; a missing asset or empty or invalid JSON
     * yields an empty object, which initApp treats as disabled.
     */
    static JSONObject config(Context ctx) {
        try (InputStream is = ctx.getAssets().open("push-config.json")) {
            byte[] b = new byte[is.available()];
            int n = is.read(b);
            return new JSONObject(new String(b, 0, Math.max(n, 0), "UTF-8"));
        } catch (Exception e) { return new JSONObject(); }
    }

    /** Initialises Firebase from assets/push-config.json unless an app already exists. */
    public static synchronized boolean initApp(Context ctx) {
        Context app = ctx.getApplicationContext();
        // An app created earlier, e.g. by PushApp.onCreate, returns true at once; synchronized
        // stops two callers from both initialising.
        if (!FirebaseApp.getApps(app).isEmpty()) return true;
        JSONObject c = config(app);
        String appId = c.optString("appId", "");
        String apiKey = c.optString("apiKey", "");
        if (!c.optBoolean("enabled", false) || appId.isEmpty() || apiKey.isEmpty()) return false;
        FirebaseOptions opts = new FirebaseOptions.Builder()
                .setApplicationId(appId)
                .setApiKey(apiKey)
                .setProjectId(c.optString("projectId", "your-project-id"))
                .setGcmSenderId(c.optString("senderId", "YOUR_SENDER_ID"))
                .build();
        FirebaseApp.initializeApp(app, opts);
        return true;
    }

    /** Builds channel, initialises Firebase, gets + saves token, subscribes to the topic. */
    public static Object init(Activity act) {
        if (instance == null) instance = new Push();
        Push p = instance;
        p.ctx = act.getApplicationContext();
        createChannel(act);
        try {
            if (!initApp(act)) return p; // not configured -> stays OFF
            p.ready = true;
            p.state = "Notifications: ON (order / payment / plan alerts)";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The flag is saved before asking, so the dialog appears at most once per install
                // even if dismissed; 41 is the request code the Activity receives.
                if (act.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED
                        && !act.getSharedPreferences("solvemex", Context.MODE_PRIVATE).getBoolean("askedPushPerm", false)) {
                    act.getSharedPreferences("solvemex", Context.MODE_PRIVATE).edit().putBoolean("askedPushPerm", true).apply();
                    act.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 41);
                }
            }
            FirebaseMessaging fm = FirebaseMessaging.getInstance();
            // Runs after init has returned; only a failure changes state.
            fm.getToken().addOnCompleteListener(t -> {
                if (t.isSuccessful() && t.getResult() != null) {
                    save(act, t.getResult());
                } else {
                    p.state = "Notifications: token nahi mila ("
                            + (t.getException() == null ? "?" : t.getException().getMessage()) + ")";
                }
            });
            String topic = config(act).optString("topic", "all");
            // A missing topic key means "all"; an explicit empty string skips subscribing.
            if (!topic.isEmpty()) fm.subscribeToTopic(topic);
        } catch (Throwable e) {
            p.state = "Notifications: error " + e.getMessage();
        }
        return p;
    }

    static void save(Context c, String token) {
        c.getSharedPreferences("solvemex", Context.MODE_PRIVATE).edit().putString("push_token", token).apply();
    }

    public static void createChannel(Context c) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel ch = new NotificationChannel(CHANNEL, "H QUIK",
                    NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("H QUIK ki notifications (order, payment, plan, offers)");
            AudioAttributes a = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
            ch.setSound(soundUri(c), a);
            ch.enableVibration(true);
            ch.setVibrationPattern(new long[]{0, 180, 120, 180});
            ch.enableLights(true);
            ch.setLightColor(BRAND);
            ch.setShowBadge(true);
            // Re-creating an existing channel changes only name and description; sound, vibration
            // and lights stay as first set.
            nm.createNotificationChannel(ch);
            // A second channel with the system default sound; messages built in this code post to
            // CHANNEL.
            NotificationChannel b = new NotificationChannel("alerts", "H QUIK (normal tone)",
                    NotificationManager.IMPORTANCE_HIGH);
            b.setDescription("H QUIK notifications, phone ki normal awaaz");
            nm.createNotificationChannel(b);
        } catch (Throwable ignored) {}
    }

    /** URI of the bundled raw/solvemex_notify sound. */
    public static Uri soundUri(Context c) {
        return Uri.parse("android.resource://" + c.getPackageName() + "/raw/solvemex_notify");
    }

    // ---- Diagnostics ----
    @JavascriptInterface public String token() { return ctx == null ? "" : savedToken(ctx); }
    /**
     * Both are callable from JavaScript; token() returns "" until init sets ctx.
     */
    @JavascriptInterface public String status() { return state; }
    public static String savedToken(Context c) {
        return c.getSharedPreferences("solvemex", Context.MODE_PRIVATE).getString("push_token", "");
    }
}
