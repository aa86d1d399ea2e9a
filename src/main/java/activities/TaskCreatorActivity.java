/*
 * Hosts a task editor fragment, built from the optional FRAGMENT_ARGS bundle in the intent, inside
 * FragmentHostActivity. On Android 7.1 and later it reports use of the new-task shortcut. Back
 * first pops the fragment back stack, then lets the fragment consume it, and otherwise shows a
 * yes/no abort dialog. Only the positive button calls finishEditor; onDialogCreated sets up that
 * dialog by its tag.
 */
package activities;

import android.content.Context;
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

import fragments.TaskEditorFragment;

public final class TaskCreatorActivity extends FragmentHostActivity
		implements DialogListener {

	@Override
	protected Fragment createFragment() {
		// Without the FRAGMENT_ARGS extra getBundleExtra yields null, so the fragment is created
		// with no arguments.
		return Fragment.instantiate(this,
				TaskEditorFragment.class.getName(),
				getIntent().getBundleExtra("com.mayer.esale3.b2b.extra.FRAGMENT_ARGS"));
	}

	@Override
	protected CharSequence getTitleText() {
		Intent intent = getIntent();
		// getIntExtra falls back to the title_add_task default when the key is absent or holds a
		// non-int, so the string lookup below runs only when the int extra is explicitly 0.
		int titleRes = intent.getIntExtra("com.mayer.esale3.b2b.extra.TITLE",
				R.string.title_add_task);
		if (titleRes != 0)
			return getText(titleRes);
		return intent.getStringExtra("com.mayer.esale3.b2b.extra.TITLE");
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ShortcutManager exists only from API 25 (N_MR1), hence the version check before
		// getSystemService.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
			((ShortcutManager)getSystemService(Context.SHORTCUT_SERVICE))
					.reportShortcutUsed("shortcut_new_task");
	}

	@Override
	public void onBackPressed() {
		try {
			// popBackStackImmediate throws IllegalStateException after state is saved; that case
			// is ignored and back handling falls through to the fragment and dialog.
			if (getSupportFragmentManager().popBackStackImmediate())
				return;
		} catch (IllegalStateException ignored) {
		}
		// Сначала передадим управление фрагмента.
		if (consumeBack())
			return;
		// Затем попробуем показать диалоговое окно с подтверждением.
		MessageDialog dialog = new MessageDialog();
		// This tag is what onButtonClick and onDialogCreated switch on to recognise the abort
		// dialog.
		dialog.show(getSupportFragmentManager(), "dialog:abort");
	}

	@Override
	public void onButtonClick(final DialogFragment dialog, final int which) {
		switch (dialog.getTag()) {
			case "dialog:abort":
				// Any button other than positive, such as the default negative "no", only closes
				// the dialog and keeps the editor open.
				if (which != DialogInterface.BUTTON_POSITIVE) {
					dialog.dismiss();
					return;
				}
				dialog.dismiss();
				finishEditor();
				return;
		}
	}

	@Override
	public void onDialogCreated(final DialogFragment dialog) {
		switch (dialog.getTag()) {
			case "dialog:abort":
				MessageDialog messageDialog = (MessageDialog) dialog;
				messageDialog.setTitleRes(R.string.title_question);
				// The cancel-edit message is used when FRAGMENT_ARGS is present, the plain cancel
				// message otherwise.
				messageDialog.setMessage(getIntent().hasExtra("com.mayer.esale3.b2b.extra.FRAGMENT_ARGS")
						? R.string.message_task_cancel_edit
						: R.string.message_task_cancel);
				messageDialog.setDefaultButton(DialogInterface.BUTTON_NEGATIVE);
				messageDialog.setPositiveText(R.string.button_yes);
				messageDialog.setNegativeText(R.string.button_no);
				messageDialog.setCancelOnTouchOutside(true);
				messageDialog.setListener(this);
		}
	}

	@Override
	public void onItemClick2(final DialogFragment dialog,
	                        final AdapterView<?> parent, final View view,
	                        final int position, final long id) {
	}

}
