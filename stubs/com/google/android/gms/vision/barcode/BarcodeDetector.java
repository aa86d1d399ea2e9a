package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Play services vision API, written for this project: decodes the luminance
 * plane of a frame with ZXing. Items are keyed by their value, so one code kept in view keeps
 * one id.
 */
public final class BarcodeDetector extends Detector<Barcode> {

    /** ZXing format of each Barcode format bit: FORMATS[i] is the format 1 << i. */
    private static final List<com.google.zxing.BarcodeFormat> FORMATS = Arrays.asList(
        com.google.zxing.BarcodeFormat.CODE_128, com.google.zxing.BarcodeFormat.CODE_39,
        com.google.zxing.BarcodeFormat.CODE_93, com.google.zxing.BarcodeFormat.CODABAR,
        com.google.zxing.BarcodeFormat.DATA_MATRIX, com.google.zxing.BarcodeFormat.EAN_13,
        com.google.zxing.BarcodeFormat.EAN_8, com.google.zxing.BarcodeFormat.ITF,
        com.google.zxing.BarcodeFormat.QR_CODE, com.google.zxing.BarcodeFormat.UPC_A,
        com.google.zxing.BarcodeFormat.UPC_E, com.google.zxing.BarcodeFormat.PDF_417,
        com.google.zxing.BarcodeFormat.AZTEC);

    private final MultiFormatReader reader = new MultiFormatReader();

    private BarcodeDetector(int formats) {
        List<com.google.zxing.BarcodeFormat> possible = new ArrayList<>();
        for (int i = 0; i < FORMATS.size(); ++i)
            if (formats == Barcode.ALL_FORMATS || (formats & (1 << i)) != 0)
                possible.add(FORMATS.get(i));
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, possible);
        reader.setHints(hints);
    }

    @Override
    public synchronized SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> result = new SparseArray<>();
        Frame.Metadata metadata = frame.getMetadata();
        int width = metadata.getWidth(), height = metadata.getHeight();
        byte[] data = frame.getGrayscaleImageData().array();
        // A quarter-turned frame is turned upright (clockwise), so 1D codes lie along the rows.
        if (metadata.getRotation() % 2 == 1) {
            byte[] turned = new byte[width * height];
            for (int y = 0; y < height; ++y)
                for (int x = 0; x < width; ++x)
                    turned[x * height + height - 1 - y] = data[y * width + x];
            data = turned;
            width = height;
            height = metadata.getWidth();
        }
        try {
            Result decoded = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false))));
            Barcode barcode = new Barcode();
            barcode.rawValue = decoded.getText();
            barcode.format = 1 << FORMATS.indexOf(decoded.getBarcodeFormat());
            // At most one code per frame is reported, keyed by the hash of its value; the Play
            // services detector can return several codes found in one frame.
            result.put(barcode.rawValue.hashCode(), barcode);
        }
        catch (NotFoundException e) {
            // no barcode in this frame
        }
        finally {
            reader.reset();
        }
        return result;
    }

    public static class Builder {

        private int formats = Barcode.ALL_FORMATS;

        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }
}
