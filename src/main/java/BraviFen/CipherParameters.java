package BraviFen;

/**
 * Holds a byte array together with an offset and a length into it.
 */
public class CipherParameters{
//State:
public byte[] data; 
public int offset; 
public int length; 

}
