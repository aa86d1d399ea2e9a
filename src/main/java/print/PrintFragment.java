/*
 * Shows print progress and prompts for a print job, driven by state broadcasts. A StateReceiver is
 * registered on the LocalBroadcastManager between onResume and onPause, and it passes each
 * STATE_CHANGED intent to handleState. handleState keeps one current dialog and swaps it for a
 * progress dialog (queued, started), a blocked prompt, an error prompt, or nothing (finished,
 * dismissed). onDialogCreated fills each dialog by its tag, and onButtonClick answers the user by
 * sending cancel or resume broadcasts or by restarting the failed job's intent. lastState and the
 * dialog's tag survive recreation through onSaveInstanceState and onCreate.
 */
package print;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;

import com.mayer.esale3.R;

import app.dialog.DialogListener;
import app.dialog.MessageDialog;
import app.dialog.ProgressDialog;

public final class PrintFragment extends Fragment implements DialogListener, DialogListener.DismissListener {

    public static final String TAG = PrintFragment.class.getSimpleName();
    // dialog tags
    private static final String DIALOG_PRINT = "dialog:print";
    private static final String DIALOG_PRINT_ERROR = "dialog:printFailed";
    private static final String DIALOG_PRINT_BLOCK = "dialog:printBlocked";
    /**
     * Used only to register and unregister the state receiver, while commands to the printer go
     * out through the activity as ordinary broadcasts.
     */
    private LocalBroadcastManager broadcastManager;
    private StateReceiver receiver;

    private PrintListener listener;
    /**
     * The single dialog currently shown for the job, or null. handleState dismisses it before
     * creating another, so only one print dialog is tracked at a time.
     */
    private DialogFragment dialog;
    /**
     * The last state code handled. 0 means none yet, which makes onResume skip the sticky-intent
     * replay. onDialogCreated also reads it to pick the progress message.
     */
    private int lastState;

    /**
     * Sent as an app-wide broadcast restricted to this package by setPackage, not through the
     * local manager that delivers the states.
     */
    private void sendCancelBroadcast() {
        Intent intent = new Intent("esale.intent.action.printer.CANCEL");
        intent.setPackage(getContext().getPackageName());
        getActivity().sendBroadcast(intent);
    }

    private void sendResumeBroadcast() {
        Intent intent = new Intent("esale.intent.action.printer.RESUME");
        intent.setPackage(getContext().getPackageName());
        getActivity().sendBroadcast(intent);
    }

