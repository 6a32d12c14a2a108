package in.solvemex.app.push;

import android.app.Application;

/** Creates the notification channel and initialises Firebase at app start. */
public class PushApp extends Application {
    public static PushApp app;
    @Override public void onCreate() {
        super.onCreate();
        app = this;
        // Each call is wrapped separately so a push setup failure never stops app startup.
        try { Push.createChannel(this); } catch (Throwable ignored) {}
        try { Push.initApp(this); } catch (Throwable ignored) {}
    }
}
