/*
 * Shows a dialog where the user picks a realization type and a price level for one sales document,
 * plus an option to remove order reservations. In onCreate the price levels are read from the
 * database and the realization types are filtered down to the profile's document types.
 * onCreateView binds both lists to spinners and enables each one by profile access bits. On first
 * creation it preselects values through loadDocument. The buttons only forward clicks to the
 * listener, which then reads the choices through the getters while the view still exists.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.mayer.esale3.R;

import app.adapter.PriceAdapter;
import app.adapter.StyledNameAdapter;
import app.util2.LicenseManager;
import content.ProfileSettings;
import data.AppDatabase;
import data.DocumentType;
import data.PriceLevel;
import data.SalesDocument;

import java.util.ArrayList;

/**
 * Dialog for choosing the realization type and the price level
 * used when realizing a sales document.
 */
public final class DocumentRealizationDialog extends BaseAgendaDialog
implements View.OnClickListener
{
    private AppDatabase database;
    private ProfileSettings profileSettings;

    /**
     * Spinner positions map one to one onto this list's indices, which loadDocument depends on
     * when it selects by price level value.
     */
    private ArrayList<PriceLevel> priceLevels;
    /**
     * Holds only realization types that are also among the profile's document types; spinner
     * positions are its indices.
     */
    private ArrayList<DocumentType> documentTypes;

    private Spinner realizationSpinner;
    private Spinner priceSpinner;
    private CheckBox removalCheckBox;
    private Button positiveButton;
    private Button negativeButton;

    private DialogListener listener;

    private long documentId;

    public DocumentRealizationDialog()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        database = AppDatabase.getInstance();
        // The default database must be open before getPriceLevels and, later, getDocument are
        // called.
        database.openDefault(getContext());
        profileSettings = new ProfileSettings(getContext());

        priceLevels = database.getPriceLevels();

        documentTypes = profileSettings.getRealizationTypes();
        // retainAll keeps the realization list's order and drops types missing from the profile's
        // document types, e.g. realization [A, B, C] with document types [B, C, D] leaves [B, C].
        documentTypes.retainAll(profileSettings.getDocumentTypes());

        LicenseManager.getInstance().getLicenseType();

        // Restores the ID stored by onSaveInstanceState under the same key, so a recreated dialog
        // still refers to its document.
        if (savedInstanceState != null)
            documentId = savedInstanceState.getLong("esale:documentId");

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                                ViewGroup container,
                                Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.dialog_realization,
                                    container, false);

        realizationSpinner = (Spinner) root.findViewById(R.id.cmbRealizationType);
        priceSpinner = (Spinner) root.findViewById(R.id.cmbPriceNumber);
        removalCheckBox = (CheckBox) root.findViewById(R.id.chkDocumentRemoval);
        positiveButton = (Button) root.findViewById(R.id.button1);
        negativeButton = (Button) root.findViewById(R.id.button2);

        // A bit mask from the profile: bit value 8 unlocks the realization type and bit value 1
        // unlocks the price, e.g. 9 enables both spinners and 8 only the type spinner.
        int accessType = profileSettings.getAccessType();
        StyledNameAdapter typeAdapter = new StyledNameAdapter(
                                        R.layout.spinner_item,
                                        documentTypes);
        typeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        PriceAdapter priceNumberAdapter = new PriceAdapter(
                                        R.layout.spinner_item,
                                        priceLevels);
        priceNumberAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        realizationSpinner.setAdapter(typeAdapter);
        realizationSpinner.setEnabled((accessType & 8) == 8);

        priceSpinner.setAdapter(priceNumberAdapter);
        priceSpinner.setEnabled((accessType & 1) == 1);

        // Removal can only be chosen when ZA is among the profile's removable types; otherwise the
        // box stays disabled and unchanged.
        if (!profileSettings.getRemovableTypes().contains(DocumentType.ZA))
            removalCheckBox.setEnabled(false);

        // On first creation only, the checkbox default comes from the profile and the spinners are
        // positioned from the document; these steps are skipped when state is being restored.
        if (savedInstanceState == null) {
            if (removalCheckBox.isEnabled())
                removalCheckBox.setChecked(profileSettings.isOrderReservationRemoval());
            // Repeats the selection for an ID set before the view existed, since loadDocument only
            // recorded it then.
            loadDocument(documentId);
        }

        // Realization needs at least one document type
        // and one price level to choose from
        if (documentTypes.isEmpty() || priceLevels.isEmpty())
            positiveButton.setEnabled(false);

        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);

        return root;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Drops the database and listener references so the finished fragment does not hold them.
        database = null;
        listener = null;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // After this the view fields are null, so the getters return their fallback values (false,
        // Integer.MIN_VALUE, null).
        positiveButton.setOnClickListener(null);
        negativeButton.setOnClickListener(null);

        realizationSpinner = null;
        priceSpinner = null;
        removalCheckBox = null;
        positiveButton = null;
        negativeButton = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putLong("esale:documentId", documentId);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if (window != null)
            window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        return dialog;
    }

    @Override
    public void onClick(View v)
    {
        // Without a listener clicks do nothing; the dialog never dismisses itself here.
        if (listener == null) return;

        switch (v.getId()) {
            case R.id.button1:
                listener.onButtonClick(this, DialogInterface.BUTTON_POSITIVE);
                break;
            case R.id.button2:
                listener.onButtonClick(this, DialogInterface.BUTTON_NEGATIVE);
                break;
        }
    }

    public boolean isRemovalChecked()
    {
        return (removalCheckBox != null) && removalCheckBox.isChecked();
    }

    /**
     * @return The document record ID associated with the dialog
     */
    public long getDocumentId()
    {
        return documentId;
    }

    public int getSelectedPriceValue()
    {
        // Integer.MIN_VALUE signals "no view or no selected price", so callers must test for it
        // before using the value.
        if (priceSpinner == null)
            return Integer.MIN_VALUE;

        PriceLevel price = (PriceLevel) priceSpinner.getSelectedItem();
        return (price != null) ? price.priceLevel : Integer.MIN_VALUE;
    }

    public DocumentType getSelectedRealizationType()
    {
        if (realizationSpinner == null)
            return null;

        return (DocumentType) realizationSpinner.getSelectedItem();
    }

    public void loadDocument(long documentId)
    {
        // The ID is stored even when the spinners do not exist yet, so onCreateView can apply it
        // later.
        this.documentId = documentId;
        if ((realizationSpinner == null) || (priceSpinner == null))
            return;

        SalesDocument info = database.getDocument(documentId);
        if (info == null) return;

        realizationSpinner.setSelection(documentTypes.indexOf(info.realizationType));

        // Fall back to the document's own price when the profile has no valid one
        int priceLevel = profileSettings.getOrderRealizationPrice();
        // Accepted profile values are -5 through 9; e.g. a profile value of 12 falls back to the
        // document's priceNumber, while 3 is kept.
        if ((priceLevel < -5) || (priceLevel > 9))
            priceLevel = info.priceNumber;

        int count = priceLevels.size();
        // Searches by level value rather than by position because list order need not match level
        // numbers; with no match the spinner keeps its current selection.
        for (int i=0; i<count; ++i) {
            int level = priceLevels.get(i).priceLevel;
            if (level == priceLevel) {
                priceSpinner.setSelection(i);
                break;
            }
        }
    }

    public void setListener(DialogListener listener)
    {
        this.listener = listener;
    }
}
