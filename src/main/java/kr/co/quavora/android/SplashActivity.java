/*
 * Shows a bare image with no title bar for two seconds, then finishes itself.
 */
package kr.co.quavora.android;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.ImageView;

/**
 * Shows the app image over the DVR list, then finishes itself.
 */
public class SplashActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView, because Android rejects
		// feature requests once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		ImageView image = new ImageView(this);
		image.setImageResource(R.drawable.icon);
		setContentView(image);

		// The Handler is created in onCreate on the main thread, so finish runs on that thread
		// 2000 ms later.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				finish();
			}
		}, 2000);
	}
}
