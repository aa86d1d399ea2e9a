/*
 * Builds a scanned value from key events typed one character at a time. onKeyDown claims keys
 * while collecting or when they match the prefix; onKeyUp starts collecting on the prefix, or on
 * any key when no prefix is set, appends each character, and ends on the suffix. If no key arrives
 * within timeoutMillis, handleMessage ends the value instead; either way the buffer is trimmed,
 * cleared and given to notifyResult.
 */
package app.actions;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

/**
 * 扫描方式：按键事件
 */
final class KeyEventScanner extends ScannerBase implements KeyEvent.Callback, Handler.Callback {

    private boolean                 collecting; // 正在收集数据中
    private StringBuilder           buffer = new StringBuilder(30);
    private Handler                 handler = new Handler(this);
    /**
     * Zero means no prefix or suffix; both are compared with KeyEvent.getUnicodeChar values.
     */
    private int                     prefixChar;
    private int                     suffixChar;
    private int                     timeoutMillis;

    public KeyEventScanner(Context context, ScanPrefs prefs) {
        super(context, prefs);

        // map to internal config
        prefixChar = prefs.prefix;
        suffixChar = prefs.suffix;
        timeoutMillis = prefs.timeout;
    }

    @Override
    public boolean handleMessage(Message message) {
        boolean handled;
        switch (message.what) {
            // Message 1 is the inactivity timeout posted by onKeyUp, ending the value when no
            // suffix key came.
            case 1:
                String value = buffer.toString().trim(); // cleanup
                collecting = false;
                buffer.setLength(0);
                notifyResult(value, null);
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled;
    }

    @Override
    public void stopRingtone() {
        super.stopRingtone();
        // Removes any pending timeout so no result is delivered after stopping.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        int unicode = event != null ? event.getUnicodeChar() : 0;
        if (event == null || event.isSystem()) {
            handled = false;
        } else if (collecting || prefixChar == 0 || unicode == prefixChar) { // first char
            handled = true;
        } else {
            handled = false;
        }
        return handled;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        int unicode = event != null ? event.getUnicodeChar() : 0;
        boolean handled;

        if (event == null || event.isSystem()) {
            return false;
        }

        // currently colleting
        if (collecting) {
            // Each key restarts the timeout, so the value ends only after timeoutMillis without a
            // further key-up.
            handler.removeMessages(1);
            if (suffixChar != 0 && unicode == suffixChar) // END flag
            {
                String value = buffer.toString().trim();
                collecting = false;
                buffer.setLength(0);
                notifyResult(value, null);
            } else {
                // getUnicodeChar is 0 for keys without a character, such as Shift, so those only
                // reset the timer.
                if (unicode != 0) {
                    buffer.append((char) unicode);
                }

                // wait next char
                handler.sendEmptyMessageDelayed(1, timeoutMillis);
            }

            handled = true;
        }
        // start new data
        else if (prefixChar != 0 && unicode != prefixChar) {
            handled = false;
        } else {
            collecting = true;
            buffer.setLength(0);

            // The prefix key itself is not stored; with no prefix the first key counts, e.g. keys
            // '1' and '2' then a pause deliver "12".
            if (prefixChar == 0 && unicode != 0) {
                buffer.append((char) unicode);
            }

            // wait next char
            handler.sendEmptyMessageDelayed(1, timeoutMillis);
            handled = true;
        }

        return handled;
    }
}
