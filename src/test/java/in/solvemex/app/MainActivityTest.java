package in.solvemex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import in.solvemex.app.push.Push;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/** Job 2: the main screen, its page and Push's diagnostics (a deep link: HQMessagingServiceTest). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @After public void tearDown() { FirebaseApp.clearInstancesForTest(); }

    /** The screen's WebView. */
    public static WebView web(Activity a) {
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test public void firstLaunchLoadsHomeAsksOnceAndShowsPushStatus() throws Exception {
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication(), new FirebaseOptions.Builder()
                .setApplicationId("1:1234567890:android:0123456789abcdef")
                .setApiKey("AIzaSyA-test-key-0123456789abcdefghijkl")
                .setProjectId("hquik-test").setGcmSenderId("1234567890").build());
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("https://solvemex.in/", shadowOf(web(a)).getLastLoadedUrl());
        PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        assertEquals(41, req.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, req.requestedPermissions);
        Push p = (Push) shadowOf(web(a)).getJavascriptInterface("Push");
        // Firebase is on, but with no Play services here the token request fails: the status says so.
        for (int i = 0; i < 200 && p.status().contains("ON"); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Notifications: token nahi mila (FCM Registration failed!)", p.status());
        assertEquals("", p.token());

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(again).getLastRequestedPermission());
    }
}
