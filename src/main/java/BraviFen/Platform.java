/*
 * Groups platform hooks behind one interface so callers never touch platform specifics directly.
 * It covers socket and datagram buffer sizes, opening and connecting datagram and multicast
 * sockets, multicast TTL, filling packets, AWT event posting and event-queue swapping, temporary
 * files, URL encoding, string replacement, filesystem roots and random-access file opening.
 * Implementations supply every behaviour; the interface only fixes the signatures and the checked
 * exceptions each call may raise.
 */
package BraviFen;

public interface Platform {
  public abstract boolean getReuseAddress(java.net.DatagramSocket socket);

  /**
   * Receive and send buffer sizes come as setter and getter pairs for stream sockets, and each of
   * them declares SocketException, so callers must handle it even on reads.
   */
  public abstract void setReceiveBufferSize(java.net.Socket socket, int size) throws java.net.SocketException;

  public abstract int getReceiveBufferSize(java.net.Socket socket) throws java.net.SocketException;

  public abstract void setSendBufferSize(java.net.Socket socket, int size) throws java.net.SocketException;

  public abstract int getSendBufferSize(java.net.Socket socket) throws java.net.SocketException;

  public abstract java.net.DatagramSocket openDatagramSocket(java.net.InetAddress inetaddress, int i, boolean flag)
    throws java.io.IOException;

  public abstract void connectDatagramSocket(java.net.DatagramSocket datagramsocket, java.net.InetAddress inetaddress, int i)
    throws java.lang.SecurityException, java.lang.IllegalArgumentException;

  /**
   * Datagram buffer sizes mirror the stream-socket pairs above but take a DatagramSocket.
   */
  public abstract void setDatagramReceiveBufferSize(java.net.DatagramSocket datagramsocket, int size) throws java.net.SocketException;

  public abstract int getDatagramReceiveBufferSize(java.net.DatagramSocket datagramsocket) throws java.net.SocketException;

  public abstract void setDatagramSendBufferSize(java.net.DatagramSocket datagramsocket, int size) throws java.net.SocketException;

  public abstract int getDatagramSendBufferSize(java.net.DatagramSocket datagramsocket) throws java.net.SocketException;

  public abstract java.net.MulticastSocket openMulticastSocket(java.net.InetAddress inetaddress, int i, boolean flag)
    throws java.io.IOException;

  /**
   * TTL access declares the broader IOException rather than SocketException.
   */
  public abstract void setMulticastTtl(java.net.MulticastSocket multicastsocket, int i) throws java.io.IOException;

  public abstract int getMulticastTtl(java.net.MulticastSocket multicastsocket) throws java.io.IOException;

  public abstract void fillPacket(java.net.DatagramPacket datagrampacket, byte abyte0[], int i, int j);

  public abstract void postEvent(java.awt.AWTEvent awtevent);

  /**
   * Converts an arbitrary object into an AWTEvent, which is the type postEvent accepts.
   */
  public abstract java.awt.AWTEvent toAwtEvent(Object obj);

  public abstract boolean isUiAvailable();

  public abstract void swapEventQueues(java.awt.EventQueue eventqueue, java.awt.EventQueue eventqueue1);

  /**
   * Failures surface as CodecException here, not IOException as in urlEncode and
   * openRandomAccess.
   */
  public abstract java.io.File createTempFile() throws CodecException;

  /**
   * Like the no-argument overload, failures are reported as CodecException.
   */
  public abstract java.io.File createTempFile(String s) throws CodecException;

  public abstract String urlEncode(String text) throws java.io.IOException;

  public abstract String replaceAll(String path, String oldValue, String newValue);

  public abstract java.io.File[] listRoots();

  public abstract java.io.RandomAccessFile openRandomAccess(String s, long l) throws java.io.IOException;
}
