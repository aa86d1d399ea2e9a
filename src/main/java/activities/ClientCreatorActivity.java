/*
 * Hosts a client editor fragment, built from the FRAGMENT_ARGS extra, and asks for confirmation
 * before leaving it. Back first pops the fragment back stack, then gives consumeBack() a chance,
 * and only then shows a MessageDialog tagged "dialog:abort". onDialogCreated fills in that
 * dialog's texts and registers this activity as its listener, and onButtonClick finishes the
 * editor only on the positive button. On Android 7.1 and later, creation also reports use of the
 * new-client shortcut.
 */
package activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;

import com.mayer.esale3.R;

import app.dialog.DialogListener;
import app.dialog.MessageDialog;

import fragments.ClientEditorFragment;

public final class ClientCreatorActivity extends FragmentHostActivity implements DialogListener 
{
    @Override
    protected Fragment createFragment()
    {
        // The args bundle may be absent; whether that extra is present also decides which cancel
        // message the abort dialog shows.
        return Fragment.instantiate(this,
                ClientEditorFragment.class.getName(), getIntent().getBundleExtra("com.mayer.esale3.b2b.extra.FRAGMENT_ARGS"));
    }

    @Override
    protected CharSequence getTitleText() 
    {
        Intent intent = getIntent();
        // Unlike FragmentHostActivity, which defaults to 0, a missing TITLE extra here gives the
        // add-client title rather than falling through to the string lookup.
        int titleRes = intent.getIntExtra("com.mayer.esale3.b2b.extra.TITLE", R.string.title_add_client);
        
        if(titleRes != 0)
        {
            return getText(titleRes);
        }
        
        return intent.getStringExtra("com.mayer.esale3.b2b.extra.TITLE");
    }

    @Override
    public void onItemClick2(DialogFragment dialog, AdapterView<?> view, View button, int position, long id)
    {
        // Do nothing
    }

    @Override
    public void onDialogCreated(DialogFragment dialog)
    {
        switch(dialog.getTag())
        {
            case "dialog:abort":
                MessageDialog confirmation = (MessageDialog)dialog;

                confirmation.setTitleRes(R.string.title_question);
                // Fragment arguments in the intent select the edit-cancel message; without them
                // the plain cancel message is used.
                confirmation.setMessage(getIntent().hasExtra("com.mayer.esale3.b2b.extra.FRAGMENT_ARGS")
                        ? R.string.message_client_cancel_edit : R.string.message_client_cancel);
                // The negative button is the default, so the default choice keeps the editor open.
                confirmation.setDefaultButton(DialogInterface.BUTTON_NEGATIVE);
                confirmation.setPositiveText(R.string.button_yes);
                confirmation.setNegativeText(R.string.button_no);
                confirmation.setCancelOnTouchOutside(true);

                // Without this listener the button press would never reach onButtonClick below.
                confirmation.setListener(this);
                break;
        }
    }

    @Override
    public void onBackPressed()
    {
        // An IllegalStateException from getSupportFragmentManager().popBackStackImmediate() is
        // swallowed and the abort flow continues as normal.
        try
        {
            // True means a back stack entry was popped, so back only leaves the inner fragment and
            // the activity stays.
            if(getSupportFragmentManager().popBackStackImmediate())
            {
                return;
            }
        }
        catch(IllegalStateException ignored)
        {
        }

        // When consumeBack() reports it handled back, no confirmation is shown.
        if(consumeBack())
        {
            return;
        }

        MessageDialog dialog = new MessageDialog();
        // Back is only consumed when the confirmation is shown, under the tag that onDialogCreated and
        // onButtonClick handle.
        dialog.show(getSupportFragmentManager(), "dialog:abort");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // ShortcutManager exists only from API 25 (N_MR1), so older devices skip the report.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
        {
            ShortcutManager shortcutManager = (ShortcutManager)getSystemService(SHORTCUT_SERVICE);
            shortcutManager.reportShortcutUsed("shortcut_new_client");
        }
    }

    @Override
    public void onButtonClick(DialogFragment dialog, int which)
    {
        switch(dialog.getTag())
        {
            case "dialog:abort":
                // Any button other than positive only closes the dialog and leaves the editor
                // running.
                if(which != DialogInterface.BUTTON_POSITIVE)
                {
                    dialog.dismiss();
                    break;
                }

                // The dialog is dismissed before finishEditor() so it is not left attached to a
                // finishing activity.
                dialog.dismiss();
                finishEditor();
                break;
        }
    }
}
