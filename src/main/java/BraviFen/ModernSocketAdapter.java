/*
 * Implements Platform by passing most calls to the standard socket, AWT and file APIs. Buffer-size
 * setters apply a value only when it is above 2048 bytes, and the getters read the socket's real
 * sizes. postEvent runs events synchronously and checks ActiveEvent before the source component.
 * Temp files are created on disk through File.createTempFile. ReuseAddressSocketAdapter extends
 * this class and replaces its socket-opening, encoding and string methods.
 */
package BraviFen;

import java.awt.AWTEvent;
import java.awt.ActiveEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.MenuComponent;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLEncoder;

/**
 * Maps the Platform buffer size calls onto the sockets' standard receive and send buffer sizes.
 */
public class ModernSocketAdapter implements Platform {

  public boolean getReuseAddress(DatagramSocket socket) {
    return false;
  }

  public void setReceiveBufferSize(Socket socket, int newValue) throws SocketException {
    // Values of 2048 or less are ignored, so 1024 leaves the current size unchanged while 4096 is
    // passed on.
    if (newValue > 2 * 1024)
      socket.setReceiveBufferSize(newValue);
  }

  public int getReceiveBufferSize(Socket socket) throws SocketException {
    return socket.getReceiveBufferSize();
  }

  public void setSendBufferSize(Socket socket, int newValue) throws SocketException {
    if (newValue > 2 * 1024)
      socket.setSendBufferSize(newValue);
  }

  public int getSendBufferSize(Socket socket) throws SocketException {
    return socket.getSendBufferSize();
  }

  public DatagramSocket openDatagramSocket(InetAddress address, int fallbackPort, boolean reuse)
      throws IOException {
    // reuse is not applied here, and getReuseAddress reports false.
    return new DatagramSocket(fallbackPort, address);
  }

  public void connectDatagramSocket(DatagramSocket socket, InetAddress address, int port)
      throws SecurityException, IllegalArgumentException {
    // Unlike BasicSocketAdapter, this really connects, so the socket then exchanges packets only
    // with that address and port.
    socket.connect(address, port);
  }

  public void setDatagramReceiveBufferSize(DatagramSocket socket, int newValue) throws SocketException {
    // Same 2048-byte floor as the stream socket setters.
    if (newValue > 2 * 1024)
      socket.setReceiveBufferSize(newValue);
  }

  public int getDatagramReceiveBufferSize(DatagramSocket socket) throws SocketException {
    return socket.getReceiveBufferSize();
  }

  public void setDatagramSendBufferSize(DatagramSocket socket, int newValue) throws SocketException {
    if (newValue > 2 * 1024)
      socket.setSendBufferSize(newValue);
  }

  public int getDatagramSendBufferSize(DatagramSocket socket) throws SocketException {
    return socket.getSendBufferSize();
  }

  public MulticastSocket openMulticastSocket(InetAddress address, int fallbackPort, boolean reuse)
      throws IOException {
    // Binds only the port; address and reuse are not used.
    return new MulticastSocket(fallbackPort);
  }

  public void setMulticastTtl(MulticastSocket socket, int newValue) throws IOException {
    // Takes the int TTL directly, with no narrowing to a byte.
    socket.setTimeToLive(newValue);
  }

  public int getMulticastTtl(MulticastSocket socket) throws IOException {
    return socket.getTimeToLive();
  }

  public void fillPacket(DatagramPacket packet, byte[] buffer, int offset, int length) {
    // The packet points into the caller's buffer without copying, so that range must stay
    // unchanged until the packet is sent.
    packet.setData(buffer, offset, length);
  }

  public void postEvent(AWTEvent event) {
    Object dest = event.getSource();

    // ActiveEvent is checked first, so a DispatchableEvent runs its own empty dispatch; events
    // whose source is not a component are reported on standard error instead of being dropped.
    if (event instanceof ActiveEvent)
      ((ActiveEvent) event).dispatch();
    else if (dest instanceof Component)
      ((Component) dest).dispatchEvent(event);
    else if (dest instanceof MenuComponent)
      ((MenuComponent) dest).dispatchEvent(event);
    else
      System.err.println("unable to dispatch event: " + event);
  }

  /**
   * Shared instance returned by toAwtEvent whatever it is given.
   */
  private final static AWTEvent nullEvent = new DispatchableEvent();

  public AWTEvent toAwtEvent(Object event) {
    return nullEvent;
  }

  public boolean isUiAvailable() {
    // True only when called on the AWT event dispatch thread.
    return EventQueue.isDispatchThread();
  }

  public void swapEventQueues(EventQueue source, EventQueue destination) {
    // EventQueue.push makes destination take over from source, and events still pending on source
    // move to destination.
    source.push(destination);
  }

  public File createTempFile() throws CodecException {
    // A null path selects the system default temp directory.
    return createTempFile(null);
  }

  public File createTempFile(String path) throws CodecException {
    try {
      File pathFile = null;
      if (path != null && path.length() > 0) {
        pathFile = new File(path);
        // A directory that does not exist falls back to the default temp directory instead of
        // failing.
        if (!pathFile.exists())
          pathFile = null;
      }
      // Unlike BasicSocketAdapter, this creates the empty file on disk, with a name starting "ipw"
      // and ending ".tmp".
      return File.createTempFile("ipw", null, pathFile);
    } catch (IOException ex) {
      // Any I/O failure becomes TEMP_FILE_ERROR, and the original cause is not kept.
      throw new CodecException(CodecException.TEMP_FILE_ERROR);
    }
  }

  public String urlEncode(String text) throws IOException {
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
      // Matching is literal with no regular expressions, so "a.b" with "." and "-" gives "a-b".
      prev = index + len;
    }
    return result.toString();
  }

  public File[] listRoots() {
    return File.listRoots();
  }

  public RandomAccessFile openRandomAccess(String fileName, long offset) throws IOException {
    final RandomAccessFile result = new RandomAccessFile(fileName, "rw");
    result.seek(offset);
    // Cuts the file to offset and keeps only the earlier bytes; offset 0 empties it, and an offset
    // past the end grows the file.
    result.setLength(offset);
    return result;
  }

}
