package AlneLin;

/**
 * A certificate (SEQUENCE, tag 0x30), kept raw.
 */
class CertificateElement extends Asn1Element {
    CertificateElement() {
        tag = 0x30;
    }
}
