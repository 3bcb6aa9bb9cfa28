/*
 * Adapts BlockTransform to the 8-byte-block BlockCipher base. processBlock encrypts the shared
 * block for modes 3 and 4 and decrypts it otherwise.
 */
package AlneLin;

class KeyedBlockCipher2 extends BlockCipher {
  private int[] roundKeys;

  KeyedBlockCipher2(byte[] key, byte[] iv, int mode, int padding) {
    super(iv, 8, 8, mode, padding);
    // Both branches make the same call, so the round keys do not depend on mode; only
    // processBlock's branch does.
    if ((this.mode != 4) && (this.mode != 3))
      roundKeys = BlockTransform.expandKey(key);
    else
      roundKeys = BlockTransform.expandKey(key);
    initialized = true;
    keyed = true;
  }

  @Override
  protected void processBlock() throws Exception {
    if ((mode != 4) && (mode != 3))
      BlockTransform.decryptBlock(block, roundKeys);
    else
      BlockTransform.encryptBlock(block, roundKeys);
  }
}
