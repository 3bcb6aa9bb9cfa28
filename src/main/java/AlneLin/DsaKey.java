package AlneLin;

import java.math.BigInteger;

class DsaKey extends KeyBase {

  DsaKey(byte[] key, String password) {

    try {

      DerReader asn = new DerReader(key);
      
      DerReader params = asn;
      byte[] value;

      try {
        
        asn.readHeader();
        
        value = asn.readValue();
        
      } catch (Exception e) {

        // and an exception here is a bad password

        throw new CryptoException(280, "Error decoding key: password was incorrect.");
        
      }
      
      // test the tag

      int tag = asn.lastTag();
      
      if ((tag & 0x10) == 16) {

        // the parameters are nested in a sequence

        DerReader seq = new DerReader(value);

        seq.skipElement();

        params = new DerReader(seq.readValue());

        value = params.readValue();
        
      }

      tag = params.lastTag();
        
      if ((tag & 2) != 2) {
          
          throw new CryptoException(280, "Unknown ASN.1 format for DSA key.");
          
      } 

      // read p, q and g (all integers in bytes)

      this.p = new BigInteger(1, value);
      
      this.q = new BigInteger (1, params.readValue());
      this.g = new BigInteger (1, params.readValue());

      // section for the public value
      
      value = asn.readValue();
      
      tag = asn.lastTag();
      
      if ((tag & 3) == 3) {
          
          // first byte is the pad

        byte pad = value[0];
          
        // unwrap the bit string
            
        asn = new DerReader(java.util.Arrays.copyOfRange(value, 1, value.length));
        
        value = asn.readValue();
          
      }
      
      // should be an integer
      
      tag = asn.lastTag();

      if ((tag & 2) != 2) {
          
          throw new CryptoException(280, "Unknown ASN.1 format for DSA key.");
      }

      this.y = new BigInteger (1, value);
        
    } catch (CryptoException e) {
      throw e;
    } catch (Exception e) {
      
      throw new CryptoException(280, "Error decoding key: password was incorrect.");
      
    }
    
    applyPassword(password);
    
  }
  
}
