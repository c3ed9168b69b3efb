/*
 * Checks the stored license bytes against a template built from a fixed 16-character string mixed
 * with the edition code. On any failure it prints a notice with a one-letter error mark to both
 * standard output and standard error, rings the terminal bell and waits three seconds, then
 * returns so the application goes on.
 */
package BraviFen;

import telrifen.EditionInfo;

public class EvaluationNotice  extends LicenseKeyCodec{

/**
 * Writes the 16 template bytes from index 0, so the array needs at least 16 slots; a nonzero debug
 * also mixes in two '0' digits.
 */
public static void fillKeyBytes(byte[] licenseBytes, int debug){
	int i = 0;
	licenseBytes[i++] = (byte)'Y';
	licenseBytes[i++] = (byte)'O';
	licenseBytes[i++] = (byte)'U';
	licenseBytes[i++] = (byte)'R';
	licenseBytes[i++] = (byte)'_';
	licenseBytes[i++] = (byte)'L';
	licenseBytes[i++] = (byte)'I';
	licenseBytes[i++] = (byte)'C';
	licenseBytes[i++] = (byte)'E';
	licenseBytes[i++] = (byte)'N';
	licenseBytes[i++] = (byte)'S';
	licenseBytes[i++] = (byte)'E';
	licenseBytes[i++] = (byte)'_';
	licenseBytes[i++] = (byte)'K';
	licenseBytes[i++] = (byte)'E';
	licenseBytes[i++] = (byte)'Y';
	if (debug!=0){
		LicenseKeyCodec.mixDigits(licenseBytes, (byte)0x30, (byte)0x30);
	}
}

public static void initKey(byte[] licenseBytes){
	EvaluationNotice.fillKeyBytes(licenseBytes, 1);
}

public static void checkEvaluation(int lockMask){
	int errVal = -1;
	try{
		byte[] licenseBytes = new byte[17];
		EvaluationNotice.fillKeyBytes(licenseBytes, 0);
		LicenseKeyCodec.mixDigits(licenseBytes, EditionInfo.getEditionCode(), (byte)'V');
		errVal = LicenseKeyCodec.validateKey(EditionInfo.getLicenseBytes(),licenseBytes, lockMask);
		if (0!=errVal){
			throw new Exception();
		}
	}catch (Exception e){
		System.out.println((char)7 + "\n");
		// The mark is 'A' plus the error value, so an exception before validation leaves errVal at
		// -1 and prints '@'.
		String ExcMsg = "" +
			"\n***************************************************************************" +
			"\nThis application uses an evaluation version of IP*Works! ZIP V7 Java " + 
			EditionInfo.getEditionName() + " Edition." +
			"\nYou may use it for development purposes as specified in the Licensing" +
			"\nAgreement.  A deployment license is required for distributing any" +
			"\napplications that use these components. For more information, please" +
			"\nvisit www.componentvendor.example.  Thank you for using our tools!"+
			"   [" + new String(new byte[] {(byte)('A' + errVal)}) + "]" +
			"\n***************************************************************************" +
			"\n";
		System.out.println(ExcMsg);
		System.err.println(ExcMsg);
		System.out.println((char)7 + "\n");
		System.out.println("The application will continue after a brief delay...");
		try {
			// An interruption of the pause is ignored.
			Thread.sleep(3000);
		}catch(Exception e2){
		};
	}
}

}
