/*
 * Checks the document held by a DocumentSession and reports problems as ValidationIssue values,
 * split into errors and warnings. requiredFields maps each document type to the checks that apply
 * to it. validate recalculates totals, then runs those checks in set order; each reads the
 * document, the session's payer or seller and the profile settings, and some query the rozrachunki
 * table. For debt limit, overdue amount and overdue term, the profile's limit control picks the
 * outcome: 0 skips, 3 errors, 2 errors unless an immediately paid ZA, FK or PR, and other values
 * warn.
 */
package data;

import android.content.res.Resources;
import android.text.TextUtils;

import com.mayer.esale3.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import content.ProfileSettings;
import app.util2.LicenseManager;

/**
 * Performs document validation.
 */
public final class DocumentValidator
{
    /**
     * Container for validation results.
     */
    @SuppressWarnings("PublicInnerClass")
    public static final class ValidationResult
    {
        /**
         * Issues that block the document; the stopOnError option of validate looks only at this
         * list.
         */
        public final ArrayList<ValidationIssue> errors;
        /**
         * Issues that are reported but never stop validation.
         */
        public final ArrayList<ValidationIssue> warnings;

        /**
         * Package-private, so results are only created inside the data package; the capacities are
         * initial sizes, not limits.
         */
        ValidationResult()
        {
            errors = new ArrayList<>(12);
            warnings = new ArrayList<>(3);
        }
    }

    /**
     * All possible validation issues.
     */
    @SuppressWarnings("PublicInnerClass")
    public enum ValidationIssue
    {
        /** Primary entity is not selected. */
        ENTITY_PRIMARY,
        /** Secondary entity is not selected. */
        ENTITY_SECONDARY,
        /** Tertiary entity is not selected. */
        ENTITY_TERTIARY,

        /** The debt limit has been exceeded. */
        ENTITY_DEBT_LIMIT,
        /** The limit of overdue debts has been exceeded. */
        ENTITY_EXP_ACCOUNTS_LIMIT,
        /** The term of overdue debts has been exceeded. */
        ENTITY_EXP_ACCOUNTS_TERM,

        /** Primary entity should not be locked and it is locked. */
        ENTITY_LOCK,
        /** Payer entity should not be locked and it is locked. */
        ENTITY_PAYER_LOCK,
        /** Payer entity doesn't have a tax number. */
        ENTITY_TIN,

        /** Items count in document is 0. */
        ITEM_COUNT,
        /** There is no cash payment in settlement. */
        SETTLEMENTS_COUNT,
        /** Document margin is below threshold. */
        MARGIN,

        /** Cash is 0. */
        CASH,
        /** Document total value / cash is out of range. */
        VALUE,
        /** Document value is below minimal order value. */
        MIN_ORDER_VALUE,
        /** Mileage counter has not been entered. */
        MILEAGE;

        /**
         * Gets localized description of the issue.
         * @param resources Current resources.
         * @param trn Transaction type for which the description is requested.
         * @return Localized description of the issue.
         */
        public String getDescription(Resources resources, DocumentType trn)
        {
            // trn is read only for ENTITY_LOCK, VALUE and ENTITY_PRIMARY, which choose between
            // warehouse and client wording or between cash and value wording. Every current
            // constant has a case, so the default throws only for a constant added later without
            // one.
            switch (this)
            {
                case ENTITY_SECONDARY:
                    return resources.getString(R.string.toast_no_selection_payer);
                case ENTITY_TERTIARY:
                    return resources.getString(R.string.toast_no_selection_buyer);
                case ENTITY_DEBT_LIMIT:
                case ENTITY_EXP_ACCOUNTS_LIMIT:
                    return resources.getString(R.string.toast_limit_exceeded);
                case ENTITY_EXP_ACCOUNTS_TERM:
                    return resources.getString(R.string.toast_limit_term_exceeded);
                case ENTITY_LOCK:
                    return resources.getString(trn.isWarehouseType() ? R.string.toast_warehouse_locked : R.string.toast_client_locked);
                case ENTITY_PAYER_LOCK:
                    return resources.getString(R.string.toast_payer_locked);
                case ITEM_COUNT:
                    return resources.getString(R.string.toast_no_items);
                case MARGIN:
                    return resources.getString(R.string.toast_min_margin);
                case VALUE:
                    return resources.getString(trn.isCashType() ? R.string.toast_max_cash : R.string.toast_max_value);
                case CASH:
                    return resources.getString(R.string.toast_no_cash);
                case SETTLEMENTS_COUNT:
                    return resources.getString(R.string.toast_no_settlements);
                case ENTITY_TIN:
                    return resources.getString(R.string.toast_payer_no_tax_number);
                case ENTITY_PRIMARY:
                    return resources.getString(trn.isWarehouseType() ? R.string.toast_no_selection_warehouse : R.string.toast_no_selection_client);
                case MIN_ORDER_VALUE:
                    // Joins the two strings with a newline and a two-space indent into a single
                    // message.
                    return resources.getString(R.string.toast_min_order_value) + "\n  " + resources.getString(R.string.toast_min_order_send);
                case MILEAGE:
                    return resources.getString(R.string.toast_no_mileage);
                default:
                    throw new IllegalArgumentException("No description for validation: " + this);
            }
        }
    }


