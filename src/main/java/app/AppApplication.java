/*
 * Keeps the Application object in a static field from onCreate, so getInstance and getContext work
 * anywhere once it has run; before that, instance is null. onCreate sets up the appearance
 * manager, applies the stored theme and font scale, detects the licence type and sends a start
 * broadcast to this package only.
 */
package app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import app.util2.LicenseManager;
import content.PreferencesStore;

/**
 * The application: the app-wide context and the appearance manager.
 */
public class AppApplication extends Application {

    private static AppApplication instance;

    private AppearanceManager appearance;

    public static AppApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    public AppearanceManager getAppearance() {
        return appearance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so code run by the calls below can already use getInstance.
        instance = this;
        appearance = new AppearanceManager(this);
        registerActivityLifecycleCallbacks(appearance);
        // the stored theme and font scale
        PreferencesStore preferences = new PreferencesStore(this);
        appearance.setTheme(preferences.getTheme());
        appearance.setFontScale(preferences.getFontScale());
        LicenseManager.getInstance().detectLicenseType();
        // ReminderReceiver starts the reminders on this broadcast
        sendBroadcast(new Intent("com.mayer.esale3.b2b.action.PACKAGE_STARTED").setPackage(getPackageName()));
    }
}
