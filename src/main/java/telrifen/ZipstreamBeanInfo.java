/*
 * Describes the Zipstream bean to builder tools. It maps icon sizes to bundled GIF resources and
 * publishes four properties, each bound to its getter and setter. Custom editors are attached for
 * the About text and for the stream format constants.
 */
package telrifen;

import java.awt.Image;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class ZipstreamBeanInfo extends SimpleBeanInfo {
  public Class beanClass = Zipstream.class;
  public Image getIcon(int iconKind) {
    switch (iconKind) {
      case java.beans.BeanInfo.ICON_COLOR_16x16 :
        return loadImage("img/gif16c/zipstream.gif");
      case java.beans.BeanInfo.ICON_COLOR_32x32 :
        return loadImage("img/gif32c/zipstream.gif");
      // Monochrome requests get the same colour images as the colour sizes.
      case java.beans.BeanInfo.ICON_MONO_16x16 :
        return loadImage("img/gif16c/zipstream.gif");
      case java.beans.BeanInfo.ICON_MONO_32x32 :
        return loadImage("img/gif32c/zipstream.gif");
    }
    return null;
  }

  public PropertyDescriptor[] getPropertyDescriptors() {
    try {
      // Its setter does nothing, so edits made through this property never change the bean.
      PropertyDescriptor _about = new PropertyDescriptor("About", beanClass, "getAbout", "setAbout");
      _about.setPropertyEditorClass(AboutPropertyEditor.class);

      PropertyDescriptor _closeBaseStream = new PropertyDescriptor("closeBaseStream", beanClass, "isCloseBaseStream", "setCloseBaseStream");
      _closeBaseStream.setShortDescription("Whether or not to close the underlying stream.");

      PropertyDescriptor _compressionLevel = new PropertyDescriptor("compressionLevel", beanClass, "getCompressionLevel", "setCompressionLevel");
      _compressionLevel.setShortDescription("The compression level to use.");

      PropertyDescriptor _streamFormat = new PropertyDescriptor("streamFormat", beanClass, "getStreamFormat", "setStreamFormat");
      _streamFormat.setShortDescription("The stream format to use.");
      // The editor shows the sf constant names instead of raw ints.
      _streamFormat.setPropertyEditorClass(ZipstreamStreamFormatPropertyEditor.class);

      // This array order is the order tools list the properties, so About comes last.
      PropertyDescriptor[] rv = {_closeBaseStream, _compressionLevel, _streamFormat, _about};
      return rv;
    }
    catch (IntrospectionException e) {
      // Returning null after the trace makes the standard Introspector fall back to reflection for
      // this bean's properties.
      e.printStackTrace();
    }
    return null;
  }

}