    private AppDatabase database;
    private ProfileSettings profile;
    private DocumentSession documentContext;

    /**
     * Creates validator for specified transaction.
     * @param transaction Hosting Transaction object.
     */
    public DocumentValidator(DocumentSession transaction)
    {
        // Database and settings are captured once here, while the document, payer and seller are
        // fetched from the session on each validate call.
        database = transaction.getDatabase();
        profile = transaction.getSettings();
        documentContext = transaction;
    }

    private void checkValue(SalesDocument document, ValidationResult result)
    {
        // When licensed, only ZA documents are checked, and falling short of the minimum order is
        // a warning. When not licensed, any document whose value is above 100 is an error.
        if (LicenseManager.getInstance().isLicensed())
        {
            if (document.type != DocumentType.ZA)
                return; //min order value checks only ZA documents

            // Compares gross when the document computes net from gross, otherwise net, against the
            // larger of the client's and the profile's minimum: with client 200, profile 150 and
            // net 180, a warning is added.
            if (document.netFromGross)
            {
                if (document.brutto < Math.max(documentContext.getExchangeClient().minOrderValue, profile.getMinOrderValue()))
                    result.warnings.add(ValidationIssue.MIN_ORDER_VALUE);
            }
            else
            {
                if (document.netto < Math.max(documentContext.getExchangeClient().minOrderValue, profile.getMinOrderValue()))
                    result.warnings.add(ValidationIssue.MIN_ORDER_VALUE);
            }
        }
        else
        {
            // Cash documents are measured by their cash amount, all others by their gross total;
            // 100 passes, while 100.01 fails.
            if (document.type.isCashType())
            {
                if (document.cashAmount > 100)
                    result.errors.add(ValidationIssue.VALUE);
            }
            else
            {
                if (document.brutto > 100)
                    result.errors.add(ValidationIssue.VALUE);
            }
        }
    }

    /**
     * A debtLimit of 0 or less means this payer has no limit and the check is skipped.
     */
    private void checkDebtLimit(SalesDocument document, ClientRecord payer, ValidationResult result)
    {
        //check limits only for document types that have them
        if (payer == null || payer.debtLimit <= 0 || !document.type.hasLimits())
            return;

        int limitControl = profile.getLimitControl();
        if (limitControl == 0)
            return;

        // Adds this document's gross to the existing debt: limit 1000, debt 800 and gross 250 give
        // 1050, which is over the limit. A sum equal to the limit passes.
        if (!((document.brutto + payer.debt) <= payer.debtLimit))
        {
            switch (limitControl)
            {
                case 3:
                    result.errors.add(ValidationIssue.ENTITY_DEBT_LIMIT);
                    break;
                case 2:
                    // With control 2, an immediately paid ZA, FK or PR returns with nothing
                    // recorded; any other type, or a deferred payment, falls through to the error.
                    switch(document.type)
                    {
                        case ZA:
                        case FK:
                        case PR:
                            //immediate settlement is always accepted
                            if (document.isImmediatePayment())
                                return;
                            break;
                    }

                    result.errors.add(ValidationIssue.ENTITY_DEBT_LIMIT);
                    break;
                default:
                    result.warnings.add(ValidationIssue.ENTITY_DEBT_LIMIT);
                    break;
            }
        }
    }

