package AlneLin;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * Collects BER values.
 */
class BerWriter extends EncodeBuffer {

    /** Writes a dotted object identifier under the given tag (DER from the JDK's Oid). */
    void writeObjectId(String oid, int tag) throws Asn1Exception {
        try {
            byte[] der = new Oid(oid).getDER();
            der[0] = (byte) tag;
            write(der);
        } catch (GSSException e) {
            throw new Asn1Exception(446, "Error encoding: " + e.getMessage());
        }
    }
}
