/*
 * Cipher parameters extended with a round count, ten by default, and two 64-entry int arrays.
 */
package BraviFen;

public class AesKeyState extends CipherParameters{

public int rounds;
public int[] words;
public int[] roundKeys;
public byte[] iv;
public int mode;

public AesKeyState() {
	rounds = 10;
	words = new int[64];
	roundKeys = new int[64];
}

}