    /**
     * A negative overdueLimit disables the check, while 0 reports any overdue amount above zero.
     */
    private void checkExpiredAccountsLimit(SalesDocument document, ClientRecord payer, ValidationResult result)
    {
        //check limits only for document types that have them
        if (payer == null || payer.overdueLimit < 0 ||!document.type.hasLimits())
            return;

        int limitControl = profile.getLimitControl();
        if (limitControl == 0)
            return;

        // Sums positive outstanding amounts whose due date is before today. A null due date counts
        // as today, so it is never overdue, and total() gives 0.0 when no rows match, so a payer
        // with no debts passes.
        String sql = "SELECT total(dozaplaty) FROM rozrachunki " +
                     "WHERE idklienta = ? AND dozaplaty > 0 AND ifnull(date(dataplat), CURRENT_DATE) < CURRENT_DATE";
        // A limit of 500 with an overdue sum of 600 is reported; a sum equal to the limit passes.
        if (!(database.queryDouble(sql, payer.code) <= payer.overdueLimit))
        {
            switch (limitControl)
            {
                case 3:
                    result.errors.add(ValidationIssue.ENTITY_EXP_ACCOUNTS_LIMIT);
                    break;
                case 2:
                    switch(document.type)
                    {
                        case ZA:
                        case FK:
                        case PR:
                            //immediate settlement is always accepted
                            if (document.isImmediatePayment())
                                return;
                            break;
                    }

                    result.errors.add(ValidationIssue.ENTITY_EXP_ACCOUNTS_LIMIT);
                    break;
                default:
                    result.warnings.add(ValidationIssue.ENTITY_EXP_ACCOUNTS_LIMIT);
                    break;
            }
        }
    }

    private void checkExpiredAccountsTerm(SalesDocument document, ClientRecord payer, ValidationResult result)
    {
        if (payer == null || !document.type.hasLimits()) //invalid client or doc. type
            return;

        // A value of -1 or below on the payer means the profile's term is used instead. If that is
        // also negative the check is skipped, while a term of 0 reports anything overdue at all.
        int limitTerm = payer.overdueDays; //get limit term from client's record...
        if (limitTerm <= -1)
            limitTerm = profile.getMaxLimitTerm(); //or use global default

        if (limitTerm < 0) //skip if term is not defined
            return;

        int limitControl = profile.getLimitControl();
        if (limitControl == 0)
            return;

        // Looks for any positive balance more than limitTerm days past due: with term 14, a due
        // date 20 days ago gives 20 > 14 and is reported, while 14 days ago is not. A null due
        // date counts as 0 days.
        String sql = "SELECT count(*) > 0 FROM rozrachunki " +
                     "WHERE idklienta = ? AND dozaplaty > 0 AND julianday(CURRENT_DATE) - julianday(ifnull(date(dataplat), CURRENT_DATE)) > ?";
        if (database.hasRows(sql, payer.code, limitTerm))
        {
            switch (limitControl)
            {
                case 3:
                    result.errors.add(ValidationIssue.ENTITY_EXP_ACCOUNTS_TERM);
                    break;
                case 2:
                    switch(document.type)
                    {
                        case ZA:
                        case FK:
                        case PR:
                            //immediate settlement is always accepted
                            if (document.isImmediatePayment())
                                return;
                            break;
                    }

                    result.errors.add(ValidationIssue.ENTITY_EXP_ACCOUNTS_TERM);
                    break;
                default:
                    result.warnings.add(ValidationIssue.ENTITY_EXP_ACCOUNTS_TERM);
                    break;
            }
        }
    }

