/*
 * Drives the registration and authentication activities through Robolectric as a browser would.
 * Each test builds intents whose URL extras are AES-encrypted, answers the credential confirmation
 * the activity starts with a result code, and reads the ACTION_VIEW intent that follows. That
 * intent's query parameters carry AES-encrypted name=value pairs. Before each test, setUp installs
 * an in-memory AndroidKeyStore provider and marks the lock screen secure, so key generation and
 * the confirmation step can run. Registration output is checked against the credential database
 * and shared preferences. Assertions are verified with the P-256 key taken from the attestation's
 * COSE key. Every failure is expected to start ErrorActivity with an ErrorNo matching an integer
 * resource.
 */
package com.cytalia.icewall.fido.hello.virtualtoken.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.cytalia.icewall.fido.hello.virtualtoken.R;
import com.nimbusds.jose.util.Base64URL;
import com.upokecenter.cbor.CBORObject;

import keystore.AndroidKeyStoreProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowKeyguardManager;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import webauthn.virtual.CredentialDbHelper;

/** Registration and authentication as the browser starts them, on a device with a secure lock screen. */
@RunWith(RobolectricTestRunner.class)
public class TokenFlowTest {
    /**
     * Must match the host of the URLs passed in: the error tests change the host or the scheme to
     * get errno_invalid_parameter.
     */
    private static final String RP_ID = "rp.example";
    private static final String ORIGIN = "https://rp.example";

    private Application app;
    /**
     * The app's encryption_key resource encrypts the URL extras and also decrypts the browser
     * payload in payload().
     */
    private String key;

    @Before
    public void setUp() {
        // The device's key store, which Robolectric lacks: the host's part.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
        app = RuntimeEnvironment.getApplication();
        key = app.getString(R.string.encryption_key);
        // Every test starts with a secure lock screen; the registration error test turns it off
        // last to reach the lock-screen error.
        setLockScreenSecure(true);
    }

    private void setLockScreenSecure(boolean secure) {
        ShadowKeyguardManager keyguard = shadowOf(app.getSystemService(KeyguardManager.class));
        keyguard.setIsKeyguardSecure(secure);
        keyguard.setIsDeviceSecure(secure);
    }

    /**
     * urlKey lets a test encrypt the URL under a wrong key. credentialIds is the comma-separated
     * exclude list; null means no list, and "unknown,<id>" still hits the registered id.
     */
    private Intent registration(String regUrl, String urlKey, String credentialIds) throws Exception {
        return new Intent(app, RegistrationActivity.class)
                .putExtra(app.getString(R.string.key_name_csrf_token), "csrf-1")
                .putExtra(app.getString(R.string.key_name_rpid), RP_ID)
                .putExtra(app.getString(R.string.key_name_key_name), "phone")
                .putExtra(app.getString(R.string.key_name_reg_url), AesCipherUtil.encrypt(regUrl, urlKey))
                .putExtra(app.getString(R.string.key_name_user_handle), "user-1")
                .putExtra(app.getString(R.string.key_name_challenge), "reg-challenge")
                .putExtra(app.getString(R.string.key_name_origin), ORIGIN)
                .putExtra(app.getString(R.string.key_name_credential_id), credentialIds);
    }

    /**
     * The URL is always encrypted with the app key here; credentialIds null is accepted, as the
     * second authentication in the signing test shows.
     */
    private Intent authentication(String authUrl, String credentialIds) throws Exception {
        return new Intent(app, AuthenticationActivity.class)
                .putExtra(app.getString(R.string.key_name_csrf_token), "csrf-2")
                .putExtra(app.getString(R.string.key_name_state), "state-1")
                .putExtra(app.getString(R.string.key_name_rpid), RP_ID)
                .putExtra(app.getString(R.string.key_name_auth_url), AesCipherUtil.encrypt(authUrl, key))
                .putExtra(app.getString(R.string.key_name_challenge), "auth-challenge")
                .putExtra(app.getString(R.string.key_name_force_login), "0")
                .putExtra(app.getString(R.string.key_name_origin), ORIGIN)
                .putExtra(app.getString(R.string.key_name_credential_id), credentialIds);
    }

