package BraviFen;

public class WildcardMatcher {
	public static char NEGATE_CHAR = '^';
	public static char CLASS_START = '<';
	public static char CLASS_END = '>';

	/**
	This function will use pattern matching to determine if a string is a wildcard match
	Asterisk (*)  matches zero or more characters (e.g. *.jar will match all files with .jar extension
	Question mark (?) matches any one character
	A character class between CLASS_START and CLASS_END matches one character listed in it or falling in one of its ranges (e.g.: Th<a-ce>x matches Thax, Thbx and Thex)

	@param  target  String to check
	@param  pattern  Pattern to check against.
	@return         Boolean value indicating whether the wildcard string matched
	*/

	public static boolean matchWildcard(String target, String pattern) {
		int pLoc = 0;
		int tLoc = 0;
		while (true) {
			//Check for end condition success and failure.
			if (pattern.length() == pLoc) {
				if (target.length() == tLoc) {
					return true;
				} else {
					return false;
				}
			}

			// Once the target is used up, only '*' can still match, because every other pattern
			// character consumes one target character.
			if (target.length() == tLoc && pattern.charAt(pLoc) != '*') {
				return false;
			}

			if (pattern.charAt(pLoc) == '*') {
				pLoc++;
				// A trailing '*' matches whatever is left of the target.
				if (pattern.length() == pLoc) {
					return true;
				}
				//get the rest of the string after the *
				while (true) {
					// Tries the rest of the pattern against each remaining suffix, starting with
					// the one that skips nothing and ending with the empty suffix. Each '*' adds
					// one level of recursion.
					if (matchWildcard(target.substring(tLoc), pattern.substring(pLoc))) {
						return true;
					}
					if (target.length() == tLoc) {
						return false;
					}
					tLoc++;
				}
			} else if (pattern.charAt(pLoc) == '?') {
				pLoc++;
				tLoc++;
			} else if (pattern.charAt(pLoc) == CLASS_START) {
				pLoc++;
				boolean doesMatch = false;
				do {
					// reached the end of the class without a match
					if (pattern.charAt(pLoc) == CLASS_END) {
						break;
					}
					//See if this part of the set matches the target's next
					//character OR if that isn't the case, look to see if
					//there is a range in the class e.g.: (a-d) as opposed to (a|b|c|d)

					if (pattern.charAt(pLoc) != target.charAt(tLoc)) {
						//Look ahead to see if there is a min/max for this character.
						if (pattern.charAt(pLoc+1) == '-') {
							//Check the patternlength.
							if ((pattern.length() <= (pLoc+2))) {
								return false;
							} else {
								//Do the test to see if the pattern falls in the target's
								//next character range.
								char rangeEnd = pattern.charAt(pLoc+2);
                                // The range matches whichever way round it is written, so both a-c
                                // and c-a accept b.
                                if ((pattern.charAt(pLoc) <= target.charAt(tLoc) && rangeEnd >= target.charAt(tLoc))
                                    || (pattern.charAt(pLoc) >= target.charAt(tLoc) && rangeEnd <= target.charAt(tLoc))) {
                                    // do nothing.
								} else {
									pLoc = pLoc+3; //skip the range start, the dash and the range end
									continue;
								}
							}
						} else {
							pLoc++;
							continue;
						}
					}
					
					//speed ahead for the closing bracket.
					do {
						if (pattern.charAt(pLoc) == CLASS_END) {
							doesMatch = true;
							break;
						}
						if (pattern.length() == pLoc) {
							pLoc = pLoc - 1;
							break;
						}
						pLoc++;
					} while (true);

					//This will offset the excess by 1, no need
					//to check the size, though.
					pLoc++;
					tLoc++;
					break;
				} while (true);
				// doesMatch is set only when a member matched before CLASS_END was reached.
				if (doesMatch == false) {
					return false;
				}
			} else {
				if (pattern.charAt(pLoc) == target.charAt(tLoc)) {
					pLoc++;
					tLoc++;
				}  else {
					return false;
				}
			}
		}
	} //matchWildcard
} //class WildcardMatcher
