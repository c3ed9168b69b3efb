package BraviFen;

/**
 * dataOffset is the data start. modTime is in ms when writing and in seconds after readHeader.
 * mode is eight ASCII bytes.
 */
public class TarHeader {
    public final static byte DIRECTORY_TYPE = '5';
    public long size;
    public long modTime;
    public long checksum;
    public byte[] mode;
    public boolean isDirectory;
    public String fileName;
    public String linkName = "";
    public long dataOffset;
    
    public TarHeader() {
        isDirectory = false;
        mode = new byte[8];
        setMode(new byte[] {'6', '4', '4'});
    }
    
    /**
     * Needs at least three digit bytes. Giving "644" yields "0100644\0".
     */
    public void setMode(byte[] m) {
        //leading digits:
        mode[0] = '0';
        mode[1] = '1';
        mode[2] = '0';
        mode[3] = '0';
        //file mode (\0 terminated):
        mode[4] = m[0];
        mode[5] = m[1];
        mode[6] = m[2];
        mode[7] = 0;
    }
    
    /**
     * Zero digits stay zero, so 644 becomes 755 and 600 becomes 700.
     */
    public void addExecuteBits() {
        //set the execute bit on every non-zero permission digit
        if (mode[4] - '0' > 0) mode[4] = (byte)('0' + ((mode[4] - '0') | 1));
        if (mode[5] - '0' > 0) mode[5] = (byte)('0' + ((mode[5] - '0') | 1));
        if (mode[6] - '0' > 0) mode[6] = (byte)('0' + ((mode[6] - '0') | 1));
    }
}
