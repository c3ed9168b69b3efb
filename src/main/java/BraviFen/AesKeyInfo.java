package BraviFen;

public class AesKeyInfo {

    public byte[] encKey = null;
    public byte[] authKey = null;
    public byte[] passwordVerifier = null;
    public int keyLength = 0;

    public byte[] salt = new byte[0];
    public byte[] password = new byte[0];

    public boolean reuseKeys = false;

    /**
     * Returns early when password, salt and key length match the last call, so the costly PBKDF2
     * runs once per distinct input.
     */
    public void deriveKeys(byte[] password, byte[] salt, AesStrength ks) throws Exception
    {
        if (Encodings.arraysEqual(password, this.password)
            && Encodings.arraysEqual(salt, this.salt)
            && this.keyLength == ks.keyLength)
            return;

        Pbkdf2 pbkdf = new Pbkdf2(password, salt, 1000);
        byte[] result;
        int klen = ks.keyLength;
        // Derives 2*klen+2 bytes: encryption key, then authentication key, then a 2-byte password
        // verifier; for klen 32 that is 66 bytes.
        result = pbkdf.deriveKey(2 * klen + 2);
        encKey = new byte[klen];
        authKey = new byte[klen];
        passwordVerifier = new byte[2];

        System.arraycopy(result, 0, encKey, 0, klen);
        System.arraycopy(result, klen, authKey, 0, klen);
        System.arraycopy(result, klen * 2, passwordVerifier, 0, 2);

        this.password = password;
        this.salt = salt;
        this.keyLength = ks.keyLength;
    }

    public void generateKeys(byte[] password, AesStrength ks) throws Exception
    {
        byte[] salt = null;

        // A fresh random salt is made for every entry, reuseKeys or not: the same salt and password
        // give the same key, and each entry's counter starts again at 1, so the keystream would repeat.
        RandomSource rand = new RandomSource();
        salt = new byte[ks.saltLength];
        rand.nextBytes(salt);
        deriveKeys(password, salt, ks);
    }

} /* AesKeyInfo */
