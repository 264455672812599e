/*
 * Reads the sign-in request's string extras from an Intent; validate() then checks them and turns
 * the encrypted endpoint into the URL the response is later sent to. The constructor only copies
 * extras, so authUrl and credentialIdArray stay null until validate() fills them, and their
 * getters mean something only after it returns true. validate() decodes authEndpoint from
 * Base64URL and passes it with the given key to AesCipherUtil.decrypt. The result must be an https
 * URL, and both its host and origin's host must equal rpId exactly.
 */
package com.cytalia.icewall.fido.hello.virtualtoken.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.URLUtil;

import com.nimbusds.jose.util.Base64URL;

import com.cytalia.icewall.fido.hello.virtualtoken.R;

public class AuthParams {
	private String authUrl = null;
	private String csrfToken;
	private String state;
	private String authEndpoint;
	/**
	 * Filled by validate() from the comma-separated credentialIds; stays null when that extra is
	 * absent or empty, and callers pass it on as is.
	 */
	private String[] credentialIdArray = null;
	private String rpId;
	private String credentialIds;
	private String origin;
	private String challenge;
	private String forceLogin;
	
	public AuthParams(Intent intent, Context context) {
		csrfToken = intent.getStringExtra(context.getString(R.string.key_name_csrf_token));
		state = intent.getStringExtra(context.getString(R.string.key_name_state));
		rpId = intent.getStringExtra(context.getString(R.string.key_name_rpid));
		authEndpoint = intent.getStringExtra(context.getString(R.string.key_name_auth_url));
		challenge = intent.getStringExtra(context.getString(R.string.key_name_challenge));
		forceLogin = intent.getStringExtra(context.getString(R.string.key_name_force_login));
		credentialIds = intent.getStringExtra(context.getString(R.string.key_name_credential_id));
		origin = intent.getStringExtra(context.getString(R.string.key_name_origin));
	}

    public String getAuthUrl() {
        return authUrl;
    }

	public boolean validate(String token) {

		// state and forceLogin only need to be present, so an empty string passes for them; every
		// other required extra must be non-empty.
		if (csrfToken == null || csrfToken.equals("") ||
				state == null ||
				rpId == null || rpId.equals("")||
				authEndpoint == null || authEndpoint.equals("") ||
				challenge == null || challenge.equals("") ||
				forceLogin == null ||
				origin == null || origin.equals("")) {
			return false;
		}

		if (credentialIds != null && !credentialIds.equals("")) {
			// Example: "a,b" gives two entries, while "," gives an empty array because split drops
			// trailing empty strings, and the length check rejects it.
			credentialIdArray = credentialIds.split(",");
			if(credentialIdArray.length < 1) {
				return false;
			}
		}

		try {
			// Any decode or decryption failure makes validation return false instead of throwing.
			authUrl = AesCipherUtil.decrypt(new Base64URL(authEndpoint).decode(), token);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		// Only https is accepted for sign-in; registration also allows http.
		if (!URLUtil.isHttpsUrl(authUrl)) {
			return false;
		}

		if (!hostMatches(authUrl, rpId)) {
			return false;
		}

		if (!hostMatches(origin, rpId)) {
			return false;
		}
		
		return true;
	}

	protected boolean hostMatches(String url, String hostname) {
		// Exact, case-sensitive comparison with the parsed host; a URL with no host yields null,
		// which never equals the non-null rpId.
		return hostname.equals(Uri.parse(url).getHost());
	}
	
	public String getChallenge() {
		return challenge;
	}

	public String[] getCredentialIdArray() {
		return credentialIdArray;
	}

	public String getCsrfToken() {
		return csrfToken;
	}

	public String getForceLogin() {
		return forceLogin;
	}

	public String getOrigin() {
		return origin;
	}

	public String getRpId() {
		return rpId;
	}

	public String getState() {
		return state;
	}
	
}
