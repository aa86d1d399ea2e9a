/*
 * Listens for scan results broadcast under two action names, each carrying its text in a different
 * extra key (se4500 or data), and passes that text to notifyResult. Registration happens in the
 * constructor; stopRingtone calls the superclass first and then unregisters at most once.
 */
package app.actions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * 扫描方式：广播
 * <p><ul>
 * <li>com.se4500.onDecodeComplete</li>
 * <li>com.jb.action.GET_SCANDATA</li>
 * </ul></p>
 */
final class DecodeBroadcastScanner extends ScannerBase {

    /**
     * Nulled after unregistering so a repeated stopRingtone call skips unregisterReceiver.
     */
    private DecodeReceiver receiver = new DecodeReceiver();

    public DecodeBroadcastScanner(Context context, ScanPrefs prefs) {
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
    private final class DecodeReceiver extends BroadcastReceiver {
        /**
         * Public so the outer constructor registers with exactly the actions that onReceive later
         * checks.
         */
        public final IntentFilter filter = new IntentFilter();

        public DecodeReceiver() {
            filter.addAction("com.se4500.onDecodeComplete");
            filter.addAction("com.jb.action.GET_SCANDATA");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            String action = intent.getAction();
            // Returns on a null or unlisted action, which also keeps the string switch below from
            // throwing on null.
            if (!filter.hasAction(action)) {
                return;
            }

            switch (action) {
                case "com.se4500.onDecodeComplete": {
                    String value = intent.getStringExtra("se4500");
                    DecodeBroadcastScanner.this.notifyResult(value, null);
                    break;
                }
                case "com.jb.action.GET_SCANDATA": {
                    String value = intent.getStringExtra("data");
                    DecodeBroadcastScanner.this.notifyResult(value, null);
                    break;
                }
            }
        }
    }
}
