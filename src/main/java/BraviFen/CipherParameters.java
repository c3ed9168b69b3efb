package BraviFen;

/**
 * Holds a byte array (the IV) together with a cipher mode and a padding mode.
 */
public class CipherParameters{
//State:
public byte[] data; 
public int cipherMode; 
public int paddingMode; 

}
