/*
 * Runs the full-screen viewer for one recorder host, with live and playback modes on one LiveView
 * widget. onCreate reads the host from the intent, builds the OSD/PTZ and color dialogs, and wires
 * buttons that change LiveView fields or call its methods. The OSD and PTZ flags are kept in
 * SharedPreferences. Incoming handler messages drive the connect dialog, the loading of playback
 * info and the panel changes. Two fields gate most controls: progressDialog, non-null while a
 * modal dialog is up, and playbackStatus, which stays at -1 until playback info has loaded.
 */
package kr.co.quavora.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Live and playback screen for one DvrHost. LiveView reports back through the Handler built in
 * onCreate, which is handed to liveView.uiHandler as the last step, and run() lets
 * liveView.connectHost() execute on a worker thread.
 */
public final class DvrLiveView extends Activity implements SeekBar.OnSeekBarChangeListener, Runnable {

	Handler handler;
	SharedPreferences prefs;
	/**
	 * Non-null while a progress dialog is on screen. canOperate() and the search button refuse to
	 * act while it is set, and each dismiss path sets it back to null so later taps work again.
	 */
	private ProgressDialog progressDialog = null;
	DvrHost dvrHost;
	TextView camNameView;
	LiveView liveView = null;
	Toast toast;
	View topPanel = null;
	View bottomPanel = null;
	View helpPanel = null;
	View pbPanel = null;
	View searchPanel = null;
	View miscPanel = null;
	View presetPanel = null;
	CheckBox osdCheckBox;
	CheckBox ptzCheckBox;
	SeekBar brightnessSeekBar;
	SeekBar contrastSeekBar;
	Thread thread;
	AlertDialog modeDialog;
	AlertDialog colorDialog;
	/**
	 * Layout index for multi-view, stepped downward by the split listener and wrapped from below 0
	 * to 2.
	 */
	int splitIndex = 0;
	/**
	 * Set to -1 while no playback info is loaded and to 1 once message 7 reports success. The
	 * search OK and cancel buttons and canOperate() treat any value <= 0 as still loading.
	 */
	int playbackStatus = -1;
	Button presetButton;
	PopupWindow presetPopup;
	/**
	 * Filled in onCreate with 255 entries of the form label-n::n for n = 1..255. The adapter
	 * splits each entry on "::".
	 */
	String presets[];
	
