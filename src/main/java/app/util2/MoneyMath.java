package app.util2;

import content.ProfileSettings;

import data.DocumentLine;
import data.Product;
import data.SalesDocument;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

/**
 * Money arithmetic on BigDecimal, rounded HALF_UP: amounts to 2 decimals, quantities to 3. VAT
 * rates are percentages; the codes -1 (exempt) and -2 (deposit, not taxable) count as 0 %.
 */
public final class MoneyMath {
    public static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    public static BigDecimal toMoney2(double value) {
        // valueOf goes through Double.toString, so 2.675 rounds to 2.68; new BigDecimal(2.675)
        // would give 2.67.
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP);
    }

    public static BigDecimal toMoney2Double(double value) {
        return toMoney2(value);
    }

    public static BigDecimal toMoney3(double value) {
        return BigDecimal.valueOf(value).setScale(3, RoundingMode.HALF_UP);
    }

    public static BigDecimal toMoney3Double(double value) {
        return toMoney3(value);
    }

    /** 100 + rate, with the negative codes as 0 %. */
    private static BigDecimal vatFactor(double vat) {
        // Any negative rate counts as 0, not only -1 and -2, so the factor is 100 and the amount
        // is unchanged.
        return HUNDRED.add(BigDecimal.valueOf(vat < 0 ? 0 : vat));
    }

    /** Gross from net: 100.00 at 23 gives 123.00. */
    public static BigDecimal applyMarkup(BigDecimal net, double vat) {
        // Multiplied first and divided once, so rounding happens only at the end: 100.00 × 123 /
        // 100 = 123.00.
        return net.multiply(vatFactor(vat)).divide(HUNDRED, 2, RoundingMode.HALF_UP);
    }

    public static BigDecimal applyMarkup(double net, double vat) {
        return applyMarkup(BigDecimal.valueOf(net), vat);
    }

    /** Gross of an amount such as a discount. */
    public static BigDecimal applyMarkupPercent(double amount, double vat) {
        return applyMarkup(amount, vat);
    }

    /** Net from gross: 123.00 at 23 gives 100.00. */
    public static BigDecimal removeMarkup(BigDecimal gross, double vat) {
        // Rounded to cents each way: 10.00 at 23 gives 1000 / 123 = 8.13; a round trip can be a
        // cent off.
        return gross.multiply(HUNDRED).divide(vatFactor(vat), 2, RoundingMode.HALF_UP);
    }

    public static BigDecimal removeMarkup(double gross, double vat) {
        return removeMarkup(BigDecimal.valueOf(gross), vat);
    }

    /** Discount percent of price against base: 90 against 100 gives 10.00; 0 for a zero base. */
    public static BigDecimal discountPercent(BigDecimal price, double base) {
        // A zero base returns 0.00 at scale 2 instead of dividing by zero.
        if (base == 0) return BigDecimal.ZERO.setScale(2);
        BigDecimal b = BigDecimal.valueOf(base);
        // A price above base gives a negative percent: 110 against 100 gives -10.00.
        return b.subtract(price).multiply(HUNDRED).divide(b, 2, RoundingMode.HALF_UP);
    }

    public static BigDecimal discountPercent(double price, double base) {
        return discountPercent(BigDecimal.valueOf(price), base);
    }

    /** Base price less a discount percent: 10 off 100 gives 90.00. */
    public static BigDecimal priceAfterDiscount(double percent, double base) {
        return BigDecimal.valueOf(base).multiply(HUNDRED.subtract(BigDecimal.valueOf(percent)))
                .divide(HUNDRED, 2, RoundingMode.HALF_UP);
    }

    /** price - value, or 0 when value is above price. */
    public static BigDecimal positiveDifference(double value, double price) {
        // The doubles are subtracted before rounding: 0.3 - 0.1 is 0.19999999999999998 and rounds
        // to 0.20.
        return toMoney2(Math.max(price - value, 0));
    }

    /** price - amount. */
    public static BigDecimal difference(double amount, double price) {
        // Subtracted as BigDecimal, so 0.3 - 0.1 is exactly 0.20.
        return BigDecimal.valueOf(price).subtract(BigDecimal.valueOf(amount)).setScale(2, RoundingMode.HALF_UP);
    }

    public static BigDecimal lineTotal(double price, double quantity) {
        return BigDecimal.valueOf(price).multiply(BigDecimal.valueOf(quantity)).setScale(2, RoundingMode.HALF_UP);
    }

    /** Value of a line: price times quantity less returns. */
    public static BigDecimal lineTotalWithAdjustment(double price, double quantity, double returns) {
        // Returns come off the quantity before pricing: 2.50 × (10 - 3) = 17.50.
        return BigDecimal.valueOf(price).multiply(BigDecimal.valueOf(quantity).subtract(BigDecimal.valueOf(returns)))
                .setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Margin of a net price over the purchase price. Tax inclusive (margin setting other than 1):
     * percent of the purchase price, 0 without one. Otherwise: percent of the net price, 100 for
     * a zero net price.
     */
    public static BigDecimal percentDifference(BigDecimal net, double purchase, boolean taxInclusive) {
        BigDecimal p = BigDecimal.valueOf(purchase);
        BigDecimal base = taxInclusive ? p : net;
        if (base.signum() == 0) return taxInclusive ? BigDecimal.ZERO : HUNDRED;
        // Net 120 over purchase 100 gives 20.00 tax inclusive (of purchase) and 16.67 otherwise
        // (of net).
        return net.subtract(p).multiply(HUNDRED).divide(base, 2, RoundingMode.HALF_UP);
    }

    public static BigDecimal percentDifference(double net, double purchase, boolean taxInclusive) {
        return percentDifference(BigDecimal.valueOf(net), purchase, taxInclusive);
    }

    /** The net price that gives the margin; the reverse of percentDifference. */
    public static BigDecimal marginToPrice(BigDecimal margin, double purchase, boolean taxInclusive) {
        BigDecimal p = BigDecimal.valueOf(purchase);
        if (taxInclusive) {
            // Margin 20 on purchase 100 gives 100 × (100 + 20) / 100 = 120.00.
            return p.multiply(HUNDRED.add(margin)).divide(HUNDRED, 2, RoundingMode.HALF_UP);
        }
        // Margin 16.67 on purchase 100 gives 10000 / 83.33 = 120.00; a margin of 100 divides by
        // zero and throws ArithmeticException.
        return p.multiply(HUNDRED).divide(HUNDRED.subtract(margin), 2, RoundingMode.HALF_UP);
    }

    /**
     * The price raised to the limits the profile enforces: the maximum discount off the list
     * price, the product's minimum price and the purchase price.
     */
    public static BigDecimal computeEffectivePrice(double price, double listPrice, Product product, ProfileSettings settings) {
        // Each check below can only raise the price, so the highest enabled floor wins whatever
        // the order.
        double result = price;
        if (settings.isDiscountControl() && listPrice > 0) {
            // The lower of the profile's and the product's limit, capped at 100 so the floor price
            // cannot go negative.
            double maxDiscount = Math.min(Math.min(settings.getMaxDiscount(), product.maxDiscount), 100);
            // A maximum discount of 15 off a list price of 200 gives a floor of 170.00.
            result = Math.max(result, priceAfterDiscount(maxDiscount, listPrice).doubleValue());
        }
        if (settings.isMinPriceControl() && product.minimumPrice > 0) {
            result = Math.max(result, product.minimumPrice);
        }
        if (settings.isPriceControl() && product.purchasePrice > 0) {
            result = Math.max(result, product.purchasePrice);
        }
        return toMoney2(result);
    }

    /**
     * Stock of the product still available for the document: the stock less the quantities of
     * its lines on the document, plus currentQuantity (the line being edited). Negative means
     * missing.
     */
    public static BigDecimal calculateItemPrice(SalesDocument document, Product product, ProfileSettings settings, double currentQuantity) {
        BigDecimal result = BigDecimal.valueOf(product.stock).add(BigDecimal.valueOf(currentQuantity));
        ArrayList<DocumentLine> items = document.getItems();
        if (items != null) {
            for (DocumentLine line : items) {
                // Every line of the product is subtracted, so repeated lines each count.
                if (line.itemUid == product.productId) {
                    result = result.subtract(BigDecimal.valueOf(line.quantity));
                }
            }
        }
        return result.setScale(3, RoundingMode.HALF_UP);
    }
}