    @Override
    public void onCreate(Bundle save) {
        // The state is restored before super runs, so that dialogs recreated during restore see
        // the right lastState in onDialogCreated.
        if (save != null) {
            lastState = save.getInt("esale:lastState");
        }
        super.onCreate(save);
        receiver = new StateReceiver();
        broadcastManager = LocalBroadcastManager.getInstance(getContext());

        if (save != null) {
            // The restored dialog is found again by the tag saved in onSaveInstanceState, so later
            // states can dismiss or update it.
            dialog = (DialogFragment) getChildFragmentManager().findFragmentByTag(save.getString("esale:fragment"));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dialog = null;
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The receiver is registered in onResume and removed here, so broadcasts are only handled
        // between those two calls.
        broadcastManager.unregisterReceiver(receiver);
    }

    /**
     * ret is the whole extras bundle of the state intent, and cases 4 and 6 hand it to the message
     * dialog unchanged. Codes that have no case, such as 1, only update lastState and leave the
     * current dialog in place.
     */
    protected void handleState(int state, Bundle ret) {
        // State changes that arrive while the fragment is not added are ignored. They are replayed
        // from the sticky intent in onResume.
        if (!isResumed()) {
            return;
        }
        lastState = state;

        switch (state) {
        // Any current dialog is replaced with a fresh progress dialog. onDialogCreated reads
        // lastState, which is 2 here, to show the queued message.
        case 2: // queued
            if (dialog != null) {
                dialog.dismiss();
            }

            dialog = new ProgressDialog();
            dialog.show(getChildFragmentManager(), DIALOG_PRINT);
            break;

        // When a queued dialog is already open, it is reused and only its text changes. When no
        // dialog exists, onDialogCreated shows the started message because lastState is already 3.
        // A prompt dialog is replaced.
        case 3: // printing started
            if (dialog == null) {
                dialog = new ProgressDialog();
                dialog.show(getChildFragmentManager(), DIALOG_PRINT);
            } else if (dialog instanceof ProgressDialog) {
                ((ProgressDialog) dialog).setMessage(getString(R.string.message_print_started));
            } else {
                dialog.dismiss();
                dialog = new ProgressDialog();
                dialog.show(getChildFragmentManager(), DIALOG_PRINT);
            }
            break;

        // This is the only state that reports completion to the listener. Case 7 clears the dialog
        // the same way but stays silent.
        case 5: // finished
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }

            if (listener != null) {
                listener.onPrintDone();
            }
            break;

        case 6: // failed
            if (dialog != null) {
                dialog.dismiss();
            }
            dialog = new MessageDialog();
            // The broadcast extras become the dialog arguments. onDialogCreated and onButtonClick
            // read the error, the copy and document flags, and the retry intent from them.
            dialog.setArguments(ret);
            dialog.show(getChildFragmentManager(), DIALOG_PRINT_ERROR);
            break;

        // Uses its own tag so that onDialogCreated builds the copy/document prompt rather than the
        // error prompt.
        case 4: // blocked, waiting for the user
            if (dialog != null) {
                dialog.dismiss();
            }
            dialog = new MessageDialog();
            dialog.setArguments(ret);
            dialog.show(getChildFragmentManager(), DIALOG_PRINT_BLOCK);
            break;

        case 7: // dismiss without notifying the listener
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
            break;
        }
    }

    public void setListener(PrintListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The sticky intent is replayed only when its state differs from lastState, so coming back
        // to the screen does not rebuild a dialog for a state that was already handled.
        // Registration comes after the replay.
        if (lastState > 0) {
            Intent intent = PrintingService.getStickyIntent();
            if (intent != null && lastState != intent.getIntExtra("esale.intent.extra.STATE", 0)) {
                receiver.onReceive(getContext(), intent);
            }
        }
        broadcastManager.registerReceiver(receiver, receiver.filter);
    }

    @Override
    public void onSaveInstanceState(Bundle save) {
        super.onSaveInstanceState(save);
        save.putInt("esale:lastState", lastState);

        final Fragment fragment = dialog;
        // Only the tag is saved. onCreate looks the dialog up again by this tag.
        save.putString("esale:fragment", fragment != null ? fragment.getTag() : null);
    }

