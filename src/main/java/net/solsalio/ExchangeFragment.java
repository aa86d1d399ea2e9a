/*
 * Shows the progress and outcome of a data exchange as dialogs, driven by STATE_CHANGED local
 * broadcasts whose integer state picks the dialog: 0 starts a progress dialog, 1 updates it, 2
 * shows success, and 3 and 4 show failure. The receiver is registered only while the fragment is
 * resumed, so onResume first replays the service's last state intent when an exchange was started.
 * Each dialog is a child fragment whose tag routes the shared callbacks that configure it, handle
 * its button and react to its dismissal. The started flag, hidden-run flag and current dialog tag
 * survive recreation through the saved bundle.
 */
package net.solsalio;

import activities.MainActivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationManagerCompat;
import android.view.View;
import android.widget.AdapterView;

import app.dialog.DialogListener;
import app.dialog.MessageDialog;
import app.dialog.ProgressDialog;

import com.mayer.esale3.R;

public final class ExchangeFragment extends Fragment implements DialogListener,
                                                        DialogListener.DismissListener
{
 public static final String TAG = ExchangeFragment.class.getSimpleName();

 /**
  * This static flag is shared by all instances. onCreate sets it and onDestroy clears it.
  */
 private static boolean active;       // set while the exchange fragment is created

 /**
  * When true, dismissing a result dialog or cancelling a hidden run leaves the screen. Single-pane
  * layouts go back; two-pane layouts close the secondary pane.
  */
 public boolean finishOnDismiss;      // we close the exchange screen in any case
                                      // when done or canceled by user

 public boolean hiddenRun;            // exchange was started while the screen was off

 /**
  * True from state 0 until a result state of 2, 3 or 4. It decides whether onResume replays the
  * last state.
  */
 private boolean exchangeStarted;

 private android.support.v4.content.LocalBroadcastManager broadcastManager;

 private ExchangeStateReceiver stateReceiver;

 /**
  * The dialog currently shown. Each new state dismisses it before showing the next one, and after
  * recreation it is found again by its saved tag.
  */
 private DialogFragment dialogFragment;

 public ExchangeFragment()
 {
  finishOnDismiss = false;
  hiddenRun = false;
 }

 private void sendExchangeCancel()
 {
  // The cancel request goes out as an ordinary broadcast limited to this package, unlike the state
  // updates, which arrive through the local broadcast manager.
  Intent intent = new Intent("esale.intent.action.exchange.CANCEL");

  intent.setPackage(getContext().getPackageName());

  getContext().sendBroadcast(intent);
 }

 /**
  * Without a content_secondary view the fragment fills its own activity, which is backed out of
  * and finished. In a two-pane layout only the secondary pane is closed.
  */
 private void closeExchangeScreen()
 {
  if (finishOnDismiss)
  {
   if (getActivity().findViewById(R.id.content_secondary) == null)
   {
     getActivity().onBackPressed();
     getActivity().finish();
   }
   else
   {
    ((MainActivity) getActivity()).closeSecondaryContent();
   }
  }
 }

 public static boolean isActive()
 {
  return active;
 }

 @Override
 public void onCreate(Bundle savedInstanceState)
 {
  if (savedInstanceState != null)
  {
   exchangeStarted = savedInstanceState.getBoolean("esale:exchangeStarted");
   hiddenRun = savedInstanceState.getBoolean("esale:hiddenRun");
  }
  else
  {
   // Only on first creation does a non-interactive screen mark the run as hidden. A recreated
   // fragment keeps the saved flag instead.
   hiddenRun = !((PowerManager) getActivity().getSystemService(Context.POWER_SERVICE)).isInteractive();
  }

  super.onCreate(savedInstanceState);

  stateReceiver = new ExchangeStateReceiver();

  broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(getContext());

  if (savedInstanceState != null)
  {
   // Reattaches to the dialog restored by the child fragment manager, using the tag saved in
   // onSaveInstanceState.
   dialogFragment = (DialogFragment) getChildFragmentManager().findFragmentByTag(savedInstanceState.getString("esale:fragment"));
  }

  // One static flag serves all instances, so whichever onCreate or onDestroy ran last decides
  // isActive().
  active = true;
 }

 @Override
 public void onDestroy()
 {
  super.onDestroy();

  dialogFragment = null;

  hiddenRun = false;

  active = false;
 }

 @Override
 public void onPause()
 {
  super.onPause();

  // The receiver is registered only between onResume and onPause. States sent outside that
  // window are missed.
  broadcastManager.unregisterReceiver(stateReceiver);
 }

 public boolean isExchangeStarted()
 {
  return exchangeStarted;
 }

 @Override
 public void onResume()
 {
  super.onResume();

  if (exchangeStarted)
  {
   // States broadcast while the fragment was paused were missed, so the last state kept by the
   // service is applied before listening again.
   Intent intent = ExchangeService.getLastStateIntent();

   if (intent != null)
   {
    stateReceiver.onReceive(getContext(), intent);
   }
  }

  broadcastManager.registerReceiver(stateReceiver, stateReceiver.stateFilter);

  // A hidden run whose screen is now on, with no exchange started and no dialog showing, is
  // cancelled and its screen closed.
  if (finishOnDismiss && !exchangeStarted && dialogFragment == null &&
      ((PowerManager) getActivity().getSystemService(Context.POWER_SERVICE)).isInteractive() &&
      hiddenRun)
  {
   sendExchangeCancel();

   closeExchangeScreen();
  }
 }

 public void showState(int state, String details)
 {
  // Dialogs are shown only while the fragment is resumed; a state arriving at any other time is
  // dropped here.
  if (!isResumed())
  {
   return;
  }

  ProgressDialog progressDialog;

  switch (state)
  {
   case 0 :
    if (dialogFragment != null)
    {
     dialogFragment.dismiss();
    }

    progressDialog = new ProgressDialog();

    progressDialog.setMessage(details);
    progressDialog.show(getChildFragmentManager(), "dialog:exchange");    // exchange started

    dialogFragment = progressDialog;
    exchangeStarted = true;
    break;

   case 1 :
    // A progress update reuses the progress dialog. If a different dialog or none is current, a
    // new progress dialog is shown.
    if (dialogFragment instanceof ProgressDialog)
    {
     ((ProgressDialog) dialogFragment).setMessage(details);// progress update
    }
    else
    {
     if (dialogFragment != null)
     {
      dialogFragment.dismiss();
     }

     progressDialog = new ProgressDialog();

     progressDialog.setMessage(details);
     progressDialog.show(getChildFragmentManager(), "dialog:exchange");

     dialogFragment = progressDialog;
    }
    break;

   case 2 :                                    // finished successfully
    if (dialogFragment != null)
    {
     dialogFragment.dismiss();
    }

    // The success text is not passed here; onDialogCreated sets it from a resource.
    MessageDialog messageDialog = new MessageDialog();
    messageDialog.setPlaySound(true);

                                               // text from resource id
    messageDialog.show(getChildFragmentManager(), "dialog:exchange-success");

    dialogFragment = messageDialog;
    exchangeStarted = false;
    break;

   // States 3 and 4 both show the failure dialog with the given details, and only state 4 plays a
   // sound. Any other value, such as -1 for a missing extra, changes nothing.
   case 3 :
   case 4 :
    if (dialogFragment != null)
    {
     dialogFragment.dismiss();
    }

    messageDialog = new MessageDialog();

    messageDialog.setMessage(details);
    messageDialog.setPlaySound(state == 4);

    messageDialog.show(getChildFragmentManager(), "dialog:exchange-failed");

    dialogFragment = messageDialog;
    exchangeStarted = false;
    break;
  }
 }

 @Override
 public void onItemClick2(DialogFragment dialog, AdapterView<?> parent, View view, int position, long id)
 {
  // not implemented
 }

 @Override
 public void onDialogCreated(DialogFragment dialog)
 {
  // Dialogs are configured here, when they are created, so a dialog restored after recreation gets
  // its title, buttons and listeners back too.
  String tag = dialog.getTag();

  switch (tag)
  {
   case ("dialog:exchange") :
    ProgressDialog progress = (ProgressDialog) dialog;

    progress.setTitleRes(R.string.title_exchange);
    progress.setButtonText(R.string.button_cancel);
    // The progress dialog is not cancelable, so its only way out is the button, which requests
    // cancellation.
    progress.setCancelable(false);
    progress.setListener(this);
    break;

   case ("dialog:exchange-success") :

    MessageDialog messageDialog = (MessageDialog) dialog;


    messageDialog.setTitleRes(R.string.title_exchange );
    messageDialog.setMessage(R.string.exchange_event_finish);
    messageDialog.setPositiveText(R.string.button_ok);
    // Dismissing this dialog must reach onDismiss, which may close the screen.
    messageDialog.setNotifyDismiss(true);
    messageDialog.setDismissListener(this);

    messageDialog.setListener(this);
    break;

   case ("dialog:exchange-failed") :

    messageDialog = (MessageDialog) dialog;

    messageDialog.setTitleRes(R.string.title_error);
    messageDialog.setPositiveText(R.string.button_ok);
    messageDialog.setNotifyDismiss(true);
    messageDialog.setDismissListener(this);

    messageDialog.setListener(this);
    break;
  }
 }

 @Override
 public void onDismiss(DialogFragment dialog)
 {
  String tag = dialog.getTag();

  switch (tag)
  {
   case ("dialog:exchange-failed") :

    NotificationManagerCompat manager = NotificationManagerCompat.from(getContext());

    // Dismissing the failure dialog also removes the matching error notification.
    manager.cancel(R.id.notify_exchange_error);
  }

  // Unlike closeExchangeScreen, a single-pane activity is only backed out of, not finished
  // explicitly.
  if (finishOnDismiss)
  {
   if (getActivity().findViewById(R.id.content_secondary) == null)
   {
    getActivity().onBackPressed();
   }
   else
   {
    ((MainActivity) getActivity()).closeSecondaryContent();
   }
  }
 }

 @Override
 public void onButtonClick(DialogFragment dialogFragment, int button)
 {
  String tag = dialogFragment.getTag();

  switch (tag)
  {
   case ("dialog:exchange") :                  // cancel request by user

    // This only requests cancellation; the progress dialog stays until a later state replaces it.
    sendExchangeCancel();
    break;

   case ("dialog:exchange-failed") :
   case ("dialog:exchange-success") :
    dialogFragment.dismiss();
    break;
  }
 }

 @Override
 public void onSaveInstanceState(Bundle outState)
 {
  super.onSaveInstanceState(outState);

  Fragment fragment = dialogFragment;

  // A null tag is saved when no dialog is current.
  outState.putString("esale:fragment", fragment != null ? fragment.getTag() : null);

  outState.putBoolean("esale:exchangeStarted", exchangeStarted);
  outState.putBoolean("esale:hiddenRun", hiddenRun);
 }

 /** Prijima spravy o stave priebehu synchronizacie az do jej ukoncenia.
  *  Synchronizacia moze byt ukoncena uspesne, s chybou alebo zrusenim.
  *
  *  Otvorene dialogove okno zobrazuje stav synchronizacie
  */
 private final class ExchangeStateReceiver
 extends BroadcastReceiver
 {
  public final IntentFilter stateFilter = new IntentFilter("esale.intent.action.exchange.STATE_CHANGED");

  public ExchangeStateReceiver()
  {
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
   if (intent == null)
   {
    return;
   }

   String action = intent.getAction();

   // Intents with any other action are rejected, including replayed ones passed in directly from
   // onResume.
   if (!stateFilter.hasAction(action))
   {
    return;
   }

   switch (action)
   {
    case "esale.intent.action.exchange.STATE_CHANGED" :
     // A missing state extra yields -1, which showState ignores.
     int state = intent.getIntExtra("esale.intent.extra.STATE", -1);
     String details = intent.getStringExtra("esale.intent.extra.STATE_DESCRIPTOR");

     showState(state, details);
    break;
   }
  }
 }
}
