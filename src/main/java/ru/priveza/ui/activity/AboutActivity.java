/*
 * A deprecated screen that shows an about page in a WebView. It loads a server URL whose query
 * carries the stored access token, the app version name and the user's email. A close button
 * finishes the activity.
 */
package ru.priveza.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import ru.priveza.utils.AndroidUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.App;
import ru.priveza.R;
import ru.priveza.dao.Settings;

@Deprecated
public class AboutActivity extends Activity {
	protected static final Logger logger = LoggerFactory.getLogger("GS");

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);

		// The screen enters from the bottom here and leaves toward the bottom in onPause.
		overridePendingTransition(R.anim.in_from_bottom, R.anim.out_to_top);
		setContentView(R.layout.about);

		WebView wv = (WebView) findViewById(R.id.webView);
		wv.setWebViewClient(new WebViewClient());
		String url = "https://where-now.example/about/m?accessToken="
				+ Settings.getInstance().getAccessToken() + "&version="
				+ AndroidUtils.getAppVersionName(this)+"&email="+App.getUserEmail(this);
		wv.loadUrl(url);

		((ImageButton) findViewById(R.id.closeButton))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});
	}

	@Override
	protected void onPause() {
		overridePendingTransition(R.anim.in_from_top, R.anim.out_to_bottom);
		super.onPause();
	}

}
