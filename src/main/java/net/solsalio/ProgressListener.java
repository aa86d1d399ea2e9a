package net.solsalio;

/**
 * Progress listener.
 *
 */
public interface ProgressListener
{
 /**
  * Receives progress information.
  *
  * @param bytes Processed amount
  */
 void onProgress(int bytes);
}
