/*
 * Marker listener type with no callbacks; Zipstream holds at most one.
 */
package telrifen;

import java.util.EventListener;

public interface ZipstreamEventListener extends EventListener {

}