    /** Starts the activity, answers the credential confirmation if it is asked, and returns what starts next. */
    private Intent run(Class<? extends Activity> type, Intent extras, int confirmation) {
        // setup() takes the activity through create, start and resume, so by now it has started
        // either the confirmation step or the error screen.
        ShadowActivity activity = shadowOf(Robolectric.buildActivity(type, extras).setup().get());
        Intent next = activity.getNextStartedActivity();
        // An error this early means no confirmation was asked. Otherwise the started intent is
        // answered with the given code (RESULT_OK or RESULT_CANCELED), and what starts after it is
        // the browser or the error screen.
        if (!isError(next)) {
            activity.receiveResult(next, confirmation, null);
            next = activity.getNextStartedActivity();
        }
        return next;
    }

    private static boolean isError(Intent intent) {
        // The browser's view intent has no explicit component, so it counts as not an error; only
        // an intent aimed at ErrorActivity does.
        return intent.getComponent() != null && intent.getComponent().getClassName().equals(ErrorActivity.class.getName());
    }

    private int errno(Intent intent) {
        assertTrue(isError(intent));
        // Gives 0 if the extra is missing, which matches no expected resource value.
        return intent.getIntExtra("ErrorNo", 0);
    }

    private int errno(int id) {
        // Expected numbers come from the same integer resources the app reads, so renumbering them
        // doesn't break the tests.
        return app.getResources().getInteger(id);
    }

