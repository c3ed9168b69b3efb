package BraviFen;

public class AesKeyState extends CipherParameters{

public int roundCount;
public int[] keyWords;
public int[] workWords;

public AesKeyState() {
	// Defaults to 10 rounds, with 64 words for each table.
	roundCount = 10;
	keyWords = new int[64];
	workWords = new int[64];
}

}
