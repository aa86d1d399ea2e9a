/*
 * Loads one exchange server's settings from a SharedPreferences file named after the server. The
 * primary flag picks which key set supplies address, user, password, port, type, passive mode and
 * directory, while the suffix, action, B2B and minimum-order values come from keys shared by both
 * sets. The constructor reads everything once into public fields. The setters write single B2B
 * values back to the same preferences, so a new instance is needed to see them in the fields.
 */
package net.solsalio;

import android.content.Context;
import android.content.SharedPreferences;

import data.DocumentType;

/** Reprezentuje konfiguraciu servera pre vymenu.
 */
public final class ExchangeClient
{
 public String address;

 public String user;

 public String password;

 public int port;

 public int type = 0;

 public boolean passive;

 public String directory;

 public String dirSuffix;

 public String deviceSuffix;

 public int defaultAction;

 public int backgroundAction;

 public int backgroundPeriod;
 // work with B2B server
 public String b2bPassword;

 public DocumentType realizationType;

 public int realizationTerm;

 public String addressId;

 public float minOrderValue;

 private SharedPreferences preferences;

 /** Construct represents exchange settings.
  *
  * @param context  app context
  * @param server   server name, used as name of stored preferences
  * @param primary  <code>true</code> for use primary set or
  *                 <code>false</code> for secondary exchange settings
  */
 public ExchangeClient( Context context, String server, boolean primary )
 {
  // MODE_MULTI_PROCESS makes the file be reread when requested, so edits made by another process
  // of the app are picked up.
  preferences = context.getSharedPreferences("server_" + server, Context.MODE_MULTI_PROCESS);
                                                                 // read connection settings
  address = preferences.getString(primary ? "exchange:primary-address"
                                          : "exchange:secondary-address","");
  address = address.trim().replace(",", ".");
  user = preferences.getString(primary ? "exchange:primary-user"
                                       : "exchange:secondary-user","");
  user = user.trim();
  password = preferences.getString(primary ? "exchange:primary-password"
                                           : "exchange:secondary-password","");
  password = password.trim();
                                                                 // any secondary not set,
                                                                 // use setting from primary
  if (!primary)
  {
    // A secondary set with a blank user or password borrows the trimmed primary value. The address
    // is never borrowed.
    user = user.isEmpty() ? preferences.getString("exchange:primary-user","").trim() : user;
    password = password.isEmpty() ? preferences.getString("exchange:primary-password","").trim() : password;
  }

  // Blank values become null only after the fallback above, so callers must test these three
  // fields for null, not for empty.
  address = address.isEmpty() ? null : address;
  user = user.isEmpty() ? null : user;
  password = password.isEmpty() ? null : password;
                                                                 // read rest of settings
  port = preferences.getInt(primary ? "exchange:primary-port"
                                    : "exchange:secondary-port", 8008);

  // When keys are missing, type is 0, passive is true and the port above is 8008.
  type = preferences.getInt(primary ? "exchange:primary-type"
                                    : "exchange:secondary-type", 0);

  passive = preferences.getBoolean(primary ? "exchange:primary-passive"
                                           : "exchange:secondary-passive", true);
                                                                 // directories
  directory = preferences.getString(primary ? "exchange:primary-dir"
                                            : "exchange:secondary-dir","/");
  // Backslashes become slashes, so "\data\in" is read as "/data/in". A missing key gives "/".
  directory = directory.trim().replace("\\", "/");

  // The suffixes and the action and period values below have one key each, shared by the primary
  // and secondary sets.
  dirSuffix = preferences.getString("exchange:dir-suffix","");
  dirSuffix = dirSuffix.trim();

  deviceSuffix = preferences.getString("exchange:device-suffix","");
  deviceSuffix = deviceSuffix.trim();

  defaultAction = preferences.getInt("exchange:default-action", 0);
  backgroundAction = preferences.getInt("exchange:background-action", 0);
  backgroundPeriod = preferences.getInt("exchange:background-period", 0);
                                                                 // work with B2B server
  b2bPassword = preferences.getString("exchange:b2b-password", "");
  try
  {
    // The stored ordinal indexes DocumentType.values(). A missing key gives -1, and that or any
    // out-of-range ordinal throws, which the catch turns into null.
    realizationType = DocumentType.values()[preferences.getInt("exchange:b2b-realization-type", -1)];
  }
  catch (Exception e)
  {
    realizationType = null;
  }
  realizationTerm = preferences.getInt("exchange:b2b-realization-term", 0);
  addressId =  preferences.getString("exchange:b2b-address-id", "");
  minOrderValue = preferences.getFloat("exchange:min-order-value", 0.0f);
 }

 public void setAddressId(String addressId)
 {
  SharedPreferences.Editor editor = preferences.edit();

  editor.putString("exchange:b2b-address-id", addressId);
  // commit() writes synchronously, and the addressId field keeps its old value. The other setters
  // behave the same way.
  editor.commit();
 }

 public void setB2bPassword(String b2bPassword)
 {
  SharedPreferences.Editor editor = preferences.edit();

  editor.putString("exchange:b2b-password", b2bPassword);
  editor.commit();
 }

 public void setRealizationTerm(int term)
 {
  SharedPreferences.Editor editor = preferences.edit();

  editor.putInt("exchange:b2b-realization-term", term);
  editor.commit();
 }

 public void setRealizationType(DocumentType type)
 {
  SharedPreferences.Editor editor = preferences.edit();

  // The type is stored as its ordinal, which the constructor maps back through values(), so
  // reordering DocumentType constants changes what saved values mean.
  editor.putInt("exchange:b2b-realization-type", type.ordinal());
  editor.commit();
 }
}
