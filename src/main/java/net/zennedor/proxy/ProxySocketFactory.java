/*
 * Creates sockets that route through the Proxy given at construction, or direct sockets when that
 * proxy is null. Each connecting variant with a proxy builds an unconnected Socket(proxy),
 * optionally binds the requested local address and then connects. This mirrors what the direct
 * Socket constructors do in one step.
 */
package net.zennedor.proxy;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

import javax.net.SocketFactory;

public class ProxySocketFactory
                extends SocketFactory
{
 private final Proxy proxy;

 public ProxySocketFactory(final Proxy proxy)
 {
  this.proxy = proxy;
 }

 @Override
 public Socket createSocket()
 {
  // Returns an unconnected socket for the caller to connect; a null proxy gives a direct one.
  if (proxy != null)
  {
   return new Socket(proxy);
  }
  else
  {
   return new Socket();
  }
 }

 @Override
 public Socket createSocket(final String host, final int port) throws IOException
 {
  if (proxy != null)
  {
   Socket socket = new Socket(proxy);
   // Socket(Proxy) does not connect by itself, so the connection is made here, without a timeout.
   socket.connect(new InetSocketAddress(host, port));
   return socket;
  }
  else
  {
   return new Socket(host, port);
  }
 }

 @Override
 public Socket createSocket(final InetAddress address, final int port) throws IOException
 {
  if (proxy != null)
  {
   Socket socket = new Socket(proxy);
   socket.connect(new InetSocketAddress(address, port));
   return socket;

  }
  else
  {
   return new Socket(address, port);
  }
 }

 @Override
 public Socket createSocket(final String host,
                            final int port,
                            final InetAddress localHost, final int localPort
                           )
 throws IOException
 {
  if (proxy != null)
  {
   Socket socket = new Socket(proxy);
   // Binding must come before connect for the local address and port to take effect.
   socket.bind(new InetSocketAddress(localHost, localPort));
   socket.connect(new InetSocketAddress(host, port));
   return socket;
  }
  else
  {
   return new Socket(host, port, localHost, localPort);
  }
 }

 @Override
 public Socket createSocket(final InetAddress address,
                            final int port,
                            final InetAddress localAddress,
                            final int localPort
                           )
 throws IOException
 {
  if (proxy != null)
  {
   Socket socket = new Socket(proxy);
   socket.bind(new InetSocketAddress(localAddress, localPort));
   socket.connect(new InetSocketAddress(address, port));
   return socket;
  }
  else
  {
   return new Socket(address, port, localAddress, localPort);
  }
 }
}
