package net.zennedor.proxy;

import java.util.EventListener;

/**
 * A Listener that receives Client Command Events.
 */
public interface CommandListener
extends EventListener
{

  /**
   * Indicates that a reply has been received from the server.
   * @param event The CommandEvent fired by the Client.
   */
  void onReply(CommandEvent event);

  /**
   * Indicates that a command has been sent to the server.
   * @param event The CommandEvent fired by the Client.
   */
  void onCommand(CommandEvent event);
}
