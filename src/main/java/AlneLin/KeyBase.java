package AlneLin;

import java.math.BigInteger;

/**
 * Base of the public keys: the DSA values p, q, g and y, the RSA exponent and modulus, and the
 * password the key was loaded with.
 */
abstract class KeyBase {
    BigInteger p;
    BigInteger q;
    BigInteger g;
    BigInteger y;
    BigInteger exponent;
    BigInteger modulus;
    String password;

    void applyPassword(String password) {
        this.password = password;
    }
}
