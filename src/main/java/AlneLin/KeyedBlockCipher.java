/*
 * Supplies the block step for BlockCipher. The constructor expands the key into round keys and
 * marks the cipher ready, and processBlock hands the inherited block buffer and those round keys
 * to CipherCore.
 */
package AlneLin;

class KeyedBlockCipher extends BlockCipher {

	private int[] roundKeys;

	KeyedBlockCipher( byte[] key, byte[] iv, int mode, int padding )
	{
		super( iv, 8, 8, mode, padding );
		if( this.mode != 4 && this.mode != 3 )
			roundKeys = CipherCore.expandKey( key );
		else
			roundKeys = CipherCore.expandKey( key );

		keyInitialized = true;
		initialized = true;
	}

	@Override
	protected void processBlock() throws Exception
	{
		// modes 3 and 4 run the block through the reverse transform
		if( mode != 4 && mode != 3 )
			CipherCore.processBlockForward( block, roundKeys );
		else
			CipherCore.processBlockReverse( block, roundKeys );
		
	}
}
