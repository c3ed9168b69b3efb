/*
 * AWT event with a throwaway source and id 0 whose dispatch does nothing.
 */
package BraviFen;

import java.awt.AWTEvent;
import java.awt.ActiveEvent;

public class DispatchableEvent extends AWTEvent implements ActiveEvent {

  public DispatchableEvent() {
    super(new Object(), 0);
  }

  public void dispatch() {
  }
}
