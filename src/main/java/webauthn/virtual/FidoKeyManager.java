/*
 * Acts as a software authenticator on Android. register creates an EC P-256 key in the Android
 * Keystore under a fresh random credential id and records it in SQLite, and getAttestationResponse
 * then serialises the new public key. loadCredential finds a stored row and its private key;
 * authenticate signs authenticator data plus the client-data hash and persists the raised counter;
 * getAssertionResponse then serialises the result. The Base64URL credential id is both the table's
 * primary key and the keystore alias, which ties the two stores together. Each step checks fields
 * an earlier step set, so calls must follow these orders.
 */
package webauthn.virtual;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.nimbusds.jose.util.Base64URL;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class FidoKeyManager {

    private String rpId = null;
    private String userHandle = null;
    /**
     * Base64URL form of the credential id, used as the keystore alias and the database key; set by
     * register or loadCredential.
     */
    private String credentialIdEncoded = null;
    private byte[] credentialIdBytes = null;
    private Context context = null;
    private String keyName = null;
    private String origin = null;

    /**
     * Set only by register, so getAttestationResponse works only on the instance that registered.
     */
    private KeyPair keyPair = null;
    /**
     * Set by register or loadCredential; authenticate signs with it.
     */
    private PrivateKey privateKey = null;

    /**
     * Set by authenticate and re-serialised by getAssertionResponse; it must be the same object
     * that was signed.
     */
    private AuthenticatorData authenticatorData = null;
    private String clientDataJson = null;

    /**
     * Set only by loadCredential; authenticate needs it for the counter and relying party id.
     */
    private CredentialRecord credentialRecord = null;
    private byte[] signature = null;

    /**
     * In register these are ids that block a new registration; in loadCredential they are
     * candidates tried in order.
     */
    private String[] knownCredentialIds = null;

    /**
     * Registration form: supplies the user handle and key name that register requires and stores.
     */
    public FidoKeyManager(String rpId, String userHandle, String[] knownCredentialIds, String origin, String keyName, Context context) {
        this.rpId = rpId;
        this.userHandle = userHandle;
        this.knownCredentialIds = knownCredentialIds;
        this.context = context;
        this.keyName = keyName;
        this.origin = origin;
    }

    /**
     * Authentication form: userHandle and keyName stay null, so register on such an instance
     * throws.
     */
    public FidoKeyManager(String[] knownCredentialIds, String origin, String rpId, Context context) {
        this.knownCredentialIds = knownCredentialIds;
        this.origin = origin;
        this.rpId = rpId;
        this.context = context;
    }

    /**
     * Removes every row for this relying party and user pair and returns their ids, so the caller
     * can delete the keystore entries with the same aliases; returns an empty list when none
     * match.
     */
    private List<String> deleteCredentialIds(String rpId, String userHandle) {

        List<String> res = new ArrayList<>();
        CredentialDbHelper helper = new CredentialDbHelper(this.context);
        SQLiteDatabase db = helper.getReadableDatabase();

        Cursor cursor = null;
        try {
            cursor = db.query("vttable", new String[] { "credential_id" }, "rpid = ? and user_handle = ?",
                    new String[] { rpId, userHandle }, null, null, null);

            if (cursor.getCount() == 0) {
                return res;
            }

            while (cursor.moveToNext()) {
                String cid = cursor.getString( cursor.getColumnIndex("credential_id") );
                db.delete("vttable", "credential_id= ?", new String[]{ cid });
                res.add(cid);
            }
        }
        finally {
            cursor.close();
            db.close();
        }

        return res;
    }

    /**
     * Writes the record's counter to the row with its credential id; counters below 1 are stored
     * as 0, and a missing row raises an exception.
     */
    private void updateSignCount(CredentialRecord rec) throws WebAuthnException {
        CredentialDbHelper helper = new CredentialDbHelper(this.context);
        SQLiteDatabase db = helper.getWritableDatabase();

        if(rec.getSignCount() < 1 )
            rec.setSignCount(0);

        ContentValues values = new ContentValues();
        values.put("sign_counter", rec.getSignCount());

        try {
            long count = db.update("vttable", values, "credential_id = ?", new String[] { rec.getCredentialId() });
            // Zero rows changed means the id is no longer in the table, for example because a
            // later register removed it.
            if(count < 1)
                throw new WebAuthnException("Failed to update data to DB.");
        } finally {
            db.close();
        }
    }

    /**
     * New rows always start with counter 0, which is why getAttestationResponse builds its data
     * with count 0.
     */
    private void insertCredential(String credentialId, String rpId, String userHandle, String keyName) throws WebAuthnException {

        Date date = new Date();
        // The fixed-width year-to-second text lets findByRpId pick the latest row by sorting the
        // text in descending order.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());

        CredentialDbHelper helper = new CredentialDbHelper(this.context);
        SQLiteDatabase db = helper.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put("credential_id", credentialId);
        values.put("rpid", rpId);
        values.put("user_handle", userHandle);
        values.put("key_name", keyName);
        values.put("sign_counter", 0);
        values.put("reg_date", sdf.format(date) );
        try {
            long count = db.insert("vttable", null, values);

            // SQLiteDatabase.insert reports failure, including a duplicate primary key, as -1
            // instead of throwing.
            if(count == -1)
                throw new WebAuthnException("Failed to insert data to DB.");
        } finally {
            db.close();
        }
    }

    /**
     * Returns true as soon as any id has a row and skips the rest; an empty array runs no query
     * and gives false.
     */
    private boolean hasCredential(String[] credentialIds) {
        boolean ret = false;

        CredentialDbHelper helper = new CredentialDbHelper(this.context);
        SQLiteDatabase db = helper.getReadableDatabase();

        Cursor cursor = null;
        try {

            for(String credentialId : credentialIds) {

                // The cursor from the previous id is closed before the variable is reused.
                if (cursor != null)
                    cursor.close();
                cursor = db.query("vttable", new String[]{"credential_id"}, "credential_id = ?",
                        new String[]{credentialId}, null, null, null);
                if (cursor.getCount() >= 1) {
                    ret = true;
                    break;
                }
            }
        } finally {
            // no cursor was opened for an empty id list
            if (cursor != null)
                cursor.close();
            db.close();
        }
        return ret;
    }

    /**
     * Packs the UUID into 16 big-endian bytes: the high 64 bits first, then the low 64 bits.
     */
    private static byte[] uuidToBytes(UUID uuid)
    {
        ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
        bb.putLong(uuid.getMostSignificantBits());
        bb.putLong(uuid.getLeastSignificantBits());
        return bb.array();
    }

    /**
     * The returned store must be loaded with load(null) before any entry can be read or deleted.
     */
    private KeyStore getKeyStore(String keyStoreName) throws KeyStoreException {
        return KeyStore.getInstance( keyStoreName );
    }

    /**
     * Returns null when the relying party has no row.
     */
    private CredentialRecord findByRpId(String rpid) {

        CredentialRecord rec = null;
        CredentialDbHelper helper = new CredentialDbHelper(this.context);
        SQLiteDatabase db = helper.getReadableDatabase();

        Cursor cursor = null;
        try {
            // newest registration for this RP only
            cursor = db.query("vttable", new String[] { "credential_id", "user_handle", "sign_counter" },
                    "rpid = ?", new String[] { rpid }, null, null, "reg_date DESC", "1");
            if (cursor.moveToFirst()) {
                String cId = cursor.getString( cursor.getColumnIndex("credential_id") );
                String userHandle = cursor.getString( cursor.getColumnIndex("user_handle") );
                int signCounter = cursor.getInt( cursor.getColumnIndex("sign_counter") );
                rec = new CredentialRecord();
                rec.setRpId(rpid);
                rec.setUserHandle(userHandle);
                rec.setSignCount(signCounter);
                rec.setCredentialId(cId);
            }
        } finally {
            cursor.close();
            db.close();
        }
        return rec;

    }

    /**
     * Returns null when no row has this id; otherwise the record carries the id that was passed
     * in.
     */
    private CredentialRecord findByCredentialId(String cid) {

        CredentialRecord rec = null;
        CredentialDbHelper helper = new CredentialDbHelper(this.context);
        SQLiteDatabase db = helper.getReadableDatabase();

        Cursor cursor = null;
        try {
            cursor = db.query("vttable", new String[] { "rpid", "user_handle", "sign_counter" },
                    "credential_id = ?", new String[] { cid }, null, null, null);
            if (cursor.moveToFirst()) {
                String rpId = cursor.getString( cursor.getColumnIndex("rpid") );
                String userHandle = cursor.getString( cursor.getColumnIndex("user_handle") );
                int signCounter = cursor.getInt( cursor.getColumnIndex("sign_counter") );
                rec = new CredentialRecord();
                rec.setRpId(rpId);
                rec.setUserHandle(userHandle);
                rec.setSignCount(signCounter);
                rec.setCredentialId(cid);
            }
        } finally {
            cursor.close();
            db.close();
        }
        return rec;
    }

    /**
     * Draws random UUIDs until the encoded form matches no stored row, so the new keystore alias
     * cannot clash with an existing credential.
     */
    private byte[] generateCredentialId() {
        while(true) {
            UUID uuid = UUID.randomUUID();

            byte[] cid = FidoKeyManager.uuidToBytes(uuid);
            String credentialIdEncodedTemp = Base64URL.encode(cid).toString();
            if(!this.hasCredential(new String[] { credentialIdEncodedTemp })) {
                return cid;
            }
            //Uygunsa çık.
        }
    }

    /**
     * Generates new keypair
     *
     * @return this manager holding the new key pair
     * @throws WebAuthnException
     */
    public FidoKeyManager register() throws WebAuthnException,
            IOException, InvalidAlgorithmParameterException,
            KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, CertificateException {

        // Both values are needed for the stored row and for the cleanup of older credentials that
        // follows.
        if(this.rpId == null || this.userHandle == null || this.rpId.isEmpty() || this.userHandle.isEmpty())
            throw new WebAuthnException("rpId or userHandle is empty.");

        if(this.knownCredentialIds != null && !this.knownCredentialIds.equals("")) {
            // If any id the caller already knows is stored here, registration stops before a key
            // is generated.
            if (this.hasCredential(this.knownCredentialIds)) {
                throw new KeyAlreadyRegisteredException("Credential ID is already registered.");
            }
        }

        credentialIdBytes = generateCredentialId();
        this.credentialIdEncoded = Base64URL.encode(credentialIdBytes).toString();

        // The alias is the encoded credential id, and the P-256 curve with SHA-256 matches the
        // ES256 key that AuthenticatorData writes in COSE form.
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(this.credentialIdEncoded,
                KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .build();
        KeyPairGenerator generator = KeyPairGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
        generator.initialize(spec);
        // The Android Keystore keeps the private key under the alias; this object holds only a
        // handle to it.
        this.keyPair = generator.generateKeyPair();
        this.privateKey = this.keyPair.getPrivate();

        // The new key already exists but its row is not yet inserted, so it is never among the ids
        // deleted here; after the insert it is the only row for this relying party and user
        // handle.
        List<String> list = deleteCredentialIds(this.rpId, this.userHandle);
        //delete from db
        KeyStore ks = getKeyStore("AndroidKeyStore");
        // Loading is required before deleteEntry can remove the aliases of the replaced
        // credentials.
        ks.load(null);
        for(String credentialId : list) {
            ks.deleteEntry(credentialId);
        }

        this.insertCredential(this.credentialIdEncoded, this.rpId, this.userHandle, this.keyName);

        return this;
    }


    /**
     * Creates client data and authenticator data and signs them.
     * Produces AuthenticatorAssertionResponse
     *
     * @param challenge challenge put into the client data
     * @return this manager holding the signature
     * @throws WebAuthnException
     * @throws InvalidKeyException
     * @throws SignatureException
     */
    public FidoKeyManager authenticate(String challenge) throws WebAuthnException, InvalidKeyException, SignatureException {

        // register alone leaves credentialRecord null, so loadCredential must run first, or this
        // throws.
        PrivateKey currentPrivateKey = this.getPrivateKey();
        if(currentPrivateKey == null || this.credentialRecord == null) {
            throw new WebAuthnException("Key Pairs have not been generated or loaded yet.");
        }

        //AuthenticatorData
        AuthenticatorData ad = new AuthenticatorData(this.credentialRecord.getSignCount()+1, this.credentialRecord.getRpId(), null , null);
        // The assertion form is the 32-byte SHA-256 of the relying party id, one flags byte and a
        // 4-byte big-endian counter: 37 bytes.
        byte[] authDataBytes = ad.toAssertionBytes();
        this.authenticatorData = ad;

        //ClientData
        ClientData cd = new ClientData(challenge, this.origin);
        this.clientDataJson = cd.toGetJson();

        byte[] sBytes = null;
        //Signature
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] clientDataHash = digest.digest(this.clientDataJson.getBytes());

            // The signed message is the authenticator data followed by the client-data hash; a
            // verifier must join them in the same order. The JCA ECDSA signature comes out
            // DER-encoded.
            Signature sig = Signature.getInstance("SHA256withECDSA");
            sig.initSign(currentPrivateKey);
            sig.update(authDataBytes);
            sig.update(clientDataHash);
            sBytes = sig.sign();
        } catch (NoSuchAlgorithmException nsae) {
            throw new WebAuthnException(nsae.getMessage());
        }

        //update sign count
        this.credentialRecord.setSignCount(this.credentialRecord.getSignCount() + 1);
        this.updateSignCount(this.credentialRecord);

        this.signature = sBytes;
        return this;
    }

    /**
     * Returns JSON string which is a combination of clientData and authenticatorData
     *
     * @return json
     * @throws WebAuthnException
     */
    public String getAssertionResponse() throws WebAuthnException {

        // All three fields come from one successful authenticate call on this instance.
        if(this.signature == null || this.clientDataJson == null || this.authenticatorData == null) {
            throw new WebAuthnException("Signature has not generated yet.");
        }

        // Serialising again gives the same 37 bytes that were signed, because the object's fields
        // have not changed since.
        byte[] authDataBytes = this.authenticatorData.toAssertionBytes();

        // Binary fields are Base64URL encoded; the user handle is copied as stored in the
        // database.
        return "{" +
                "\"id\"        : \"" + this.credentialIdEncoded + "\"," +
                "\"response\" : {" +
                "\"clientDataJSON\": \"" + Base64URL.encode(this.clientDataJson) + "\"," +
                "\"authenticatorData\": \"" + Base64URL.encode(authDataBytes) + "\"," +
                "\"signature\": \"" + Base64URL.encode(this.signature) + "\"," +
                "\"userHandle\": \"" + credentialRecord.getUserHandle() + "\""+
                " }" +
                "}";
    }

    /**
     * Creates the attestation response JSON string with encoded fields
     *
     * @param challenge challenge put into the client data
     * @return attestation response JSON string
     * @throws WebAuthnException
     */

    public String getAttestationResponse(String challenge) throws WebAuthnException {

        // Only register sets keyPair, so this must follow register on the same instance.
        if(this.keyPair == null) {
            throw new WebAuthnException("Key not genereted yet");
        }
        ClientData cd = new ClientData(challenge, this.origin);
        String clientDataJson = cd.toCreateJson();
        // Count 0 matches the counter in the newly inserted row; the credential id bytes and the
        // public key fill the attested part.
        AuthenticatorData ad = new AuthenticatorData(0, this.rpId, credentialIdBytes, this.keyPair.getPublic());
        // The result is a CBOR map with format none, an empty statement and the authenticator
        // data.
        byte[] adBytes = ad.toAttestationBytes();

        // The id is the same encoded credential id used as the keystore alias and the database
        // key.
        return "{" +
                "\"id\": \"" + this.credentialIdEncoded + "\"," +
                "\"response\" : {" +
                "\"clientDataJSON\": \"" + Base64URL.encode(clientDataJson) + "\"," +
                "\"attestationObject\": \"" + Base64URL.encode(adBytes) + "\"}" +
                "}";
    }

    public PrivateKey getPrivateKey() {
        return this.privateKey;
    }

    /**
     * Loads Credential Records from DB with Credential IDs, or by RP ID when none are given
     *
     * @return this manager holding the loaded key
     * @throws KeyNotFoundException
     * @throws IOException
     * @throws KeyStoreException
     */
    public FidoKeyManager loadCredential() throws KeyNotFoundException, IOException,
            KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException,
            CertificateException {

        CredentialRecord rec = null;
        // With no candidate ids, the latest row for the relying party is used.
        if(this.knownCredentialIds == null || (this.knownCredentialIds != null && this.knownCredentialIds.length == 0)) {
            rec = this.findByRpId(this.rpId);
            if(rec == null) { throw new KeyNotFoundException("Record Not Found By RPID."); }
        } else {
            // The first id in array order that has a row wins, and the rest are not checked.
            for(String cId : this.knownCredentialIds) {
                rec = this.findByCredentialId(cId);
                if(rec != null) break;
            }

            if(rec == null) { throw new KeyNotFoundException("Credential Id Not Found"); }
        }

        // The database id is reused as the keystore alias; both must name the same credential.
        this.credentialIdEncoded = rec.getCredentialId();
        this.credentialRecord = rec;

        KeyStore ks = getKeyStore("AndroidKeyStore");
        ks.load(null);
        // No protection parameter is passed because the key is read as stored in the Android
        // Keystore.
        KeyStore.Entry entry = ks.getEntry(this.credentialIdEncoded, null);
        // A missing entry also fails this instanceof check, so an id with a row but no key ends in
        // KeyStoreException.
        if (!(entry instanceof KeyStore.PrivateKeyEntry)) { throw new KeyStoreException(); }
        if (entry == null) { throw new KeyStoreException(); }

        this.privateKey = ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
        return this;
    }

}
