/*
 * Exposes a compression engine as a JavaBean. The constructor runs an evaluation check, builds one
 * CompressionCodec tied to this bean and sets its defaults. Every later getter, setter and
 * operation then reads or calls that same codec. Engine CodecExceptions are rethrown as
 * TelriFenException, except in the constructor, where they become IllegalStateException. The bean
 * holds at most one event listener at a time.
 */
package telrifen;

import BraviFen.EvaluationNotice;
import BraviFen.OptionsMarker;
import BraviFen.CompressionCodec;
import BraviFen.CodecException;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.TooManyListenersException;

/**
 * Bean wrapper that forwards every property and operation to one CompressionCodec and rethrows its
 * CodecException as TelriFenException.
 */
public class Zipstream implements OptionsMarker,Serializable {
	private transient String about = null;
  /**
   * Built on each call from the edition name. With edition code 'J' this always reads "Desktop".
   */
  public String getAbout() { return ("IP*Works! ZIP V7 Java " + EditionInfo.getEditionName() + " Edition - www.nsoftware.com"); }
  public void setAbout(String s) { }

  public static final int
  sfDeflate = 0,
  sfZlib = 1,
  sfGzip = 2;
  private CompressionCodec compressor = null;
  


  private transient ZipstreamEventListener eventListener = null;

  public Zipstream() {
    // Runs before the codec exists, so a failing check leaves no codec behind.
    EvaluationNotice.checkEvaluation(38);

    try {
      // The bean is passed as both constructor arguments, so the codec can refer back to this
      // wrapper.
      compressor = new CompressionCodec(this, this);
      compressor.initialized = true;
      // Edition code 'J' is fixed, so async mode is always switched on here.
      compressor.setAsync(EditionInfo.getEditionCode() == 'J');
      compressor.closeUnderlying = true;
      // Defaults are set while initializing is true; the flag is cleared afterwards. An engine
      // error leaves the bean unusable, so it is thrown on instead of being dropped.
      compressor.level = 4;
      compressor.mode = sfDeflate;
    }
    catch (CodecException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
    compressor.initialized = false;

  }
  /**
   * The string argument is ignored. The no-argument constructor does all the setup.
   */
  public Zipstream(String s) {
	  this();
  }

  public boolean isCloseBaseStream() {
    return compressor.closeUnderlying;
  }

  public void setCloseBaseStream(boolean f) throws TelriFenException {
    try {
      // keeps the checked exception handler reachable
      if (false) {
        throw (CodecException) null;
      }
      // The flag is stored as given. Nothing is checked until the codec uses it.
      compressor.closeUnderlying = f;
    }
    catch (CodecException e) {
      throw new TelriFenException(e);
    }
  }
  public int getCompressionLevel() {
    return compressor.level;
  }

  public void setCompressionLevel(int level) throws TelriFenException {
    try {
      if (false) {
        throw (CodecException) null;
      }
      // The level is not range-checked here; any int reaches the codec unchanged, and the default
      // is 4.
      compressor.level = level;
    }
    catch (CodecException e) {
      throw new TelriFenException(e);
    }
  }
  public int getStreamFormat() {
    return compressor.mode;
  }

  public void setStreamFormat(int format) throws TelriFenException {
    try {
      if (false) {
        throw (CodecException) null;
      }
      // Expected to be one of the sf constants (0 to 2), but any int is stored unchanged.
      compressor.mode = format;
    }
    catch (CodecException e) {
      throw new TelriFenException(e);
    }
  }
  public String config(String s) throws TelriFenException {
    try {
      // The setting string goes straight to the codec, and the codec's reply is returned
      // unchanged.
      return compressor.applySettingString(s);
    }
    catch (CodecException e) {
      throw new TelriFenException(e);
    }
  }
  public byte[] compressData(byte[] bs) throws TelriFenException {
    try {
      return compressor.compress(bs);
    }
    catch (CodecException e) {
      throw new TelriFenException(e);
    }
  }
  public byte[] decompressData(byte[] bs) throws TelriFenException {
    try {
      return compressor.decompress(bs);
    }
    catch (CodecException e) {
      throw new TelriFenException(e);
    }
  }
  public OutputStream getCompressionStream(OutputStream stream) throws TelriFenException {
    try {
      // The codec wraps the given stream using the level, format and flags it holds when this is
      // called.
      return compressor.createOutputStream(stream);
    }
    catch (CodecException e) {
      throw new TelriFenException(e);
    }
  }
  public InputStream getDecompressionStream(InputStream stream) throws TelriFenException {
    try {
      return compressor.createInputStream(stream);
    }
    catch (CodecException e) {
      throw new TelriFenException(e);
    }
  }

  // Serialization
  public void writeObject(ObjectOutputStream stream) throws IOException {
  }

  public void readObject(ObjectInputStream stream) throws java.io.IOException, ClassNotFoundException {
  }

  // Event Handling
  public synchronized void addZipstreamEventListener(ZipstreamEventListener l) throws java.util.TooManyListenersException {
    // Replaces any earlier listener rather than adding to a list, so TooManyListenersException is
    // never thrown.
    eventListener = l;
  }

  public synchronized void removeZipstreamEventListener(ZipstreamEventListener l) {
    // Clears the listener whatever argument is passed, even one that was never added.
    eventListener = null;
  }

}
