/*
 * Reads an RSA key as two length-prefixed unsigned big-endian integers, exponent then modulus, and
 * then hands the password to applyPassword; any read failure is reported as a wrong password.
 */
package AlneLin;

import java.math.BigInteger;

class RsaKey extends KeyBase
{

  public RsaKey(LengthPrefixedInput source, String password)
  {
    try
    {
      exponent = new BigInteger(1, source.readBytes());
      modulus = new BigInteger(1, source.readBytes());
    }
    catch (Exception e)
    {
      throw new FileException(280, "Error decoding key: password was incorrect.");
    }
    
    applyPassword(password);
  }

}
