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

import anim.ColorEvaluator;
import com.mayer.esale3.R;
import content.ThemeUtils;
import app.util2.AppLog;

public class BaseAgendaDialog extends android.support.v7.app.o_2 {

  /**
   * Dialog that animates the status bar color and the app bar overlay
   * when a support action mode starts or finishes.
   */
  private static final class StatusBarTintDialog extends android.support.v7.app.n_2 {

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
        final TypeEvaluator evaluator = ColorEvaluator.getArgbEvaluator();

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
    public void e(b.a.a.f.b_2 mode) {
      super.e(mode);
      tintStatusBar(false);
    }

    @Override
    public void k(b.a.a.f.b_2 mode) {
      super.k(mode);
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
        m0(),  // preferred listener
        c0(),
        K()
    };

    for (Object candidate : listeners) {
      if (candidate instanceof DialogListener) {
        ((DialogListener) candidate).onCancel2(this);
        break;
      }
    }
  }

  @Override
  public void K0(Bundle savedInstanceState) {
    super.K0(savedInstanceState);

    if (savedInstanceState != null) {
      title = savedInstanceState.getCharSequence("esale:title");
      titleRes = savedInstanceState.getInt("esale:titleRes");
      cancelable = savedInstanceState.getBoolean("esale:cancel");
    }

    // Runs on every creation, including restore, after the saved fields have been read.
    findListener();
  }

  @Override
  public void Q0() {
    final Dialog dialog = b2();
    if (dialog != null) releaseDialog(dialog);
    super.Q0();
  }

  @Override
  public void d1(Bundle outState) {
    super.d1(outState);

    outState.putCharSequence("esale:title", title);
    outState.putInt("esale:titleRes", titleRes);
    outState.putBoolean("esale:cancel", cancelable);
  }

  @Override
  public Dialog e2(Bundle savedInstanceState) {
    final StatusBarTintDialog dialog = new StatusBarTintDialog(Q(), c2());

    // A title resource takes precedence over text; with neither, the title bar is removed.
    if (titleRes != 0) dialog.setTitle(titleRes);
    else if (title != null) dialog.setTitle(title);
    else dialog.c(Window.FEATURE_NO_TITLE);

    dialog.setCanceledOnTouchOutside(cancelable);
    return dialog;
  }

  @Override
  public void f2(boolean cancelable) {
    super.f2(cancelable);
    // Turning off cancelability also turns off cancel on touch outside, but turning it on leaves
    // that setting unchanged.
    if (!cancelable) this.cancelable = false;
  }

  @Override
  public void j2(android.support.v4.b.s manager, String tag) {
    // Showing with a destroyed FragmentManager would throw, so it is logged and skipped.
    if (manager.e()) {
      Log.w(AppLog.TAG, "Attempted to show dialog fragment with destroyed FragmentManager");
      return;
    }
    boolean failed = false;
    try {
      super.j2(manager, tag);
    } catch (IllegalStateException e) {
      e.printStackTrace();
      failed = true;
    }
    if (failed) {
      try {
        // Falls back to adding the fragment through a transaction from a, c and g when the normal
        // show throws IllegalStateException.
        manager.a().c(this, tag).g();
      } catch (IllegalStateException e) {
        e.printStackTrace();
        AppLog.logError(e);
      }
    }
  }

  public void dismissAndNotify(boolean notify) {
    // Notifies here only when B0 is false; onDismiss covers the case where B0 is true, so the
    // listener is not called twice.
    if (notify && dismissListener != null && !B0()) {
      dismissListener.onDismiss(this);
    }
    Y1();
  }

  /**
   * Called with the dialog before the fragment's view is destroyed.
   */
  public void releaseDialog(Dialog dialog) {
  }

  public void setCancelOnTouchOutside(boolean cancelable) {
    // Cancel on touch outside needs the dialog to be cancelable, so that is enabled first.
    if (cancelable && !d2()) f2(true);
    this.cancelable = cancelable;
    final Dialog dialog = b2();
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
    if (dismissListener != null && B0()) {
      dismissListener.onDismiss(this);
    }
  }

  public void setTitleRes(int titleId) {
    // Title text and resource exclude each other; setting one clears the other.
    title = null;
    titleRes = titleId;
    final Dialog dialog = b2();
    if (dialog != null) dialog.setTitle(titleRes);
  }

  public void setTitleText(CharSequence title) {
    this.title = title;
    titleRes = 0;
    final Dialog dialog = b2();
    if (dialog != null) dialog.setTitle(title);
  }
}
