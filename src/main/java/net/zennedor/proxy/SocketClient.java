/*
 * Base for protocol clients that own one socket and its streams. connect resolves the host name
 * and asks the socket factory for an unconnected socket. It applies any buffer sizes, connects
 * within defaultTimeout, and then initStreams sets the read timeout and caches both streams;
 * disconnect closes and clears them all. Command and reply events go to the subclass's
 * CommandEventSupport and are built only when listeners exist.
 */
package net.zennedor.proxy;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.Charset;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;

public abstract class SocketClient
{
 private static final SocketFactory DEFAULT_SOCKET_FACTORY = SocketFactory.getDefault();
 private static final ServerSocketFactory DEFAULT_SERVER_SOCKET_FACTORY = ServerSocketFactory.getDefault();

 /**
  * Connect timeout in milliseconds; 0 waits without limit.
  */
 protected int defaultTimeout = 0;

 /**
  * -1 leaves the socket's own buffer size unchanged.
  */
 private int receiveBufferSize = -1;

 private int sendBufferSize = -1;

 private Charset charset = Charset.defaultCharset();

 protected Socket socket = null;

 protected String remoteHost = null;

 protected InputStream inputStream = null;

 protected OutputStream outputStream = null;

 /**
  * Read timeout that initStreams applies to each new socket; 0 means reads block without limit.
  */
 protected int soTimeout = 0;

 protected int port = 0;

 protected SocketFactory socketFactory = DEFAULT_SOCKET_FACTORY;

 protected ServerSocketFactory serverSocketFactory = DEFAULT_SERVER_SOCKET_FACTORY;

 private Proxy proxy;

 // pripojenie socketu a vstupnych/vystupnych streamov
 private void connectTo(final InetAddress host,
                        final int port,
                        final InetAddress localAddress,
                        final int localPort
                       )
 throws IOException
 {
  // Relies on the factory returning an unconnected socket, so buffer sizes and binding can be set
  // before connect.
  socket = socketFactory.createSocket();

  if (receiveBufferSize != -1)
  {
   socket.setReceiveBufferSize(receiveBufferSize);
  }

  if (sendBufferSize != -1)
  {
   socket.setSendBufferSize(sendBufferSize);
  }

  if (localAddress != null)
  {
   socket.bind(new InetSocketAddress(localAddress, localPort));
  }

  socket.connect(new InetSocketAddress(host, port), defaultTimeout);

  initStreams();
 }

 private void closeQuietly(final Closeable closeable)
 {
  if (closeable != null)
  {
   try
   {
    closeable.close();
   }
   catch (IOException ignored)
   {
   }
  }
 }

 private void closeSocket(final Socket socket)
 {
  if (socket != null)
  {
   try
   {
    socket.close();
   }
   catch (IOException ignored)
   {
   }
  }
 }

 protected void initStreams() throws IOException
 {
  socket.setSoTimeout(soTimeout);
  inputStream = socket.getInputStream();
  outputStream = socket.getOutputStream();
 }

 abstract protected CommandEventSupport getEventSupport();

 public void connect(final String host, final int port) throws IOException
 {
  remoteHost = host;
  // The name is resolved locally before the socket connects, even a proxied one. The port field is
  // not used.
  connectTo(InetAddress.getByName(host), port, null, -1);
 }

 public void disconnect()
 {
  // All fields are cleared afterwards, so isConnected returns false and a later connect starts
  // fresh.
  closeSocket(socket);

  closeQuietly(inputStream);
  closeQuietly(outputStream);

  socket = null;
  remoteHost = null;
  inputStream = null;
  outputStream = null;
 }

 public boolean isSameRemoteAddress(final Socket socket)
 {
  // Needs a connected client, since the socket field is used without a null check.
  return socket.getInetAddress().equals(getRemoteAddress());
 }

 protected void fireCommandSent(final String command, final String message)
 {
  // Skips building the event when nobody listens.
  if (getEventSupport().getListenerCount() > 0)
  {
   getEventSupport().fireCommandSent(command, message);
  }
 }

 protected void fireReplyReceived(final int replyCode, final String message)
 {
  if (getEventSupport().getListenerCount() > 0)
  {
   getEventSupport().fireReplyReceived(replyCode, message);
  }
 }


 public InetAddress getLocalAddress()
 {
  return socket.getLocalAddress();
 }

 public InetAddress getRemoteAddress()
 {
  return socket.getInetAddress();
 }

 public boolean isConnected()
 {
  if (socket == null)
  {
   return false;
  }

  return socket.isConnected();
 }

 public void setDefaultTimeout(final int defaultTimeout)
 {
  this.defaultTimeout = defaultTimeout;
 }

 public void setPort(final int port)
 {
  this.port = port;
 }

 public void setProxy(Proxy proxy)
 {
  this.setSocketFactory(new ProxySocketFactory(proxy));
  // setSocketFactory clears proxy, so the field must be assigned after that call.
  this.proxy = proxy;
 }

 public void setSoTimeout(final int timeout) throws SocketException
 {
  // Changes only the current socket; the next connect uses soTimeout again.
  socket.setSoTimeout(timeout);
 }

 public void setSocketFactory(final SocketFactory factory)
 {
  if (factory == null)
  {
   this.socketFactory = DEFAULT_SOCKET_FACTORY;
  }
  else
  {
   this.socketFactory = factory;
  }

  proxy = null;
 }

 public void setTcpNoDelay(final boolean on) throws SocketException
 {
  socket.setTcpNoDelay(on);
 }
}
