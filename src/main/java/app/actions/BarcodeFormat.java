/*
 * Lists the barcode symbologies the app knows, converts them to and from the Google Vision Barcode
 * format constants, and parses stored names back into values.
 */
package app.actions;

import com.google.android.gms.vision.barcode.Barcode;

public enum BarcodeFormat {

  AZTEC, CODABAR, CODE_39, CODE_93, CODE_128,
  DATA_MATRIX, EAN_8, EAN_13, ITF, MAXICODE, PDF_417, QR_CODE, RSS_14, UPC_A, UPC_E;

  /**
   * The EAN and UPC symbologies, grouped as product codes.
   */
  public static final BarcodeFormat[] PRODUCT_FORMATS = new BarcodeFormat[] { EAN_8, EAN_13, UPC_A, UPC_E };

  /**
   * @see Barcode
   */
  public static BarcodeFormat fromVisionFormat(final int format) {
    // MAXICODE and RSS_14 have no case here, so they and any unknown Vision constant yield null.
    switch (format) {
      case Barcode.AZTEC: return AZTEC;
      case Barcode.CODABAR: return CODABAR;
      case Barcode.CODE_39: return CODE_39;
      case Barcode.CODE_93: return CODE_93;
      case Barcode.CODE_128: return CODE_128;
      case Barcode.DATA_MATRIX: return DATA_MATRIX;
      case Barcode.EAN_13: return EAN_13;
      case Barcode.EAN_8: return EAN_8;
      case Barcode.ITF: return ITF;
      case Barcode.PDF417: return PDF_417;
      case Barcode.QR_CODE: return QR_CODE;
      case Barcode.UPC_A: return UPC_A;
      case Barcode.UPC_E: return UPC_E;
    }
    return null;
  }

  /**
   * @see Barcode
   */
  public int toVisionFormat() {
    switch (this) {
      case AZTEC: return Barcode.AZTEC;
      case CODABAR: return Barcode.CODABAR;
      case CODE_39: return Barcode.CODE_39;
      case CODE_93: return Barcode.CODE_93;
      case CODE_128: return Barcode.CODE_128;
      case DATA_MATRIX: return Barcode.DATA_MATRIX;
      case EAN_13: return Barcode.EAN_13;
      case EAN_8: return Barcode.EAN_8;
      case ITF: return Barcode.ITF;
      case PDF_417: return Barcode.PDF417;
      case QR_CODE: return Barcode.QR_CODE;
      case UPC_A: return Barcode.UPC_A;
      case UPC_E: return Barcode.UPC_E;
    }
    // Reached for MAXICODE and RSS_14; zero adds no bit when formats are ORed into detector flags.
    return 0;
  }

  /**
   * Matches the exact, case-sensitive constant name; null, empty or unknown text such as "qr_code"
   * returns defaultFormat instead of throwing.
   */
  public static BarcodeFormat parse(final String value, final BarcodeFormat defaultFormat) {
    if (value != null && value.length() != 0)
      try {
        return BarcodeFormat.valueOf(value);
      }
      catch (IllegalArgumentException e) { /* ignore */ }
    return defaultFormat;
  }
}
