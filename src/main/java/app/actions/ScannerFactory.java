/*
 * Builds the scanner chosen by the stored barcode settings, or returns null when nothing matches.
 */
package app.actions;

import android.content.Context;

import content.PreferencesStore;

public final class ScannerFactory {

  public static ScannerBase create(final Context context) {
    final ScanPrefs scanPrefs = new PreferencesStore(context).getBarcodeSettings();
    if (scanPrefs.connectionType == null)
      return null;
    // Only EMBEDDED connections produce a scanner; other types, and a null or unmatched model,
    // fall through to null.
    switch (scanPrefs.connectionType) {
      case EMBEDDED:
        if (scanPrefs.model == null)
          return null;
        switch (scanPrefs.model) {
          case KEYBOARD:
            return new KeyEventScanner(context, scanPrefs);

          case CAMERA:
            return new CameraScanner(context, scanPrefs);

          case MOBIPAD:
            return new DecodeBroadcastScanner(context, scanPrefs);

          case WINMATE:
            return new ContentBroadcastScanner(context, scanPrefs);
        }
        break;
    }
    return null;
  }
}
