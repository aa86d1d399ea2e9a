/*
 * Applies app-wide appearance settings, font scale and night mode, and makes them take effect at
 * once by recreating every activity it tracks. As lifecycle callbacks it adds each activity when
 * it is created and drops it when it is destroyed, so the list holds the live activities.
 * setFontScale and setTheme compare the requested value with the current one and return early when
 * they match, so only a real change triggers recreation.
 */
package app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatDelegate;

import java.util.ArrayList;

public final class AppearanceManager implements Application.ActivityLifecycleCallbacks {

    /**
     * The log tag.
     */
    private static final String tag = AppearanceManager.class.getSimpleName();

    /**
     * Holds activities that were created and not yet destroyed. Only the lifecycle callbacks fill
     * it, and the capacity of six is only a size hint.
     */
    private ArrayList<Activity> activities;

    private Context context;

    /**
     * Crea un administrador de la configuración de apariencia de esta app.
     */
    AppearanceManager(Context context) {
        if (context == null)
            throw new IllegalArgumentException("Context is null");
        this.context = context;
        activities = new ArrayList<>(6);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activities.add(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
    }

    private void recreateActivities() {
        if (activities.isEmpty())
            return;
        // Loops over a copy so that callbacks adding or removing activities during recreation
        // cannot change the list being iterated.
        ArrayList<Activity> recreate = new ArrayList<>(activities);
        for (Activity activity: recreate) {
            activity.recreate();
        }
    }

    /**
     * A positive scale is a percentage, so 120 gives 1.2. Zero or a negative value falls back to
     * the system font scale.
     */
    public void setFontScale(int scale) {
        float exponent;
        if (scale > 0)
            exponent = (float) scale / 100;
        else
            exponent = Resources.getSystem().getConfiguration().fontScale;
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        if (configuration.fontScale == exponent)
            return;
        // Edits a copy of the configuration and applies it to the context's resources, then
        // recreates the activities so their views pick up the new scale.
        Configuration temp = new Configuration(configuration);
        temp.fontScale = exponent;
        resources.updateConfiguration(temp, null);
        recreateActivities();
    }

    public void setTheme(String theme) {
        int nightMode;

        // A null theme becomes an empty string so the switch does not throw. Both null and any
        // unrecognised name end up following the system.
        switch (theme != null ? theme : "") {
            case "LIGHT":
                nightMode = AppCompatDelegate.MODE_NIGHT_NO;
                break;
            case "DARK":
                nightMode = AppCompatDelegate.MODE_NIGHT_YES;
                break;
            case "DEFAULT":
                nightMode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
                break;
            case "AUTO":
                nightMode = AppCompatDelegate.MODE_NIGHT_AUTO;
                break;
            default:
                nightMode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
        }

        if (AppCompatDelegate.getDefaultNightMode() == nightMode)
            return;

        AppCompatDelegate.setDefaultNightMode(nightMode);
        recreateActivities();
    }

}
