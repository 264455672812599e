/*
 * Reads the registration request extras from an Intent; validate() then checks them and decrypts
 * the registration URL. Seven extras must be non-empty. The credential ids are optional and, when
 * given, are split on commas into credentialIdArray. The endpoint is Base64URL-decoded and passed
 * with the key to AesCipherUtil.decrypt; the result must be an http or https URL, and both its
 * host and origin's host must equal rpId exactly. regUrl and credentialIdArray stay null until
 * validate() fills them.
 */
package com.cytalia.icewall.fido.hello.virtualtoken.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.URLUtil;

import com.nimbusds.jose.util.Base64URL;

import com.cytalia.icewall.fido.hello.virtualtoken.R;

public class RegistrationParams {
	private String regUrl = null;
	private String csrfToken;
	private String rpId;
	private String keyName;
	private String regEndpoint;
	/**
	 * Null when no credential ids were sent; passed to FidoKeyManager as is.
	 */
	private String[] credentialIdArray = null;
	private String credentialId;
	private String userHandle;
	private String origin;
	private String challenge;
	
	public RegistrationParams(Intent intent, Context context) {
		csrfToken = intent.getStringExtra(context.getString(R.string.key_name_csrf_token));
		rpId = intent.getStringExtra(context.getString(R.string.key_name_rpid));
		keyName = intent.getStringExtra(context.getString(R.string.key_name_key_name));
		regEndpoint = intent.getStringExtra(context.getString(R.string.key_name_reg_url));
		userHandle = intent.getStringExtra(context.getString(R.string.key_name_user_handle));
		credentialId = intent.getStringExtra(context.getString(R.string.key_name_credential_id));
		challenge = intent.getStringExtra(context.getString(R.string.key_name_challenge));
		origin = intent.getStringExtra(context.getString(R.string.key_name_origin));
	}

	public String getChallenge() {
		return challenge;
	}
	
	public boolean validate(String token) {

		if (csrfToken == null || csrfToken.equals("") ||
				rpId == null || rpId.equals("") ||
				keyName == null || keyName.equals("") ||
				regEndpoint == null || regEndpoint.equals("") ||
				userHandle == null || userHandle.equals("") ||
				challenge == null || challenge.equals("") ||
				origin == null || origin.equals("")) {
			return false;
		}

		if (credentialId != null && !credentialId.equals("")) {
			// Example: "id1,id2" gives two entries, while "," splits to an empty array because
			// trailing empty strings are dropped, and is rejected.
			credentialIdArray = credentialId.split(",");
			if(credentialIdArray.length < 1) {
				return false;
			}
		}

		try {
			// Any decode or decryption failure makes validation fail instead of throwing.
			regUrl = AesCipherUtil.decrypt(new Base64URL(regEndpoint).decode(), token);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		// Both http and https are accepted here, while AuthParams accepts only https.
		if (!URLUtil.isHttpUrl(regUrl) && !URLUtil.isHttpsUrl(regUrl)) {
			return false;
		}

		if (!hostMatches(regUrl, rpId)) {
			return false;
		}
		
		if (!hostMatches(origin, rpId)) {
			return false;
		}
		
		return true;
	}
	
	protected boolean hostMatches(String url, String hostname) {
		// Compares exactly against the host Uri parses, so a difference in case makes them differ,
		// and a URL with no host gives null, which never matches.
		return hostname.equals(Uri.parse(url).getHost());
	}

	public String[] getCredentialIdArray() {
		return credentialIdArray;
	}

	public String getCsrfToken() {
		return csrfToken;
	}

	public String getKeyName() {
		return keyName;
	}

	public String getOrigin() {
		return origin;
	}

	public String getRegUrl() {
		return regUrl;
	}

	public String getRpId() {
		return rpId;
	}

	public String getUserHandle() {
		return userHandle;
	}

}
