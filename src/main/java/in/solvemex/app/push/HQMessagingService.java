/*
 * Turns each incoming FCM message into one notification and stores refreshed tokens.
 * onMessageReceived fills fields from the data payload first and then from the notification
 * payload, and adds the url extra to the tap intent only when okUrl accepts it. It uses a
 * big-picture style when download returns a bitmap and big text otherwise. The channel, brand
 * color and sound come from Push.
 */
package in.solvemex.app.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import in.solvemex.app.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Map;

/**
 * FCM push receiver.
 * Shows a rich single notification: big picture + logo icon + subtitle, with
 * a colored small icon and a deep link url; tapping opens MainActivity.
 */
public class HQMessagingService extends FirebaseMessagingService {

    /**
     * 1572864 bytes is 1.5 × 1024 × 1024, checked against both the advertised length and the bytes
     * actually read.
     */
    static final int MAX_IMG = 1572864; // ~1.5MB cap on notification images

    /**
     * Stored under the same preferences key that Push.savedToken reads.
     */
    @Override public void onNewToken(String token) { Push.save(this, token); }

    /**
     * A missing, empty or whitespace-only value becomes null, so later null checks mean "not
     * supplied"; other values come back untrimmed.
     */
    static String pick(Map<String, String> d, String key) {
        String v = d.get(key);
        return (v == null || v.trim().isEmpty()) ? null : v;
    }

    /**
     * Only https on solvemex.in or its subdomains passes; the leading dot makes "shop.solvemex.in"
     * pass but "xsolvemex.in" fail, and a missing host becomes "" and fails.
     */
    static boolean okUrl(String url) {
        try {
            Uri u = Uri.parse(url);
            String host = u.getHost() == null ? "" : u.getHost().toLowerCase(Locale.US);
            return "https".equalsIgnoreCase(u.getScheme())
                    && (host.equals("solvemex.in") || host.endsWith(".solvemex.in"));
        } catch (Exception e) { return false; }
    }

