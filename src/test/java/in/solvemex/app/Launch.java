package in.solvemex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import in.solvemex.app.push.HQMessagingService;
import in.solvemex.app.push.Push;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start command (README), not part of `mvn test`: starts the app as Android does and prints its
 * screen; given -Dpush.title (and push.body, push.subtitle, push.url, push.image) it hands that
 * message to HQMessagingService as FCM delivers one and prints the notification it posted.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity a = Robolectric.buildActivity(main, launch).setup().get();
        ShadowWebView web = shadowOf(MainActivityTest.web(a));
        Push p = (Push) web.getJavascriptInterface("Push");
        System.out.println("Page: " + web.getLastLoadedUrl() + "\n" + p.status() + "\nToken: '" + p.token() + "'");

        if (System.getProperty("push.title") == null) return;
        Bundle b = new Bundle();
        for (String k : new String[]{"title", "body", "subtitle", "url", "image"}) {
            if (System.getProperty("push." + k) != null) b.putString(k, System.getProperty("push." + k));
        }
        Robolectric.buildService(HQMessagingService.class).create().get().onMessageReceived(new RemoteMessage(b));
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("Notification on channel " + n.getChannelId()
                    + "\n  title: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + "\n  text: " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + "\n  sub-text: " + n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT)
                    + "\n  style: " + n.extras.getString(Notification.EXTRA_TEMPLATE)
                    + "\n  tap opens: " + shadowOf(n.contentIntent).getSavedIntent().getStringExtra("url"));
        }
    }
}
