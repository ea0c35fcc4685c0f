/*
 * A popup that schedules a recording of the TVProgramAiring passed in the intent. The start and
 * end dates begin at the airing's own bounds. Four buttons move either bound in five-minute steps,
 * and the two narrowing buttons refuse to bring them closer than TIME_DELTA. Confirm disables
 * itself and calls recordProgramAiring. When the helper is connected, that method sends the start
 * and end offsets in seconds. When it is not, it opens PVRLoginPopupActivity, and onActivityResult
 * then retries or re-enables the button.
 */
package com.velnemex.telestar.ui.popups;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velnemex.telestar.R;
import com.velnemex.telestar.model.TVProgramAiring;
import com.velnemex.telestar.ui.core.FontManager;
import com.velnemex.telestar.ui.core.PopupActivity;
import com.velnemex.telestar.util.PVRHelper;
import com.velnemex.telestar.util.free.FreeHelper;

import java.util.Date;

public class PVRRecordPopupActivity extends PopupActivity {

	// #region Constants

	public static final String EXTRA_PROGRAM_AIRING = "extraProgramAiring";
	private static final String TAG = "PVRRecordPopupActivity";
	/**
	 * Request code matched in onActivityResult to recognise the login popup's result.
	 */
	private static final int REQUEST_FREE_LOGIN = 1;
	/**
	 * 1000 ms * 60 * 5 = 300000 ms, the step used by all four adjust buttons.
	 */
	private static final long TIME_DELTA = 1000 * 60 * 5; // 5min

	// #endregion Constants

	// #region Members

	// Members
	private TVProgramAiring mAiring;
	/**
	 * Mutable dates edited in place by the adjust buttons; recordProgramAiring turns them back
	 * into offsets against the airing.
	 */
	private Date mStartDate;
	private Date mEndDate;
	private Button mConfirmButton;
	private PVRHelper mPVRHelper;

	// #endregion

