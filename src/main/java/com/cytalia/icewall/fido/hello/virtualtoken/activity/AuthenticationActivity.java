/*
 * Handles a sign-in request. onCreate requires a secure lock screen and validates the request
 * extras through AuthParams; if they pass, it asks the user to confirm the device credential.
 * onActivityResult proceeds only for request code 1 with RESULT_OK, then has FidoKeyManager load
 * the credential and sign the challenge. The assertion is encrypted and appended, with state, CSRF
 * token and force-login flag, as query parameters to the decrypted endpoint, which is opened with
 * ACTION_VIEW before the activity finishes. Each failure goes to showError, which starts
 * ErrorActivity and finishes this one.
 */
package com.cytalia.icewall.fido.hello.virtualtoken.activity;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;

import webauthn.virtual.KeyNotFoundException;
import webauthn.virtual.FidoKeyManager;

import com.cytalia.icewall.fido.hello.virtualtoken.R;

import java.security.InvalidKeyException;
import java.security.KeyStoreException;

public class AuthenticationActivity extends BaseFidoActivity {
	/**
	 * Set in onCreate only after validation succeeds; onActivityResult reads it to build the key
	 * manager and the response URL.
	 */
	private AuthParams authParams = null;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 matches the one startDeviceCredentialConfirm uses; a cancelled or failed
		// confirmation ends here.
		if (requestCode != 1 || resultCode != RESULT_OK) {
			showError(getString(R.string.err_authentication_failed), getResources().getInteger(R.integer.errno_authentication_failed));
			return;
		}
		String assertion;
		try {
			FidoKeyManager fidomanager = new FidoKeyManager(authParams.getCredentialIdArray(),
					authParams.getOrigin(), authParams.getRpId(), getApplicationContext());

			// The credential is loaded before authenticate() signs the challenge, and the
			// assertion is read only after signing.
			fidomanager.loadCredential();

			fidomanager.authenticate(authParams.getChallenge());
			assertion = fidomanager.getAssertionResponse();

		} catch (KeyStoreException kse) {
			kse.printStackTrace();
			showError(getString(R.string.err_key_not_found), getResources().getInteger(R.integer.errno_key_not_found));
			return;
		} catch(InvalidKeyException ike) {
			ike.printStackTrace();
			showError(getString(R.string.err_key_invalidated), getResources().getInteger(R.integer.errno_key_invalidated));
			return;
		} catch(KeyNotFoundException knfe) {
			knfe.printStackTrace();
			showError(getString(R.string.err_key_not_found), getResources().getInteger(R.integer.errno_key_not_found));
			return;
		} catch (Exception e) {
			showError(getString(R.string.err_system), getResources().getInteger(R.integer.errno_system));
			return;
		}

		String encr = "";
		try {
			// The assertion travels as a name=value pair encrypted with the same key used to
			// decrypt the endpoint in validate().
			encr = AesCipherUtil.encrypt(getString(R.string.param_name_auth_response) +"="+ assertion, getString(R.string.encryption_key));

		} catch (Exception e) {
			e.printStackTrace();
			showError(getString(R.string.err_system), getResources().getInteger(R.integer.errno_system));
			return;
		}		
		// getAuthUrl() is non-null here because validate() had to succeed before authParams was
		// stored.
		Uri authUri = Uri.parse(authParams.getAuthUrl()).buildUpon()
				.appendQueryParameter(getString(R.string.param_name_state), authParams.getState())
				.appendQueryParameter(getString(R.string.param_name_token), authParams.getCsrfToken())
				.appendQueryParameter(getString(R.string.param_name_auth_parameters), encr)
                .appendQueryParameter(getString(R.string.param_name_force_login), authParams.getForceLogin())
				.appendQueryParameter("MODE", "AUTH_RES")
				.build();

		Intent intent = new Intent(Intent.ACTION_VIEW, authUri);
		// Reusing one application id lets browsers that honour this extra reuse the same tab on
		// repeated launches.
		intent.putExtra(Browser.EXTRA_APPLICATION_ID, "com.android.browser");
		startActivity(intent);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (android.os.Debug.isDebuggerConnected())
			android.os.Debug.waitForDebugger();

		super.onCreate(savedInstanceState);

        //for confirming DeviceCredential
		setContentView(R.layout.activity_dummy);

		KeyguardManager mgr = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		if (!mgr.isKeyguardSecure()) {
			showError(getString(R.string.err_rock_screen_disabled), getResources().getInteger(R.integer.errno_rock_screen_disabled));
			return;
		}

		Context context = getApplicationContext();
		// A local is validated first and only then stored in the field, so a failed validation
		// leaves the field null.
		AuthParams authParams = new AuthParams(getIntent(), context);

        if (!authParams.validate(getString(R.string.encryption_key))) {
            showError(getString(R.string.err_invalid_parameter), getResources().getInteger(R.integer.errno_invalid_parameter));
            return;
        }
		this.authParams = authParams;
		startDeviceCredentialConfirm(mgr, getString(R.string.authentication_title), getString(R.string.authentication_description));
	}

}