    @Override public void onMessageReceived(RemoteMessage msg) {
        Map<String, String> d = msg.getData();
        String title = pick(d, "title");
        String body = pick(d, "body");
        String url = pick(d, "url");
        String image = pick(d, "image");
        String subtitle = pick(d, "subtitle");

        // Also honor a top-level `notification` payload,
        // only filling fields the data payload left blank.
        RemoteMessage.Notification n = msg.getNotification();
        if (n != null) {
            if (title == null) title = n.getTitle();
            if (body == null) body = n.getBody();
            if (url == null && n.getLink() != null) url = n.getLink().toString();
            if (image == null && n.getImageUrl() != null) image = n.getImageUrl().toString();
        }
        // With neither title nor body nothing is posted; a body alone gets the fixed app title.
        if (title == null && body == null) return;
        if (title == null) title = "H QUIK";
        if (body == null) body = "";

        Push.createChannel(this);
        // Masking the sign bit keeps the id non-negative; ids from different milliseconds differ,
        // so notifications stack instead of replacing one another.
        final int id = (int) (System.currentTimeMillis() & 0x7fffffff);

        // tap -> MainActivity (deep link if url is ours)
        Intent open = new Intent(this, MainActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (url != null && okUrl(url)) open.putExtra("url", url);
        // The request code is the id's low 16 bits; a PendingIntent with the same request code and
        // an equal Intent is reused, and FLAG_UPDATE_CURRENT overwrites its extras.
        PendingIntent pi = PendingIntent.getActivity(this, id & 0xffff, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, Push.CHANNEL)
                : new Notification.Builder(this);
        // getIdentifier returns 0 when the drawable is absent, which selects the platform chat
        // icon.
        int icon = getResources().getIdentifier("ic_stat_solvemex", "drawable", getPackageName());
        b.setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_chat)
         .setColor(Push.BRAND)
         .setContentTitle(title)
         .setContentText(body)
         .setContentIntent(pi)
         .setAutoCancel(true)
         .setShowWhen(true);
        if (subtitle != null) b.setSubText(subtitle);
        Bitmap logo = logo();
        if (logo != null) b.setLargeIcon(logo); // app logo as the large icon

        // Before Android O these settings live on the notification; from O on, the Push channel
        // supplies the same pattern and color.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            b.setPriority(Notification.PRIORITY_HIGH)
             .setSound(Push.soundUri(this))
             .setVibrate(new long[]{0, 180, 120, 180})
             .setLights(Push.BRAND, 800, 2000);
        }
        // A failed or refused download gives null and falls back to expanded text.
        Bitmap pic = image == null ? null : download(image);
        if (pic != null) {
            Notification.BigPictureStyle bp = new Notification.BigPictureStyle()
                    .bigPicture(pic).setSummaryText(body);
            // The cast selects the Bitmap overload of bigLargeIcon.
            bp.bigLargeIcon((Bitmap) null); // hide logo when expanded -> image replaces it
            b.setStyle(bp);
        } else {
            b.setStyle(new Notification.BigTextStyle().bigText(body));
        }
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(id, b.build());
    }

    /** The launcher icon as a bitmap (shown as the large icon). */
    Bitmap logo() {
        try {
            Drawable dr = getPackageManager().getApplicationIcon(getApplicationInfo());
            // A 64dp square, e.g. 128×128 pixels at density 2.0; any failure returns null and no
            // large icon is set.
            int s = (int) (64 * getResources().getDisplayMetrics().density);
            Bitmap bmp = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
            Canvas cvs = new Canvas(bmp);
            dr.setBounds(0, 0, s, s);
            dr.draw(cvs);
            return bmp;
        } catch (Throwable t) { return null; }
    }

    static Bitmap download(String url) {
        HttpURLConnection c = null;
        try {
            URL u = new URL(url);
            if (!"https".equalsIgnoreCase(u.getProtocol())) return null; // TLS only
            c = (HttpURLConnection) u.openConnection();
            c.setConnectTimeout(4000);
            c.setReadTimeout(8000);
            c.setInstanceFollowRedirects(true);
            c.connect();
            // Any status other than 200 gives null.
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            // no redirect off TLS
            if (c.getURL() == null || !"https".equalsIgnoreCase(c.getURL().getProtocol())) return null;
            // reject before downloading when the server advertises an oversized body
            if (c.getContentLengthLong() > MAX_IMG) return null;

            // A missing length reads as -1 and passes the earlier check, leaving the loop's byte
            // cap. The deadline bounds the whole body to 8 s, while the read timeout bounds each
            // single read; it is checked only after a read returns.
            final long deadline = System.currentTimeMillis() + 8000;
            try (InputStream in = c.getInputStream();
                 ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                byte[] buf = new byte[16384];
                int n;
                while ((n = in.read(buf)) != -1) {
                    bos.write(buf, 0, n);
                    if (bos.size() > MAX_IMG) return null;        // byte cap
                    if (System.currentTimeMillis() > deadline) return null; // time cap
                }
                byte[] all = bos.toByteArray();
                // decode bounds only, to compute a safe sample size
                BitmapFactory.Options tiny = new BitmapFactory.Options();
                tiny.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(all, 0, all.length, tiny);
                // Doubles until both sides fit in 1440 px: 4000×3000 goes 1, 2, 4 and decodes to
                // 1000×750. A failed bounds decode leaves -1 sizes, so sample stays 1.
                int sample = 1;
                while (tiny.outWidth / sample > 1440 || tiny.outHeight / sample > 1440) sample *= 2;
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inSampleSize = sample; // downsample to at most ~1440px per side
                return BitmapFactory.decodeByteArray(all, 0, all.length, opts);
            }
        } catch (Throwable t) { return null; }
        finally { if (c != null) c.disconnect(); }
    }
}
