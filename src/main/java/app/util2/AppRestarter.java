/*
 * Restarts the app from an activity: it shows a confirmation dialog, then relaunches the package's
 * launch intent with flags that clear the current task.
 */
package app.util2;

import android.app.Activity;
import android.content.Intent;

import com.mayer.esale3.R;

public final class AppRestarter {

    public static void restartApp(Activity activity) {
        // DialogUtils.confirm runs a nested loop and returns only after the dialog is answered or
        // dismissed, so the relaunch below waits until then.
        DialogUtils.confirm(activity, activity.getResources().getString(R.string.title_restart_system), activity.getResources().getString(R.string.message_restart_system));
        Intent mStartActivity = activity.getBaseContext().getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(mStartActivity);
    }

}
