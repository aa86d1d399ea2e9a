/*
 * Receives scan results sent as broadcasts with the CONTENT_NOTIFY action and passes the CONTENT
 * string extra to notifyResult. The receiver is registered in the constructor and unregistered in
 * stopRingtone, after the superclass's stopRingtone has run.
 */
package app.actions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * 扫描方式：广播
 * <p><ul>
 * <li>android.intent.action.CONTENT_NOTIFY</li>
 * </ul></p>
 */
final class ContentBroadcastScanner extends ScannerBase {

    /**
     * Set to null once unregistered, so the null check in stopRingtone lets it be called again
     * without a second unregisterReceiver, which Android rejects with an IllegalArgumentException.
     */
    private ContentReceiver receiver = new ContentReceiver();

    public ContentBroadcastScanner(Context context, ScanPrefs prefs) {
        super(context, prefs);
        getContext().registerReceiver(receiver, receiver.filter);
    }

    @Override
    public void stopRingtone() {
        super.stopRingtone();
        if (receiver != null) {
            getContext().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * 广播接收器，用于接收数据
     */
    private final class ContentReceiver extends BroadcastReceiver {
        public final IntentFilter filter = new IntentFilter();

        public ContentReceiver() {
            filter.addAction("android.intent.action.CONTENT_NOTIFY");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            String action = intent.getAction();
            // Drops null or unlisted actions; hasAction returns false for null, so the string
            // switch below never receives null and cannot throw.
            if (!filter.hasAction(action)) {
                return;
            }

            switch (action) {
                case "android.intent.action.CONTENT_NOTIFY": // 扫描识别结果
                    String value = intent.getStringExtra("CONTENT");
                    ContentBroadcastScanner.this.notifyResult(value, null);
                    break;
            }
        }
    }
}
