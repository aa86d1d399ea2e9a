package net.zennedor.proxy;

import java.util.EventObject;

/**
 * Event class that reflects event occurred in the protocol's command conversation.
 *
 */
public class CommandEvent extends EventObject
{

 /** Command message sent to server. */
 private final String command;

 /** Protocol's integer reply code. */
 private final int replyCode;

 /** Protocol's reply message. */
 private final String message;

 /** Flag describing whether this event was caused by command. */
 private final boolean isCommand;

 /**
  * A command has been sent.
  *
  * @param source  The source of this event.
  * @param command The command that was sent.
  * @param message The message sent with the command.
  */
 public CommandEvent(final Object source, final String command, final String message)
 {
  super(source);
  // Command events always have reply code 0, and reply events a null command. isCommand tells the
  // two kinds apart.
  this.replyCode = 0;
  this.message = message;
  isCommand = true;
  this.command = command;
 }

 /**
  * A reply code has been received.
  *
  * @param source  The source of this event.
  * @param replyCode The integer value of the reply code.
  * @param message The message from the server corresponding to the reply code.
  */
 public CommandEvent(final Object source, final int replyCode, final String message)
 {
  super(source);
  this.replyCode = replyCode;
  this.message = message;
  // Reply events carry no command, so the command field is always null here.
  this.isCommand = false;
  command = null;
 }
}