	// #region Life cycle

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_popup_pvr_record);

		// Used here only to ask whether recurrence is supported, which sets how the recurrence row
		// is shown.
		mPVRHelper = FreeHelper.getInstance();

		// Close button
		ImageView closeButton = (ImageView) findViewById(R.id.btnClose);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Set font
		FontManager.getInstance().setFont(this, R.id.textViewTitle, 3);
		FontManager.getInstance().setFont(this, R.id.textViewProgramTitle, 3);

		FontManager.getInstance().setFont(this, R.id.textView1, 2);
		FontManager.getInstance().setFont(this, R.id.textView2, 2);
		FontManager.getInstance().setFont(this, R.id.textView3, 2);
		FontManager.getInstance().setFont(this, R.id.textViewStartTime, 3);
		FontManager.getInstance().setFont(this, R.id.textViewEndTime, 3);
		FontManager.getInstance().setFont(this, R.id.textViewRecurrence, 3);

		FontManager.getInstance().setFont(this, R.id.buttonConfirm, 2);

		// Get program airing
		mAiring = (TVProgramAiring) getIntent().getSerializableExtra(EXTRA_PROGRAM_AIRING);
		TextView tv = (TextView) findViewById(R.id.textViewProgramTitle);
		Log.v(TAG, "tv = " + tv);
		Log.v(TAG, "mAiring = " + mAiring);
		tv.setText(mAiring.title.toUpperCase());

		// Init start and end dates
		mStartDate = new Date(mAiring.start * 1000L);
		mEndDate = new Date((mAiring.start + mAiring.runtime) * 1000L);

		// If Honeycomb or more, display greyed widget if not supported
		if (Build.VERSION.SDK_INT >= 11) {
			if (mPVRHelper.supportsRecurrence()) {
				findViewById(R.id.textView3).setAlpha(1.0f);
				findViewById(R.id.textViewRecurrence).setAlpha(1.0f);
			} else {
				findViewById(R.id.textView3).setAlpha(0.3f);
				findViewById(R.id.textViewRecurrence).setAlpha(0.3f);
			}
		} else {
			if (mPVRHelper.supportsRecurrence()) {
				findViewById(R.id.textView3).setVisibility(View.VISIBLE);
				findViewById(R.id.textViewRecurrence).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.textView3).setVisibility(View.INVISIBLE);
				findViewById(R.id.textViewRecurrence).setVisibility(View.INVISIBLE);
			}
		}

		// Set buttons
		Button button = (Button) findViewById(R.id.buttonStartLess);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				long time = mStartDate.getTime();
				// No lower bound: moving the start earlier only widens the recording.
				time -= TIME_DELTA;
				mStartDate.setTime(time);
				updateTimes();
			}
		});

		button = (Button) findViewById(R.id.buttonStartMore);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				long time = mStartDate.getTime();
				time += TIME_DELTA;
				// Example: with end at 21:00 and start at 20:55, the next step would give 21:00,
				// which is past 20:55, so the start stays at 20:55 and is never less than five
				// minutes before the end.
				if (time > mEndDate.getTime() - TIME_DELTA) {
					time = mStartDate.getTime();
				}
				mStartDate.setTime(time);
				updateTimes();
			}
		});

		button = (Button) findViewById(R.id.buttonEndLess);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				long time = mEndDate.getTime();
				time -= TIME_DELTA;
				// Mirror of the start guard: the end may not move within five minutes of the
				// start, so a rejected step keeps the current end.
				if (time < mStartDate.getTime() + TIME_DELTA) {
					time = mEndDate.getTime();
				}
				mEndDate.setTime(time);
				updateTimes();
			}
		});

		button = (Button) findViewById(R.id.buttonEndMore);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				long time = mEndDate.getTime();
				// No upper bound: moving the end later only widens the recording.
				time += TIME_DELTA;
				mEndDate.setTime(time);
				updateTimes();
			}
		});

		mConfirmButton = (Button) findViewById(R.id.buttonConfirm);
		mConfirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Disabled while a request or login is pending; it is re-enabled on a failed
				// recording or a login that does not return RESULT_LOGUED.
				mConfirmButton.setEnabled(false);
				recordProgramAiring();
			}
		});

		updateTimes();
	}

	// #endregion

	// #region Internal

	/*
	 * Update GUI with Java dates
	 */
	private void updateTimes() {
		TextView tv = (TextView) findViewById(R.id.textViewStartTime);
		// Both labels use the program_time_format resource pattern through Android's DateFormat.
		tv.setText(DateFormat.format(getResources().getString(R.string.program_time_format), mStartDate));
		tv = (TextView) findViewById(R.id.textViewEndTime);
		tv.setText(DateFormat.format(getResources().getString(R.string.program_time_format), mEndDate));
	}

	/*
	 * Make recording
	 */
	private void recordProgramAiring() {
		final FreeHelper freeHelper = FreeHelper.getInstance();

		// Check if we are connected
		if (freeHelper.isConnected()) {
			// Offsets in seconds from the airing's own bounds; moving the start back 10 minutes
			// gives -600, and moving the end forward 5 minutes gives 300.
			long startDelta = (mStartDate.getTime() / 1000) - mAiring.start;
			long endDelta = (mEndDate.getTime() / 1000) - (mAiring.start + mAiring.runtime);

			// The completion may arrive off the UI thread, so its handling is posted with
			// runOnUiThread.
			freeHelper.registerProgramAiring(mAiring, startDelta, endDelta, new PVRHelper.PVRHelperListener() {
				@Override
				public void onCompletion(final boolean success) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (success) {
								Toast.makeText(PVRRecordPopupActivity.this, R.string.record_ok, Toast.LENGTH_LONG).show();
								finish();
							} else {
								Toast.makeText(PVRRecordPopupActivity.this, R.string.record_failed, Toast.LENGTH_LONG).show();
								// Marking the helper disconnected makes the next confirm go
								// through the login popup.
								freeHelper.setConnected(false);
								mConfirmButton.setEnabled(true);
							}
						}
					});
				}
			});
		} else {
			Intent intent = new Intent(this, PVRLoginPopupActivity.class);
			// The outcome arrives in onActivityResult under REQUEST_FREE_LOGIN.
			startActivityForResult(intent, REQUEST_FREE_LOGIN);
		}
	}

	// #endregion

	// #region External

	@Override
	public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REQUEST_FREE_LOGIN:
			if (resultCode == PVRLoginPopupActivity.RESULT_LOGUED) {
				// Runs recordProgramAiring again, which rechecks isConnected; the confirm button
				// stays disabled meanwhile.
				recordProgramAiring();
			} else {
				// Any other result, including the popup being closed, re-enables confirm so the
				// user can try again.
				mConfirmButton.setEnabled(true);
			}
			break;
		}
	}

	// #endregion
}
