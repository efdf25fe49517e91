/*
 * Shows one portal page: the "url" extra in a WebView with JavaScript on, the "title" extra above
 * it, a progress bar while the page loads and a back control that leaves the page.
 */
package asia.jigong.id;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

public class WebActivity extends Activity {

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.web);
        final View progress = findViewById(R.id.progress);
        ((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra("title"));
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        WebView web = findViewById(R.id.web);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            public void onPageStarted(WebView v, String url, Bitmap icon) {
                progress.setVisibility(View.VISIBLE);
            }

            public void onPageFinished(WebView v, String url) {
                progress.setVisibility(View.GONE);
            }
        });
        web.loadUrl(getIntent().getStringExtra("url"));
    }
}
