package BraviFen;

import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.Vector;

/**
 * Holds a charset mode plus a primary/secondary charset pair, and static helpers for byte copying,
 * PEM/Base64 and string decoding with fallbacks.
 */
public class Encodings {

	// Global constants. Commonly used.
	public static final byte[] EMPTY = new byte[0] ;
	public static final byte[] CRLF = new byte[] { 13, 10 } ;
	public static final byte[] SPACE = new byte[] { 32 } ;
	public static final byte[] TAB = new byte[] { 9 } ;
	public static final byte[] BEGIN_CERT = Encodings.encodeAscii("-----BEGIN CERTIFICATE-----") ;
	public static final byte[] END_CERT = Encodings.encodeAscii("-----END CERTIFICATE-----") ;
	

	/** Charset names common to every mode. */
	private static Vector charsetNames = new Vector() ;
	private Vector charsetList = new Vector() ;
	
	public int charsetMode ;
	// Available modes:
	// 0 - Default.
	// 1 - Japanese (ISO-2022-JP).
	
	private String primaryCharset ;
	private String secondaryCharset ;

	
	static {
		// The empty name is listed first so that "no explicit charset" is always a valid choice.
		charsetNames.addElement("") ;
		charsetNames.addElement("US-ASCII") ;
	}
    
  public Encodings() {
    this(true);
  }

  public Encodings(boolean useLocale) {
	  if (!useLocale) {
		  return;
	  }
		Locale aLocale = Locale.getDefault();
		if (aLocale.equals(Locale.JAPAN) || aLocale.equals(Locale.JAPANESE)) {
			setCharsetMode(1);
		}
		else {
  		setCharsetMode(0);
  	}
  }

  public void setCharsetMode(int mode) {
		charsetMode = mode ; 
    // Any mode outside 0..1 falls back to the default mode 0.
    if (charsetMode < 0 || charsetMode >= 2) {
      charsetMode = 0;
    }
		// A new list is built on each call, so earlier modes leave no entries behind.
		charsetList = new Vector() ;

    switch (charsetMode) {
    case 0: //Default
  		primaryCharset = null ;
  		secondaryCharset = null ;
  		charsetList.addElement("") ;
  		charsetList.addElement("US-ASCII") ;
  		break ;
    case 1: //Japanese
    	secondaryCharset = "ISO-2022-JP" ;
  		// The empty primary with the ISO-2022-JP secondary makes getCharset return just
  		// "ISO-2022-JP".
  		primaryCharset = "" ;
  		charsetList.addElement("") ;
  		charsetList.addElement("US-ASCII") ;
  		charsetList.addElement("ISO-2022-JP") ;
    	break ;
    }
	}

	/** Returns the charset at this time. */
	public String getCharset() {
		String tmpCharset = primaryCharset == null ? "" : primaryCharset ;
		// The secondary is appended only when it differs from the primary, so "X/X" reads back as
		// "X". For example, primary "" and secondary "ISO-2022-JP" give "ISO-2022-JP".
		if (secondaryCharset != null && secondaryCharset.length() > 0 && !tmpCharset.equals(secondaryCharset)) {
			if (tmpCharset.length() > 0) tmpCharset += "/" ;
			tmpCharset += secondaryCharset ;
		}
		return tmpCharset ;
	}

	/** Sets the charset to be used at this time. */
	public void setCharset(String charset) {
		if (charset == null) charset = "" ;
		int slashPos = charset.indexOf("/") ;
		primaryCharset = slashPos == -1 ? charset : charset.substring(0, slashPos) ;
		// Without a slash both halves get the whole name, and getCharset then returns it once.
		secondaryCharset = slashPos == -1 ? charset : charset.substring(slashPos + 1) ;
	}

	
	// Base methods.
	// These operations are unrelated to the encoding we're working with.
	
	/**
	 * Returns a trivial copy of the passed data.
	 */
	public static byte[] copyBytes(byte[] source) {
		return source == null ? EMPTY : copyRange(source, 0, source.length) ;
	}

	/**
	 * Returns the specified substring of the passed data.
	 */
	public static byte[] copyRange(byte[] source, int offset, int length) {
		if (source == null) {
			return EMPTY ;
		}
		
		// Out-of-range offsets and lengths are clamped rather than thrown. For a 10-byte source,
		// offset 8 with length 5 copies 2 bytes.
		if (offset < 0) {
			offset = 0 ;
		}
		else if (offset > source.length) {
			offset = source.length ;
		}
		if (length < 0) {
			length = 0 ;
		}
		if (offset + length > source.length) {
			length = source.length - offset ;
		}

		byte[] result = new byte[length] ;
		System.arraycopy(source, offset, result, 0, length) ;
		return result ;
	}

	
	// Memory operations not related to text encoding.
	
	/**
	 * Decodes Base64 data; returns an empty array if decoding fails.
	 */
	public static byte[] decodeBase64(byte[] base64) {
		// Any decoder failure, including null input, yields EMPTY rather than an exception.
		byte[] raw = EMPTY ;
		try {
			raw = Base64Decoder.decode(base64);
		}
		catch(Exception e) {
			//Do nothing.
		} 
		return raw ;
	}
	
	public static byte[] decodeCertificate(byte[] base64) {
		return decodePem(base64, "CERTIFICATE") ;
	}

