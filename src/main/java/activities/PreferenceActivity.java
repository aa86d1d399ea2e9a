/*
 * Opens settings screens from a list of sections. onCreate picks a single-pane or two-pane mode
 * from the layout and, on first creation only, puts the section list in the primary pane.
 * openPreference then maps a menu item id to a fragment class, a fragment tag and a title. In
 * two-pane mode it swaps that fragment into the secondary pane. In single-pane mode it starts
 * FragmentHostActivity with the same data as intent extras.
 */
package activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;

import com.mayer.esale3.R;

import fragments.BackupPreferencesFragment;
import fragments.BarcodePreferencesFragment;
import fragments.ExchangePreferencesFragment;
import fragments.PdfPrinterPreferencesFragment;
import fragments.PreferenceHeadersFragment;
import fragments.PreferencesFiscalFragment;
import fragments.PrinterPreferencesFragment;
import fragments.SettingsFragment;

import app.util2.AppLog;

public final class PreferenceActivity extends app.BaseActivity {
	
	private Toolbar toolbar;
	/**
	 * True only when the inflated layout has a secondary content view; set once in onCreate and
	 * read by openPreference to choose the in-place or new-activity path.
	 */
	private boolean twoPane;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dual);

		toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// Shows the up arrow on the toolbar set just above; getSupportActionBar is non-null only
		// after setSupportActionBar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Установим флажок, указывающий одно окно или два окна.
		twoPane = findViewById(R.id.content_secondary) != null;

		// Если окно создается впервые, то сразу загрузим список настроек.
		if (savedInstanceState == null) {
			// Создадим новый список настроек.
			Fragment fragment = new PreferenceHeadersFragment();
			// Создадим подсказку.
			String tag = "fragment:preferences";
			// Добавим фрагмент в основную часть разметки.
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.content_primary, fragment, tag)
					.commit();
		}
	}

	/**
	 * Returns false for any id outside the seven handled menu items, before anything is shown; the
	 * tag picked here is the fragment manager key that lets a reopened section reuse its existing
	 * fragment.
	 */
	public boolean openPreference(final int id) {
		// Установим подсказку, по которой следует искать фрагмент в диспетчере.
		String tag;
		// Установим тип фрагмента.
		Class<? extends Fragment> clazz;
		// Установим заголовок окну.
		int title;

		// Определим устанавливаемые характеристики фрагмента.
		switch (id) {
			case R.id.menu_item_general:
				clazz = SettingsFragment.class;
				tag = "fragment:prefs-general";
				title = R.string.title_preferences_general;
				break;
			case R.id.menu_item_ftp:
				clazz = ExchangePreferencesFragment.class;
				tag = "fragment:prefs-exchange";
				title = R.string.title_preferences_exchange;
				break;
			case R.id.menu_item_printers:
				clazz = PrinterPreferencesFragment.class;
				tag = "fragment:prefs-printer";
				title = R.string.title_preferences_printers;
				break;
			case R.id.menu_item_pdf_printers:
				clazz = PdfPrinterPreferencesFragment.class;
				tag = "fragment:prefs-pdf";
				title = R.string.title_preferences_pdf_printers;
				break;
			case R.id.menu_item_barcodes:
				clazz = BarcodePreferencesFragment.class;
				tag = "fragment:prefs-barcode";
				title = R.string.title_preferences_barcodes;
				break;
			case R.id.menu_item_fiscal_printers:
				clazz = PreferencesFiscalFragment.class;
				tag = "fragment:prefs-fiscal";
				title = R.string.title_preferences_fiscal_printers;
				break;
			case R.id.menu_item_backup_restore:
				clazz = BackupPreferencesFragment.class;
				tag = "fragment:prefs-backup";
				title = R.string.title_preferences_backup;
				break;
			default:
				return false;
		}

		// Если разметка имеет две части, то следует расположить фрагмент рядом.
		if (twoPane) {
			// Looks up an already-added fragment by its section tag, so switching back to a
			// section reuses that instance instead of creating a new one.
			FragmentManager fragments = getSupportFragmentManager();
			Fragment fragment = fragments.findFragmentByTag(tag);
			// Tapping the section whose fragment is already on screen does nothing and reports
			// false.
			if (fragment != null && fragment.isVisible())
				return false;

			// With a null name and flag 1 (inclusive), popBackStack clears every entry, so the new
			// section never stacks on an earlier one; commit can throw IllegalStateException once
			// the activity state is saved.
			try {
				// Очистим стек возврата (1 - включительно).
				fragments.popBackStack(null, 1);

				if (fragment == null)
					fragment = Fragment.instantiate(this, clazz.getName(), null);
				// Разместим фрагмент.
				fragments
						.beginTransaction()
						.setBreadCrumbTitle(title) // Заголовок экрана.
						.replace(R.id.content_secondary, fragment, tag)
						.commit();
			} catch (final IllegalStateException e) {
				// A failed transaction is logged both to the console and through AppLog, and the
				// caller gets false.
				e.printStackTrace();
				AppLog.log(e);
				return false;
			}
			return true;
		}

		// Если разметка имеет одну часть, то следует открыть новое окошко.
		final Intent intent = new Intent(this,
				FragmentHostActivity.class);
		// FragmentHostActivity receives the fragment class name, its tag, the title resource and
		// this activity's class name as its parent.
		intent.putExtra("com.mayer.esale3.b2b.extra.FRAGMENT_NAME",
				clazz.getName());
		intent.putExtra("com.mayer.esale3.b2b.extra.FRAGMENT_TAG",
				tag);
		intent.putExtra("com.mayer.esale3.b2b.extra.TITLE",
				title);
		intent.putExtra("com.mayer.esale3.b2b.extra.PARENT_NAME",
				PreferenceActivity.class.getName());
		startActivity(intent);
		return twoPane;
	}

}
