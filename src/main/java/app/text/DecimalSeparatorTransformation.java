/*
 * Displays text stored with '.' as its decimal point using the separator of a chosen locale,
 * without changing the stored text. The constructor looks up the separator once. getOriginal and
 * getReplacement feed the base class's character mapping, and getTransformation skips that mapping
 * when the separator is already a dot.
 */
package app.text;

import android.text.method.ReplacementTransformationMethod;
import android.view.View;

import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Locale;

/**
 * Metindeki noktayı, verilen yerel ayarın ondalık ayırıcısıyla değiştirerek gösteren
 * {@link ReplacementTransformationMethod} özelleştirmesi.
 */
public final class DecimalSeparatorTransformation extends ReplacementTransformationMethod {


    private static final char[] dotChars = new char[]{'.'};

    private boolean needsReplacement = true;
    /**
     * Yerel ayara göre ondalık ayırıcı.
     */
    private char[] separatorChars;

    public DecimalSeparatorTransformation(Locale locale) {

        if (locale == null) {
            // A null locale takes the default locale at construction time, so a later change to
            // the default is not picked up.
            locale = Locale.getDefault();
        }

        DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);
        separatorChars = new char[]{symbols.getDecimalSeparator()};

        // For a locale whose separator is ',', this is true and '.' is shown as ','.
        needsReplacement = !Arrays.equals(dotChars, separatorChars);
    }

    @Override
    protected char[] getOriginal() {
        return dotChars;
    }

    @Override
    protected char[] getReplacement() {
        return separatorChars;
    }

    @Override
    public CharSequence getTransformation(CharSequence source, View view) {

        // Ayırıcı zaten nokta ise dönüştürme gerekmez.
        if (!needsReplacement) {
            return source;
        }
        return super.getTransformation(source, view);
    }
}
