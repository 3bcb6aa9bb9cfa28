/*
 * Expands the key with XteaCore into four round-key words and runs each block through XteaCore for
 * the configured round count, with both encryption and decryption enabled.
 */
package AlneLin;

class XteaBlockCipher extends BlockCipher
{
  private int[] roundKeys = new int[4];
  private int rounds = 32;

  
  XteaBlockCipher(byte[] key, byte[] iv, int mode, int padding, int rounds)
  {
    super(iv, 8, 8, mode, padding);

    XteaCore.expandKey(key, roundKeys);
    this.rounds = rounds;

    canEncrypt=true;
    canDecrypt=true;
  }
  
  @Override
  protected void processBlock() throws Exception
  {
    XteaCore.cipherBlock(block, roundKeys, rounds);
  }

}
