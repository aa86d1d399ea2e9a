/*
 * Lists the .dat company databases in the app's database folder and lets the user switch the
 * active one. A file-list loader started in onCreate refills the files list, which backs the
 * adapter. Results can arrive before the views exist, so the view updates check for that. A tap
 * opens the chosen database, stores its name in the preferences, notifies listeners and reloads
 * the modules drawer, then rebinds the rows so the highlight moves.
 */
package fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mayer.esale3.R;

import app.adapter.FileListAdapter;
import app.io.ExtensionFilter;
import app.io.SortOrder;
import content.FileListLoader;
import content.PreferencesStore;
import data.AppDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The companies module: the company databases (*.dat) in the app's database folder, the one in
 * use highlighted; a tap switches to the tapped company.
 */
public final class CompaniesFragment extends RecyclerFragment implements LoaderManager.LoaderCallbacks<File[]> {
    private FileListAdapter adapter;
    /**
     * The list handed to the adapter; the loader callbacks refill it in place and then notify the
     * adapter.
     */
    private ArrayList<File> files;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        files = new ArrayList<>(10);
        adapter = new FileListAdapter(files);
        adapter.setItemClickListener(this);
        // The loader starts here, before onCreateView, so onLoadFinished must allow for views that
        // are not there yet.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        emptyView.setText(R.string.empty_companies);
        recyclerView.setAdapter(adapter);
        // The progress indicator stays visible until the first load finishes.
        progressView.setVisibility(View.VISIBLE);
        return view;
    }

    @Override
    public Loader<File[]> onCreateLoader(int id, Bundle args) {
        FileListLoader loader = new FileListLoader(getContext());
        // The parent of any database path is the database folder, so this is the folder that is
        // scanned for company files.
        loader.setDirectory(getContext().getDatabasePath("default.dat").getParentFile());
        loader.setFileFilter(new ExtensionFilter("dat"));
        loader.setComparator(SortOrder.FILE_COMPARATOR);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<File[]> loader, File[] result) {
        files.clear();
        // A null result leaves the list empty, which makes the empty view visible.
        if (result != null)
            Collections.addAll(files, result);
        adapter.notifyDataSetChanged();
        if (emptyView != null)
            emptyView.setVisibility(files.isEmpty() ? View.VISIBLE : View.INVISIBLE);
        if (progressView != null)
            progressView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onLoaderReset(Loader<File[]> loader) {
        files.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * Opens the tapped company's database and stores it as the one in use (ModulesFragment shows
     * its name); the drawer then follows the new database and its profile.
     */
    @Override
    public void onRowTouch(RecyclerView parent, RecyclerView.ViewHolder holder) {
        String fileName = adapter.getItem(holder.getAdapterPosition()).getName();
        AppDatabase database = AppDatabase.getInstance();
        // Choosing the company already in use only shows a notice.
        if (fileName.equals(database.getFileName())) {
            Snackbar.make(rootView, R.string.toast_company_already_selected, Snackbar.LENGTH_SHORT).show();
            return;
        }
        Context context = getContext();
        // If opening fails, the method returns before the stored choice or any view is updated.
        if (!database.openNamed(context, fileName))
            return;
        new PreferencesStore(context).setDatabase(fileName);
        database.notifyChanged();
        if (ModulesFragment.getInstance() != null)
            ModulesFragment.getInstance().reload();
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onRowIntercept(RecyclerView parent, RecyclerView.ViewHolder holder) {
        return false;
    }
}
