/*
 * A popup that logs the user in to or out of the FreeHelper singleton's account. The confirm
 * button toggles on the helper's connected flag. When connected, it disconnects and refreshes the
 * view. Otherwise it shows a loading overlay, reads both fields on a worker thread and rejects
 * empty input with a dialog, or calls doConnectWithLogin and handles the result code on the UI
 * thread. A successful login sets RESULT_LOGUED and finishes, so a caller waiting in
 * onActivityResult can continue. refreshConnectedState keeps the fields and button label in line
 * with the connected flag and reports that flag to CapptainAgent.
 */
package com.velnemex.telestar.ui.popups;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.velnemex.telestar.R;
import com.velnemex.telestar.ui.core.FontManager;
import com.velnemex.telestar.ui.core.PopupActivity;
import com.velnemex.telestar.util.AccountConnectorHelper;
import com.velnemex.telestar.util.free.FreeHelper;
import com.ubikod.capptain.android.sdk.CapptainAgent;

public class PVRLoginPopupActivity extends PopupActivity {

	// #region Constants

	public static final int RESULT_LOGUED = 1;

	// #endregion Constants

	// #region Members

	// GUI
	private EditText mEditTextLogin;
	private EditText mEditTextPassword;
	private Button mConnectButton;
	/**
	 * Loading overlay, hidden at start and shown only while a login attempt is pending.
	 */
	private View mLayoutLoading;

	// #endregion

	// #region Life cycle

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_popup_pvr_login);

		// Close button
		ImageView closeButton = (ImageView) findViewById(R.id.btnClose);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No setResult here, so a caller started for result receives RESULT_CANCELED.
				finish();
			}
		});

		// Set font
		FontManager.getInstance().setFont(this, R.id.textView1, 0);
		FontManager.getInstance().setFont(this, R.id.textViewLogin1, 3);
		FontManager.getInstance().setFont(this, R.id.textViewLogin2, 0);
		FontManager.getInstance().setFont(this, R.id.textViewPassword1, 3);
		FontManager.getInstance().setFont(this, R.id.textViewPassword2, 0);
		FontManager.getInstance().setFont(this, R.id.editTextLogin, 0);
		FontManager.getInstance().setFont(this, R.id.editTextPassword, 0);
		FontManager.getInstance().setFont(this, R.id.textViewLoading, 0);
		FontManager.getInstance().setFont(this, R.id.buttonConfirm, 2);

		// GUI
		mEditTextLogin = (EditText) findViewById(R.id.editTextLogin);
		mEditTextPassword = (EditText) findViewById(R.id.editTextPassword);
		mConnectButton = (Button) findViewById(R.id.buttonConfirm);
		mLayoutLoading = findViewById(R.id.layoutLoading);
		mLayoutLoading.setVisibility(View.INVISIBLE);

		// Init fields and button with helper content
		final FreeHelper helper = FreeHelper.getInstance();
		mEditTextLogin.setText(helper.getLogin());
		mEditTextPassword.setText(helper.getPassword());

		// Button handler
		mConnectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (helper.isConnected()) {
					helper.doDisconnect(new AccountConnectorHelper.AccountConnectorHelperListener() {
						@Override
						public void onCompletion(int result) {
							// refreshConnectedState posts its own work to the UI thread, so it can
							// be called from this callback whatever thread delivers it.
							refreshConnectedState();
						}
					});
				} else {
					// The overlay is shown before the worker starts, and each outcome below hides
					// it again on the UI thread.
					mLayoutLoading.setVisibility(View.VISIBLE);
					Thread t = new Thread() {
						@Override
						public void run() {
							// Null text becomes an empty string, so the check below catches it as
							// a missing field.
							final String login = (mEditTextLogin.getText() == null ? "" : mEditTextLogin.getText().toString());
							final String password = (mEditTextPassword.getText() == null ? "" : mEditTextPassword.getText().toString());

							// Check fields
							if (login.isEmpty() || password.isEmpty()) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										mLayoutLoading.setVisibility(View.INVISIBLE);
										AlertDialog ad = new AlertDialog.Builder(PVRLoginPopupActivity.this).setCancelable(true)
												.setTitle(android.R.string.dialog_alert_title).setMessage(R.string.pvr_popup_error_empty_fields)
												.setPositiveButton(android.R.string.ok, null).create();
										ad.show();
									}
								});
							} else {
								// Launch log in
								helper.doConnectWithLogin(login, password, new AccountConnectorHelper.AccountConnectorHelperListener() {
									@Override
									public void onCompletion(final int result) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												// Hidden before the switch so every result code,
												// including unknown ones, clears the overlay.
												mLayoutLoading.setVisibility(View.INVISIBLE);

												switch (result) {
												case AccountConnectorHelper.COMPLETION_NO_ERROR:
													Toast.makeText(PVRLoginPopupActivity.this, R.string.pvr_popup_no_error, Toast.LENGTH_LONG).show();
													// Log in done
													setResult(RESULT_LOGUED);
													finish();
													break;

												case AccountConnectorHelper.COMPLETION_ERROR_DEFAULT: {
													// Generic error
													AlertDialog.Builder builder = new AlertDialog.Builder(PVRLoginPopupActivity.this);
													AlertDialog ad = builder.setCancelable(true).setTitle(android.R.string.dialog_alert_title)
															.setMessage(R.string.pvr_popup_error_generic).setPositiveButton(android.R.string.ok, null).create();
													ad.show();
													break;
												}

												case AccountConnectorHelper.COMPLETION_ERROR_FAILURE: {
													// Compatibility error
													AlertDialog.Builder builder = new AlertDialog.Builder(PVRLoginPopupActivity.this);
													AlertDialog ad = builder.setCancelable(true).setTitle(android.R.string.dialog_alert_title)
															.setMessage(R.string.pvr_popup_error_compatibility).setPositiveButton(android.R.string.ok, null)
															.create();
													ad.show();
													break;
												}

												// Unrecognised codes show nothing further and leave
												// the popup open for another try.
												default:
													break;
												}

											}
										});
									}
								});
							}
						}
					};
					t.start();
				}
			}
		});

		// Adapt GUI according to connected state
		refreshConnectedState();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reports this screen to the agent on every resume, named by the popup_settings_stb
		// string.
		CapptainAgent.getInstance(this).startActivity(this, getResources().getString(R.string.popup_settings_stb), null);
	}

	// #endregion

	// #region Internal

	private void refreshConnectedState() {
		// Posted to the UI thread because it is also called from the disconnect completion
		// callback.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FreeHelper helper = FreeHelper.getInstance();
				Bundle bundle = new Bundle();

				// While connected, the credentials are locked and the button turns into a
				// disconnect action; otherwise both are editable again.
				if (helper.isConnected()) {
					mEditTextLogin.setEnabled(false);
					mEditTextPassword.setEnabled(false);
					mConnectButton.setText(R.string.pvr_popup_button_disconnect);

					bundle.putBoolean("id_freebox", true);
				} else {
					mEditTextLogin.setEnabled(true);
					mEditTextPassword.setEnabled(true);
					mConnectButton.setText(R.string.pvr_popup_button_connect);

					bundle.putBoolean("id_freebox", false);
				}

				// The connected flag is sent as app info on every refresh, so it follows each
				// login or logout.
				CapptainAgent.getInstance(PVRLoginPopupActivity.this).sendAppInfo(bundle);
				Log.e("FREE", String.valueOf(bundle.get("id_freebox")));
			}
		});

	}

	// #endregion
}
