/*
 * Lists files in a RecyclerView, each row showing base name, size and modification time. The icon
 * background is tinted when the file's name matches the one AppDatabase reports as current. The
 * first onCreateViewHolder call builds the inflater, a locale-aware NumberFormatter and both
 * colors. Each new row gets clickHandler for both clicks and long clicks. onBindViewHolder sets
 * the cells with MultiTextView changes suspended, then picks the icon color.
 */
package app.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.io.FileNames;
import app.selection.ViewUtils;

import com.mayer.esale3.R;

import content.PreferencesStore;
import content.ThemeUtils;
import data.AppDatabase;
import app.util2.NumberFormatter;
import widget.MultiTextView;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;

public final class FileListAdapter extends RecyclerListAdapter<FileListAdapter.FileHolder>
{
  private ArrayList<File> files;
  private NumberFormatter formatter;
  private LayoutInflater inflater;
  private int defaultColor;
  private int activeColor;
  /**
   * The current file name is read from here on every bind, so the highlight only follows a change
   * once rows are rebound.
   */
  private AppDatabase settings;
  private DateFormat dateFormat;

  public static final class FileHolder extends RecyclerView.ViewHolder
  {
    public final MultiTextView text;
    public final ImageView icon;

    FileHolder (View view)
    {
      super(view);
      text = (MultiTextView) view.findViewById(R.id.text);
      icon = (ImageView) view.findViewById(R.id.icon1);
      // Disable cell 1
      text.setCellEnabled(false, 1);
    }
  }

  public FileListAdapter (ArrayList<File> files)
  {
    // Ids come from getItemId, which hashes each File.
    setHasStableIds(true);
    settings = AppDatabase.getInstance();
    dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    this.files = files;
  }

  @Override
  public File getItem (int position)
  {
    return files != null ? files.get(position) : null;
  }

  @Override
  public void onBindViewHolder (FileHolder holder, int position)
  {
    File file = files.get(position);
    String fileName = file.getName();
    // Only the name is compared, not the full path.
    boolean active = fileName.equals(settings.getFileName());

    // All cell updates happen between setSuspendChanges(true) and setSuspendChanges(false); any
    // new cell update belongs inside that pair.
    holder.text.setSuspendChanges(true);

    // Cell 0: name (none for the default file)
    holder.text.setCellText(!"default.dat".equals(fileName) ? FileNames.getBaseName(fileName) : null, 0);
    // Cell 2: size
    holder.text.setCellText(formatter.formatBytes(file.length()), 2);
    // Cell 3: date/time
    holder.text.setCellText(dateFormat.format(file.lastModified()), 3);
    holder.text.setSuspendChanges(false);

    // Highlight the file currently in use
    ViewUtils.setBackgroundColor(holder.icon, active ? activeColor : defaultColor);
  }

  @Override
  public FileHolder onCreateViewHolder (ViewGroup parent, int viewType)
  {
    if (inflater == null) {
      Context context = parent.getContext();
      inflater = LayoutInflater.from(context);
      formatter = new NumberFormatter(new PreferencesStore(context).getLocale());
      // Colors are resolved once with the first parent's context and reused for every row.
      defaultColor = ContextCompat.getColor(context, R.color.image_background);
      activeColor = ThemeUtils.resolveColor(context, R.attr.colorControlActivated, defaultColor);
    }
    View view = inflater.inflate(R.layout.listitem_company, parent, false);
    view.setOnClickListener(clickHandler);
    view.setOnLongClickListener(clickHandler);
    return new FileHolder(view);
  }

  @Override
  public int getItemCount ()
  {
    return files != null ? files.size() : 0;
  }

  @Override
  public long getItemId (int i)
  {
    File file = getItem(i);
    // The File's int hash code is widened to long; a null entry yields 0.
    return file != null ? file.hashCode() : 0L;
  }

}
