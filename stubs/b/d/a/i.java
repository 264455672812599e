package b.d.a;

import com.upokecenter.cbor.CBORObject;

/**
 * Stand-in for the obfuscated CBOR map, handing on to com.upokecenter:cbor: o() makes a new map,
 * a(key, value) puts (an i as a nested map), d() gives the encoded bytes.
 */
public class i {
    private final CBORObject map = CBORObject.NewOrderedMap();

    public static i o() {
        return new i();
    }

    public void a(Object key, Object value) {
        map.Add(key, value instanceof i ? ((i) value).map : value);
    }

    public byte[] d() {
        return map.EncodeToBytes();
    }
}
