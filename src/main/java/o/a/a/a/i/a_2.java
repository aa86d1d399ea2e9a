package o.a.a.a.i;

import java.nio.charset.Charset;

/**
 * Karakter kümesi yardımcısı.
 */
public class a_2 {

    /**
     * Verilen ada dayanan karakter kümesini edinir; ad verilmediği takdirde varsayılan
     * karakter kümesini iade eder.
     *
     * @param charsetName Edinilmek istenen karakter kümesinin ismi
     * @return Verilen ada denk düşen {@link Charset} tipinde karakter kümesi
     */
    public static Charset a(String charsetName) {
        // A null name gives the platform default; an unknown name throws from Charset.forName.
        return (charsetName == null ? Charset.defaultCharset() : Charset.forName(charsetName));
    }
}