    @Override
    public void onDialogCreated(DialogFragment dialog) {
        // Dispatch is by tag, so each tag must stay paired with the dialog class that handleState
        // creates for it, because the casts below depend on that pairing.
        switch (dialog.getTag()) {
        case DIALOG_PRINT_BLOCK:
            Bundle args = dialog.getArguments();

            final boolean nextCopy = args.getBoolean("esale.intent.extra.NEXT_COPY");
            // nextDocument is the inverse of FINISHED. Example: NEXT_COPY false with FINISHED
            // false shows the next-document message with Yes and No. NEXT_COPY false with FINISHED
            // true shows the finished message with only OK.
            final boolean nextDocument = !args.getBoolean("esale.intent.extra.FINISHED");

            MessageDialog dlg = (MessageDialog) dialog;
            dlg.setTitleRes(R.string.title_print);
            dlg.setMessage(nextCopy ? R.string.message_print_next_copy : nextDocument ? R.string.message_print_next_document : R.string.message_print_finished);

            if (nextCopy || nextDocument) {
                dlg.setPositiveText(R.string.button_yes);
                dlg.setNegativeText(R.string.button_no);
            } else {
                dlg.setPositiveText(R.string.button_ok);
            }
            dlg.setListener(this);
            // setCancelable(false) makes the block prompt and the progress dialog non-cancelable,
            // so only a button choice ends them.
            dlg.setCancelable(false);
            break;
        case DIALOG_PRINT_ERROR:
            args = dialog.getArguments();

            // The failure arrives as a serialized exception in the extras and is passed into the
            // message formatting.
            final Exception error = (Exception) args.getSerializable("esale.intent.extra.ERROR");
            MessageDialog message = (MessageDialog) dialog;

            message.setTitleRes(R.string.title_print_error);
            message.setMessage(R.string.message_print_failed, error);

            message.setPositiveText(R.string.button_retry);
            message.setNegativeText(R.string.button_cancel);
            // Unlike the other two dialogs, this one can close by a touch outside. Because it
            // registers the dismiss listener, onDismiss then clears the error notification.
            message.setCancelOnTouchOutside(true);
            message.setDismissListener(this);
            message.setListener(this);
            break;
        case DIALOG_PRINT:
            ProgressDialog progress = (ProgressDialog) dialog;

            progress.setTitleRes(R.string.title_print);
            progress.setMessage(lastState == 2 ? R.string.message_print_queued : R.string.message_print_started);
            progress.setButtonText(R.string.button_cancel);
            progress.setListener(this);
            progress.setCancelable(false);
            break;
        }
    }

    @Override
    public void onItemClick2(DialogFragment dialog, AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onDismiss(DialogFragment dialog) {
        // Only the error dialog registers this fragment as its dismiss listener, so the other tags
        // need no case here.
        switch (dialog.getTag()) {
        case DIALOG_PRINT_ERROR:
            NotificationManagerCompat.from(getContext()).cancel(R.id.notify_printing_error);
            this.dialog = null;
            break;
        }
    }

    @Override
    public void onButtonClick(DialogFragment dialog, int button) {
        switch (dialog.getTag()) {
        case DIALOG_PRINT_ERROR:
            // Button -1 dismisses the dialog and then starts the INTENT from its arguments as a
            // service to retry. Any other button only dismisses.
            if (button != -1) {
                dialog.dismiss();
            } else {
                dialog.dismiss();
                Intent intent = dialog.getArguments().getParcelable("esale.intent.extra.INTENT");
                if (intent != null) {
                    getActivity().startService(intent);
                }
            }
            break;
        case DIALOG_PRINT_BLOCK:
            // Any button other than -1 dismisses the prompt and cancels the job. Button -1 leaves
            // the prompt open and asks for a resume, and a later state replaces the prompt.
            if (button != -1) {
                dialog.dismiss();
                sendCancelBroadcast();
            } else {
                sendResumeBroadcast();
            }
            break;
        // The progress dialog's only button cancels. The dialog itself is not dismissed here and
        // stays until a later state arrives.
        case DIALOG_PRINT:
            sendCancelBroadcast();
            break;
        }
    }

    public interface PrintListener {
        void onPrintDone();
    }

    /**
     * Reads the state code, which is 0 when the extra is missing, and passes it with all the
     * intent extras to handleState.
     */
    private final class StateReceiver extends BroadcastReceiver {

        public final IntentFilter filter = new IntentFilter();

        {
            filter.addAction("esale.intent.action.printer.STATE_CHANGED");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;

            }
            final String action = intent.getAction();
            // This also covers the direct call from onResume, whose intent may carry another
            // action.
            if (!filter.hasAction(action)) {
                return;
            }
            switch (action) {
            case "esale.intent.action.printer.STATE_CHANGED":
                int state = intent.getIntExtra("esale.intent.extra.STATE", 0);
                Bundle extras = intent.getExtras();

                handleState(state, extras);
                break;
            }
        }
    }
}
