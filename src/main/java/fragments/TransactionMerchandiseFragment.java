package fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.PermissionChecker;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.mayer.esale3.R;

import java.util.ArrayList;

import activities.TransactionActivity;
import app.actions.BarcodeFormat;
import app.actions.ReadMode;
import app.actions.ScannerBase;
import app.actions.ScannerFactory;
import app.dialog.CameraPreviewDialog;
import app.dialog.VoiceSearchDialog;
import data.Product;

/**
 * The merchandise to add to the open document: a tap opens the line dialog of the document type
 * for a new line of the product. A code read by the scanner of the barcode settings opens the line
 * of its product the same way, and the voice search narrows the list by the spoken text.
 */
public final class TransactionMerchandiseFragment extends BaseDocumentListFragment
        implements ScannerBase.ResultListener, VoiceSearchDialog.ResultsListener {

    // the requests of the permissions that the camera preview and the voice search need
    private static final int PERMISSION_CAMERA = 1;
    /**
     * Besides being request codes, these values choose the dialog in openInputDialog: anything but
     * PERMISSION_CAMERA means the microphone.
     */
    private static final int PERMISSION_RECORD_AUDIO = 2;

    // the scanner the barcode settings choose, or null
    private ScannerBase scanner;

    @Override
    protected String getTableName() {
        // The product list reads the "towary" table.
        return "towary";
    }

    @Override
    public void onRowTouch(RecyclerView parent, RecyclerView.ViewHolder holder) {
        // While a selection is active, taps go to the base class; otherwise the tap opens a new
        // line for the product with no extra data.
        if (selectionHelper.getActionMode() != null)
            super.onRowTouch(parent, holder);
        else
            ((TransactionActivity) getActivity()).openLineDialog(database.getMerchandise(holder.getItemId()), null, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The factory may return null when no scanner is configured, so every use below checks for
        // null.
        scanner = ScannerFactory.create(getContext());
        if (scanner != null)
            scanner.setListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The scanner is enabled only while resumed, so no code is read while another screen is in
        // front.
        if (scanner != null)
            scanner.setEnabled(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (scanner != null)
            scanner.setEnabled(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // releases the scanner's receivers, camera and sound
        if (scanner != null)
            scanner.stopRingtone();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.transaction_merchandise_menu, menu);
        // only a camera scanner has a preview to open
        menu.findItem(R.id.menu_item_scan).setVisible(scanner != null && scanner.supportsFlash());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_scan:
                openInputDialog(PERMISSION_CAMERA);
                return true;
            case R.id.menu_item_voice_search:
                openInputDialog(PERMISSION_RECORD_AUDIO);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Opens the camera preview or the voice search once the camera or the microphone may be used;
     * the permission is asked for first, as PhotoPicker asks for the camera.
     */
    private void openInputDialog(int request) {
        boolean camera = request == PERMISSION_CAMERA;
        String permission = camera ? Manifest.permission.CAMERA : Manifest.permission.RECORD_AUDIO;
        // Without the permission, it is requested and this method runs again from
        // onRequestPermissionsResult with the same code.
        if (PermissionChecker.checkSelfPermission(getContext(), permission) != PermissionChecker.PERMISSION_GRANTED) {
            requestPermissions(new String[]{permission}, request);
            return;
        }
        String tag = camera ? "dialog:camera" : "dialog:voice";
        // The tag check keeps repeated taps or a late permission result from opening a second
        // dialog.
        if (getChildFragmentManager().findFragmentByTag(tag) == null)
            (camera ? new CameraPreviewDialog() : (DialogFragment) new VoiceSearchDialog()).show(getChildFragmentManager(), tag);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each request asks for one permission, so only the first result counts. A denial does
        // nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            openInputDialog(requestCode);
    }

    @Override
    public void onDialogCreated(DialogFragment dialog) {
        switch (dialog.getTag()) {
            case "dialog:camera": {
                CameraPreviewDialog previewDialog = (CameraPreviewDialog) dialog;
                previewDialog.setCancelOnTouchOutside(true);
                // The preview drives the same scanner whose results reach onResult.
                previewDialog.setController(scanner);
                break;
            }
            case "dialog:voice":
                ((VoiceSearchDialog) dialog).setResultsListener(this);
                break;
            default:
                super.onDialogCreated(dialog);
        }
    }

    /**
     * Hands a key of the activity to a keyboard-wedge scanner; true when the scanner took it.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The cast is reached only when hasKeyCallback is true. Keys the scanner does not take
        // return false, so the activity handles them.
        return scanner != null && scanner.hasKeyCallback() && event.dispatch((KeyEvent.Callback) scanner, null, null);
    }

    /**
     * A scanned code: the PLU of a weight or price code, otherwise the code itself, is looked up
     * among the products' barcodes and opens a new line of the product with the fields read from
     * the code and the action after a scan.
     */
    @Override
    public void onResult(String code, BarcodeFormat format, Bundle bundle) {
        // A scanner bundle carries the "plu" of weight or price codes. Without a bundle, the code
        // as read is the lookup key.
        Product product = database.getMerchandiseByBarcode(bundle != null ? bundle.getString("plu") : code);
        // scanner cannot be null here, because results arrive only through the listener set when
        // it was created.
        scanner.playFeedback(product != null);
        // a single read ends the camera preview
        DialogFragment preview = (DialogFragment) getChildFragmentManager().findFragmentByTag("dialog:camera");
        // In any other read mode the preview stays open for further codes.
        if (preview != null && scanner.getPrefs().readMode == ReadMode.SINGLE)
            preview.dismiss();
        if (product == null) {
            // The message shows the full code as read, even when the lookup used the PLU.
            Snackbar.make(rootView, getString(R.string.toast_barcode_not_found, code), Snackbar.LENGTH_LONG).show();
            return;
        }
        // The line dialog always receives "plu" and "action", even when the scanner sent no
        // bundle.
        if (bundle == null) {
            bundle = new Bundle(2);
            bundle.putString("plu", code);
        }
        bundle.putSerializable("action", scanner.getPrefs().action);
        ((TransactionActivity) getActivity()).openLineDialog(product, null, bundle);
    }

    /**
     * The spoken text narrows the list as if typed in the filter box.
     */
    @Override
    public void deliverResults(ArrayList<String> data, float[] confidence, boolean partial) {
        // Partial and empty results are ignored, and only the first alternative is used.
        if (!partial && data != null && !data.isEmpty())
            filterEditText.setText(data.get(0));
    }
}
