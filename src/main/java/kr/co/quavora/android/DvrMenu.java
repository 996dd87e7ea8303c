/*
 * Shows one DVR host from the "dvrHost" intent extra as its name, "address:port" and login id, and
 * lets the user open a live view of it. The extra must be present, because the labels are filled
 * from it straight away.
 */
package kr.co.quavora.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public final class DvrMenu extends Activity {
	/**
	 * Kept as a field so the live-view click handler can pass the same host on.
	 */
	DvrHost dvrHost;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.menu);

		Intent in = getIntent();

		dvrHost = (DvrHost) in.getParcelableExtra("dvrHost");
		((TextView) findViewById(R.id.dvr_name)).setText(dvrHost.getName());
		((TextView) findViewById(R.id.dvr_addr)).setText(dvrHost.getAddress() + ":" + dvrHost.getPort());
		((TextView) findViewById(R.id.login_id)).setText(dvrHost.getLoginId());
		Button btnLive = (Button) findViewById(R.id.button_live_view);

		btnLive.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent i = new Intent(view.getContext(), DvrLiveView.class);
				i.putExtra("dvrHost", dvrHost);
				// Request code 2 is returned with this activity's result callback.
				startActivityForResult(i, 2);
			}
		});
	}
}
