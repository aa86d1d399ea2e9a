package net.solsalio;

import activities.MainActivity;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import app.WakeLockIntentService;

import com.mayer.esale3.R;

import java.lang.ref.WeakReference;

/**
 * Runs one data exchange per EXCHANGE intent on the worker thread. Its states (0 started,
 * 1 progress, 2 finished, 3 failed, 4 cancelled) go out as local broadcasts and notifications.
 */
public final class ExchangeService
extends WakeLockIntentService
{
	private static final String TAG = ExchangeService.class.getSimpleName();
	
	private ControlReceiver controlReceiver;
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	private NotificationManagerCompat notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	
	private NotificationCompat.Action cancelAction;
	
	private ExchangeSession session;
	
	public ExchangeService()
	{
		super(TAG);
	}
	
	public void cancelExchange()
	{
		// Copied to a local because the worker thread can set session to null between the check
		// and the call.
		ExchangeSession session = this.session;
		if (session == null) { return; }
		session.cancel();
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// ExchangeFragment sends the same intent when the user cancels the progress dialog.
		Intent cancel = new Intent("esale.intent.action.exchange.CANCEL");
		// setPackage keeps the broadcast inside the app. FLAG_RECEIVER_REGISTERED_ONLY limits it
		// to receivers registered at run time, such as ControlReceiver.
		cancel.setPackage(this.getPackageName()).addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
		
		Intent appActivity = Intent.makeMainActivity(new ComponentName(this, MainActivity.class));
		// NEW_TASK is needed to start an activity from a service context.
		appActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		this.controlReceiver = new ControlReceiver(this);
		
		this.notificationManager = NotificationManagerCompat.from(this);
		// This channel id must match the channel created below from API 26.
		this.notificationBuilder = new NotificationCompat.Builder(this, "com.mayer.esale3");
		
		this.localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		
		// The action sends the CANCEL broadcast, which ControlReceiver turns into
		// cancelExchange().
		this.cancelAction = new NotificationCompat.Action.Builder(R.drawable.ic_stat_action_abort,
			getString(R.string.button_cancel), PendingIntent.getBroadcast(this, 0, cancel, 0))
			.build();
		
		// A new start clears the error notification left by an earlier run.
		this.notificationManager.cancel(R.id.notify_exchange_error);
		this.notificationBuilder
			.setContentTitle(getString(R.string.title_exchange))
			.setContentIntent(PendingIntent.getActivity(this, 0, appActivity, PendingIntent.FLAG_UPDATE_CURRENT))
			.setCategory(NotificationCompat.CATEGORY_SERVICE)
			.setSmallIcon(R.drawable.ic_stat_default)
			.setVisibility(1)
			.setOnlyAlertOnce(true)
			.setLocalOnly(true);
		
		// From API 26 a channel must exist before posting.
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationManager m = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationChannel service = new NotificationChannel("com.mayer.esale3", "eSale Exchange Service", NotificationManager.IMPORTANCE_DEFAULT);
			service.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			
			m.createNotificationChannel(service);
		}
		
		// Unregistered in onDestroy; the receiver holds the service only weakly.
		this.registerReceiver(controlReceiver, controlReceiver.filter);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		ControlReceiver controlReceiver = this.controlReceiver;
		if (controlReceiver != null) {
			unregisterReceiver(controlReceiver);
		}
		// A service destroyed during a run cancels the session still running, if there is one.
		cancelExchange();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) { return; }
		// Any other action is ignored, so only EXCHANGE starts a run.
		if (!"esale.intent.action.exchange.EXCHANGE".equals(intent.getAction())) { return; }
		
		ExchangeRequest request = new ExchangeRequest();
		// Missing action and content-type extras read as 0.
		request.actionType = intent.getIntExtra("esale.intent.extra.ACTION", 0);
		request.dataType = intent.getIntExtra("esale.intent.extra.CONTENT_TYPE", 0);
		request.trace = intent.getStringExtra("esale.intent.extra.TRACE");
		request.className = intent.getStringExtra("esale.intent.extra.CLASS");
		
		// Set before run(), so that a cancel arriving during the run reaches this session.
		session = new ExchangeSession(this, request);
		// An automatic run may have no screen to show its end, so its success is notified too.
		session.showResult = intent.hasExtra("com.mayer.esale3.b2besale.intent.extra.AUTORUN");
		session.run();
		
		// run() is synchronous, so the session is finished here and cancel must no longer reach it.
		session = null;
	}
	
	/**
	 * Called by the session on its thread. A String extra is the text shown for the state.
	 */
	public void postMessage(int state, Object extra)
	{
		Intent local = new Intent("esale.intent.action.exchange.STATE_CHANGED");
		local.putExtra("esale.intent.extra.STATE", state);
		// Other extras, such as the Boolean of state 2, reach only the notification.
		if (extra instanceof String) {
			local.putExtra("esale.intent.extra.STATE_DESCRIPTOR", (String) extra);
		}
		
		localBroadcastManager.sendBroadcast(local);
		// Kept so a screen that resumes later can replay the last state.
		lastStateIntent = local;
		this.updateNotification(state, extra);
	}
	
	/**
	 * The builder is shared by all states, so each branch sets every field again. Its actions are
	 * cleared first so that the cancel action is never added twice.
	 */
	private void updateNotification(int state, Object extra)
	{
		// reset the builder's list left over from the previous state
		notificationBuilder.mActions.clear();
		
		switch (state) {
		case 0:
		case 1:
			// Here extra must be a String or null, or the cast throws.
			notificationBuilder
					.setContentText((String) extra)
					.setCategory(NotificationCompat.CATEGORY_PROGRESS)
					.setOngoing(true)
					.setAutoCancel(false)
					.setProgress(0, 0, true)
					.setDefaults(0)
					.addAction(cancelAction);
			
			notificationManager.notify(R.id.notify_exchange, notificationBuilder.build());
			break;
		case 2:
			// The progress notification is always removed. Success is shown under the same id only
			// when extra is Boolean.TRUE.
			notificationManager.cancel(R.id.notify_exchange);
			
			if (Boolean.TRUE.equals(extra)) {
				notificationBuilder
						.setContentText(getString(R.string.exchange_event_finish))
						.setCategory(NotificationCompat.CATEGORY_STATUS)
						.setOngoing(false)
						.setAutoCancel(true)
						.setProgress(0, 0, false)
						.setDefaults(1);
				
				notificationManager.notify(R.id.notify_exchange, notificationBuilder.build());
			}
			break;
		case 3:
		case 4:
			// The error goes under its own id, which ExchangeFragment clears when its dialog is
			// dismissed and onCreate clears on the next start.
			notificationManager.cancel(R.id.notify_exchange);
			
			// As with states 0 and 1, extra must be a String or null.
			notificationBuilder
					.setContentTitle(getString(R.string.title_error))
					.setContentText((String) extra)
					.setCategory("err")
					.setOngoing(false)
					.setAutoCancel(true)
					.setProgress(0, 0, false)
					.setDefaults(3);
			
			notificationManager.notify(R.id.notify_exchange_error, notificationBuilder.build());
			break;
		}
	}
	
	/**
	 * volatile because the worker thread writes it while other threads read it; static so that it
	 * outlives the service instance.
	 */
	private static volatile Intent lastStateIntent;
	public static Intent getLastStateIntent()
	{
		return lastStateIntent;
	}
	
	private static final class ControlReceiver
	extends BroadcastReceiver
	{
		/**
		 * Matches the CANCEL intent built in onCreate.
		 */
		public final IntentFilter filter = new IntentFilter("esale.intent.action.exchange.CANCEL");
		/**
		 * Weak so the registered receiver does not keep a destroyed service alive.
		 */
		private WeakReference<ExchangeService> serviceRef;
		
		public ControlReceiver(ExchangeService service)
		{
			serviceRef = new WeakReference<>(service);
		}
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent == null) { return; }
			
			ExchangeService service = serviceRef.get();
			// A collected service has no session left to cancel.
			if (service == null) { return; }
			
			service.cancelExchange();
		}
	}
}
