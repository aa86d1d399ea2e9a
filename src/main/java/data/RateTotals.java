/*
 * Groups a sales document's lines by VAT rate and keeps net, tax and gross totals per rate as
 * BigDecimal. rebuild sums each line's adjusted total into gross or net, chosen by the document's
 * netFromGross flag, then derives the other two amounts for each rate.
 */
package data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import app.util2.MoneyMath;

public final class RateTotals extends HashMap<Double,RateTotals.Totals>{
    // Keys are VAT rates

    public void rebuild(SalesDocument document) {
        // Clearing first keeps rates from an earlier rebuild out; a null item list leaves the map
        // empty.
        clear();

        ArrayList<DocumentLine> items = document.getItems();

        if (items == null)
            return;

        for (DocumentLine item : items) {
            Totals totals = get(item.vatRate);

            if (totals == null) {
                totals = new Totals();
                put(item.vatRate, totals);
            }

            if (document.netFromGross) {
                totals.gross = totals.gross.add(MoneyMath.lineTotalWithAdjustment(
                        item.grossPrice,
                        item.quantity,
                        item.returns
                ));
            }
            else {
                totals.net = totals.net.add(MoneyMath.lineTotalWithAdjustment(
                        item.netPrice,
                        item.quantity,
                        item.returns
                ));
            }
        }

        for (double rate : keySet()) {
            Totals totals = get(rate);

            if (rate > 0.0) {
                // Only two decimals of the factor are kept: 23 gives 0.23, while 12.5 gives 0.125,
                // rounded up to 0.13.
                BigDecimal rateFactor = new BigDecimal(rate / 100.0)
                        .setScale(2, RoundingMode.HALF_UP);

                if (document.netFromGross) {
                    // For example, gross 123.00 at rate 23 gives net 123.00 / 1.23 = 100.00 and
                    // tax 23.00.
                    totals.net = totals.gross
                            .divide(BigDecimal.ONE.add(rateFactor), 2, RoundingMode.HALF_UP);
                    totals.tax = totals.gross.subtract(totals.net);
                }
                else {
                    totals.tax = totals.net.multiply(rateFactor).setScale(2, RoundingMode.HALF_UP);
                    totals.gross = totals.net.add(totals.tax);
                }
            }
            else {
                // Zero or negative rates get no tax, so tax stays zero and net equals gross.
                if (document.netFromGross)
                    totals.net = totals.gross;
                else
                    totals.gross = totals.net;
            }
        }
    }

    public static final class Totals implements Cloneable, Serializable {
        public BigDecimal net = BigDecimal.ZERO;
        public BigDecimal tax = BigDecimal.ZERO;
        public BigDecimal gross = BigDecimal.ZERO;
    }
}