    /** Decrypts a parameter of the browser's URL and splits its name=value pairs. */
    private Map<String, String> payload(Intent browser, int name) throws Exception {
        // The parameter holds base64url of the 16-byte IV followed by the ciphertext, as
        // AesCipherUtil.encrypt makes it.
        String data = browser.getData().getQueryParameter(app.getString(name));
        Map<String, String> pairs = new HashMap<>();
        for (String pair : AesCipherUtil.decrypt(new Base64URL(data).decode(), key).split("&")) {
            // Splits each pair at its first '=', so a JSON value holding '=' stays whole. For
            // example, "reg={...}" maps "reg" to the JSON text.
            pairs.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        return pairs;
    }

    private JSONObject register() throws Exception {
        // Registers with the app key, no exclude list and a confirmed prompt; the "reg" value is
        // the attestation JSON.
        Intent browser = run(RegistrationActivity.class, registration("https://rp.example/register", key, null), Activity.RESULT_OK);
        return new JSONObject(payload(browser, R.string.param_name_reg_parameters).get("reg"));
    }

    private JSONObject authenticate(String credentialIds) throws Exception {
        Intent browser = run(AuthenticationActivity.class, authentication("https://rp.example/login", credentialIds), Activity.RESULT_OK);
        return new JSONObject(payload(browser, R.string.param_name_auth_parameters).get("auth"));
    }

    @Test
    public void registrationSendsTheAttestationToTheRegistrationUrl() throws Exception {
        Intent browser = run(RegistrationActivity.class, registration("https://rp.example/register", key, null), Activity.RESULT_OK);

        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        Uri uri = browser.getData();
        assertEquals(RP_ID, uri.getHost());
        assertEquals("/register", uri.getPath());
        assertEquals("csrf-1", uri.getQueryParameter("token"));
        assertEquals("phone", uri.getQueryParameter("key_name"));

        Map<String, String> payload = payload(browser, R.string.param_name_reg_parameters);
        JSONObject attestation = new JSONObject(payload.get("reg"));
        String id = attestation.getString("id");
        // Format "none" with an empty attStmt map: the attestation carries no signature.
        assertEquals("none", attestationObject(attestation).get("fmt").AsString());
        assertEquals(0, attestationObject(attestation).get("attStmt").size());
        // Exactly one row in vttable holds the new credential id, so the key is stored once.
        assertEquals(1, DatabaseUtils.queryNumEntries(new CredentialDbHelper(app).getReadableDatabase(),
                "vttable", "credential_id = ?", new String[] { id }));
        // The payload's uuid must be the one kept in shared preferences, the same value the main
        // screen shows.
        String shownUuid = app.getSharedPreferences(app.getString(R.string.string_shared_preferences), 0)
                .getString(app.getString(R.string.string_uuid_key), null);
        assertEquals(shownUuid, payload.get("uuid"));
        assertEquals(app.getString(R.string.string_imei_dummy), payload.get("imei"));

        // About half of all keys have an x whose top bit is set; COSE still takes it as 32 bytes.
        byte[] x;
        // Each pass registers another credential, until x has 256 significant bits, meaning the
        // top bit of its first byte is set. A signed BigInteger encoding would take 33 bytes for
        // such a value. At about even odds, this usually takes one or two passes.
        do {
            x = coseKey(register()).get(CBORObject.FromObject(-2)).GetByteString();
        } while (new BigInteger(1, x).bitLength() < 256);
        assertEquals(32, x.length);
    }

    @Test
    public void registrationErrorsEndInTheErrorScreen() throws Exception {
        int invalid = errno(R.integer.errno_invalid_parameter);
        // An intent with no extras at all is rejected as an invalid parameter.
        assertEquals(invalid, errno(run(RegistrationActivity.class, new Intent(app, RegistrationActivity.class), Activity.RESULT_OK)));
        // A registration URL whose host differs from the rpId is rejected.
        assertEquals(invalid, errno(run(RegistrationActivity.class, registration("https://other.example/register", key, null), Activity.RESULT_OK)));
        // A URL encrypted under another key is rejected the same way, since the app can't recover
        // it with its own key.
        assertEquals(invalid, errno(run(RegistrationActivity.class, registration("https://rp.example/register", "AnotherKey123456", null), Activity.RESULT_OK)));
        // Cancelling the credential confirmation gives the authentication-failed error, not an
        // invalid parameter.
        assertEquals(errno(R.integer.errno_authentication_failed),
                errno(run(RegistrationActivity.class, registration("https://rp.example/register", key, null), Activity.RESULT_CANCELED)));

        // A registered id anywhere in the exclude list is enough for the already-registered error.
        String id = register().getString("id");
        assertEquals(errno(R.integer.errno_key_already_registered),
                errno(run(RegistrationActivity.class, registration("https://rp.example/register", key, "unknown," + id), Activity.RESULT_OK)));

        // Turning the lock screen off must end in its own error; run() feeds no result if the
        // error comes first.
        setLockScreenSecure(false);
        assertEquals(errno(R.integer.errno_rock_screen_disabled),
                errno(run(RegistrationActivity.class, registration("https://rp.example/register", key, null), Activity.RESULT_OK)));
    }

    @Test
    public void authenticationSignsTheChallengeWithTheRegisteredKey() throws Exception {
        // A fresh registration supplies both the credential id to ask for and the public key to
        // check against.
        JSONObject attestation = register();
        String id = attestation.getString("id");

        Intent browser = run(AuthenticationActivity.class, authentication("https://rp.example/login", id), Activity.RESULT_OK);
        Uri uri = browser.getData();
        // The activity echoes state, token and force_login from its extras into the browser URL
        // and adds MODE=AUTH_RES.
        assertEquals("https", uri.getScheme());
        assertEquals(RP_ID, uri.getHost());
        assertEquals("state-1", uri.getQueryParameter("state"));
        assertEquals("csrf-2", uri.getQueryParameter("token"));
        assertEquals("0", uri.getQueryParameter("force_login"));
        assertEquals("AUTH_RES", uri.getQueryParameter("MODE"));

        JSONObject assertion = new JSONObject(payload(browser, R.string.param_name_auth_parameters).get("auth"));
        assertEquals(id, assertion.getString("id"));
        JSONObject response = assertion.getJSONObject("response");
        assertEquals("user-1", response.getString("userHandle"));
        // clientDataJSON is base64url of UTF-8 JSON; the challenge comes back as the exact string
        // passed in.
        byte[] clientDataJson = new Base64URL(response.getString("clientDataJSON")).decode();
        JSONObject clientData = new JSONObject(new String(clientDataJson, StandardCharsets.UTF_8));
        assertEquals("webauthn.get", clientData.getString("type"));
        assertEquals("auth-challenge", clientData.getString("challenge"));
        assertEquals(ORIGIN, clientData.getString("origin"));

        byte[] authData = new Base64URL(response.getString("authenticatorData")).decode();
        // Bytes 0 to 31 of authenticatorData are SHA-256 of the rpId. Byte 32 holds the flags, and
        // bit 0x01 is user presence.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(RP_ID.getBytes(StandardCharsets.UTF_8)),
                Arrays.copyOf(authData, 32));
        assertEquals("user present", 0x01, authData[32] & 0x01);
        // The signature covers authenticatorData followed by SHA-256 of clientDataJSON;
        // SHA256withECDSA hashes that joined input again and expects a DER-encoded signature.
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(publicKey(attestation));
        verifier.update(authData);
        verifier.update(MessageDigest.getInstance("SHA-256").digest(clientDataJson));
        assertTrue(verifier.verify(new Base64URL(response.getString("signature")).decode()));

        // Bytes 33 to 36 are the big-endian signature counter (ByteBuffer's default order), which
        // must rise by exactly one between two authentications.
        byte[] nextAuthData = new Base64URL(authenticate(null).getJSONObject("response").getString("authenticatorData")).decode();
        assertEquals(ByteBuffer.wrap(authData, 33, 4).getInt() + 1, ByteBuffer.wrap(nextAuthData, 33, 4).getInt());
    }