    /**
     * Runs only for a non-null entity whose enabled flag is true; the profile's lock type then
     * decides which document types are blocked.
     */
    private void checkLock(DocumentType docType, NamedEntity client, ValidationResult result)
    {
        if (client == null || !client.enabled) //check only existing and enabled clients
            return;

        int lockType = profile.getClientLockType();
        if (lockType == 0)
            return;

        // Lock type 1 exempts DZ, KP, KPS and WIZ; any other non-zero lock type exempts only WIZ.
        if (lockType == 1)
        {
            switch(docType)
            {
                case DZ:
                case KP:
                case KPS:
                case WIZ:
                    break;
                default:
                    result.errors.add(ValidationIssue.ENTITY_LOCK);
                    break;
            }
        }
        else
        {
            //block all except WIZ
            if (docType != DocumentType.WIZ)
                result.errors.add(ValidationIssue.ENTITY_LOCK);
        }
    }

    /**
     * Runs only for types that have a payer, and only when the payer is non-null with its enabled
     * flag true. Lock type 1 exempts DZ; any other non-zero lock type blocks every such type.
     */
    private void checkPayerLock(DocumentType docType, ClientRecord payer, ValidationResult result)
    {
        //only for document types with a payer
        if (!docType.hasPayer())
            return;

        if (payer != null)
        {
            if (!payer.enabled)
                return; //check only locked payers

            int lockType = profile.getClientLockType();
            if (lockType == 0)
                return;

            if (lockType == 1)
            {
                switch(docType)
                {
                    case DZ:
                        break;
                    default:
                        result.errors.add(ValidationIssue.ENTITY_PAYER_LOCK);
                        break;
                }
            }
            else
            {
                result.errors.add(ValidationIssue.ENTITY_PAYER_LOCK);
            }
        }
    }

    /**
     * Only a null id is reported, so an empty id passes; the payer and recipient checks below
     * follow the same rule.
     */
    private void checkPrimary(SalesDocument document, ValidationResult result)
    {
        if (document.clientId == null)
            result.errors.add(ValidationIssue.ENTITY_PRIMARY);
    }

    private void checkSecondary(SalesDocument document, ValidationResult result)
    {
        if (document.payerId == null)
            result.errors.add(ValidationIssue.ENTITY_SECONDARY);
    }

    private void checkTertiary(SalesDocument document, ValidationResult result)
    {
        if (document.recipientId == null)
            result.errors.add(ValidationIssue.ENTITY_TERTIARY);
    }

    /**
     * Runs only for document types listed in the profile's tax number set; a null or empty nip is
     * an error, and a null payer is skipped.
     */
    private void checkTin(DocumentType docType, ClientRecord payer, ValidationResult result)
    {
        if (payer == null)
            return;

        //check the configured document types
        if (profile.getTaxNumberTypes().contains(docType))
        {
            if (TextUtils.isEmpty(payer.nip))
                result.errors.add(ValidationIssue.ENTITY_TIN);
        }
    }


