package telrifen;

import java.beans.PropertyEditorSupport;

/**
 * Shows the fixed About text of a bean; edits are ignored, as setAbout ignores them.
 */
public class AboutPropertyEditor extends PropertyEditorSupport {
  public String getAsText() {
    Object val = getValue();
    // A null value shows as an empty string.
    return (val == null) ? "" : val.toString();
  }
  public void setAsText(String s) {
  }
}