    private static CBORObject attestationObject(JSONObject attestation) throws Exception {
        // The attestation object is a CBOR map holding fmt, attStmt and authData.
        return CBORObject.DecodeFromBytes(new Base64URL(attestation.getJSONObject("response").getString("attestationObject")).decode());
    }

    /** The attestation's COSE key, after rpId hash, flags, counter, AAGUID and the ID. */
    private static CBORObject coseKey(JSONObject attestation) throws Exception {
        byte[] authData = attestationObject(attestation).get("authData").GetByteString();
        // The offset is 32 bytes of rpId hash, 1 of flags, 4 of counter and 16 of AAGUID, which
        // makes 53. Two big-endian bytes at 53 and 54 then hold the credential id length. With a
        // 16-byte id, the COSE key starts at 55 + 16 = 71.
        int idLength = ByteBuffer.wrap(authData, 53, 2).getShort();
        // Decodes everything after the id as one CBOR item, so the COSE key must be the last thing
        // in authData.
        return CBORObject.DecodeFromBytes(Arrays.copyOfRange(authData, 55 + idLength, authData.length));
    }

    /** The P-256 public key in the attestation's COSE key. */
    private static PublicKey publicKey(JSONObject attestation) throws Exception {
        CBORObject cose = coseKey(attestation);
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec("secp256r1"));
        // COSE labels -2 and -3 are the EC2 x and y coordinates; each is read as an unsigned
        // number so a set top bit doesn't make it negative.
        ECPoint point = new ECPoint(new BigInteger(1, cose.get(CBORObject.FromObject(-2)).GetByteString()),
                new BigInteger(1, cose.get(CBORObject.FromObject(-3)).GetByteString()));
        // The curve parameters come from the named curve secp256r1, so only the point is taken
        // from the attestation.
        return KeyFactory.getInstance("EC").generatePublic(
                new ECPublicKeySpec(point, parameters.getParameterSpec(ECParameterSpec.class)));
    }

    @Test
    public void authenticationErrorsEndInTheErrorScreen() throws Exception {
        // A credential is registered first, so only the unknown id makes the key-not-found case
        // fail.
        String id = register().getString("id");
        assertEquals(errno(R.integer.errno_key_not_found),
                errno(run(AuthenticationActivity.class, authentication("https://rp.example/login", "never-registered"), Activity.RESULT_OK)));
        // An http login URL is rejected even with a valid credential and host.
        assertEquals(errno(R.integer.errno_invalid_parameter),
                errno(run(AuthenticationActivity.class, authentication("http://rp.example/login", id), Activity.RESULT_OK)));
        // Cancelling the confirmation during login gives the authentication-failed error.
        assertEquals(errno(R.integer.errno_authentication_failed),
                errno(run(AuthenticationActivity.class, authentication("https://rp.example/login", id), Activity.RESULT_CANCELED)));
    }
}
