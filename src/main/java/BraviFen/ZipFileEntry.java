package BraviFen;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * A single entry of a Zip archive, as read from or written to its central directory.
 */
public class ZipFileEntry {


    /* Public Interface Fields
    ------------------------------------------------------------------------------ */
    /**
     * An entry is stored, (not compresed).
     */
    public static final int METHOD_STORED       = 0;

    /**
     * An entry is compresed using deflation.
     */
    public static final int METHOD_DEFLATED     = 8;

    /**
     * The method id written for AES encrypted entries.
     */
    public static final int METHOD_AES          = 99;

    /**
     * An entry is encrypted using AES 128
     */
    public static final int AES_STRENGTH_128 = 1;

    /**
     * An entry is encrypted using AES 192
     */
    public static final int AES_STRENGTH_192 = 2;

    public static final int FLAG_4 = 4;

    public static final int FLAG_16 = 0x00000010;

    public static final int FLAG_32 = 0x00000020;

    public static final int ATTR_32 = 32;

    /**
     * Value of fields that are not set.
     */
    public static final int UNSET                = -1;

    /**
     * Version 1.0.
     */
    public static final int VERSION_1_0          = 10;

    /**
     * Default version needed.
     */
    public static final int VERSION_2_0          = 20;

    /**
     * Version needed for Zip64 entries.
     */
    public static final int VERSION_4_5          = 45;

    /* AES extra data versions AE-1 and AE-2. */
    public static final int AES_VERSION_1       = 1;
    public static final int AES_VERSION_2       = 2;

    /**
     * An entry is encrypted using AES 256
     */
    public static final int AES_STRENGTH_256 = 3;

    /* Private Interface Fields -- fields which are accessible, but should not be.
    ------------------------------------- */

    /**
     * The Entry Name.
     */
    public String name;
    /**
     * The Entry compression method.
     */
    public int method = METHOD_DEFLATED;
    /**
     * The File checksum.
     */
    public long crc = UNSET;
    /**
     * The size of the file after decompression, from and to the Archive.
     */
    public long size = UNSET;
    /**
     * The size of the file from the Archive.
     */
    public long compressedSize = UNSET;
    /**
     * The external file attributes.
     */
    public int externalAttributes = 0;

    /**
     * True iff the file is encrypted, be it traditionally or AES.
     * <B>Default:</B> false
     */
    public boolean encrypted  = false;

    /**
     * True iff the file is encrypted by AES.
     * <B>Default:</B> false
     */
    public boolean aesEncrypted = false;

    /**
     * The AES strength, where applicable.
     */
    public int aesStrength = 0;


    public boolean textFile = false;

    /**
     * The last modified time in milliseconds.
     */
    public long lastModifiedTime = 0;
    /**
     * The MS DOS time.
     */
    public int dosTime = 0;
    /**
     * The general purpose bit flags.
     */
    public int generalFlags  = UNSET;
    /**
     * The Version which is needed to decompress the file from the Archive.
     */
    public int versionNeeded = VERSION_2_0;

    /**
     * Set when a Zip64 record is read or the header offset needs 64 bits. It makes
     * getVersionNeeded return 4.5.
     */
    public boolean zip64 = false;
    /**
     * Raw extra field bytes. When read by ZipArchive, the Zip64 record has already been removed.
     */
    public byte[] extra = new byte[0];
    /**
     * An entry comment.
     */
    public String comment = "";
    /**
     * The offset of the local header in the archive.
     */
    public long localHeaderOffset = UNSET;
    /**
     * The index of this entry in the archive.
     */
    public int index = UNSET;

    public ZipFileEntry(String name) {
        this.name = name;
    }

    /**
     * For AES entries, headers carry 99, while method holds the underlying compression method.
     */
    public int getMethod() {
        if (aesEncrypted == false) {
            return method;
        }
        return METHOD_AES;
    }

    public boolean isTraditionallyEncrypted() {
        return encrypted && !aesEncrypted;
    }

    /**
     * An unrecognised strength still marks the entry as AES but leaves aesStrength unchanged.
     */
    public void setAesStrength(int strength) {
        aesEncrypted = true;
        if (strength == AES_STRENGTH_128) {
            aesStrength = AES_STRENGTH_128;
        } else if (strength == AES_STRENGTH_192) {
            aesStrength = AES_STRENGTH_192;
        } else if (strength == AES_STRENGTH_256) {
            aesStrength = AES_STRENGTH_256;
        }
    }

    public void setLocalHeaderOffset(long offset) {
        localHeaderOffset = offset;
        // 0xFFFFFFFF and above cannot go in the 32-bit field, because 0xFFFFFFFF is the Zip64
        // marker.
        if (localHeaderOffset > 0xFFFFFFFEL) {
            zip64 = true;
        }
    }

    /**
     * Adds the given attribute bits to the external attributes of this entry.
     * @param flag an integer representation of a flag
     */
    public void addExternalAttributes(int flag) {
        externalAttributes |= flag;
    }