	/**
	 * Returns true if any of the first 5000 bytes has its high bit set.
	 */
	public static boolean isBinary(byte[] octets) {
		// Only the first 5000 bytes are scanned; a negative byte means the high bit is set.
		int byteCount = octets.length < 5000 ? octets.length : 5000 ;
		for(int i = 0; i < byteCount; i++) {
			if (octets[i] < 0) {
				return true ;
			}
		}
		return false ;
	}
	
	public static byte[] decodePem(byte []octets, String keyword) {
		if(octets == null || octets.length == 0)
			return EMPTY ;
		
		StringBuffer beginPrefix = new StringBuffer() ;
		beginPrefix.append("-----BEGIN ") ;
		beginPrefix.append(keyword.toUpperCase()) ;
		beginPrefix.append("-----") ;
		byte[] beginMarker = Encodings.encodeAscii(beginPrefix.toString()) ;
		
		StringBuffer endPrefix = new StringBuffer() ;
		endPrefix.append("-----END ") ;
		endPrefix.append(keyword.toUpperCase()) ;
		endPrefix.append("-----") ;
		byte[] endMarker = Encodings.encodeAscii(endPrefix.toString()) ;
		
		// Begin marker.
		ByteBuilder bmReader = new ByteBuilder().wrap(octets) ;
		// A missing begin marker means decoding starts at offset 0.
		int beginMarkerStart = bmReader.indexOf(beginMarker) ;
		int beginStart = 0 ;
		if(beginMarkerStart != -1)
			beginStart = beginMarkerStart + beginMarker.length ;
		
		//End marker.
		int endMarkerStart = bmReader.lastIndexOf(endMarker) ;
		// A missing end marker (-1) or one before the begin marker makes the range run to the end
		// of the input.
		if(endMarkerStart < beginStart)
			endMarkerStart = octets.length ;
		
		byte[] data = copyRange(octets, beginStart, endMarkerStart - beginStart) ;
	   
		// Data with high-bit bytes is returned raw, because it cannot be Base64 text.
		if (isBinary(data))
			return data ;
		else
			return decodeBase64(data) ;     
	}
	
    public static boolean arraysEqual(byte[] one, byte[] two) {
    	if(one == null && two == null) { return true ; }
        if(one == null || two == null) { return false ; }
    	if (one.length != two.length) return false ;
        for (int i=0 ; i<one.length ; i++)  if (one[i] != two[i]) return false ;
        return true ;
    }

     
    // Encoding-agnostic decoding methods.
    
  
	public static String decodeString(byte[] aBytes, int start, int length, String charset) {
		// Zero length returns "" before the charset is used, so a null charset is tolerated only
		// in this case.
		if (length == 0) {
			return "" ;
		}

		//First try the requested charset.
		String result = "" ;
		try {
			result = new String(aBytes, start, length, charset) ;
		}
		catch (Exception e) {
      //result will be "" ;
		}
		try {
			//Accept the result if it encodes back to the same number of bytes.
			if (result.getBytes(charset).length == length) {
				return result ;
			}
		}
		catch (Exception e) {
			//do nothing. decoding failed.
			//ISO Latin 1 is the final option.
		}
		// ISO-2022-JP retries as SJIS; every other charset falls back to Latin-1, which maps each
		// byte to one char.
		if (charset.equals("ISO-2022-JP")) { //fall back to Shift-JIS
			return decodeString(aBytes, start, length, "SJIS") ;
		}
		else return decodeLatin1(aBytes, start, length) ;
	}

	public static String decodeWithCharset(byte[] aBytes, String charset) {
		return decodeString(aBytes, 0, aBytes.length, charset) ;
	}
	
	public static String toDefaultString(byte bytes[]) { //Platform default encoding.
		return new String(bytes) ;
	}
	
	public static String decodeDefaultRange(byte []bytes, int offset, int count) {
			return new String(bytes, offset, count) ; 
	}

	//Decodes the byte array assuming LATIN1 encoding, using bytes values as chars.
	public static String decodeLatin1(byte []aBytes, int start, int length)  {
		String result = "" ;
		try {
			result = new String(aBytes, start, length, "ISO-8859-1") ;
		}
		catch (UnsupportedEncodingException utfe) {
			result = new String(aBytes, start, length) ;
		}
		return result ;
	}
	

	// Encoding frontends.

	public static byte[] encodeString(String aString, String charset) throws CodecException {
		byte[] result = null ;
		try {
			if (charset == null || charset.length() == 0) {
				// A null or empty charset means the platform default encoding.
				result = aString.getBytes() ;
			}
			else {
				result = aString.getBytes(charset) ;
			}
		}
		catch(Exception e) {
			throw new CodecException(e) ;
		}
		return result ;
	}
	
	public static byte[] encodeDefault(String aString) {
		return aString.getBytes() ;
	}

	/**
	 * Encodes the string as US-ASCII, falling back to the platform default encoding.
	 */
	public static byte[] encodeAscii(String asciiString) {
		byte[] bytes = null;
		try {
			bytes = asciiString.getBytes("US-ASCII");
		}
		catch(java.io.UnsupportedEncodingException uee) {
			bytes = asciiString.getBytes();
		}
		return bytes;
	}
	
	public static long parseHexLong(String hexString) {
		return Long.parseLong(hexString, 16);
	}
}
