package in.solvemex.app.push;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import in.solvemex.app.MainActivity;
import in.solvemex.app.MainActivityTest;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 3 to 6: the service as Android creates it, and what it posts. */
@RunWith(RobolectricTestRunner.class)
public class HQMessagingServiceTest {
    final HQMessagingService svc = Robolectric.buildService(HQMessagingService.class).create().get();
    final NotificationManager nm = svc.getSystemService(NotificationManager.class);

    /** A message as FCM delivers it: data keys as they are, the notification payload under gcm.n.*. */
    static RemoteMessage msg(String... kv) {
        Bundle b = new Bundle();
        for (int i = 0; i < kv.length; i += 2) b.putString(kv[i], kv[i + 1]);
        return new RemoteMessage(b);
    }

    /** Hands the message to the service; the notification it posted, or null. */
    Notification post(RemoteMessage m) {
        nm.cancelAll();
        svc.onMessageReceived(m);
        return shadowOf(nm).getAllNotifications().stream().findFirst().orElse(null);
    }

    static String style(Notification n) { return n.extras.getString(Notification.EXTRA_TEMPLATE); }

    @Test public void newTokenIsSavedAndReadBack() {
        svc.onNewToken("tok-123");
        assertEquals("tok-123", Push.savedToken(RuntimeEnvironment.getApplication()));
    }

    @Test public void dataMessagePostsRichNotification() {
        Notification n = post(msg("title", "Order shipped", "body", "On its way", "subtitle", "Order #7"));
        assertEquals(Push.CHANNEL, n.getChannelId());
        assertEquals("Order shipped", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("On its way", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Order #7", n.extras.getString(Notification.EXTRA_SUB_TEXT));
        assertEquals(Push.BRAND, n.color);
        int icon = svc.getResources().getIdentifier("ic_stat_solvemex", "drawable", "in.solvemex.app");
        assertNotEquals(0, icon);
        assertEquals(icon, n.getSmallIcon().getResId());
        assertNotNull(n.getLargeIcon());
        assertEquals(Notification.BigTextStyle.class.getName(), style(n));
        assertEquals("On its way", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }

    @Test public void notificationPayloadFillsOnlyBlanksAndTitleOrBodyIsNeeded() {
        Notification n = post(msg("title", "Data title", "body", " ", "gcm.n.e", "1",
                "gcm.n.title", "Payload title", "gcm.n.body", "Payload body"));
        assertEquals("Data title", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Payload body", n.extras.getString(Notification.EXTRA_TEXT));

        assertNull(post(msg("url", "https://solvemex.in/", "subtitle", "no title, no body")));
        n = post(msg("body", "Only a body"));
        assertEquals("H QUIK", n.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test public void imageOverHttpsIsShownElseBigText() throws Exception {
        char[] pw = "hquik-test".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("src/test/resources/localhost.p12")) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

        ByteArrayOutputStream png = new ByteArrayOutputStream(); // 3000 x 40 px
        ImageIO.write(new BufferedImage(3000, 40, BufferedImage.TYPE_INT_ARGB), "png", png);
        HttpsServer srv = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        srv.setHttpsConfigurator(new HttpsConfigurator(tls));
        HttpHandler pic = x -> {
            x.sendResponseHeaders(200, png.size());
            try (OutputStream o = x.getResponseBody()) { png.writeTo(o); }
        };
        srv.createContext("/pic.png", pic);
        srv.createContext("/big.png", x -> { // chunked: no length is advertised
            x.sendResponseHeaders(200, 0);
            try (OutputStream o = x.getResponseBody()) { o.write(new byte[HQMessagingService.MAX_IMG + 1]); }
            catch (Exception ignored) {} // the client hangs up once over the cap
        });
        HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        plain.createContext("/pic.png", pic);
        srv.start();
        plain.start();
        try {
            String base = "https://127.0.0.1:" + srv.getAddress().getPort();
            Notification n = post(msg("title", "Sale", "body", "50% off", "image", base + "/pic.png"));
            assertEquals(Notification.BigPictureStyle.class.getName(), style(n));
            assertNotNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));
            assertEquals("50% off", n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());

            // halved until at most 1440 px a side
            assertEquals(750, HQMessagingService.download(base + "/pic.png").getWidth());

            assertEquals(Notification.BigTextStyle.class.getName(),
                    style(post(msg("title", "Sale", "body", "x", "image", "http://127.0.0.1:" + plain.getAddress().getPort() + "/pic.png"))));
            assertEquals(Notification.BigTextStyle.class.getName(),
                    style(post(msg("title", "Sale", "body", "x", "image", base + "/big.png"))));
        } finally { srv.stop(0); plain.stop(0); }
    }

    @Test public void tapOpensMainActivityWithOurUrlOnly() throws Exception {
        Notification n = post(msg("title", "Plan", "body", "Renewed", "url", "https://m.solvemex.in/plan"));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("https://m.solvemex.in/plan", open.getStringExtra("url"));
        n.contentIntent.send();
        Application app = RuntimeEnvironment.getApplication();
        Intent started = shadowOf(app).getNextStartedActivity();
        MainActivity a = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        assertEquals("https://m.solvemex.in/plan", shadowOf(MainActivityTest.web(a)).getLastLoadedUrl());

        n = post(msg("title", "Plan", "body", "Renewed", "url", "https://evil.example/plan"));
        assertFalse(shadowOf(n.contentIntent).getSavedIntent().hasExtra("url"));
        assertTrue(HQMessagingService.okUrl("https://solvemex.in/"));
        assertFalse(HQMessagingService.okUrl("https://evilsolvemex.in/"));
        assertFalse(HQMessagingService.okUrl("https://solvemex.in.evil.example/"));
        assertFalse(HQMessagingService.okUrl("http://solvemex.in/"));
        assertFalse(HQMessagingService.okUrl("https:///solvemex.in"));
        assertFalse(HQMessagingService.okUrl("solvemex.in/path"));
    }
}
