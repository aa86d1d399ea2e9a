package app.dialog;

import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;

import graphics.ColorEvaluator;
import com.mayer.esale3.R;
import content.ThemeUtils;
import app.util2.AppLog;

public class BaseAgendaDialog extends android.support.v7.app.AppCompatDialogFragment {

  /**
   * Dialog that animates the status bar color and the app bar overlay
   * when a support action mode starts or finishes.
   */
  private static final class StatusBarTintDialog extends android.support.v7.app.AppCompatDialog {

    public StatusBarTintDialog(Context context, int theme) {
      super(context, theme);
    }

    private void tintStatusBar(boolean show) {
      final Activity activity = getOwnerActivity();
      if (null == activity) return;

      final Window window = getWindow();
      if (window != null) {
        final Object end = ThemeUtils.resolveColor(getContext(),
            show ? R.attr.actionModeStatusBarColor : R.attr.colorPrimaryDark, Color.BLACK);
        final TypeEvaluator evaluator = ColorEvaluator.getInstance();

        // a floating dialog has no status bar of its own, so tint the owner's window
        final ObjectAnimator animator = ObjectAnimator.ofObject(
            window.isFloating() ? activity.getWindow() : window, "statusBarColor", evaluator, end);
        animator.setDuration(show ? 200 : 150);
        animator.start();
      }

      final View overlay = activity.findViewById(R.id.appbar_overlay);
      if (overlay != null) overlay.animate().alpha(show ? 1 : 0);
    }

    @Override
    public void onSupportActionModeFinished(android.support.v7.view.ActionMode mode) {
      super.onSupportActionModeFinished(mode);
      tintStatusBar(false);
    }

    @Override
    public void onSupportActionModeStarted(android.support.v7.view.ActionMode mode) {
      super.onSupportActionModeStarted(mode);
      tintStatusBar(true);
    }
  }

  /**
   * Whether the dialog is canceled when touched outside of its window.
   */
  private boolean cancelable;

  /**
   * The title set by {@link #setTitleText(CharSequence)}.
   */
  private CharSequence title;

  /**
   * The title resource set by {@link #setTitleRes(int)}.
   */
  private int titleRes;

  /**
   * The value of the {@link #setDismissListener(DialogListener.DismissListener) 'dismissListener'} property.
   */
  private DialogListener.DismissListener dismissListener;

  /**
   * Notified when the dialog is canceled.
   */
  private DialogListener.ShowListener cancelListener;

  private void findListener() {
    // Checked in order, and only the first candidate that implements DialogListener is notified.
    final Object[] listeners = new Object[]{
        getTargetFragment(),  // preferred listener
        getParentFragment(),
        getActivity()
    };

    for (Object candidate : listeners) {
      if (candidate instanceof DialogListener) {
        ((DialogListener) candidate).onDialogCreated(this);
        break;
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (savedInstanceState != null) {
      title = savedInstanceState.getCharSequence("esale:title");
      titleRes = savedInstanceState.getInt("esale:titleRes");
      cancelable = savedInstanceState.getBoolean("esale:cancel");
    }

    // Runs on every creation, including restore, after the saved fields have been read.
    findListener();
  }

  @Override
  public void onDestroyView() {
    final Dialog dialog = getDialog();
    if (dialog != null) releaseDialog(dialog);
    super.onDestroyView();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    outState.putCharSequence("esale:title", title);
    outState.putInt("esale:titleRes", titleRes);
    outState.putBoolean("esale:cancel", cancelable);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final StatusBarTintDialog dialog = new StatusBarTintDialog(getContext(), getTheme());

    // A title resource takes precedence over text; with neither, the title bar is removed.
    if (titleRes != 0) dialog.setTitle(titleRes);
    else if (title != null) dialog.setTitle(title);
    else dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

    dialog.setCanceledOnTouchOutside(cancelable);
    return dialog;
  }

  @Override
  public void setCancelable(boolean cancelable) {
    super.setCancelable(cancelable);
    // Turning off cancelability also turns off cancel on touch outside, but turning it on leaves
    // that setting unchanged.
    if (!cancelable) this.cancelable = false;
  }

  @Override
  public void show(android.support.v4.app.FragmentManager manager, String tag) {
    // Showing with a destroyed FragmentManager would throw, so it is logged and skipped.
    if (manager.isDestroyed()) {
      Log.w(AppLog.TAG, "Attempted to show dialog fragment with destroyed FragmentManager");
      return;
    }
    boolean failed = false;
    try {
      super.show(manager, tag);
    } catch (IllegalStateException e) {
      e.printStackTrace();
      failed = true;
    }
    if (failed) {
      try {
        // Falls back to adding the fragment through a transaction from beginTransaction, add and
        // commitAllowingStateLoss when the normal show throws IllegalStateException.
        manager.beginTransaction().add(this, tag).commitAllowingStateLoss();
      } catch (IllegalStateException e) {
        e.printStackTrace();
        AppLog.logError(e);
      }
    }
  }

  public void dismissAndNotify(boolean notify) {
    // Notifies here only when isResumed is false; onDismiss covers the case where isResumed is
    // true, so the listener is not called twice.
    if (notify && dismissListener != null && !isResumed()) {
      dismissListener.onDismiss(this);
    }
    dismiss();
  }

  /**
   * Called with the dialog before the fragment's view is destroyed.
   */
  public void releaseDialog(Dialog dialog) {
  }

  public void setCancelOnTouchOutside(boolean cancelable) {
    // Cancel on touch outside needs the dialog to be cancelable, so that is enabled first.
    if (cancelable && !isCancelable()) setCancelable(true);
    this.cancelable = cancelable;
    final Dialog dialog = getDialog();
    if (dialog != null) dialog.setCanceledOnTouchOutside(cancelable);
  }

  public void setDismissListener(DialogListener.DismissListener dismissListener) {
    this.dismissListener = dismissListener;
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    super.onCancel(dialog);
    // The cancel listener is a ShowListener, and its onShow is what gets called on cancel.
    if (cancelListener != null) cancelListener.onShow(this);
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    if (dismissListener != null && isResumed()) {
      dismissListener.onDismiss(this);
    }
  }

  public void setTitleRes(int titleId) {
    // Title text and resource exclude each other; setting one clears the other.
    title = null;
    titleRes = titleId;
    final Dialog dialog = getDialog();
    if (dialog != null) dialog.setTitle(titleRes);
  }

  public void setTitleText(CharSequence title) {
    this.title = title;
    titleRes = 0;
    final Dialog dialog = getDialog();
    if (dialog != null) dialog.setTitle(title);
  }
}
