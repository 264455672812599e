/*
 * Shared base for the FIDO activities. getOrCreateUuid keeps a random UUID in private
 * SharedPreferences, created on the first call and reused afterwards. startDeviceCredentialConfirm
 * launches the lock-screen confirmation with request code 1, which subclasses check in
 * onActivityResult. showError opens ErrorActivity with a message and number and finishes the
 * caller.
 */
package com.cytalia.icewall.fido.hello.virtualtoken.activity;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.SharedPreferences;

import com.cytalia.icewall.fido.hello.virtualtoken.R;

import java.util.UUID;

abstract public class BaseFidoActivity extends Activity {

	protected String getOrCreateUuid() {
		SharedPreferences pref = getSharedPreferences(getString(R.string.string_shared_preferences),
                MODE_PRIVATE);
		String uuid = pref.getString(getString(R.string.string_uuid_key), null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			SharedPreferences.Editor editor = pref.edit();
			editor.putString(getString(R.string.string_uuid_key), uuid);
            // apply() writes asynchronously, but the in-memory preferences already hold the value,
            // so later calls in the same process return the same UUID.
            editor.apply();
		}
		return uuid;
	}

    protected void startDeviceCredentialConfirm(KeyguardManager mgr, String title, String desc) {
        Intent intent = mgr.createConfirmDeviceCredentialIntent(title, desc);
        // createConfirmDeviceCredentialIntent returns null when no secure lock screen is set, so
        // this is reported as a system error.
        if (intent == null) {
            showError(getString(R.string.err_system), getResources().getInteger(R.integer.errno_system));
            return;
        }
        startActivityForResult(intent, 1);
    }

    protected void showError(String errorMsg, int errorNo) {
        Intent intent = new Intent(getApplication(), ErrorActivity.class);
        intent.putExtra("ErrorMessage", errorMsg);
        intent.putExtra("ErrorNo", errorNo);
        startActivity(intent);
        finish();
    }
}
