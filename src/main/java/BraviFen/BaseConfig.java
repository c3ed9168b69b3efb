/*
 * Base of the component classes. It holds the lock object that subclasses synchronize and wait on,
 * a charset state chosen from the default locale, and shared constants such as line endings and
 * the state codes that isBusy reads. applySetting is the last step of a chain in which each
 * subclass handles its own setting names and passes the rest up; any name still unknown here is
 * rejected.
 */
package BraviFen;

import java.io.File;
import java.util.Locale;

public class BaseConfig {
    public boolean defaultCharsetFlag = false;
    public static final byte[] EMPTY_BYTES = {};
    public static final char[] EMPTY_CHARS = {};
    public static final String EMPTY_STRING = "";
    public static final int CR_CODE = 13;
    public static final int LF_CODE = 10;
    public static final String CR_STRING = "\r";
    public static final String LF_STRING = "\n";
    public static final String CRLF_STRING = "\r\n";
    public static final String COLON_STRING = ":";
    public static final byte[] CR_BYTES = {CR_CODE};
    public static final byte[] LF_BYTES = {LF_CODE};
    public static final byte[] CRLF_BYTES = {CR_CODE, LF_CODE};
    public static final byte[] DOUBLE_CRLF_BYTES = {CR_CODE, LF_CODE, CR_CODE, LF_CODE};
    public static final String LINE_SEPARATOR = System.getProperty("line.separator", "\r\n");
    /**
     * Encoded with the platform default charset.
     */
    public static final byte[] LINE_SEPARATOR_BYTES = LINE_SEPARATOR.getBytes();
    public static final String FILE_SEPARATOR = File.separator;
    public static final int CODE_1 = 1;
    public static final int CODE_2 = 2;
    public static final int CODE_3 = 3;
    public static final int CODE_0 = 0;
    public static final int LEVEL_1 = 1;
    public static final int LEVEL_2 = 2;
    public static final int LEVEL_3 = 3;
    public static final String BLANK = "";
    public static final String WILDCARD = "*";
    public static final String DEFAULT_ALGORITHMS = "SunX509*SunX509";
    public static final int STATE_IDLE = 0;
    public static final int STATE_READING = 1;
    public static final int STATE_WRITING = 2;
    public static final int STATE_BUSY = 3;
    public static final int STEP_ZERO = 0;
    public Encodings charsetState = new Encodings(false);
    public Object lock;

    public BaseConfig() {
        this(null);
    }

    /**
     * sync may be null, which is what the no-argument constructor passes. A Japan or Japanese
     * default locale selects charset mode 1; any other locale selects mode 0.
     */
    public BaseConfig(Object sync) {
        lock = sync;
        Locale l = Locale.getDefault();
        if (l.equals(Locale.JAPAN) || l.equals(Locale.JAPANESE))
            setCharsetMode(1);
        else
            setCharsetMode(0);
    }

    /**
     * Does nothing here; AsyncBase overrides it, and the AsyncBase constructor calls it to turn
     * event-queue mode on.
     */
    public void setAsync(boolean b) throws CodecException {}

    public void setCharsetMode(int n) {
        charsetState.setCharsetMode(n);
    }

    public int getCharsetMode() {
        return charsetState.charsetMode;
    }

    public void setCharset(String s) {
        charsetState.setCharset(s);
    }

    public String getCharset() {
        return charsetState.getCharset();
    }

    /**
     * "charset" and "encoding" read or set the charset, "charsetmode" reads or sets the mode as an
     * integer, and any other name throws INVALID_ARGUMENT. A set returns "" and a query returns
     * the current value.
     */
    public String applySetting(ArgumentReader reader) throws CodecException {
        if (!reader.matches("charset") && !reader.matches("encoding")) {
            if (reader.matches("charsetmode")) {
                if (!reader.isQuery) {
                    setCharsetMode(reader.intValue());
                } else {
                    return String.valueOf(getCharsetMode());
                }
                return "";
            } else {
                throw new CodecException(CodecException.INVALID_ARGUMENT);
            }
        }
        if (!reader.isQuery) {
            setCharset(reader.value);
        } else {
            return getCharset();
        }
        return "";
    }

    /**
     * The ArgumentReader parses s into the name it matches, a value and a query flag before
     * dispatch.
     */
    public String applySettingString(String s) throws CodecException {
        return applySetting(new ArgumentReader(s));
    }
}