    /**
     * Gets set of required fields in document by document type.
     * @param type Document type for which the set of required fields is requested.
     * @return Set of required fields in document.
     */
    public static Set<ValidationIssue> requiredFields(DocumentType type)
    {
        if (type == null)
            throw new IllegalArgumentException("Type is null");

        // LinkedHashSet keeps the listed order, which is the order validate runs its checks, so it
        // decides which error comes first under stopOnError. A new set is built on every call, so
        // callers may add or remove issues.
        Set<ValidationIssue> validations = new LinkedHashSet<>(13);
        switch (type)
        {
            // Sales and order types get every entity and limit check. MARGIN and MIN_ORDER_VALUE
            // appear in no list: MARGIN runs only if the caller adds it, and MIN_ORDER_VALUE is
            // only added by the VALUE check.
            case DD:
            case DDZ:
            case FK:
            case PR:
            case ZA:
                Collections.addAll(validations, ValidationIssue.ENTITY_PRIMARY,
                        ValidationIssue.ENTITY_SECONDARY, ValidationIssue.ENTITY_TERTIARY, ValidationIssue.ENTITY_LOCK,
                        ValidationIssue.ENTITY_PAYER_LOCK, ValidationIssue.ENTITY_TIN,
                        ValidationIssue.ENTITY_DEBT_LIMIT, ValidationIssue.ENTITY_EXP_ACCOUNTS_LIMIT,
                        ValidationIssue.ENTITY_EXP_ACCOUNTS_TERM, ValidationIssue.ITEM_COUNT,
                        ValidationIssue.VALUE, ValidationIssue.MILEAGE);
                break;
            case DZ:
            case PO:
            case WO:
            case WPO:
                Collections.addAll(validations, ValidationIssue.ENTITY_PRIMARY,
                        ValidationIssue.ENTITY_SECONDARY, ValidationIssue.ENTITY_TERTIARY, ValidationIssue.ENTITY_LOCK,
                        ValidationIssue.ENTITY_PAYER_LOCK,  ValidationIssue.ENTITY_TIN,
                        ValidationIssue.ITEM_COUNT, ValidationIssue.VALUE, ValidationIssue.MILEAGE);
                break;
            case WG:
                Collections.addAll(validations, ValidationIssue.ENTITY_PRIMARY, ValidationIssue.ENTITY_LOCK,
                        ValidationIssue.ITEM_COUNT, ValidationIssue.VALUE, ValidationIssue.MILEAGE);
                break;
            case ZP:
            case MW:
            case MP:
                Collections.addAll(validations, ValidationIssue.ENTITY_PRIMARY, ValidationIssue.ENTITY_LOCK,
                        ValidationIssue.ITEM_COUNT, ValidationIssue.VALUE);
                break;
            // LI and IN require no entity, only items and value.
            case LI:
            case IN:
                Collections.addAll(validations, ValidationIssue.ITEM_COUNT, ValidationIssue.VALUE);
                break;
            case KP:
                Collections.addAll(validations, ValidationIssue.ENTITY_PRIMARY, ValidationIssue.ENTITY_LOCK,
                        ValidationIssue.ENTITY_TIN, ValidationIssue.SETTLEMENTS_COUNT,
                        ValidationIssue.CASH, ValidationIssue.VALUE, ValidationIssue.MILEAGE);
                break;
            case KPS:
                Collections.addAll(validations, ValidationIssue.ENTITY_PRIMARY, ValidationIssue.ENTITY_LOCK,
                        ValidationIssue.ENTITY_TIN, ValidationIssue.CASH, ValidationIssue.VALUE,
                        ValidationIssue.MILEAGE);
                break;
            case KW:
                Collections.addAll(validations, ValidationIssue.ENTITY_PRIMARY, ValidationIssue.ENTITY_LOCK,
                        ValidationIssue.ENTITY_TIN, ValidationIssue.ENTITY_DEBT_LIMIT,
                        ValidationIssue.ENTITY_EXP_ACCOUNTS_LIMIT, ValidationIssue.ENTITY_EXP_ACCOUNTS_TERM,
                        ValidationIssue.SETTLEMENTS_COUNT, ValidationIssue.CASH, ValidationIssue.VALUE,
                        ValidationIssue.MILEAGE);
                break;
            case KWS:
                Collections.addAll(validations, ValidationIssue.ENTITY_PRIMARY, ValidationIssue.ENTITY_LOCK,
                        ValidationIssue.ENTITY_TIN, ValidationIssue.ENTITY_DEBT_LIMIT,
                        ValidationIssue.ENTITY_EXP_ACCOUNTS_LIMIT, ValidationIssue.ENTITY_EXP_ACCOUNTS_TERM,
                        ValidationIssue.CASH, ValidationIssue.VALUE, ValidationIssue.MILEAGE);
                break;
            case WIZ:
                Collections.addAll(validations, ValidationIssue.ENTITY_PRIMARY, ValidationIssue.MILEAGE);
                break;
            // Any type not listed above throws instead of returning an empty set.
            default:
                throw new IllegalArgumentException("Unsupported document type: " + type);
        }

        return validations;
    }