	/**
	 * Handles a tap on a preset row: reads the preset number from the row's tag, stores it in
	 * liveView.pendingPtz and passes it to sendPtzExtra with the fixed arguments 26 and 0.
	 */
	public class PresetItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent,
									View view,
									int position,
									long id) {

			Context ctx = view.getContext();
			Animation a = AnimationUtils.loadAnimation(view.getContext(), android.R.anim.fade_in);
			// A 10 ms fade-in gives brief visual feedback on the tapped row without delaying the
			// command.
			a.setDuration(10);
			view.startAnimation(a);
			// The tag is the part after "::" set in getView. Integer.parseInt depends on it being
			// digits, which holds for every entry that onCreate builds.
			String item = ((TextView)view).getTag().toString();
			Toast.makeText(ctx, getString(R.string.str_dvrliveview_preset_goto) + item, Toast.LENGTH_SHORT).show();
			liveView.pendingPtz = Integer.parseInt(item);
			liveView.sendPtzExtra(26, 0, liveView.pendingPtz);
		}
	}

	/**
	 * Builds each row as a new TextView and ignores convertView. Each entry is split so the
	 * visible text and the preset number travel separately.
	 */
	private ArrayAdapter<String> createPresetAdapter(String[] presets) {
		ArrayAdapter<String> presetAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, presets)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				String presetName = getItem(position);
				// For an entry such as label-12::12, preset[0] is the shown text label-12 and
				// preset[1] is the tag 12.
				String[] preset = presetName.split("::");

				TextView view = new TextView(DvrLiveView.this);

				Rect bounds = new Rect();
				Paint textPaint = view.getPaint();

				// Uses the longest possible label, ending in -255, as a sizing sample. Its
				// measured pixel height in the default paint becomes the row text size, so every
				// row shares one size.
				String textSize = getString(R.string.str_xml_liveview_preset)  + "-" + "255";

				textPaint.getTextBounds(textSize, 0, textSize.length(), bounds);
				int height = bounds.height();

				view.setText(preset[0]);
				view.setTag(preset[1]);
				view.setTextSize(TypedValue.COMPLEX_UNIT_PX, height);
				view.setPadding(10,10,10,10);
				view.setTextColor(Color.WHITE);
				view.setBackgroundColor(Color.rgb(10,95,177));

				return view;
			}
		};
		return presetAdapter;
	}

	/**
	 * Builds the preset popup from the presets field, so presets must be assigned first. Width is
	 * the pixel width of the sample label plus 25, and height is 70% of the display height. For
	 * example, a 1280 px display gives (int)(1280*0.70) = 896.
	 */
	public PopupWindow createPresetPopup() {

		PopupWindow presetPopup = new PopupWindow(this);

		ListView list = new ListView(this);
		list.setAdapter(createPresetAdapter(presets));
		list.setOnItemClickListener(new PresetItemClickListener());
		// Makes the popup focusable so the list inside it can receive focus while shown.
		presetPopup.setFocusable(true);

		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();

		int height = display.getHeight();

		TextView view = new TextView(this);
		Rect bounds = new Rect();
		Paint textPaint = view.getPaint();

		String textSize = getString(R.string.str_xml_liveview_preset)  + "-" + "255";

		textPaint.getTextBounds(textSize, 0, textSize.length(), bounds);
		int width  = bounds.width();

		presetPopup.setWidth(width+25);
		presetPopup.setHeight((int) (height*0.70));
		presetPopup.setContentView(list);

		return presetPopup;
	}

	/**
	 * Returns false, with a loading message, when playback mode is on but playbackStatus is still
	 * <= 0. For example, playbackState 1 and playbackStatus -1 give the message and false. It also
	 * returns false, silently, while the search panel is visible or a progress dialog is up.
	 */
	boolean canOperate() {
		boolean ok = false;
		if((liveView.playbackState > 0) && (playbackStatus <= 0))
			showMessage(getString(R.string.str_dvrliveview_playback_loading_info));
		else if((searchPanel.getVisibility() != View.VISIBLE) && (progressDialog == null))
			ok = true;
		return ok;
	}

	boolean isTopPanelVisible() {
		return topPanel.getVisibility() == View.VISIBLE;
	}

	/**
	 * The top panel is shown in both modes. The lower panel is the playback bar when playbackState
	 * > 0 and the live bar otherwise.
	 */
	void showPanels() {
		topPanel.setVisibility(View.VISIBLE);
		if(liveView.playbackState > 0)
			pbPanel.setVisibility(View.VISIBLE);
		else
			bottomPanel.setVisibility(View.VISIBLE);
	}

	/**
	 * In playback, nothing is hidden while the search panel is visible, so the search UI keeps its
	 * surrounding panels.
	 */
	void hidePanels() {
		if(liveView.playbackState > 0) {
			if(searchPanel.getVisibility() != View.VISIBLE) {
				topPanel.setVisibility(View.INVISIBLE);
				pbPanel.setVisibility(View.INVISIBLE);
			}
		}
		else {
			topPanel.setVisibility(View.INVISIBLE);
			bottomPanel.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Reuses the single Toast built in onCreate, so each message replaces the previous text rather
	 * than creating a new toast. Null is ignored, which covers handler messages whose bundle has
	 * no msg key.
	 */
	void showMessage(String msg) {
		if(msg != null) {
			toast.setText(msg);
			toast.show();			
		}
	}
	
	/**
	 * Acts only when PTZ is on. It clears the mode, persists it under PTZMode and hides the preset
	 * panel. It does not touch the mode button, so callers reset its background themselves.
	 */
	void cancelPtz() {
		if(liveView.ptzMode != 0) {
			liveView.ptzMode = 0;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("PTZMode", liveView.ptzMode);
	        editor.commit();
			showMessage(getString(R.string.str_dvrliveview_ptz_cancel));
			presetPanel.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * requestStopAudio() runs on an AsyncTask thread rather than the UI thread. An IOException is only
	 * logged, and the result is always 0.
	 */
	private class StopAudioTask extends AsyncTask<Integer, Void, Integer> {

		/**
		 * The network stop request runs on the task's background thread. Its outcome does not
		 * affect the returned 0.
		 */
		protected Integer stopAudio(Integer... size) {
			try {
				liveView.netClient.requestStopAudio();
			} catch (IOException e) {
				System.out.println("[NETSVC ETRACE] STOP AU2:" + e);
				e.printStackTrace();
			}
			return 0;
		}

		@Override
		protected Integer doInBackground(Integer... size) {
			return stopAudio(size);
		}

	}
	
	/**
	 * Acts only if live audio is on. The flag is cleared and the stop request is queued before
	 * local playback stops and queued audio is dropped.
	 */
	void cancelAudio() {
		if(liveView.audioEnabled != 0) {
			liveView.audioEnabled = 0;
			new StopAudioTask().execute();
			liveView.audioRunning = false;
			liveView.audioQueue.removeAllElements();
			showMessage(getString(R.string.str_dvrliveview_audio_cancel));			
		}
	}
	
	/**
	 * Maps codes to LiveView calls: 16 plays forward, 32 cycles fast forward, 256 plays backward,
	 * 512 cycles fast rewind and 2 toggles pause. Any other code does nothing. Every command is
	 * first gated by canOperate().
	 */
	void sendPlaybackCommand(int command) {
		if(canOperate() == false)
			return;
		switch(command) {
			case 16:
				liveView.playForward();
				showMessage(getString(R.string.str_dvrliveview_playback_forward));
				break;
			case 32:
				liveView.cycleFastForward();
				showMessage(getString(R.string.str_dvrliveview_playback_fast_forward));
				break;
			case 256:
				liveView.playBackward();
				showMessage(getString(R.string.str_dvrliveview_playback_rewind));
				break;
			case 512:
				liveView.cycleFastRewind();
				showMessage(getString(R.string.str_dvrliveview_playback_fast_rewind));
				break;
			case 2:
				liveView.togglePlaybackPause();
				// displayMode is read after togglePlaybackPause(), so a value of 2 means it has
				// just switched to the paused state.
				if(liveView.displayMode == 2)
					showMessage(getString(R.string.str_dvrliveview_playback_pause));
				else
					showMessage(getString(R.string.str_dvrliveview_playback_unpause));
				break;
		}
	}
	
	/**
	 * Same local cleanup as cancelAudio() for the playback audio flag, but no network stop request
	 * is sent.
	 */
	void cancelPlaybackAudio() {
		if(liveView.playbackAudioOn != 0) {
			liveView.playbackAudioOn = 0;
			liveView.audioRunning = false;
			liveView.audioQueue.removeAllElements();
			showMessage(getString(R.string.str_dvrliveview_audio_cancel));						
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Request storage permissions on Android 6.0+
		requestStoragePermissions();

		// Set the Request Window feature
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Set the Window feature
		this.getWindow().setFlags(
								WindowManager.LayoutParams.FLAG_FULLSCREEN,
								WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Prevent the phone from turning off
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// The layout is set after requestWindowFeature, which Android requires to be called before
		// content is set.
		setContentView(R.layout.live_view);
		
		// Private preferences store holding the ShowOSD and PTZMode ints that are read and written
		// throughout onCreate.
		prefs = getSharedPreferences("DvrClient", Context.MODE_PRIVATE);
	    // Single toast whose placeholder text is always replaced through showMessage() before it
	    // is shown.
	    toast = Toast.makeText(getApplicationContext(), "Message here..", Toast.LENGTH_LONG);

		// Get the intent
		Intent intent = getIntent();

		dvrHost = (DvrHost) intent.getParcelableExtra("dvrHost");
		
		// Without a host the activity reports a cancel result and finishes. The return skips all
		// wiring, so liveView and the handler are never set up.
		if( dvrHost == null ) {

			showMessage(getString(R.string.str_dvrliveview_error_host_info));
			// Set the resulting intent
			Intent resultIntent = new Intent();

			// Finish the activity
			setResult(RESULT_CANCELED, resultIntent);
			finish();
			return;
		}

		camNameView = (TextView) findViewById(R.id.textCam);
		camNameView.setText(dvrHost.getName());

		liveView = (LiveView) findViewById(R.id.live_view);

		topPanel = findViewById(R.id.top_panel);
		bottomPanel = findViewById(R.id.bottom_panel);
		helpPanel = findViewById(R.id.imgHelp);
		pbPanel = findViewById(R.id.pb_pannel);
		searchPanel = findViewById(R.id.search_pannel);
		miscPanel = findViewById(R.id.misc_panel);
		presetPanel = findViewById(R.id.preset_panel);
		
		LayoutInflater inflater = (LayoutInflater) DvrLiveView.this.getSystemService(LAYOUT_INFLATER_SERVICE);		
		View dialogLayout = inflater.inflate( R.layout.osd_dialog, (ViewGroup)findViewById(R.id.layout_root));
		
		osdCheckBox = (CheckBox)dialogLayout.findViewById(R.id.btn_osd);
		ptzCheckBox = (CheckBox)dialogLayout.findViewById(R.id.btn_ptz);
		
		// One builder serves both dialogs. The mode dialog is created first, then the builder's
		// view, title and button are replaced before the color dialog is created.
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setView(dialogLayout);
		dialogBuilder.setTitle("Mode");
		// A null listener means OK only dismisses the dialog. The checkbox listeners have already
		// applied each change.
		dialogBuilder.setPositiveButton("OK", null);
		
		modeDialog = dialogBuilder.create();
		
		dialogLayout = inflater.inflate(R.layout.color_dialog, (ViewGroup)findViewById(R.id.layout_root));
			
		brightnessSeekBar = (SeekBar)dialogLayout.findViewById(R.id.seek_brightness);
		contrastSeekBar = (SeekBar)dialogLayout.findViewById(R.id.seek_contrast);
		// Both seek bars report to this activity's onProgressChanged, which tells them apart by
		// reference.
		brightnessSeekBar.setOnSeekBarChangeListener(this);
		contrastSeekBar.setOnSeekBarChangeListener(this);

		dialogBuilder.setView(dialogLayout);
		dialogBuilder.setTitle(getString(R.string.str_dvrliveview_color_title));
		dialogBuilder.setPositiveButton(getString(R.string.str_dvrliveview_ok), null);
		
		colorDialog = dialogBuilder.create();
	
		// Defaults to 1 (OSD shown) when nothing has been saved yet.
		liveView.showOverlay = prefs.getInt("ShowOSD", 1);
		osdCheckBox.setChecked(liveView.showOverlay != 0);
		
		// Each tap writes the new OSD flag at once, so the choice persists even if the dialog is
		// closed another way.
		osdCheckBox.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick( View v ) {
				if( osdCheckBox.isChecked() ) {
					liveView.showOverlay = 1;
				}
				else {
					liveView.showOverlay = 0;
				}

				SharedPreferences.Editor editor = prefs.edit();
		        editor.putInt("ShowOSD", liveView.showOverlay);
		        editor.commit();
			}
		});
		
		// Defaults to 0 (PTZ off) on first run.
		liveView.ptzMode = prefs.getInt("PTZMode", 0);
		ptzCheckBox.setChecked(liveView.ptzMode != 0);
		
		ptzCheckBox.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick( View v ) {

				// A focusedChannel below 0 means no single channel is focused. The change is
				// refused and nothing is written to preferences.
				if(liveView.focusedChannel < 0) {
					showMessage(getString(R.string.str_dvrliveview_ptz_change_single));
					return;
				}
				
				if( ptzCheckBox.isChecked() ) {
					liveView.ptzMode = 1;
				}
				else {
					liveView.ptzMode = 0;
				}

				SharedPreferences.Editor editor = prefs.edit();
		        editor.putInt("PTZMode", liveView.ptzMode);
		        editor.commit();
		    
			}
		});

		Button button = (Button) findViewById(R.id.btnHQMode);
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no focused channel the tap does nothing. Otherwise toggleHighQuality()
				// returns the new state, which picks the on or off message.
				if( liveView.focusedChannel >= 0) {
					if( liveView.toggleHighQuality() ) {
						showMessage(getString(R.string.str_dvrliveview_hq_on));
					}
					else {
						showMessage(getString(R.string.str_dvrliveview_hq_off));
					}
				}
			}
		});
		
		button = (Button) findViewById(R.id.btnColor);
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if(liveView.focusedChannel < 0) {
					showMessage(getString(R.string.str_dvrliveview_color_change_single));
					return;
				}
				
				// Example: brightness -40 becomes (-40 + 100) / 2 = 30 on the seek bar.
				// onProgressChanged applies the inverse, 2 * 30 - 100 = -40.
				int brightness = liveView.getBrightness();
				int contrast = liveView.getContrast();
				
				// Scale from -100..100 to 0..100
				brightness += 100;
				brightness /= 2;
				contrast += 100;
				contrast /= 2;
				
				brightnessSeekBar.setProgress(brightness);
				contrastSeekBar.setProgress(contrast);
				
				// Setting the progress values above also triggers onProgressChanged, which sends
				// the current values back to LiveView.
				colorDialog.show();
			}
		});
		

		// The PTZ toggle is refused in playback and without a focused channel. When it is allowed,
		// the button background and the preset panel follow the new mode, and the mode is
		// persisted.
		final Button btnmode = (Button) findViewById(R.id.btnMode);
		btnmode.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if(liveView.playbackState > 0) {
					showMessage(getString(R.string.str_dvrliveview_ptz_not_support_playback));
				} else if( liveView.focusedChannel < 0) {
					showMessage(getString(R.string.str_dvrliveview_ptz_change_single));
				} else {

					if( liveView.ptzMode == 0 ) {
						liveView.ptzMode = 1;
						btnmode.setBackgroundResource(R.drawable.btn_mode_toggled);
						showMessage(getString(R.string.str_dvrliveview_ptz_mode_on));
						presetPanel.setVisibility(View.VISIBLE);
					} else {
						liveView.ptzMode = 0;
						btnmode.setBackgroundResource(R.drawable.btn_mode_normal);
						showMessage(getString(R.string.str_dvrliveview_ptz_mode_off));
						presetPanel.setVisibility(View.GONE);
					}

					SharedPreferences.Editor editor = prefs.edit();
			        editor.putInt("PTZMode", liveView.ptzMode);
			        editor.commit();
				}
				
			}
		});

		final Button btnaudio = (Button) findViewById(R.id.btnAudio);
		btnaudio.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Live audio needs audioSupport > 0, live mode and a focused channel. Enabling it
				// starts the focused channel first and only then sets audioEnabled.
				if(liveView.audioSupport <= 0)
					showMessage(getString(R.string.str_dvrliveview_audio_not_support));
				else if(liveView.playbackState > 0) {
					showMessage(getString(R.string.str_dvrliveview_audio_not_support_playback));
				} else if( liveView.focusedChannel < 0) {
					showMessage(getString(R.string.str_dvrliveview_audio_change_single));
				} else {

					if( liveView.audioEnabled == 0 ) {
						liveView.startLiveAudio(liveView.focusedChannel);
						liveView.audioEnabled = 1;
						btnaudio.setBackgroundResource(R.drawable.btn_audio_toggled);
						showMessage(getString(R.string.str_dvrliveview_audio_mode_on));
					} else {
						liveView.stopAudioOutput();
						liveView.audioEnabled = 0;
						btnaudio.setBackgroundResource(R.drawable.btn_audio_normal);
						showMessage(getString(R.string.str_dvrliveview_audio_mode_off));
					}
					
				}
			}
		});


		// togglePause() returning 1 selects the toggled background and the on message. Any other
		// value selects the normal ones. Message 6 can also reset this background.
		final Button btnfreeze = (Button) findViewById(R.id.btnFreeze);
		btnfreeze.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (liveView.togglePause() == 1) {
					btnfreeze.setBackgroundResource(R.drawable.btn_freeze_toggled);
					showMessage(getString(R.string.str_dvrliveview_freeze_mode_on));
				} else {
					btnfreeze.setBackgroundResource(R.drawable.btn_freeze_normal);
					showMessage(getString(R.string.str_dvrliveview_freeze_mode_off));
				}
			}
		});

		// The help overlay is shown by btnHelp and hidden by btnHelpExit. Neither button checks
		// mode or dialog state.
		button = (Button) findViewById(R.id.btnHelp);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick( View v ) {
				helpPanel.setVisibility( View.VISIBLE );
			}
		});

		button = (Button) findViewById(R.id.btnHelpExit);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick( View v ) {
				helpPanel.setVisibility( View.INVISIBLE );
			}
		});
		
		// Shared by the live and playback export buttons. It requires canOperate(), a focused
		// channel and mounted external storage, in that order.
		OnClickListener jpegExportListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(canOperate() == false)
					return;
				if(liveView.focusedChannel < 0)
					showMessage(getString(R.string.str_dvrliveview_save_jpg_change_single));
				else {
					String extstorage = Environment.getExternalStorageState();
					if( extstorage.equals( Environment.MEDIA_MOUNTED ) ) {
						// A true result from saveScreenshot is reported as the file-exists error,
						// and false as success with the folder path.
						if(liveView.saveScreenshot(dvrHost.getName())) {
							showMessage(getString(R.string.str_dvrliveview_save_jpg_msg_error_file_exists));
						} else {
							showMessage(getString(R.string.str_dvrliveview_save_jpg_msg_success) + "/sdcard/Dvr/");
						}
					} else {
						showMessage(getString(R.string.str_dvrliveview_save_jpg_msg_error_unmounted));
					}
				}
			}
		};

		button = (Button) findViewById(R.id.btnJpegExport);
		button.setOnClickListener(jpegExportListener);
		button = (Button) findViewById(R.id.btnJpegExportPB);
		button.setOnClickListener(jpegExportListener);
		
		// Shared by the live and playback split buttons. In playback a nonzero ptzLocked blocks
		// it. Any split change cancels PTZ and resets the mode and freeze button backgrounds.
		OnClickListener splitListener = new OnClickListener() {
			@Override
			public void onClick( View v ) {

				if(canOperate() == false)
					return;				
				
				if((liveView.playbackState > 0) && (liveView.ptzLocked > 0))
					return;
				
				cancelPtz();
				btnmode.setBackgroundResource(R.drawable.btn_mode_normal);
				
				if(liveView.isMultiView() == 1) {
					// Steps downward and wraps: 0 becomes -1 and then 2, 2 becomes 1, and 1
					// becomes 0.
					splitIndex = (splitIndex - 1);
					if(splitIndex < 0)
						splitIndex = 2;
					liveView.setLayout(splitIndex);
					btnfreeze.setBackgroundResource(R.drawable.btn_freeze_normal);
				}
				else {
					// From single view, the request goes back to layout 0 with pendingFocus -1,
					// and splitIndex is reset to match.
					liveView.requestedLayout = 0;
					liveView.pendingFocus = -1;
					splitIndex = 0;
					btnfreeze.setBackgroundResource(R.drawable.btn_freeze_normal);
				}
			}			
		};
		
		Button btnSplit = (Button) findViewById(R.id.btnSplit);
		btnSplit.setOnClickListener(splitListener);

		btnSplit = (Button) findViewById(R.id.btnSplitPB);
		btnSplit.setOnClickListener(splitListener);

		// Done button
		final Button btndone = (Button) findViewById(R.id.btnDone);
		// In playback this returns to live mode: it resets playbackStatus, restores the live
		// panels, unlocks gestures and drops playback audio. In live mode it finishes the activity
		// with a cancel result.
		btndone.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick( View v ) {

				cancelPtz();
				
				btnmode.setBackgroundResource(R.drawable.btn_mode_normal);
				
				if(liveView.playbackState > 0) {
					showMessage(getString(R.string.str_dvrliveview_change_live));
					liveView.exitPlayback();
					playbackStatus = -1;				
					btndone.setBackgroundResource(R.drawable.cell_delete);
					pbPanel.setVisibility(View.INVISIBLE);
					topPanel.setVisibility(View.VISIBLE);
					bottomPanel.setVisibility(View.VISIBLE);
					searchPanel.setVisibility(View.GONE);
					liveView.gesturesLocked = false;
					cancelPlaybackAudio();
				}
				else {
					Intent resultIntent = new Intent();
					setResult(Activity.RESULT_CANCELED, resultIntent);
					finish();
				}
			}
		});

		button = (Button) findViewById(R.id.btnSearch);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick( View v ) {

				// Checks run in order: playback support, the ptzLocked/touchZoomEnabled
				// combination, then an open progress dialog. Any failing check stops the tap.
				if(liveView.playbackSupport <= 0) {
					showMessage(getString(R.string.str_dvrliveview_playback_not_support));
					return;
				} else if((liveView.ptzLocked > 0) && (liveView.touchZoomEnabled <= 0)) {
					showMessage(getString(R.string.str_dvrliveview_hd_playback_change_single));
					return;
				} else if(progressDialog != null)
					return;
				else if( liveView.playbackState == 0 ) {
					// The dialog is stored in progressDialog, so canOperate() and repeated taps
					// stay blocked until a handler message dismisses it.
					progressDialog = ProgressDialog.show(DvrLiveView.this, getString(R.string.str_dvrliveview_popup_title),
												getString(R.string.str_dvrliveview_popup_content_load_playback_info), true);
					cancelPtz();
					btnmode.setBackgroundResource(R.drawable.btn_mode_normal);
					cancelAudio();
					btnaudio.setBackgroundResource(R.drawable.btn_audio_normal);
					// Entering playback starts the info fetch. Message 7 later reports the result,
					// opens the search panel and sets playbackStatus.
					liveView.enterPlayback();
					liveView.fetchPlaybackInfo();
					btndone.setBackgroundResource(R.drawable.btn_live_selector);
					bottomPanel.setVisibility(View.INVISIBLE);
					pbPanel.setVisibility(View.VISIBLE);
					liveView.gesturesLocked = true;
				} else {
					// Once in playback, the button toggles the search panel. Opening it locks
					// gestures and pauses. Closing it unlocks gestures and resumes.
					if( searchPanel.getVisibility() == View.GONE ) {
						liveView.gesturesLocked = true;
						searchPanel.setVisibility( View.VISIBLE );
						liveView.ensurePaused();
					} else {
						liveView.gesturesLocked = false;
						searchPanel.setVisibility( View.GONE );
						liveView.resumePlayback();
					}
				}
			}
		});

		button = (Button) findViewById(R.id.btnCancelSearch);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick( View v ) {
				// Cancel works only after playback info has loaded, and otherwise shows the
				// loading message.
				if(playbackStatus <= 0) {
					showMessage(getString(R.string.str_dvrliveview_playback_loading_info));
				} else {
					liveView.gesturesLocked = false;
					searchPanel.setVisibility( View.GONE );
					liveView.resumePlayback();
					showMessage(getString(R.string.str_dvrliveview_playback_cancel));
				}
			}
		});

		final DatePicker datePicker = (DatePicker)findViewById(R.id.datePicker1);
		final TimePicker timePicker = (TimePicker)findViewById(R.id.timePicker1);

		// Focus is blocked from reaching the pickers' child views.
		datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
		timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);

		// The pickers start at 00:00 in 24-hour form. Message 7 later pre-fills them from the end
		// of the recorded range.
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(0);
		timePicker.setCurrentMinute(0);

		button = (Button) findViewById(R.id.btnOkSearch);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick( View v ) {

				if(playbackStatus <= 0) {
					showMessage(getString(R.string.str_dvrliveview_playback_loading_info));
				} else {
					liveView.gesturesLocked = false;
					searchPanel.setVisibility( View.GONE );

					// Packs the date as the decimal digits YYYYMMDD, adding 1 because DatePicker
					// months start at 0, and the time as HHMMSS with seconds always 00. For
					// example, 14:05 becomes 14*10000 + 5*100 = 140500.
					Date date = Packet.parseDate( datePicker.getYear() * 10000 + (datePicker.getMonth() + 1) * 100 + datePicker.getDayOfMonth(),
												timePicker.getCurrentHour() * 10000 + timePicker.getCurrentMinute() * 100 );

					liveView.seekDate = date;
					// seekDate must be set before refreshDisplay(1) so the refresh uses the chosen
					// start time.
					liveView.refreshDisplay(1);
					java.text.DateFormat dateFormat = android.text.format.DateFormat.getLongDateFormat(DvrLiveView.this);
					java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(DvrLiveView.this);
					String msg = dateFormat.format(date) + " " + timeFormat.format(date);
					msg = getString(R.string.str_dvrliveview_playback_start_at) + msg;
					showMessage(msg);
				}

			}
		});

		button = (Button) findViewById(R.id.btnFastRewind);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick( View v ) {
				sendPlaybackCommand(512);
			}
		});

		final Button btnrewind = (Button) findViewById(R.id.btnRewind);
		btnrewind.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick( View v ) {
				// Driven by the static LiveView.clipState. State 2 moves to 3 and restores the
				// normal background. State 0 starts forward playback through code 16, moves to 1
				// and shows the selected background. Other states ignore the tap. Message 16 also
				// restores the background.
				if(LiveView.clipState == 2) {		// clip status
					System.out.println(">>> [CLIP LOG] CLIP STOP");
					LiveView.clipState = 3;
					btnrewind.setBackgroundResource(R.drawable.btn_rewind_nor);
				}
				else if(LiveView.clipState == 0){	// Enable status
					sendPlaybackCommand(16);
					System.out.println(">>> [CLIP LOG] BTN REWIND BLOCK & CLIP START 3");
					showMessage("Clip Save Start");
					LiveView.clipState = 1;
					btnrewind.setBackgroundResource(R.drawable.btn_rewind_sel);
				}
			}
		});

		button = (Button) findViewById(R.id.btnPause);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick( View v ) {
				sendPlaybackCommand(2);
			}
		});
		button = (Button) findViewById(R.id.btnPlay);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick( View v ) {
				sendPlaybackCommand(16);
			}
		});
		button = (Button) findViewById(R.id.btnFastForward);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick( View v ) {
				sendPlaybackCommand(32);
			}
		});

		final Button btnaudiopb = (Button) findViewById(R.id.btnAudioPB);

		btnaudiopb.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Playback audio has no playbackState check. It needs only audioSupport > 0 and a
				// focused channel.
				if(liveView.audioSupport <= 0)
					showMessage(getString(R.string.str_dvrliveview_audio_not_support));
				else if( liveView.focusedChannel < 0) {
					showMessage(getString(R.string.str_dvrliveview_audio_change_single));
				} else {

					if( liveView.playbackAudioOn == 0 ) {
						// Turning playback audio off only clears the queue and the flag, and this
						// button does not check playbackState.
						liveView.startAudioOutput();
						liveView.playbackAudioOn = 1;
						btnaudiopb.setBackgroundResource(R.drawable.btn_audio_toggled);
						showMessage(getString(R.string.str_dvrliveview_audio_mode_on));
					} else {
						liveView.clearAudioQueue();
						liveView.playbackAudioOn = 0;
						btnaudiopb.setBackgroundResource(R.drawable.btn_audio_normal);
						showMessage(getString(R.string.str_dvrliveview_audio_mode_off));
					}
				}
			}
		});

	    // Declared final so the handler can fill them with the recorded range when message 7
	    // arrives.
	    final TextView dataFrom = (TextView) findViewById(R.id.pbDataFrom);
	    final TextView dataTo = (TextView) findViewById(R.id.pbDataTo);

		// Set the top panel visible
		topPanel.setVisibility( View.VISIBLE );
		bottomPanel.setVisibility( View.VISIBLE );

		// Here we are going to create the handler
		// That way we can share the handler with the
		// live view. This can be done by setting the
		// handler on the live view
		handler = new Handler() {

			// This is the method that is going to
			// be called whenever we send a message
			// to this handler
			public void handleMessage(Message msg) {

				// Show the connecting dialog
				if( msg.what == 0 ) {

					// Only one connect dialog is created. Its cancel button dismisses it and
					// finishes the activity with a cancel result.
					if( progressDialog == null ) {
						progressDialog = new ProgressDialog(DvrLiveView.this);
						progressDialog.setTitle(getString(R.string.str_dvrliveview_popup_title));
						progressDialog.setMessage(getString(R.string.str_dvrliveview_msg_connect));

						progressDialog.setButton(getString(R.string.str_dvrliveview_cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if( progressDialog != null ) {
									progressDialog.dismiss();
									progressDialog = null;
								}

								// Set the resulting intent
								Intent resultIntent = new Intent();

								// Finish the activity
								setResult(RESULT_CANCELED, resultIntent);
								finish();
							}} );

						progressDialog.show();
					}

					// Start the connection thread after a short delay
					this.sendEmptyMessageDelayed( 9, 1200 );
				}
				else if( msg.what == 13 ) {
					// Message 13 sends a PTZ stop to the host.
					liveView.sendPtzStop();
				}
				else if( msg.what == 12 ) {
					// Message 12 turns PTZ mode off and resets the mode button, the same way the
					// split and done buttons do.
					cancelPtz();
					btnmode.setBackgroundResource(R.drawable.btn_mode_normal);
				}
				else if( msg.what == 9 ) {
					// A new Thread runs this activity's run(), so liveView.connectHost() stays off the
					// UI thread that this Handler serves.
					thread = new Thread(DvrLiveView.this);
					thread.start();
				}
				else if( msg.what == 11 ) {

					// Message 11 shows the playback-info dialog, or rewrites the text of the
					// dialog already open.
					if( progressDialog == null ) {
						progressDialog = new ProgressDialog(DvrLiveView.this);
						progressDialog.setTitle(getString(R.string.str_dvrliveview_popup_title));
						progressDialog.setMessage(getString(R.string.str_dvrliveview_msg_loading_playback_info));
						progressDialog.show();
					} else {
						progressDialog.setMessage(getString(R.string.str_dvrliveview_msg_loading_playback_info));
					}
				}
			    else if( msg.what == 10 ) {
			        // Message 10 leaves playback if it is active, restoring the live panels as the
			        // done button does, but with no toast and without clearing playback audio.
			        if(liveView.playbackState != 0)
			        {
				    	liveView.exitPlayback();
						playbackStatus = -1;				
						btndone.setBackgroundResource(R.drawable.cell_delete);
						pbPanel.setVisibility(View.INVISIBLE);
						topPanel.setVisibility(View.VISIBLE);
						bottomPanel.setVisibility(View.VISIBLE);
						searchPanel.setVisibility(View.GONE);
						liveView.gesturesLocked = false;
			        }
			    }
				else if( msg.what == 8 ) {

					// Message 8 updates the open progress dialog's text from the bundle's msg key.
					// It is ignored when no dialog is up or the key is missing.
					if( progressDialog != null ) {
						Bundle bundle = msg.getData();

						if( bundle != null ) {
							String text = bundle.getString("msg");

							if( text != null ) {
								progressDialog.setMessage(text);
							}
						}
					}
				}
				else if( msg.what == 1 ) {
					// Message 1 toggles the panels unless the search panel is visible.
					if(searchPanel.getVisibility() != View.VISIBLE) {
						if(isTopPanelVisible())
							hidePanels();
						else
							showPanels();
					}
				}
				else if( msg.what == 2 ) {
					// Message 2 only hides the panels, and only when the top panel is showing.
					if(isTopPanelVisible())
						hidePanels();
				}
				else if( msg.what == 3 ) {
					// Message 3 ends the session: it dismisses any dialog, cancels PTZ, shows the
					// bundle text and finishes the activity. dismiss() is wrapped because it
					// throws IllegalArgumentException when the dialog's window is no longer
					// attached.
					if( progressDialog != null ) {
						try
						{
							progressDialog.dismiss();						
						}catch(IllegalArgumentException e)
						{
							System.out.println("IllegalArgumentException" + e);
						}
						progressDialog = null;
					}
					
					cancelPtz();

					Bundle bundle = msg.getData();

					if( bundle != null ) {
						String text = bundle.getString("msg");
						showMessage(text);
					}

					// Set the resulting intent
					Intent resultIntent = new Intent();

					// Finish the activity
					setResult(RESULT_CANCELED, resultIntent);
					finish();
				}
				else if( msg.what == 4 ) {

					// Message 4 dismisses any progress dialog and clears the field.
					if( progressDialog != null ) {
						progressDialog.dismiss();
						progressDialog = null;
					}
				}
				else if( msg.what == 5 ) {
					Bundle bundle = msg.getData();

					if( bundle != null ) {

						String file = bundle.getString("msg");

						// Message 5 broadcasts a media-scanner request for the saved file path
						// taken from the bundle's msg key.
						Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file));
						sendBroadcast(intent);
					}
				}
				else if( msg.what == 6 ) {
					// Message 6 resets the freeze button to its normal background.
					btnfreeze.setBackgroundResource(R.drawable.btn_freeze_normal);
				}
				else if( msg.what == 7 ) {
					// Message 7 reports the outcome of the playback-info fetch. It dismisses the
					// dialog, opens the search panel and pauses playback.
					if( progressDialog != null ) {
						progressDialog.dismiss();
						progressDialog = null;
					}

					liveView.gesturesLocked = true;
					searchPanel.setVisibility( View.VISIBLE );
					liveView.ensurePaused();

					// Sends message 4 one second later, which dismisses any progress dialog that
					// has appeared by then.
					this.sendEmptyMessageDelayed(4, 1000);

					// A liveView.playbackStatus of 0 means the recorded range arrived. The range
					// is shown, the pickers are pre-filled, and playbackStatus is set to 1, which
					// unlocks the search buttons.
					if( liveView.playbackStatus == 0 ) {

						java.text.DateFormat dateFormat = android.text.format.DateFormat.getLongDateFormat(DvrLiveView.this);
						java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(DvrLiveView.this);

						String date = getString(R.string.str_dvrliveview_playback_time_first) + dateFormat.format(liveView.playbackFirst);
						date += " ";
						date += timeFormat.format(liveView.playbackFirst);

						dataFrom.setText( date );

						date = getString(R.string.str_dvrliveview_playback_time_last) + dateFormat.format(liveView.playbackLast);
						date += " ";
						date += timeFormat.format(liveView.playbackLast);

						dataTo.setText( date );

						// Pre-fills the search pickers with the date and hour of playbackLast,
						// with minutes reset to 0.
						Calendar calendar = GregorianCalendar.getInstance();
						calendar.setTime( liveView.playbackLast );

						datePicker.updateDate( calendar.get(Calendar.YEAR),
												calendar.get(Calendar.MONTH),
												calendar.get(Calendar.DATE));

						timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
						timePicker.setCurrentMinute(0);

						// Any other status leaves playback the same way the done button does, then
						// picks a message by status code.
						playbackStatus = 1;
					} else {
					    liveView.exitPlayback();
						playbackStatus = -1;				
						btndone.setBackgroundResource(R.drawable.cell_delete);
						pbPanel.setVisibility(View.INVISIBLE);
						topPanel.setVisibility(View.VISIBLE);
						bottomPanel.setVisibility(View.VISIBLE);
						searchPanel.setVisibility(View.GONE);
						liveView.gesturesLocked = false;
						if( liveView.playbackStatus == 1 )
							showMessage(getString(R.string.str_dvrliveview_playback_error_another)); // The other user is replaying now.
						else if( liveView.playbackStatus == 2 )
							showMessage(getString(R.string.str_dvrliveview_playback_error_terminated)); // DVR terminated your playback.
						else
							showMessage(getString(R.string.str_dvrliveview_playback_error_unknown));
					}
				}
				else if( msg.what == 14 ) {
					// Messages 14 and 15 show and hide the misc panel.
					miscPanel.setVisibility(View.VISIBLE);
				}
				else if( msg.what == 15 ) {
					miscPanel.setVisibility(View.INVISIBLE);
				}
			    else if( msg.what == 16 ) {
			    	btnrewind.setBackgroundResource(R.drawable.btn_rewind_nor);
			    }
				else {
					// Any unrecognized code falls through to showing the bundle's msg text as a
					// toast.
					Bundle bundle = msg.getData();

					if( bundle != null ) {
						String text = bundle.getString("msg");
						showMessage(text);
					}
				}
			}
		};
		
		// Builds presets 1 through 255 as label-n::n, so the popup rows show label-n and carry n
		// as their tag.
		List<String> presetList = new ArrayList<String>();
		for(int preset=1; preset<256; preset++) {
			presetList.add(getString(R.string.str_xml_liveview_preset)  + "-" + preset + "::" + preset);
		}
		presets = new String[presetList.size()];
		presetList.toArray(presets);
		// Must run after presets is assigned, because createPresetPopup reads that field.
		presetPopup = createPresetPopup();
		presetButton = (Button)findViewById(R.id.btnPreset);
		OnClickListener presetListener = new OnClickListener() {
			@Override
			public void onClick(View view) {
				WindowManager wm = DvrLiveView.this.getWindowManager();
                Display display = wm.getDefaultDisplay();

                int height = display.getHeight();
                int popupHeight = presetPopup.getHeight();

                // showAsDropDown places the popup below topPanel. The offset -topPanel.getHeight()
                // moves it to the panel's top edge, and (height - popupHeight)/2 then centers it
                // on screen. For example, a 1280 px display with an 896 px popup gives a further
                // 192 px.
                presetPopup.showAsDropDown(topPanel, 0, -topPanel.getHeight() + (height - popupHeight)/2);
			}
		};

		presetButton.setOnClickListener(presetListener);

		// Set the message handler here
		liveView.uiHandler = handler;
	}

	/**
	 * Reverses the dialog scaling: 0..100 becomes 2p - 100, so 0 gives -100, 50 gives 0 and 100
	 * gives 100. fromUser is not checked, so programmatic setProgress calls also apply values.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		
		// Scale to -100 to 100
		progress = 2 * progress - 100;
		
		if( brightnessSeekBar == seekBar ) {
			liveView.applyBrightness(progress);
		}
		
		if( contrastSeekBar == seekBar ) {
			liveView.applyContrast(progress);
		}
	}
	
	/**
	 * Required by the seek bar listener interface. Values are applied continuously in
	 * onProgressChanged, so the touch start and stop callbacks do nothing.
	 */
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}
    
	@Override
	public void run() {
		// Runs on the thread started by message 9. connectHost() occupies that thread, not the UI
		// thread.
		liveView.connectHost(dvrHost);
	}

	/** Request external storage permissions on Android 6.0+ */
	private void requestStoragePermissions() {
	// Check if we have permissions
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Requests both storage permissions when either is missing, with request code 1.
                // The request is asynchronous, and onCreate continues without waiting for the
                // answer.
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
			checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            		// When Android reports that a rationale should be shown, a short toast appears
            		// before the system permission prompt.
            		if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    		// Show explanation to user why permission is needed
                    		Toast.makeText(this, "Read/Write external storage", Toast.LENGTH_SHORT).show();
                    	}

                    	// Request the permission
                    	requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
		}
            }
	}
}
