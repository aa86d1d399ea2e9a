package net.zennedor.proxy;

import java.io.Serializable;
import java.util.EventListener;

import org.apache.commons.net.util.ListenerList;

/**
 * Facilitates the processing of Client Command Events.
 */
public class CommandEventSupport
                 implements Serializable
{
  /**
   * Every event fired gets this same source.
   */
  private final Object source;
  /**
   * Entries are cast to CommandListener when events fire. Any other listener type throws
   * ClassCastException at that point.
   */
  private final ListenerList listeners = new ListenerList();

  /**
   * @param source The source to be used for all generated events.
   */
  public CommandEventSupport(final Object source)
  {
    this.source = source;
  }


  /**
   * Send notification that a reply has been received.
   * @param replyCode The integer value of the reply code.
   * @param message The message from the server corresponding to the reply code.
   */
  public void fireReplyReceived(final int replyCode, final String message)
  {
    CommandEvent event;

    // A single event object is passed to every listener in list order.
    event = new CommandEvent(source, replyCode, message);
    for (EventListener listener: listeners)
    {
      ((CommandListener) listener).onReply(event);
    }
  }

  /**
   * Send notification that a command has been sent to the server.
   * @param command The command that was sent.
   * @param message The message that was sent.
   */
  public void fireCommandSent(final String command, final String message)
  {
    CommandEvent event;

    event = new CommandEvent(source, command, message);
    for (EventListener listener: listeners)
    {
      ((CommandListener) listener).onCommand(event);
    }
  }

  /**
   * Return the number of registered listeners.
   */
  public int getListenerCount()
  {
    return listeners.getListenerCount();
  }
}
