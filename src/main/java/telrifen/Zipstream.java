package telrifen;

import BraviFen.CoreRuntime;
import BraviFen.ComponentOwner;
import BraviFen.ZipstreamEngine;
import BraviFen.CodecException;
import BraviFen.CoreComponent;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.TooManyListenersException;

/**
 * Bean wrapper that forwards every property and operation to one ZipstreamEngine and rethrows its
 * CodecException as TelriFenException.
 */
public class Zipstream implements ComponentOwner,Serializable {
	private transient String about = null;
  /**
   * The text is built on each call from the edition name; the about field is never read.
   */
  public String getAbout() { return ("IP*Works! ZIP V7 Java " + EditionInfo.getEditionName() + " Edition - www.nsoftware.com"); }
  /**
   * Ignored on purpose, so the read-only About text can still be listed as a read/write bean
   * property.
   */
  public void setAbout(String s) { }

  /**
   * Accepted values for streamFormat; ZipstreamStreamFormatPropertyEditor maps these same values
   * to their tag names.
   */
  public static final int
  sfDeflate = 0,
  sfZlib = 1,
  sfGzip = 2;
  private ZipstreamEngine compressor = null;
  


  private transient ZipstreamEventListener eventListener = null;

  public Zipstream() {
    // Runs before the engine is built.
    CoreRuntime.initialize(38);

    try {
      // This object is passed twice, once in each role the engine constructor takes.
      compressor = new ZipstreamEngine(this, this);
      ((CoreComponent) compressor).initializing = true;
      compressor.setDesktopEdition(EditionInfo.getEditionCode() == 'J');
      compressor.closeBaseStream = true;
      // Defaults are set while initializing is true; the flag is cleared afterwards even if
      // construction throws.
      compressor.compressionLevel = 4;
      compressor.streamFormat = 0;
    }
    catch (CodecException d1) {}
    ((CoreComponent) compressor).initializing = false;

  }
  /**
   * The string argument is ignored.
   */
  public Zipstream(String s) {
	  this();
  }

  public boolean isCloseBaseStream() {
    return compressor.closeBaseStream;
  }

  public void setCloseBaseStream(boolean f) throws TelriFenException {
    // Without this unreachable throw, the compiler would reject the catch, because nothing in the
    // try throws CodecException.
    try {
      // keeps the checked exception handler reachable
      if (false) {
        throw (CodecException) null;
      }
      // No range check here; any int is stored as given.
      compressor.closeBaseStream = f;
    }
    catch (CodecException d1) {
      throw new TelriFenException(d1);
    }
  }
  public int getCompressionLevel() {
    return compressor.compressionLevel;
  }

  public void setCompressionLevel(int e) throws TelriFenException {
    try {
      if (false) {
        throw (CodecException) null;
      }
      // No range check here; any int is stored as given.
      compressor.compressionLevel = e;
    }
    catch (CodecException d1) {
      throw new TelriFenException(d1);
    }
  }
  public int getStreamFormat() {
    return compressor.streamFormat;
  }

  public void setStreamFormat(int d1) throws TelriFenException {
    try {
      if (false) {
        throw (CodecException) null;
      }
      // Values outside sfDeflate..sfGzip are stored without being checked.
      compressor.streamFormat = d1;
    }
    catch (CodecException d2) {
      throw new TelriFenException(d2);
    }
  }
  public String config(String s) throws TelriFenException {
    try {
      return compressor.config(s);
    }
    catch (CodecException d1) {
      throw new TelriFenException(d1);
    }
  }
  public byte[] compressData(byte[] bs) throws TelriFenException {
    try {
      return compressor.compressData(bs);
    }
    catch (CodecException d1) {
      throw new TelriFenException(d1);
    }
  }
  public byte[] decompressData(byte[] bs) throws TelriFenException {
    try {
      return compressor.decompressData(bs);
    }
    catch (CodecException d1) {
      throw new TelriFenException(d1);
    }
  }
  public OutputStream getCompressionStream(OutputStream stream) throws TelriFenException {
    try {
      return compressor.getCompressionStream(stream);
    }
    catch (CodecException d1) {
      throw new TelriFenException(d1);
    }
  }
  public InputStream getDecompressionStream(InputStream stream) throws TelriFenException {
    try {
      return compressor.getDecompressionStream(stream);
    }
    catch (CodecException d1) {
      throw new TelriFenException(d1);
    }
  }

  // Serialization
  public void writeObject(ObjectOutputStream stream) throws IOException {
  }

  public void readObject(ObjectInputStream stream) throws java.io.IOException, ClassNotFoundException {
  }

  // Event Handling
  public synchronized void addZipstreamEventListener(ZipstreamEventListener l) throws java.util.TooManyListenersException {
    // Keeps only one listener; a new one replaces the old, and TooManyListenersException is never
    // thrown.
    eventListener = l;
  }

  public synchronized void removeZipstreamEventListener(ZipstreamEventListener l) {
    // Clears the listener whichever listener is passed in.
    eventListener = null;
  }

}
