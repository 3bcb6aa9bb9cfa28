package AlneLin;

/**
 * An extended certificate ([0] IMPLICIT, tag 0xA0), kept raw.
 */
class ExtendedCertificateElement extends Asn1Element {
    ExtendedCertificateElement() {
        tag = 0xA0;
    }
}
