package AlneLin;

class KeyedStreamCipher extends BlockCipher {
  private int[] expandedKeys = new int[16];
  private byte[] keyBytes = new byte[16];
  private int nrounds = 16;

  KeyedStreamCipher(byte[] key, byte[] iv, int mode, int padding) {
    super(iv, 8, 8, mode, padding);
    // The round count comes from key expansion and replaces the default of 16.
    nrounds = RoundTransform.expandKey(key, expandedKeys, keyBytes);
    initialized = true;
    keyed = true;
  }

  @Override
  protected void processBlock() throws Exception {
    // Modes 3 and 4 encrypt. Every other mode decrypts.
    if ((mode != 4) && (mode != 3))
      RoundTransform.decryptBlock(block, expandedKeys, keyBytes, nrounds);
    else
      RoundTransform.encryptBlock(block, expandedKeys, keyBytes, nrounds);
  }
}
