package BraviFen;

/**
 * One settings string: "name=value" sets a value and a bare "name" is a query. query, isNamed,
 * readBoolean and readInt are the names some callers use for isQuery, matches, booleanValue and
 * intValue.
 */
public class ArgumentReader {
    public String name;
    public String value = "";
    public boolean isQuery;
    public boolean query;

    public ArgumentReader(String s) {
        int eq = s.indexOf('=');
        // Only the first '=' splits, so "a=b=c" gives the name "a" and the value "b=c".
        isQuery = query = (eq == -1);
        // The name is trimmed but the value is kept as given; booleanValue and intValue trim it
        // themselves.
        name = (isQuery ? s : s.substring(0, eq)).trim();
        if (!isQuery) value = s.substring(eq + 1);
    }

    public boolean matches(String key) {
        // Names compare ignoring case.
        return name.equalsIgnoreCase(key);
    }

    public boolean isNamed(String key) {
        return matches(key);
    }

    /**
     * "true" in any case, or "1".
     */
    public boolean booleanValue() {
        String v = value.trim();
        // An empty value, as a query has, reads as false.
        return v.equalsIgnoreCase("true") || v.equals("1");
    }

    public boolean readBoolean() {
        return booleanValue();
    }

    /**
     * A value that is not a whole number fails with 202.
     */
    public int intValue() throws CodecException {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new CodecException(CodecException.INVALID_ARGUMENT);
        }
    }

    public int readInt() throws CodecException {
        return intValue();
    }
}
