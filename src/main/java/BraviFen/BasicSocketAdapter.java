/*
 * Implements Platform with fixed or no-op behavior for most socket options and UI hooks, and does
 * its own work for packets, temp file names, URL encoding, literal string replacement and
 * reopening files at an offset. Buffer-size getters report constants, while the setters and
 * connectDatagramSocket do nothing. The UI methods report that no UI is available and hand out one
 * shared inert event. The temp-file and random-access methods work on the file system directly,
 * and openRandomAccess uses the static fileCounter, shared by all instances, to name its scratch
 * copies.
 */
package BraviFen;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.MenuComponent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLEncoder;

public class BasicSocketAdapter implements Platform {

  public boolean getReuseAddress(DatagramSocket socket) {
    return false;
  }

  public void setReceiveBufferSize(Socket socket, int newValue) throws SocketException {
  }

  public int getReceiveBufferSize(Socket socket) throws SocketException {
    // Reports a fixed 2048 bytes without asking the socket, which matches the setter above
    // ignoring its value.
    return 2 * 1024;
  }

  public void setSendBufferSize(Socket socket, int newValue) throws SocketException {
  }

  public int getSendBufferSize(Socket socket) throws SocketException {
    return 2 * 1024;
  }

  public DatagramSocket openDatagramSocket(InetAddress address, int fallbackPort, boolean reuse)
      throws IOException {
    // Binds to fallbackPort on address; reuse is not applied, and getReuseAddress reports false.
    return new DatagramSocket(fallbackPort, address);
  }

  public void connectDatagramSocket(DatagramSocket socket, InetAddress address, int port)
      throws SecurityException, IllegalArgumentException {
  }

  public void setDatagramReceiveBufferSize(DatagramSocket socket, int newValue) throws SocketException {
  }

  public int getDatagramReceiveBufferSize(DatagramSocket socket) throws SocketException {
    return 0;
  }

  public void setDatagramSendBufferSize(DatagramSocket socket, int newValue) throws SocketException {
  }

  public int getDatagramSendBufferSize(DatagramSocket socket) throws SocketException {
    return 0;
  }

  public MulticastSocket openMulticastSocket(InetAddress address, int fallbackPort, boolean reuse)
      throws IOException {
    // Binds only the port; address and reuse are not used.
    return new MulticastSocket(fallbackPort);
  }

  public void setMulticastTtl(MulticastSocket socket, int newValue) throws IOException {
    // The cast keeps only the low 8 bits, so 300 becomes 44.
    socket.setTTL((byte) newValue);
  }

  public int getMulticastTtl(MulticastSocket socket) throws IOException {
    return socket.getTTL();
  }

  public void fillPacket(DatagramPacket packet, byte[] buffer, int offset, int length) {
    // Copies the requested range into a new array so the packet's data starts at index 0; for
    // offset 4 and length 10 the packet gets its own 10-byte array, and later changes to buffer do
    // not reach it.
    byte[] temp = new byte[length];

    System.arraycopy(buffer, offset, temp, 0, length);
    packet.setData(temp);
    packet.setLength(length);
  }

  public void postEvent(AWTEvent event) {
    Object dest = event.getSource();

    // Dispatches at once on the calling thread; a source that is neither a Component nor a
    // MenuComponent drops the event silently.
    if (dest instanceof Component)
      ((Component) dest).dispatchEvent(event);
    else if (dest instanceof MenuComponent)
      ((MenuComponent) dest).dispatchEvent(event);
  }

  /**
   * One shared event with id 0 and a throwaway source, returned by toAwtEvent whatever it is
   * given.
   */
  private final static AWTEvent nullEvent = new AWTEvent(new Object(), 0) {
    public void dispatch() {
    }
  };

  public AWTEvent toAwtEvent(Object event) {
    return nullEvent;
  }

  public boolean isUiAvailable() {
    return false;
  }

  public void swapEventQueues(EventQueue source, EventQueue destination) {
  }