    /**
     * Sets the entry's Last modified time/date to the specified time (<i>in ms</i>).
     * @param time the milliseconds from which to set the date/time
     */
    public void setTime(long time) {
        // Clearing dosTime makes getDosTime and getTime derive their values from lastModifiedTime.
        dosTime = 0;
        lastModifiedTime = time;
    }

    /**
     * Gets the version needed to decompress this file; Zip64 entries need 4.5.
     *
     * @return the Version needed
     */
    public int getVersionNeeded() {
        if (zip64) {
            return VERSION_4_5;
        }
        return versionNeeded;
    }

    /**
     * The 0x9901 payload is 7 bytes: version (2), vendor (2), strength (1), compression method
     * (2). Only AE-2 is accepted.
     */
    public void parseAesExtra(byte[] newExtra) throws IOException {
        if (newExtra.length != 7) {
            throw new IOException( "AES: Unrecognized format for extra data.");
        }
        int vers = ZipArchive.readShort(newExtra, 0);
        if (vers == AES_VERSION_1) {
            throw new IOException("AES: AE-1 specification is not supported.");
        } else if (vers == AES_VERSION_2) {
            //Do nothing.
        } else {
            throw new IOException("AES: Unknown specification. ["+vers+"]");
        }
        // Vendor id, not checked.
        ZipArchive.readShort(newExtra, 2);
        aesStrength = newExtra[4];
        method = ZipArchive.readShort(newExtra, 5);
    }

    /**
     * Appends an 11-byte record (a 4-byte header plus the 7-byte payload that parseAesExtra reads)
     * without checking for an existing 0x9901 record.
     */
    public void addAesExtra() throws IOException {
        int length = 11;
        byte[] aesExtra = new byte[length];
        aesExtra[0] = (byte)0x01; //Signature 0x9901
        aesExtra[1] = (byte)0x99;
        aesExtra[2] = (byte)7; aesExtra[3] = (byte)0; //Length
        aesExtra[4] = (byte)AES_VERSION_2; aesExtra[5] = (byte)0; //Version
        aesExtra[6] = (byte)65; aesExtra[7] = (byte)69; //Vendor 'A' 'E'
        aesExtra[8] = (byte)this.aesStrength;
        aesExtra[9] = (byte)(method & 0xFF);
        aesExtra[10] = (byte)((method >> 8) & 0xFF);
        byte newExtra[] = new byte[extra.length + length];
        System.arraycopy(extra, 0, newExtra, 0, extra.length);
        System.arraycopy(aesExtra, 0, newExtra, extra.length, length);
        extra = newExtra;
	}

    /**
     * Gets the designated Microsoft Dos Time for this Entry.
     * @return a Microsoft Dos Time value as the entry Time.
     */
    public int getDosTime() {
        // Encoded in Dos Format
        if (dosTime != 0) {
            return dosTime;
        } else {
            long dosTime = 0;
            Date date = new Date(lastModifiedTime);
            Calendar calendar = new GregorianCalendar();
            calendar.setTime(date);
            // Years before 1980 cannot be encoded. The result 0 is what getTime treats as unset.
            if (calendar.get(Calendar.YEAR) < 1980) {
                return 0;
            } else {
            dosTime = (((calendar.get(Calendar.YEAR)-1980) & 0x07f) << 25 ) |
                ((calendar.get(Calendar.MONTH)+1) << 21) |
                (calendar.get(Calendar.DAY_OF_MONTH) << 16 ) |
                (calendar.get(Calendar.HOUR_OF_DAY) << 11)  | //Hours
                (calendar.get(Calendar.MINUTE) << 5) |
                (calendar.get(Calendar.SECOND) >> 1 ); //Seconds
            }
            return (int)dosTime;
        }
    }


    /**
     * Sets the entry's Last modified time/date to the current system time.
     */
    public void setTimeNow() {
        dosTime = 0;
        Date n = new Date();
        lastModifiedTime = n.getTime();
    }


    /**
     * Retrieves the milliseconds from the Dos Time field or the
     * lastModifiedTime.
     * @return milliseconds since 1970 or a Dos Based Date.
     */
    public long getTime() {
        if (dosTime != 0 ) {
            return dosTimeToMillis(dosTime);
        } else {
            return lastModifiedTime;
        }
    }

    /**
     * This unpacks the same bit layout that getDosTime builds, with 2-second resolution.
     */
    public long dosTimeToMillis(int dosTime) {
        int seconds = 2 * (dosTime & 0x1f);
        int minutes = (dosTime >>> 5) & 0x3f;
        int hours = (dosTime >>> 11) & 0x1f;
        int day =  (dosTime >>> 16) & 0x1f;
        int month = (dosTime >>> 21) & 0xf;
        // Calendar months are zero-based, while the packed month starts at 1.
        month--;
        int year =  ((dosTime >>> 25) & 0x7f) + 1980;
        GregorianCalendar cal = new GregorianCalendar(year, month, day, hours, minutes, seconds);
        return cal.getTime().getTime();
    }

} //ZipFileEntry
