/*
 * Holds a ranked entry with numeric limits, flags and a sort key, built either empty from a
 * TypeCode or from a cursor row, and ordered by rank then sort key. Missing numbers are kept as
 * sentinels: NaN for doubles, Integer.MIN_VALUE for ranks and Long.MAX_VALUE for the sort key. An
 * unranked record therefore sorts before ranked ones, and among equal ranks one without a sort key
 * sorts last.
 */
package data;

import android.database.Cursor;
import android.text.TextUtils;

public final class RankedRecord implements Comparable<RankedRecord> {
    public TypeCode.BaseType baseType;
    public TypeCode.SubType subType;
    public String keyName;
    public String label;

    public int rank;
    public int minRank;
    public double ratio;
    public double minValue;
    public double maxValue;

    public boolean flagged;
    public boolean hidden;

    public int count;
    public long sortKey; // used internally for comparison

    /**
     * Leaves keyName and label null, count 0 and both flags false; a null typeCode throws
     * NullPointerException.
     */
    public RankedRecord(TypeCode typeCode) {
        minValue = Double.NaN;
        maxValue = Double.NaN;
        ratio = Double.NaN;
        minRank = Integer.MIN_VALUE;
        rank = Integer.MIN_VALUE;

        baseType = typeCode.getBaseType();
        subType = typeCode.getSubType();

        sortKey = Long.MAX_VALUE;
    }

    // NOT CONSISTENT WITH EQUALS
    @Override
    public int compareTo(RankedRecord another) {
        // Returns -1 for null, so this record sorts before a null argument.
        if (another == null)
            return -1;

        // Comparing with > instead of subtracting avoids overflow with the Integer.MIN_VALUE
        // sentinel; for example, rank 2 against 5 gives -1.
        if (rank != another.rank)
            return rank > another.rank ? 1 : -1;
        if (sortKey == another.sortKey)
            return 0;
        return sortKey > another.sortKey ? 1 : -1;
    }

    /**
     * Reads columns 0 to 10 by position from the cursor's current row; SQL NULLs become the same
     * sentinels the other constructor sets.
     */
    public RankedRecord(Cursor cursor, TypeCode.BaseType baseType) {
        keyName = cursor.getString(0);
        label = cursor.getString(1);
        minValue = cursor.isNull(2) ? Double.NaN : cursor.getDouble(2);
        maxValue = cursor.isNull(3) ? Double.NaN : cursor.getDouble(3);
        minRank = cursor.isNull(4) ? Integer.MIN_VALUE : cursor.getInt(4);
        ratio = cursor.isNull(5) ? Double.NaN : cursor.getDouble(5);
        flagged = cursor.getInt(6) != 0;
        rank = cursor.isNull(7) ? Integer.MIN_VALUE : cursor.getInt(7);
        count = cursor.isNull(8) ? 0 : cursor.getInt(8);
        hidden = cursor.getInt(9) != 0;
        sortKey = cursor.isNull(10) ? Long.MAX_VALUE : cursor.getLong(10);

        // The baseType parameter shadows the field, hence this.baseType. For the four families an
        // empty keyName or label picks a W variant; for example, KT with an empty keyName and a
        // label becomes WKT, and with both empty it becomes WKWT.
        switch (baseType) {
            case KT:
                // Both-empty is tested first, because either single-empty test would otherwise
                // match that case.
                if (TextUtils.isEmpty(keyName) && TextUtils.isEmpty(label))
                    this.baseType = TypeCode.BaseType.WKWT;
                else if (TextUtils.isEmpty(keyName))
                    this.baseType = TypeCode.BaseType.WKT;
                else if (TextUtils.isEmpty(label))
                    this.baseType = TypeCode.BaseType.KWT;
                else
                    this.baseType = TypeCode.BaseType.KT;
                break;
            case GKT:
                if (TextUtils.isEmpty(keyName) && TextUtils.isEmpty(label))
                    this.baseType = TypeCode.BaseType.WGKWT;
                else if (TextUtils.isEmpty(keyName))
                    this.baseType = TypeCode.BaseType.WGKT;
                else if (TextUtils.isEmpty(label))
                    this.baseType = TypeCode.BaseType.GKWT;
                else
                    this.baseType = TypeCode.BaseType.GKT;
                break;
            case KGT:
                if (TextUtils.isEmpty(keyName) && TextUtils.isEmpty(label))
                    this.baseType = TypeCode.BaseType.WKWGT;
                else if (TextUtils.isEmpty(keyName))
                    this.baseType = TypeCode.BaseType.WKGT;
                else if (TextUtils.isEmpty(label))
                    this.baseType = TypeCode.BaseType.KWGT;
                else
                    this.baseType = TypeCode.BaseType.KGT;
                break;
            case GKGT:
                if (TextUtils.isEmpty(keyName) && TextUtils.isEmpty(label))
                    this.baseType = TypeCode.BaseType.WGKWGT;
                else if (TextUtils.isEmpty(keyName))
                    this.baseType = TypeCode.BaseType.WGKGT;
                else if (TextUtils.isEmpty(label))
                    this.baseType = TypeCode.BaseType.GKWGT;
                else
                    this.baseType = TypeCode.BaseType.GKGT;
                break;
            // Any other base type, including K, T and the W variants, is kept as passed in.
            default:
                this.baseType = baseType;
                break;
        }
    }


}