    /**
     * Performs document validation with specified set of required fields. If the set is not present,
     * the method calls {@link #requiredFields(DocumentType)} internally and obtains
     * the set of required fields for the document type.
     * @param requiredFields Set of required entries, that is entities that must be set in the form.
     *                       Note that this set is normally provided by the {@link #requiredFields(DocumentType)}
     *                       method.
     * @param stopOnError If the method should stop validation process when the first error occurs.
     * @return An object containing all collected validation results.
     */
    public ValidationResult validate(Set<ValidationIssue> requiredFields, boolean stopOnError)
    {
        SalesDocument document = documentContext.getDocument();
        if (document == null)
            throw new IllegalArgumentException("Transaction not initialized");
        if (document.type == null)
            throw new IllegalArgumentException("Document type is null");

        ValidationResult result = new ValidationResult();
        // A null set means the type's defaults; an empty set returns an empty result without
        // recalculating totals.
        if (requiredFields == null)
            requiredFields = requiredFields(document.type);

        if (requiredFields == null || requiredFields.isEmpty())
            return result;

        // Runs before any check so that the value, cash, margin and limit comparisons see totals
        // computed with the current profile; it changes the session's document in place.
        document.recalculateTotals(profile); //recalculate totals according to profile settings

        for (ValidationIssue issue : requiredFields)
        {
            if (issue == null) //skip null elements
                continue;

            // Tested before each issue, so the check that records the first error still finishes,
            // and warnings never stop the loop. If ENTITY_PRIMARY fails first, ENTITY_SECONDARY
            // and all later checks are skipped.
            if (stopOnError && !result.errors.isEmpty())
                return result;

            // MIN_ORDER_VALUE is the only issue without a case; passed in directly it adds
            // nothing, since only the VALUE check produces it.
            switch(issue)
            {
                case ITEM_COUNT:
                    if (!document.hasItems())
                        result.errors.add(issue);
                    break;
                case SETTLEMENTS_COUNT:
                    if (!document.hasCashPayments())
                        result.errors.add(issue);
                    break;
                case ENTITY_PRIMARY:
                    checkPrimary(document, result);
                    break;
                case ENTITY_DEBT_LIMIT:
                    // The limit, tax number and payer lock checks read the payer from the session
                    // each time, and each returns early when it is null.
                    checkDebtLimit(document, documentContext.getPayerAsDocument(), result);
                    break;
                case ENTITY_EXP_ACCOUNTS_LIMIT:
                    checkExpiredAccountsLimit(document, documentContext.getPayerAsDocument(), result);
                    break;
                case ENTITY_EXP_ACCOUNTS_TERM:
                    checkExpiredAccountsTerm(document, documentContext.getPayerAsDocument(), result);
                    break;
                case ENTITY_TIN:
                    checkTin(document.type, documentContext.getPayerAsDocument(), result);
                    break;
                case ENTITY_SECONDARY:
                    checkSecondary(document, result);
                    break;
                case ENTITY_TERTIARY:
                    checkTertiary(document, result);
                    break;
                case CASH:
                    // Only cash types with exactly zero cash are reported; other types pass even
                    // when CASH is requested.
                    if (document.type.isCashType() &&
                        document.cashAmount == 0)
                        result.errors.add(issue);
                    break;
                case MARGIN:
                    if (document.type.isSellingType() && //for selling documents
                        profile.isMarginControl()) //only if margin control is enabled
                    {
                        double minMargin = profile.getMinMargin();
                        // Reported only when the margin is strictly below the profile minimum; an
                        // equal margin passes.
                        if (document.margin < minMargin)
                            result.errors.add(issue);
                    }
                    break;
                case VALUE:
                    checkValue(document, result);
                    break;
                case ENTITY_LOCK:
                    // The lock check reads the session's seller, not the payer.
                    checkLock(document.type, documentContext.getSeller(), result);
                    break;
                case ENTITY_PAYER_LOCK:
                    checkPayerLock(document.type, documentContext.getPayerAsDocument(), result);
                    break;
                case MILEAGE:
                    // A counter of zero or less counts as missing. Mileage control 2 makes it an
                    // error, 1 makes it a warning, and any other value ignores it.
                    if (!(document.counter > 0))
                    {
                        switch(profile.getMileageControl())
                        {
                            case 2:
                                result.errors.add(issue);
                                break;
                            case 1:
                                result.warnings.add(issue);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
            }
        }

        return result;
    }
}
