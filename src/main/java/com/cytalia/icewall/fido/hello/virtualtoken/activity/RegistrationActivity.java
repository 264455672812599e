/*
 * Handles a registration request. onCreate requires a secure lock screen and valid
 * RegistrationParams, settles the phone-state permission below Android Q, then asks for
 * device-credential confirmation. On success, onActivityResult has FidoKeyManager create the key
 * and an attestation over the challenge, adds the IMEI or a placeholder and the install UUID, and
 * encrypts them into one payload. It then opens the decrypted registration URL with the CSRF
 * token, key name and payload as query parameters. Failures at any step go to showError. When the
 * permission must be requested, confirmation starts from onRequestPermissionsResult instead of
 * onCreate.
 */
package com.cytalia.icewall.fido.hello.virtualtoken.activity;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Browser;
import android.telephony.TelephonyManager;

import webauthn.virtual.KeyAlreadyRegisteredException;
import webauthn.virtual.FidoKeyManager;

import android.support.v4.content.ContextCompat;

import com.cytalia.icewall.fido.hello.virtualtoken.R;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RegistrationActivity extends BaseFidoActivity{
    /**
     * Set in onCreate only after validation; onActivityResult relies on it for the key manager and
     * the URL.
     */
    private RegistrationParams regParams = null;
    /**
     * Kept in a field because onRequestPermissionsResult needs it to start the confirmation later.
     */
    private KeyguardManager keyguardManager = null;
    /**
     * Decides whether the IMEI is read after confirmation; stays false from Android Q on or when
     * the permission is refused.
     */
    private boolean readPhoneStatePermitted = false;

    private String buildRegistrationPayload(String keyName, String attestation, String imei, String uuid) throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        StringBuilder sb = new StringBuilder();
        sb.append(getString(R.string.param_name_reg_response)).append("=").append(attestation);
        sb.append("&").append(getString(R.string.param_name_uuid)).append("=").append(uuid);
        if (imei != null) {
            sb.append("&").append(getString(R.string.param_name_imei)).append("=").append(imei);
        }
        return AesCipherUtil.encrypt(sb.toString(), getString(R.string.encryption_key));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Same request code as startDeviceCredentialConfirm; any other outcome, including a
        // cancel, reports authentication failure.
        if (requestCode != 1 || resultCode != RESULT_OK) {
            showError(getString(R.string.err_authentication_failed), getResources().getInteger(R.integer.errno_authentication_failed));
            return;
        }
        String attestation;
        try {
            FidoKeyManager fidomanager = new FidoKeyManager(regParams.getRpId(), regParams.getUserHandle(),
                    regParams.getCredentialIdArray(), regParams.getOrigin(), regParams.getKeyName(), getApplicationContext());

            // register() must run before the attestation is requested; a
            // KeyAlreadyRegisteredException from these calls gets its own error, and any other
            // exception becomes the system error.
            fidomanager.register();
            attestation = fidomanager.getAttestationResponse(regParams.getChallenge());

        } catch (KeyAlreadyRegisteredException kare) {
            showError(getString(R.string.err_key_already_registered), getResources().getInteger(R.integer.errno_key_already_registered));
            return;
        } catch (Exception e) {
            showError(getString(R.string.err_system), getResources().getInteger(R.integer.errno_system));
            return;
        }

        String imei = null;
        if(readPhoneStatePermitted) {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
            imei = tm.getDeviceId();
        }
        // An unreadable or empty IMEI is replaced by the placeholder string, so the payload always
        // carries an IMEI field.
        if (imei == null || imei.equals("")) {
            imei = getString(R.string.string_imei_dummy);
        }

        String uuid = getOrCreateUuid();

        String encrypted = "";
        try {
            encrypted = buildRegistrationPayload(regParams.getKeyName(), attestation, imei, uuid);

        } catch (Exception e) {
            e.printStackTrace();
            showError(getString(R.string.err_system), getResources().getInteger(R.integer.errno_system));
            return;
        }

        // getRegUrl() is non-null because validate() succeeded before regParams was stored.
        Uri regUri = Uri.parse(regParams.getRegUrl()).buildUpon()
                .appendQueryParameter(getString(R.string.param_name_token), regParams.getCsrfToken())
                .appendQueryParameter(getString(R.string.param_name_key_name), regParams.getKeyName())
                .appendQueryParameter(getString(R.string.param_name_reg_parameters), encrypted)
                .build();

        Intent intent = new Intent(Intent.ACTION_VIEW, regUri);
        // Reusing one application id lets browsers that honour this extra reuse the same tab.
        intent.putExtra(Browser.EXTRA_APPLICATION_ID, "com.android.browser");
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (android.os.Debug.isDebuggerConnected())
            android.os.Debug.waitForDebugger();

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dummy);

        keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        if (!keyguardManager.isKeyguardSecure()) {
            showError(getString(R.string.err_rock_screen_disabled), getResources().getInteger(R.integer.errno_rock_screen_disabled));
            return;
        }

        Context context = getApplicationContext();
        RegistrationParams regParams = new RegistrationParams(getIntent(), context);
        if (!regParams.validate(getString(R.string.encryption_key))) {
            showError(getString(R.string.err_invalid_parameter), getResources().getInteger(R.integer.errno_invalid_parameter));
            return;
        }

        this.regParams = regParams;

        // Below Android Q the IMEI may be read, so the permission is settled first; if it must be
        // requested, onCreate returns and onRequestPermissionsResult starts the confirmation.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                readPhoneStatePermitted = true;
            } else {
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 0);
                return;
            }
        } else {
            readPhoneStatePermitted = false;
        }
        startDeviceCredentialConfirm(keyguardManager, getString(R.string.registration_title), getString(R.string.registration_description));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A denial or empty result still continues registration, just without a real IMEI.
        if (requestCode == 0 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            readPhoneStatePermitted = true;
        } else {
            readPhoneStatePermitted = false;
        }
        startDeviceCredentialConfirm(keyguardManager, getString(R.string.registration_title), getString(R.string.registration_description));
    }
}
