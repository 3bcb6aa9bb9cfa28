/*
 * Adapts the CipherCore routines to BlockCipher: the key is expanded once in the constructor, and
 * each processBlock call reuses the same round keys and tables.
 */
package AlneLin;

/**
 * Uses 16-byte blocks. Mode values 3 and 4 decrypt and every other mode encrypts.
 */
class TwofishBlockCipher extends BlockCipher
{
  private int[] roundKeys = new int[40];
  private int[] tables = new int[1024];
  
  
  TwofishBlockCipher(byte[] key, byte[] iv, int mode, int padding)
  {
    super(iv, 16, 16, mode, padding);
    // Fills roundKeys and tables in place.
    CipherCore.expandKey(key, roundKeys, tables);
    canEncrypt=true;
    canDecrypt=true;
  }
  
  @Override
  protected void processBlock() throws Exception
  {
    if (mode == 4 || mode == 3)
      CipherCore.decryptBlock( block, roundKeys, tables);
    else
      CipherCore.encryptBlock(block, roundKeys, tables);
  }

}