  public File createTempFile() throws CodecException {
    int ID = Thread.currentThread().hashCode();
    // Only picks a name in the working directory and does not create the file; names run
    // ipw<hash>0.tmp, ipw<hash>1.tmp and so on, and once index 9999 is also taken the loop throws
    // TEMP_FILE_ERROR.
    File temp = new File("ipw" + ID + "0" + ".tmp");
    int index = 1;

    while (temp.exists()) {
      if (index == 10000)
        throw new CodecException(CodecException.TEMP_FILE_ERROR);
      temp = new File("ipw" + ID + index + ".tmp");
      index++;
    }
    return temp;
  }

  public File createTempFile(String sPath) throws CodecException {
    int ID = Thread.currentThread().hashCode();
    File temp;
    // An empty result from normalizeDirectory puts the file in the working directory; the naming
    // and the 10000-name limit are the same as above.
    String path = normalizeDirectory(sPath);
    temp = new File(path + "ipw" + ID + "0" + ".tmp");
    int index = 1;

    while (temp.exists()) {
      if (index == 10000)
        throw new CodecException(CodecException.TEMP_FILE_ERROR);
      temp = new File(path + "ipw" + ID + index + ".tmp");
      index++;
    }
    return temp;

  }

  /**
   * Appends a trailing slash when missing and keeps the path only if it exists, so "tmp" becomes
   * "tmp/" when that directory exists, and null, empty or nonexistent input gives an empty string.
   */
  private String normalizeDirectory(String sPath) throws CodecException {
    String path = "";

    if (sPath != null && sPath.length() > 0) {
      if (!sPath.endsWith("/"))
        sPath += "/";
      if (new File(sPath).exists())
        path = sPath;
    }
    return path;
  }

  public String urlEncode(String text) throws IOException {
    // The one-argument URLEncoder.encode uses the platform default encoding.
    return URLEncoder.encode(text);
  }

  public String replaceAll(String path, String oldValue, String newValue) {
    final int len = oldValue.length();
    int index, prev = 0;
    StringBuffer result = new StringBuffer();

    // This method simply replaces all occurrences of oldValue with newValue.
    // The call to String.replaceAll does something different.
    while (prev < path.length()) {
      index = path.indexOf(oldValue, prev);
      if (index == -1) {
        result.append(path.substring(prev));
        break;
      }
      result.append(path.substring(prev, index)).append(newValue);
      // Resumes after the match so inserted text is not scanned again; "a.b.c" with "." and "-"
      // gives "a-b-c", and an empty path gives an empty string.
      prev = index + len;
    }
    return result.toString();
  }

  public File[] listRoots() {
    // Reports no file system roots.
    return new File[] {};
  }

  /**
   * Shared by every instance and thread; each rewrite in openRandomAccess takes the next number as
   * the suffix of its scratch name.
   */
  public static int fileCounter = 0;

  public RandomAccessFile openRandomAccess(String fileName, long offset) throws IOException {
    File file = new File(fileName);

    // Offset 0 means start over: any existing file is deleted and an empty one is opened.
    if (offset == 0) {
      if (file.exists())
        file.delete();
      return new RandomAccessFile(fileName, "rw");
    }

    // rewrite the entire file by copying it through a renamed one
    if (file.exists()) {
      // With fileCounter at 0, "out.dat" is moved to "out.dat0", copied back 4096 bytes at a time,
      // and the scratch copy is then deleted.
      File rewrite = new File(fileName + (fileCounter++));
      file.renameTo(rewrite);
      FileInputStream fis = new FileInputStream(rewrite);
      FileOutputStream fos = new FileOutputStream(fileName);
      byte[] buffer = new byte[4096];
      int size;

      while ((size = fis.read(buffer)) > 0)
        fos.write(buffer, 0, size);
      fos.close();
      fis.close();
      rewrite.delete();
    }
    // The file keeps its full length; unlike ModernSocketAdapter nothing is cut at offset, so
    // bytes past it remain until they are overwritten.
    final RandomAccessFile result = new RandomAccessFile(fileName, "rw");
    result.seek(offset);
    return result;
  }
}
