/*
 * Abstract base for block ciphers that keeps a key, an IV and the bit sizes each may take. The key
 * and IV setters turn a byte length into bits, check it against the range lists and store a clone
 * only when it passes. encrypt and decrypt fill in any missing IV or key through the subclass
 * generators before asking the subclass for an engine, so a caller may skip both setters.
 * createByName maps an algorithm name to one of three concrete subclasses.
 */
package BraviFen;

public abstract class AesCipherBase{

//State:
public int keySize;
public int blockSize;
public int keyBitLength;
public byte[] key = null;
public byte[] iv = null;
/**
 * Both range lists must be set before any setter is called, since the size checks read their
 * length directly.
 */
public CipherKeySpec[] blockSizeRanges;
public CipherKeySpec[] keySizeRanges;
public int feedbackSize;
public int paddingMode;

public void setKeySize(int value) throws Exception {
	if (!isValidKeySize(value)) throw new Exception();
	keySize = value;
}

public void setBlockSize(int value) throws Exception {
	if (!isValidBlockSize(value)) throw new Exception();
	blockSize = value;
}

public void setKey(byte[] value) throws Exception {
	// A 16-byte key gives 128 bits, and that bit count is what the key ranges are checked against.
	keyBitLength = value.length * 8;
	setKeySize(keyBitLength);
	key = value.clone();
}

public void setIV(byte[] value) throws Exception {
	setBlockSize(value.length * 8);
	iv = value.clone();
}

public CipherEngine encrypt() throws Exception {
	if (iv == null) generateIV();
	if (key == null) generateKey();

	return createEncryptor(key, iv);
}

public CipherEngine decrypt() throws Exception {
	if (iv == null) generateIV();
	if (key == null) generateKey();

	return createDecryptor(key, iv);
}

public abstract void generateIV() throws Exception;
public abstract void generateKey() throws Exception;
public abstract CipherEngine createEncryptor(byte[] key, byte[] iv) throws Exception ;
public abstract CipherEngine createDecryptor(byte[] key, byte[] iv) throws Exception ;



//CreateDefault
//Creation of the default encryption algorithm:
public static AesCipherBase createDefault() throws Exception{
	return createByName("Rijndael");
	// Default encryption engine is AES.
}

//CreateByName
//Creates an instance of Rijndael, DES or 3DES
public static AesCipherBase createByName(String algorithm) throws Exception{
	AesCipherBase result = null;
	if (algorithm.equals("AES") || algorithm.equals("Rijndael")){
		result = new AesEngine();
	}
	else if (algorithm.equals("DES")){
		result = new DesCipher();
	}
	else if (algorithm.equals("3DES")|| algorithm.equals("TripleDES")){
		result = new CipherCore(); 
	}
	else {
		throw new Exception("Cryptographic algorithm " + algorithm + " is not supported.");
	}
	return result;

}

public boolean isValidKeySize(int value) {
	for (int i = 0; i < keySizeRanges.length; i++)
	{
        CipherKeySpec spec = keySizeRanges[i];
        // Steps from start until the value or exactly the range end is hit.
        for (int sz = spec.start; ; sz += spec.step)
        {
            if (sz == value) return true;
            if (sz == spec.end) break;
        }
	}
	return false;
}


private boolean isValidBlockSize(int value) {
	for (int i = 0; i < blockSizeRanges.length; i++)
	{
        CipherKeySpec spec = blockSizeRanges[i];
        // With start 64, end 256 and step 64 this tries 64, 128, 192 and 256, so 160 is rejected.
        for (int sz = spec.start; sz <= spec.end; sz += spec.step)
        {
            if (sz == value) return true;
        }
	}
	return false;
}

}
