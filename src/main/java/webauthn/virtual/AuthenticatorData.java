package webauthn.virtual;

import com.upokecenter.cbor.CBORObject;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.util.Arrays;

/**
 * Layout: the SHA-256 rpId hash (32 bytes), one flags byte and a 4-byte big-endian sign counter.
 * For attestation these are followed by the AAGUID, a 2-byte credential ID length, the ID and the
 * COSE key.
 */
public class AuthenticatorData {

    private byte[] credentialId = null;
    private byte[] cosePublicKey = null;
    private final byte[] userFlags = new byte[] { 0x01 };
    private final byte[] attestedFlags = new byte[] { 0x41 };
    private final byte[] aaguid = new byte[16]; //(aaguid) 16Byte
    private int signCount; //4 Bytes
    private byte[] rpIdHash;

    /**
     * Creates AuthenticatorData
     *
     * @param signCount signature counter
     * @param rpId relying party id, stored as its SHA-256 hash
     * @param credentialId (this parameter is used just for create a new key pair)
     * @param pk public key (this parameter is used just for create a new key pair)
     * @throws WebAuthnException
     */
    public AuthenticatorData(int signCount, String rpId, byte[] credentialId, PublicKey pk) throws WebAuthnException {

        this.signCount = signCount;
        this.credentialId = credentialId;
        if(pk != null)
            this.cosePublicKey = encodeCoseKey(pk);

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // The hash covers rpId encoded in the platform default charset.
            rpIdHash = md.digest(rpId.getBytes());
        } catch (NoSuchAlgorithmException nsae) {
            throw new WebAuthnException("Unexpected exception.");
        }
    }

    private byte[] encodeCoseKey(PublicKey pk) {
        ECPublicKey eck = (ECPublicKey )pk;

        // Each coordinate is 32 unsigned big-endian bytes.
        byte[] x = toBytes32(eck.getW().getAffineX());
        byte[] y = toBytes32(eck.getW().getAffineY());

        CBORObject coseKey = CBORObject.NewOrderedMap();
        coseKey.Add(1, 2);  // kty: EC2 key type
        coseKey.Add(3, -7); // alg: ES256 signature algorithm
        coseKey.Add(-1, 1); // crv: P-256 curve
        coseKey.Add(-2, x); // x-coordinate
        coseKey.Add(-3, y); // y-coordinate
        return coseKey.EncodeToBytes();
    }

    private static byte[] toBytes32(BigInteger value) {
        byte[] bytes = value.toByteArray();
        byte[] out = new byte[32];
        int length = Math.min(bytes.length, 32);
        System.arraycopy(bytes, bytes.length - length, out, 32 - length, length);
        return out;
    }

    /**
     * Produces authenticator data for an assertion
     * @return byte array
     */
    public byte[] toAssertionBytes() {
        // 32 + 1 + 4 = 37 bytes; no attested credential data follows.
        ByteBuffer buffer = ByteBuffer.allocate(rpIdHash.length  + userFlags.length + 4);
        buffer.put(rpIdHash);
        buffer.put(userFlags);
        buffer.putInt(signCount);
        return buffer.array();
    }
    /**
     * Produces the attestation object holding the authenticator data
     * @return byte array
     */
    public byte[] toAttestationBytes() {

        Arrays.fill(aaguid, (byte)0);
        // The size reads both credentialId and cosePublicKey, so both must be set. A 16-byte ID
        // adds 16 + 2 + 16 bytes before the key.
        ByteBuffer buffer = ByteBuffer.allocate(rpIdHash.length  + attestedFlags.length + 4 + aaguid.length + 2 + credentialId.length + cosePublicKey.length );
        buffer.put(rpIdHash);
        buffer.put(attestedFlags);
        buffer.putInt(signCount);
        if(this.credentialId != null)
            buffer.put(aaguid);
        if(this.credentialId != null)
            buffer.putShort((short) this.credentialId.length); // credential Length
        if(this.credentialId != null)
            buffer.put(credentialId); // credential
        if(this.cosePublicKey != null)
            buffer.put(cosePublicKey); // public key

        CBORObject map = CBORObject.NewOrderedMap();
        map.Add( "fmt", "none");
        map.Add( "attStmt", CBORObject.NewOrderedMap());
        map.Add( "authData", buffer.array());

        return map.EncodeToBytes();
    }

}
