package in.solvemex.app;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import in.solvemex.app.push.Push;

/** The app's page in a WebView; a notification's deep link arrives as the `url` extra. */
public class MainActivity extends Activity {
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient()); // pages stay in the app
        // The page reads Push.status() and Push.token() for diagnostics.
        web.addJavascriptInterface(Push.init(this), "Push");
        setContentView(web);
        String url = getIntent().getStringExtra("url");
        web.loadUrl(url != null ? url : "https://solvemex.in/");
    }
}
