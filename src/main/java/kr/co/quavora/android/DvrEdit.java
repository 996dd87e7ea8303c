/*
 * Shows a form for adding or editing one DVR host and returns the result to the activity that
 * started it. The launching intent may carry a "dvrHost" parcel (edit mode) and a "selIndex".
 * Cancel finishes with RESULT_CANCELED. Save checks that all five fields are filled, builds a new
 * DvrHost from the trimmed text, and finishes with RESULT_OK, putting "selIndex" and the new host
 * in the result.
 */
package kr.co.quavora.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class DvrEdit extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.edit);

		final TextView nameText = (TextView) findViewById(R.id.editName);
		final TextView addressText = (TextView) findViewById(R.id.editAddress);
		final TextView portText = (TextView) findViewById(R.id.editPort);
		final TextView idText = (TextView) findViewById(R.id.editId);
		final TextView passText = (TextView) findViewById(R.id.editPass);
		TextView titleText = (TextView) findViewById(R.id.editTitle);

		Intent in = getIntent();
		// Defaults to 0 when absent; the value is returned unchanged in the save result so the
		// caller can match it to its entry.
		final int selIndex = in.getIntExtra("selIndex", 0);
		final DvrHost dvr = in.getParcelableExtra("dvrHost");

		// A missing host means add mode, so the fields keep their layout defaults.
		if (dvr == null) {
			titleText.setText(getString(R.string.str_dvredit_title_add));
		} else {
			titleText.setText(getString(R.string.str_dvredit_title_edit) + dvr.getName());

			nameText.setText(dvr.getName());
			addressText.setText(dvr.getAddress());
			// Concatenating with an empty string turns the int port into text for the field.
			portText.setText("" + dvr.getPort());
			idText.setText(dvr.getLoginId());
			passText.setText(dvr.getPassword());
		}

		Button btnCancelEditDvr = (Button) findViewById(R.id.btnCancelEditDvr);
		btnCancelEditDvr.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent result = new Intent();
				setResult(RESULT_CANCELED, result);
				finish();
			}
		});

		// A single listener is attached to both the OK and Done buttons below, so both save the
		// same way.
		View.OnClickListener saveListener = new Button.OnClickListener() {
			public void onClick(View v) {
				boolean isEmpty = false;
				
				Intent result = new Intent();
				DvrHost dvrNew = new DvrHost();
				
				TextView views[] = { nameText, addressText, portText, idText, passText };

				for ( int i = 0; i < views.length; i++ ) {
					CharSequence tVa = views[i].getText();

					// Any null or whitespace-only field, the password included, blocks the save;
					// the loop stops at the first blank one.
					if (tVa == null || tVa != null && tVa.toString().trim().equals("")) {
						isEmpty = true;
						break;
					}
				}
				
				if (isEmpty) {
					AlertDialog.Builder alert = new AlertDialog.Builder(DvrEdit.this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(dvr == null ? getString(R.string.str_dvredit_save_add) : getString(R.string.str_dvredit_save_edit))
						.setMessage(getString(R.string.str_dvredit_save_alert))
						.setPositiveButton(getString(R.string.str_dvredit_ok), null);
					
					alert.show();

					// Returning here leaves the form open so the user can fill the blank field.
					return;
				}

				dvrNew.setName(nameText.getText().toString().trim());
				dvrNew.setAddress(addressText.getText().toString().trim());

				// Falls back to 7000 when the port text is not an integer, e.g. "70a0" gives 7000,
				// while a number such as "-5" is kept as is.
				int port = 7000;
				
				try {
					port = Integer.parseInt(portText.getText().toString().trim());
				} catch (NumberFormatException e) {
				}

				dvrNew.setPort(port);
				dvrNew.setLoginId(idText.getText().toString().trim());
				dvrNew.setPassword(passText.getText().toString().trim());
				
				if (dvr == null) {
					// -1 marks a new host for the caller; in edit mode the original id is kept.
					dvrNew.setId(-1);
				} else {
					dvrNew.setId(dvr.getId());
				}
				
				result.putExtra("selIndex", selIndex);				
				result.putExtra("dvrHost", dvrNew);
				setResult(RESULT_OK, result);
				finish();
			}
		};

		Button btnOkEditDvr = (Button) findViewById(R.id.btnOkEditDvr);
		btnOkEditDvr.setOnClickListener(saveListener);
		
		Button btnDone = (Button) findViewById(R.id.btnDone);
		btnDone.setOnClickListener(saveListener);
	}
}
