/*
 * Lets bean tools show and edit the stream format as constant names. The tags and values arrays
 * are parallel, so the index of a name matches the index of its int.
 */
package telrifen;

import java.beans.PropertyEditorSupport;

public class ZipstreamStreamFormatPropertyEditor extends PropertyEditorSupport {
  private static String[] tags = {"sfDeflate", "sfZlib", "sfGzip"};
  private static int[] values = {Zipstream.sfDeflate, Zipstream.sfZlib, Zipstream.sfGzip};
  public String[] getTags() {
    return tags;
  }
  public String getJavaInitializationString() {
    return getValue().toString();
  }
  public String getAsText() {
    // A value outside 0 to 2 shows as an empty string instead of failing.
    int val = ((Integer) getValue()).intValue();
    for (int i = 0; i < values.length; i++)
      if (val == values[i])
        return tags[i];
    return "";
  }
  public void setAsText(String s) throws IllegalArgumentException {
    // Matching is exact and case-sensitive. For example "sfZlib" matches index 1 and sets the
    // value 1.
    for (int i = 0; i < tags.length; i++)
      if (s.equals(tags[i])) {
        setValue(new Integer(values[i]));
        return;
      }
    throw new IllegalArgumentException("bad property value");
  }
}
