package in.solvemex.app.push;

import static org.junit.Assert.*;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.provider.Settings;

import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: the app as Android starts it (PushApp from the manifest). */
@RunWith(RobolectricTestRunner.class)
public class PushAppTest {
    @Test public void startCreatesBothChannelsAndLeavesFirebaseOffWithShippedConfig() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof PushApp);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        NotificationChannel ch = nm.getNotificationChannel("solvemex");
        assertEquals("H QUIK", ch.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, ch.getImportance());
        assertEquals(Uri.parse("android.resource://in.solvemex.app/raw/solvemex_notify"), ch.getSound());
        assertTrue(ch.shouldVibrate());
        assertTrue(ch.shouldShowLights());
        assertEquals(Push.BRAND, ch.getLightColor());
        NotificationChannel alerts = nm.getNotificationChannel("alerts");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, alerts.getImportance());
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, alerts.getSound());
        // The shipped config says enabled false: Firebase stays off.
        assertTrue(FirebaseApp.getApps(app).isEmpty());
        assertFalse(Push.initApp(app));
    }
}
