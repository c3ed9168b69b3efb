/*
 * Turns an IOException raised while reading an archive into a coded error, choosing both the
 * numeric code and a prefixed message from the exception's runtime type. The message and the code
 * come from two separate instanceof chains, so both must test the types in the same order.
 */
package BraviFen;

import java.io.FileNotFoundException;
import java.io.IOException;

public class ArchiveException extends CodecException {
	public ArchiveException(int errorCode, String errorDescription) {
		super(errorCode, errorDescription);
	}
	
	private static String buildMessage(IOException ioe) {
		String aMessage = CodecException.messageOf(ioe);
		if (ioe instanceof InternalException) {
			return "An internal error has occurred: " + aMessage;
		}
		else if (ioe instanceof ChecksumException) {
			return "The checksum is incorrect: " + aMessage;
		}
		else if (ioe instanceof EntryException) {
			return aMessage;
		}
		else if (ioe instanceof CorruptDataException) {
			return "The zip file is corrupt, or the password is incorrect: " + aMessage;
		}
		else if (ioe instanceof GzipFormatException) {
			return "The gzip file is corrupt or of a nonsupported format: " + aMessage;
		}
		else if (ioe instanceof TarFormatException) {
			return "The tar file is corrupt or of a nonsupported format: " + aMessage;
		}
		else if (ioe instanceof FileNotFoundException) {
			return "File access error: " + aMessage;
		}
		else {
			return "An I/O error has occurred: " + aMessage;
		}
	}
	
	/**
	 * Codes follow the same branch order as buildMessage; for example, a FileNotFoundException
	 * gives 111, and any IOException not matched by an earlier branch gives 150.
	 */
	private static int errorCode(IOException ioe) {
		if (ioe instanceof InternalException) {
			return 199;
		}
		else if (ioe instanceof ChecksumException) {
			return 104;
		}
		else if (ioe instanceof EntryException) {
			return 105;
		}
		else if (ioe instanceof CorruptDataException) {
			return 101;
		}
		else if (ioe instanceof GzipFormatException) {
			return 102;
		}
		else if (ioe instanceof TarFormatException) {
			return 103;
		}
		else if (ioe instanceof FileNotFoundException) {
			return 111;
		}
		else {
			return 150;
		}
	}
	
	public ArchiveException(IOException ioe) {
		super(errorCode(ioe), buildMessage(ioe));
	}
	
	public ArchiveException() {
		super();
	}
}
