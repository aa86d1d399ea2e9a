/*
 * Runs print jobs one at a time on an intent service worker thread while the service stays in the
 * foreground. onStartCommand counts each queued PRINT or TEST_PAGE intent in pendingJobs.
 * onHandleIntent decrements that count, builds a PrintSession with PrintJob.create and runs it
 * synchronously. State updates go through onStateChanged, which sends a local broadcast, keeps it
 * as the sticky intent and rebuilds the notification. Cancel and resume arrive as broadcasts from
 * notification buttons; ControlReceiver forwards them to whichever session is running.
 */
package print;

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
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import app.WakeLockIntentService;

import com.mayer.esale3.R;

import data.DocumentType;

import java.lang.ref.WeakReference;

public final class PrintingService
extends WakeLockIntentService
{
	private static final String TAG = PrintingService.class.getSimpleName();
	
	/**
	 * Lists the only two actions onHandleIntent will act on; any other action is returned early.
	 */
	private IntentFilter actionFilter = new IntentFilter();
	private ControlReceiver controlReceiver;
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	private NotificationManagerCompat notificationManager;
	private android.support.v4.app.NotificationCompat.Builder notificationBuilder;
	
	private NotificationCompat.Action cancelAction;
	private NotificationCompat.Action resumeAction;
	
	private Intent currentIntent;
	/**
	 * Incremented on the main thread when an intent is queued and decremented on the worker thread
	 * when it starts, so it counts jobs still waiting behind the current one.
	 */
	private int pendingJobs;	
	
	public PrintingService()
	{
		super(TAG);	
		
		actionFilter.addAction("esale.intent.action.printer.PRINT");
		actionFilter.addAction("esale.intent.action.printer.TEST_PAGE");
	}	
	
	/**
	 * Set by states 6 and 7; while it is true, onHandleIntent returns early for every intent.
	 */
	private boolean paused;
	
	private PrintSession session;
	public void cancelPrint()
	{
		// The field is copied to a local because the worker thread clears it after run returns,
		// while this call comes from the receiver on another thread.
		PrintSession session = this.session;
		if (session == null) { return; }
		session.cancel();
	}
	public void resumePrint()
	{
		PrintSession session = this.session;
		if (session == null) { return; }
		session.resume();		
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		Intent cancel = new Intent("esale.intent.action.printer.CANCEL");
		// The package and registered-only flag restrict delivery to receivers registered at
		// runtime in this app, such as controlReceiver.
		cancel.setPackage(this.getPackageName()).addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
		
		Intent resume = new Intent("esale.intent.action.printer.RESUME");
		resume.setPackage(this.getPackageName()).addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
		
		Intent appActivity = Intent.makeMainActivity(new ComponentName(this, MainActivity.class));
		appActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		this.controlReceiver = new ControlReceiver(this);
		
		this.notificationManager = NotificationManagerCompat.from(this);
		this.notificationBuilder = new android.support.v4.app.NotificationCompat.Builder(this, "com.mayer.esale3");
		
		this.localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		
		// Both broadcasts use request code 0, but their actions differ, so they stay separate
		// PendingIntents.
		this.cancelAction = new NotificationCompat.Action.Builder(R.drawable.ic_stat_action_abort,
			getString(R.string.button_cancel), PendingIntent.getBroadcast(this, 0, cancel, 0))
			.build();
		
		this.resumeAction = new NotificationCompat.Action.Builder(R.drawable.ic_stat_action_print,
			getString(R.string.button_continue), PendingIntent.getBroadcast(this, 0, resume, 0))
			.build();
		
		// Clears any error notification left over from an earlier run.
		this.notificationManager.cancel(R.id.notify_printing_error);
		this.notificationBuilder
			.setContentTitle(getString(R.string.title_print))
			.setContentText(getString(R.string.notify_print_created))
			.setContentIntent(PendingIntent.getActivity(this, 0, appActivity, PendingIntent.FLAG_UPDATE_CURRENT))
			.setCategory(NotificationCompat.CATEGORY_SERVICE)
			.setSmallIcon(R.drawable.ic_stat_print)
			.setVisibility(1)
			.setWhen(0L)
			.setShowWhen(false)
			.setLocalOnly(true);
		
		// From API 26 a channel must exist before posting; this branch creates it before
		// calling startForeground.
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationManager m = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
			String id = "com.mayer.esale3";
			String name = "eSale Print Service";
			NotificationChannel service = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
			service.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			
			m.createNotificationChannel(service);
			this.startForeground(R.id.notify_printing, this.notificationBuilder.build());
		} else {
			this.startForeground(R.id.notify_printing, this.notificationBuilder.build());
		}
		
		// Registered only after the service is in the foreground; onDestroy unregisters it.
		this.registerReceiver(controlReceiver, controlReceiver.filter);
		return;
	}	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		ControlReceiver controlReceiver = this.controlReceiver;
		if (controlReceiver != null) {
			unregisterReceiver(controlReceiver);
		}
		PrintSession session = this.session;
		if (session != null) {
			// Cancelling here keeps a running session from continuing after the service is
			// destroyed.
			session.cancel();
		}
		
		pendingJobs = 0;
		this.stopForeground(true);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Example: a PRINT arrives (count 1) and starts (0). A second PRINT queued during the run
		// raises the count to 1, so the first job does not report FINISHED.
		String action = intent.getAction();		
		
		if (action != null) {
			switch (action) {
			case "esale.intent.action.printer.PRINT": pendingJobs++; break;
			case "esale.intent.action.printer.TEST_PAGE": pendingJobs++; break;
			}
		}		
		
		return super.onStartCommand(intent, flags, startId);		
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// This early return happens before pendingJobs is decremented.
		if (paused) { return; }
		if (intent == null) { return; }
		
		String action = intent.getAction();
		// A null action does not match the filter and is ignored.
		if (!actionFilter.hasAction(action)) { return; }
		
		pendingJobs--;
		currentIntent = intent;
		
		switch (action) {
		case "esale.intent.action.printer.TEST_PAGE":
			PrinterType type = (PrinterType) intent.getSerializableExtra("esale.intent.extra.PRINTER_TYPE");
			
			if (type != null) {
				// A test page has no document type, printable or title and prints one copy.
				session = PrintJob.create(null, type, this, null, null, 1);
				session.run();
			}			
			break;
		case "esale.intent.action.printer.PRINT":
			Parcelable raw = intent.getParcelableExtra("esale.intent.extra.PRINTABLE");
			// instanceof also rejects a missing extra.
			if (!(raw instanceof Printable)) {
				break;
			}
			
			DocumentType job = (DocumentType) intent.getSerializableExtra("esale.intent.extra.PRINTOUT_TYPE");
			PrinterType profile = (PrinterType) intent.getSerializableExtra("esale.intent.extra.PRINTER_TYPE");
			
			if (profile == null) {
				// When no printer type is given, one is derived from the printable itself; if none
				// is found, nothing prints.
				profile = PrinterType.forPrintable((Printable) raw);
			}
			
			if (profile != null) {
				Printable printable = (Printable) raw;
				String title = intent.getStringExtra("esale.intent.extra.JOB_TITLE");
				// When a job is retried after an error, this extra holds only the copies still
				// left, which state 6 writes back into the intent.
				int copies = intent.getIntExtra("esale.intent.extra.COPIES", 1);
				
				session = PrintJob.create(job, profile, this, printable, title, copies);
				session.run();
			}
			break;
		}
		
		// run() runs synchronously on the worker thread, so once it returns the session is
		// finished and cancel or resume must no longer reach it.
		session = null;
		currentIntent = null;
		return;
	}	
	
	protected void onStateChanged(int state, Object extra)
	{
		// Every state is broadcast locally with its number. States 4 and 5 also carry FINISHED,
		// which is true when no job waits; state 4 falls through to 5 after adding its boolean
		// extra.
		Intent local = new Intent("esale.intent.action.printer.STATE_CHANGED");
		local.putExtra("esale.intent.extra.STATE", state);
		
		switch (state) {
		case 4:
			local.putExtra("esale.intent.extra.NEXT_COPY", (boolean) extra);
			// fall through
		case 5:
			local.putExtra("esale.intent.extra.FINISHED", pendingJobs <= 0 ? true : false);
			break;
		case 6:
			paused = true;
			
			// This needs session and currentIntent to be non-null, so state 6 must be reported
			// while a job is inside onHandleIntent.
			currentIntent.putExtra("esale.intent.extra.COPIES", session.getStatus().copiesLeft);
			local.putExtra("esale.intent.extra.INTENT", currentIntent);
			local.putExtra("esale.intent.extra.ERROR", (Exception) extra);
			// fall through
		case 7: paused = true; break;
		}
		
		localBroadcastManager.sendBroadcast(local);
		// Keeps the last broadcast so a later reader can fetch the current state through
		// getStickyIntent.
		stickyIntent = local;
		this.updateNotification(state, extra);
	}
	
	private void updateNotification(int state, Object extra)
	{
		// reset the builder's list left over from the previous state
		notificationBuilder.mActions.clear();
		
		switch (state) {
		case 3: {
			notificationBuilder
					.setContentTitle(getString(R.string.title_print))
					.setContentText(getString(R.string.notify_print_started))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(R.drawable.ic_stat_print)
					.setDefaults(0)
					.addAction(cancelAction);
			
			notificationManager.notify(R.id.notify_printing, notificationBuilder.build());
			break;
		}
		case 2: {
			notificationBuilder
					.setContentTitle(getString(R.string.title_print))
					.setContentText(getString(R.string.notify_print_queued))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(R.drawable.ic_stat_print)
					.setDefaults(0)
					.addAction(cancelAction);
			
			notificationManager.notify(R.id.notify_printing, notificationBuilder.build());
			break;
		}
		case 6: {
			notificationManager.cancel(R.id.notify_printing);
			
			Exception e = (Exception) extra;
			
			// Retry restarts this service with the failed intent. FLAG_UPDATE_CURRENT replaces the
			// extras of an earlier retry intent with the same request code.
			PendingIntent retry = PendingIntent.getService(this, 0, currentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			notificationBuilder
					.setContentTitle(getString(R.string.title_print_error))
					.setContentText(e != null ? e.toString() : null)
					.setCategory("err")
					.setSmallIcon(R.drawable.ic_stat_print_error)
					.setDefaults(3)
					.addAction(0, getString(R.string.button_retry), retry);
			
			// The error is posted under its own id after the ongoing notification is cancelled.
			notificationManager.notify(R.id.notify_printing_error, notificationBuilder.build());
			break;
		}
		case 4: {
			boolean next = (boolean) extra;
			boolean pending = pendingJobs > 0;
			
			// next picks the next-copy text. Otherwise any waiting job picks next-document, and
			// with none left it picks finish.
			int message = next ?
				R.string.notify_print_next_copy : pending ?
				R.string.notify_print_next_document
				: R.string.notify_print_finish;
			
			notificationBuilder
					.setContentTitle(getString(R.string.title_print))
					.setContentText(getString(message))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(R.drawable.ic_stat_print)
					.setDefaults(1)
					.addAction(resumeAction);
					
			// Cancel is offered only while a copy or another job remains.
			if (next || pending) { notificationBuilder.addAction(cancelAction); }
			
			notificationManager.notify(R.id.notify_printing, notificationBuilder.build());
			break;
		}
		}
	}

	/**
	 * Volatile because the worker thread writes it and other threads may read it.
	 */
	private static volatile Intent stickyIntent;
	public static Intent getStickyIntent()
	{
		return stickyIntent;
	}
	
	private static final class ControlReceiver
	extends BroadcastReceiver
	{
		public final IntentFilter filter = new IntentFilter();
		/**
		 * A weak reference, so the registered receiver does not keep a destroyed service
		 * reachable.
		 */
		private WeakReference<PrintingService> serviceRef;
		
		public ControlReceiver(PrintingService service)
		{
			filter.addAction("esale.intent.action.printer.CANCEL");
			filter.addAction("esale.intent.action.printer.RESUME");
			
			serviceRef = new WeakReference<>(service);
		}
		
		@Override
		public void onReceive(Context context, Intent intent)
		{		
			if (intent == null) { return; }
			
			String action = intent.getAction();
			if (!filter.hasAction(action)) { return; }
			
			PrintingService service = serviceRef.get();
			// The service may already be gone by the time a late broadcast arrives.
			if (service == null) { return; }
			
			switch (action) {
			case "esale.intent.action.printer.CANCEL": service.cancelPrint(); break;
			case "esale.intent.action.printer.RESUME": service.resumePrint(); break;
			}
		}
	}
}
