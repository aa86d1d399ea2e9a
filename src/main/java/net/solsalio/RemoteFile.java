/*
 * Read-only view of a remote file's name, path, length and modification time.
 */
package net.solsalio;

interface RemoteFile
{
 String getName();

 String getPath();

 long length();

 long getLastModified();
}
