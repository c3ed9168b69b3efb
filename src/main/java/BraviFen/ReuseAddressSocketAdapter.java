/*
 * Extends ModernSocketAdapter so datagram and multicast sockets can be opened with address reuse,
 * falling back to plain binding on any failure. It also switches URL encoding to UTF-8 and
 * replaceAll to regular expressions.
 */
package BraviFen;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketAddress;
import java.net.URLEncoder;

public class ReuseAddressSocketAdapter extends ModernSocketAdapter implements Platform {

  public boolean getReuseAddress(DatagramSocket socket) {
    try {
      // Any error, including a method missing at run time, reads as false.
      return socket.getReuseAddress();
    } catch (Throwable t) {
    }
    return false;
  }

  public DatagramSocket openDatagramSocket(InetAddress address, int fallbackPort, boolean reuse)
      throws IOException {
    try {
      // The socket is created unbound so that reuse can be set before bind, because the option has
      // no effect once the socket is bound.
      final DatagramSocket result = new DatagramSocket((SocketAddress) null);
      result.setReuseAddress(reuse);
      result.bind(new InetSocketAddress(address, fallbackPort));
      return result;
    } catch (Throwable t) { // fall back to a plain socket
    }
    // Reached after any failure above; this socket binds directly and does not apply reuse.
    return new DatagramSocket(fallbackPort, address);
  }

  public MulticastSocket openMulticastSocket(InetAddress address, int fallbackPort, boolean reuse)
      throws IOException {
    try {
      final MulticastSocket result = new MulticastSocket((SocketAddress) null);
      result.setReuseAddress(reuse);
      result.bind(new InetSocketAddress(address, fallbackPort));
      return result;
    } catch (Throwable t) { // fall back to a plain socket
    }
    // The fallback binds only the port and drops address.
    return new MulticastSocket(fallbackPort);
  }

  public String urlEncode(String text) throws IOException {
    return URLEncoder.encode(text, "UTF8");
  }

  public String replaceAll(String path, String oldValue, String newValue) {
    // oldValue is a regular expression and newValue a replacement pattern, so "a.b" with "." and
    // "-" gives "---".
    return path.replaceAll(oldValue, newValue);
  }

  public File[] listRoots() {
    return File.listRoots();
  }

  public RandomAccessFile openRandomAccess(String fileName, long offset) throws IOException {
    final RandomAccessFile result = new RandomAccessFile(fileName, "rw");
    result.seek(offset);
    result.setLength(offset);
    return result;
  }
}
