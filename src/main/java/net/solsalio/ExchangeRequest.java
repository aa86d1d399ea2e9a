/*
 * Plain holder for the connection, user and action settings of one exchange request, with all
 * fields public.
 */
package net.solsalio;

/** Reprezentuje poziadavek na exchange sluzbu.
 */
final class ExchangeRequest
{
 public int type;

 public String address;

 public int port;

 public String user;

 public boolean passive;

 public int actionType;

 public int dataType;

 public String trace;

 public String className;

 public boolean incremental;
}
