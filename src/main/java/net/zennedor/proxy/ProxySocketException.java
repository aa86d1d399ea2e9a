package net.zennedor.proxy;

import java.io.IOException;

/**
 * An IOException for proxy socket failures that carries only a message.
 */
public class ProxySocketException extends IOException
{
 /**
  * Exception message.
  * @param message Message explaining exception cause
  */
 public ProxySocketException(final String message)
 {
  super(message);
 }
}
