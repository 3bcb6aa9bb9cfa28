/*
 * Adapts Cast128Core to the 8-byte-block BlockCipher base. The constructor expands the key once.
 * processBlock then encrypts the shared block when mode is 3 or 4, and decrypts it for any other
 * mode.
 */
package AlneLin;

class Cast128BlockCipher extends BlockCipher {
  private int[] expandedKeys = new int[16];
  private byte[] keyBytes = new byte[16];
  private int nrounds = 16;

  Cast128BlockCipher(byte[] key, byte[] iv, int mode, int padding) {
    super(iv, 8, 8, mode, padding);
    // expandKey receives both preallocated arrays and returns the round count that each later
    // block call reuses.
    nrounds = Cast128Core.expandKey(key, expandedKeys, keyBytes);
    initialized = true;
    keyed = true;
  }

  @Override
  protected void processBlock() throws Exception {
    if ((mode != 4) && (mode != 3))
      Cast128Core.decryptBlock(block, expandedKeys, keyBytes, nrounds);
    else
      Cast128Core.encryptBlock(block, expandedKeys, keyBytes, nrounds);
  }
}
