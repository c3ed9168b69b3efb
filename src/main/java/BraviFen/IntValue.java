/*
 * Holds a mutable int, set directly or parsed from decimal text by Integer.parseInt, which throws
 * NumberFormatException on bad input.
 */
package BraviFen;

public class IntValue {
	public int value;

	public IntValue(int value) {
	    this.value = value;
	}
	
	public IntValue(String value) throws NumberFormatException {
		this.value = parseInt(value);
	}

    public static int parseInt(String value) throws NumberFormatException {
        return Integer.parseInt(value);
    }

}
