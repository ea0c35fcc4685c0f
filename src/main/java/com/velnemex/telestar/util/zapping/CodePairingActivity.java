/*
 * Shows a popup whose layout the caller picks, collects a pairing code and reports the outcome
 * through a ResultReceiver passed in the launching intent. The confirm button and the keyboard's
 * done action both go through sendCodeAndFinish, which sends NO_ERROR with the code or
 * ERROR_EMPTY_CODE. Back sends ERROR_BACK_PRESSED, and onDestroy sends the same code for other
 * exits. The mResultSent flag shared by these paths stops onDestroy from sending a second result.
 */
package com.velnemex.telestar.util.zapping;

import android.app.Activity;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnemex.telestar.R;
import com.velnemex.telestar.ui.core.FontManager;

public class CodePairingActivity extends Activity {
	
	/**
	 * Intent extra keys read in onCreate; without a receiver the popup still works but reports
	 * nothing, and the layout id falls back to 0 when absent.
	 */
	public static final String EXTRA_RESULT_RECEIVER = "EXTRA_RESULT_RECEIVER";
	public static final String EXTRA_LAYOUT_ID = "EXTRA_LAYOUT_ID";
	
	public static final String RESULT_PAIRING_CODE = "RESULT_PAIRING_CODE";
	
	/**
	 * Result codes given to ResultReceiver.send; only NO_ERROR comes with a bundle holding
	 * RESULT_PAIRING_CODE, the others with an empty bundle.
	 */
	public static final int NO_ERROR = 0;
	public static final int ERROR_EMPTY_CODE = -1;
	public static final int ERROR_BACK_PRESSED = -2;

	private EditText mEditPairingCode;
	private ResultReceiver mReceiver;
	/**
	 * Set by whichever path sends first, so onDestroy can tell that a result already went out.
	 */
	private boolean mResultSent = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		int layoutId = getIntent().getIntExtra(EXTRA_LAYOUT_ID, 0);
	    setContentView(layoutId);
	    
		mReceiver = (ResultReceiver) getIntent().getParcelableExtra(EXTRA_RESULT_RECEIVER);
	    
		mEditPairingCode = (EditText) findViewById(R.id.editTextPairingCode);
		mEditPairingCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				switch (actionId) {
				// Only the done action submits; false is still returned, so the editor's default
				// handling of the action also runs.
				case EditorInfo.IME_ACTION_DONE:
					sendCodeAndFinish();
				}
				
				return false;
			}
		});
	    
	    Button button = (Button) findViewById(R.id.buttonConfirm);
	    button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendCodeAndFinish();
			}   
		});
	    
	    ImageView close = (ImageView) findViewById(R.id.btnClose);
		close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Finishes without sending; onDestroy then reports ERROR_BACK_PRESSED.
				finish();
			}
		});
		
		FontManager.getInstance().setFont(this, R.id.textView1, 0);
		FontManager.getInstance().setFont(this, R.id.textView2, 0);
		FontManager.getInstance().setFont(this, R.id.textView3, 2);
		FontManager.getInstance().setFont(this, R.id.editTextPairingCode, 0);
		FontManager.getInstance().setFont(this, R.id.buttonConfirm, 3);
	}

	private void sendCodeAndFinish() {
		String code = mEditPairingCode.getText().toString();
		if (mReceiver != null) {
			Bundle result = new Bundle();
			// Example: "" sends ERROR_EMPTY_CODE with an empty bundle, while "1234" sends NO_ERROR
			// with RESULT_PAIRING_CODE = "1234". No trimming is done, so a code of spaces counts
			// as non-empty.
			if (code.length() > 0) {
				result.putString(RESULT_PAIRING_CODE, code);
				mReceiver.send(NO_ERROR, result);
			} else {
				mReceiver.send(ERROR_EMPTY_CODE, result);
			}
			
			mResultSent = true;
		}
		
		// Finishes even with no receiver, so submitting always closes the popup.
		finish();
	}
	
	@Override
	public void onBackPressed() {
		// Sends before super, which finishes the activity; the flag set here keeps onDestroy from
		// repeating the code.
		if (mReceiver != null) {
    		Bundle result = new Bundle();
			mReceiver.send(ERROR_BACK_PRESSED, result);
			
			mResultSent = true;
		}
		
		super.onBackPressed();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Covers every exit that skipped confirm and back, such as the close button. A rotation
		// reports nothing: the recreated popup sends the outcome.
		if (!mResultSent && mReceiver != null && !isChangingConfigurations()) {
    		Bundle result = new Bundle();
			mReceiver.send(ERROR_BACK_PRESSED, result);
			
			mResultSent = true;
		}
	};
}
