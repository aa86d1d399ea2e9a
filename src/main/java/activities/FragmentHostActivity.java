/*
 * Generic activity that hosts one fragment described entirely by intent extras: FRAGMENT_NAME and
 * FRAGMENT_ARGS build it, FRAGMENT_TAG tags it, TITLE sets the toolbar title, and PARENT_NAME or
 * PARENT_INTENT enable Up navigation. Subclasses override createFragment and getTitleText to
 * supply their own fragment and title. A static MainActivity reference, shared by all instances,
 * receives this activity's pause and resume calls.
 */
package activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.support.v4.content.IntentCompat;
import android.support.v7.widget.Toolbar;

import com.mayer.esale3.R;

import fragments.DocumentsFragment2;
import fragments.SyncPreferences;

public class FragmentHostActivity extends app.BaseActivity
{
    /**
     * Static, so a single reference is shared by every instance; set through setMainActivity.
     */
    private static MainActivity mainActivity;
    private Toolbar toolbar;
    /**
     * Assigned only on first creation; after recreation it stays null and onPause returns early.
     */
    private Fragment fragment = null;

    @Override
    public Intent getParentActivityIntent()
    {
        return getParentIntent();
    }

    @Override
    public Intent getSupportParentActivityIntent()
    {
        return getParentIntent();
    }

    /**
     * PARENT_NAME takes precedence over PARENT_INTENT. If the named parent declares no parent of
     * its own, a main-activity style intent is built; otherwise an explicit intent with CLEAR_TOP
     * is built.
     */
    private Intent getParentIntent()
    {
        String className = getParentActivityName();

        if(className == null)
        {
            Intent result = getIntent().getParcelableExtra("com.mayer.esale3.b2b.extra.PARENT_INTENT");

            if(result != null)
            {
                // setFlags replaces every flag on the parceled intent with CLEAR_TOP alone.
                result.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }

            return result;
        }

        ComponentName componentName = new ComponentName(this, className);

        try
        {
            // NavUtils reads the parent from the manifest; a component missing from the manifest
            // throws NameNotFoundException, and null is returned.
            return NavUtils.getParentActivityName(this, componentName) == null 
                    ? Intent.makeMainActivity(componentName) 
                    : new Intent().setComponent(componentName).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
            return null;
        }
    }
    
    private String getParentActivityName()
    {
        String data = getIntent().getStringExtra("com.mayer.esale3.b2b.extra.PARENT_NAME");

        if(data == null)
        {
            return null;
        }

        // A leading dot makes the name package-relative, e.g. ".MainActivity" becomes the package
        // name followed by ".MainActivity".
        return data.charAt(0) == '.' ? getPackageName() + data : data;
    }

    public static void setMainActivity(MainActivity activity)
    {
        mainActivity = activity;
    }

    /**
     * Returns null when no name is given, so onCreate adds no fragment.
     */
    protected Fragment createFragment()
    {
        Intent intent = getIntent();
        
        if(!intent.hasExtra("com.mayer.esale3.b2b.extra.FRAGMENT_NAME"))
        {
            return null;
        }

        return Fragment.instantiate(
                this, intent.getStringExtra("com.mayer.esale3.b2b.extra.FRAGMENT_NAME"), intent.getBundleExtra("com.mayer.esale3.b2b.extra.FRAGMENT_ARGS"));
    }
    
    protected CharSequence getTitleText()
    {
        Intent intent = getIntent();
        // 0 means no resource id was given, so the title falls back to a String extra of the same
        // key.
        int titleRes = intent.getIntExtra("com.mayer.esale3.b2b.extra.TITLE", 0);
        
        if(titleRes != 0)
        {
            return getText(titleRes);
        }
        
        return intent.getStringExtra("com.mayer.esale3.b2b.extra.TITLE");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_single);
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        
        Intent intent = getIntent();
        CharSequence title = getTitleText();

        if(title != null)
        {
            toolbar.setTitle(title);
        }

        setSupportActionBar(toolbar);
        
        // The Up arrow is shown only when one of the parent extras exists, matching
        // getParentIntent.
        if(intent.hasExtra("com.mayer.esale3.b2b.extra.PARENT_NAME") || intent.hasExtra("com.mayer.esale3.b2b.extra.PARENT_INTENT"))
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        
        // On recreation the fragment manager restores the fragment itself, so none is created or
        // added.
        if(savedInstanceState == null)
        {
            Fragment fragment = createFragment();

            if(fragment != null)
            {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.content_primary, fragment, intent.getStringExtra("com.mayer.esale3.b2b.extra.FRAGMENT_TAG"))
                        .commit();
            }

            // Any non-null AUTORUN string sets the flag. Fields are set after commit(), which runs
            // asynchronously, so the fragment has them before its own lifecycle starts; only these
            // exact classes match, not subclasses.
            if(intent.getStringExtra("com.mayer.esale3.b2b.extra.AUTORUN") != null)
            {
                if(fragment.getClass() == DocumentsFragment2.class)
                {
                    ((DocumentsFragment2) fragment).isTwoPane = true;
                }
                else
                if(fragment.getClass() == SyncPreferences.class)
                {
                    ((SyncPreferences) fragment).autoRun = true;
                }
            }

            this.fragment = fragment;
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        if(fragment == null)
        {
            return;
        }

        // A SyncPreferences fragment running with autoRun keeps the pause from being forwarded to
        // the main activity.
        if(fragment.getClass() == SyncPreferences.class && ((SyncPreferences) fragment).autoRun)
        {
            return;
        }

        if(mainActivity != null)
        {
            mainActivity.onPause();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if(mainActivity != null)
        {
            mainActivity.onResume();
        }
    }
}
