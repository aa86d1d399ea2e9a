/*
 * Adapts a database cursor to a RecyclerView list, filling a multi-cell text view from chosen
 * columns and an optional thumbnail from a photo path column. Column positions are resolved once
 * per cursor and reused on every bind, so the cursor, the column list and the cached indexes must
 * always be replaced together. Some columns are reserved: "_id" is required for stable ids, and
 * "_color", "_photo" and "_index" are optional and switch on text tinting, images and section
 * headers. Formatting helpers and the inflater are created lazily on the first view creation, and
 * a single selected id drives the selected state of the rows.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mayer.esale3.R;

import content.IntentFactory;
import content.PreferencesStore;

import graphics.ContextSignature;
import graphics.LastModifiedSignature;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

import widget.MultiTextView;
import widget.SectionProvider;

public final class CursorListAdapter extends RecyclerListAdapter<CursorListAdapter.CursorViewHolder> implements
        SectionProvider {

    /**
     * Shared cursor: binding, item ids and section lookup all move its position, so each of them
     * positions it before reading.
     */
    private Cursor cursor;
    private String[] columns;
    /**
     * Cursor column index for each entry of columns, in the same order; -1 where the name is null
     * or the cursor lacks that column. It is null whenever cursor is null.
     */
    private int[] columnIndexes;
    private int viewType;
    /**
     * Id of the highlighted row, or -1 for no selection.
     */
    private long selectedId;
    /**
     * Created in onCreateViewHolder; bindText relies on it, which works because RecyclerView
     * creates a holder before binding one.
     */
    private NumberFormat numberFormat;
    private LayoutInflater inflater;
    private boolean wrapText;

    /* nonvisual column indices */
    private int idColumn;
    /**
     * Index of the optional "_photo" column, or -1 when the cursor has none; the same -1 rule
     * applies to the two fields below.
     */
    private int photoColumn;
    private int colorColumn;
    private int indexColumn;

    /* images */
    private ContextSignature imageLoader;
    /**
     * Both drawables are loaded together on the first image bind, using that view's context.
     */
    private Drawable placeholderImage;
    private Drawable brokenImage;

    /* default text color */
    private ColorStateList defaultTextColor;

    /**
     * "_id" is looked up with getColumnIndexOrThrow, so a cursor without it fails here with
     * IllegalArgumentException, while the other reserved columns just become -1. A null cursor
     * leaves columnIndexes null until swapCursor supplies a cursor.
     */
    public CursorListAdapter(Cursor cursor, String[] columns, int type) {
        setHasStableIds(true);
        this.cursor = cursor;
        this.columns = columns;
        this.viewType = type;
        this.selectedId = -1;

        if (cursor != null) {
            idColumn = cursor.getColumnIndexOrThrow("_id");
            colorColumn = cursor.getColumnIndex("_color");
            photoColumn = cursor.getColumnIndex("_photo");
            indexColumn = cursor.getColumnIndex("_index");
            columnIndexes = mapColumnIndexes(cursor, columns);
        }
        else {
            idColumn = indexColumn = colorColumn = photoColumn = -1;
        }
    }

    /**
     * Example: columns {"name", null, "qty"} on a cursor with "name" at 1 and no "qty" column
     * gives {1, -1, -1}.
     */
    private static int[] mapColumnIndexes(Cursor cursor, String[] columns) {
        if (cursor == null) {
            throw new IllegalArgumentException("Cursor is null");
        }

        if (columns == null) {
            throw new IllegalArgumentException("Columns is null");
        }

        final int length = columns.length;
        final int[] indexes = new int[length];

        for (int i = 0; i < length; i++) {
            indexes[i] = (columns[i] != null) ? cursor.getColumnIndex(columns[i]) : -1;
        }

        return indexes;
    }

    /**
     * viewType 1 selects listitem_content2, 2 selects listitem_content3, and any other value falls
     * back to listitem_content1.
     */
    private int layoutResId() {
        final int resId;

        switch (viewType) {
            case 1: {
                resId = R.layout.listitem_content2;
                break;
            }

            case 2: {
                resId = R.layout.listitem_content3;
                break;
            }

            default: {
                resId = R.layout.listitem_content1;
                break;
            }
        }

        return resId;
    }

    /**
     * Returns null when the row sets no color, so the caller uses the default color. An integer
     * value is used as the color directly. A string is parsed by Color.parseColor, for example
     * "#FF0000". An empty string, an unparsable string or any other field type gives null.
     */
    private ColorStateList colorStateFor(Cursor cursor) {
        if (colorColumn == -1) {
            return null;
        }

        switch (cursor.getType(colorColumn)) {
            case Cursor.FIELD_TYPE_INTEGER: {
                return ColorStateList.valueOf(cursor.getInt(colorColumn));
            }

            case Cursor.FIELD_TYPE_STRING: {
                try {
                    final String textColor = cursor.getString(colorColumn);

                    if (textColor != null && textColor.length() > 0) {
                        return ColorStateList.valueOf(Color.parseColor(textColor));
                    }
                }
                catch (IllegalArgumentException e) {
                    // A malformed color string only logs the error and falls through to the null
                    // result, so one bad row cannot break binding.
                    e.printStackTrace();
                }
                break;
            }

            default: {
                return null;
            }
        }

        return null;
    }

    /**
     * The path in "_photo" is used only if that file exists now; otherwise null is given to Glide
     * together with the placeholder and broken-image drawables.
     */
    private void bindImage(CursorViewHolder holder, Cursor cursor) {
        if (holder == null) {
            return;
        }

        final ImageView imageView = holder.imageView;

        if (imageView == null) {
            return;
        }

        final Context context = imageView.getContext();

        // find image file
        File imageFile = null;

        if (cursor != null && photoColumn != -1) {
            final String fileName = cursor.getString(photoColumn);

            if (fileName != null) {
                imageFile = new File(fileName);
            }
        }

        // A stale path is dropped here so that the click handler, which reads holder.file, does
        // not get a missing file either.
        if (imageFile != null && !imageFile.exists()) {
            imageFile = null;
        }

        // keep reference for click listener
        holder.file = imageFile;

        // fallback drawables
        if (brokenImage == null) {
            brokenImage = android.support.v7.content.res.AppCompatResources.getDrawable(context, R.drawable.ic_image_broken);
            placeholderImage = android.support.v7.content.res.AppCompatResources.getDrawable(context, R.drawable.ic_image);
        }

        // set image
        com.bumptech.glide.Glide.with(context)
                .load(imageFile)
                .signature(imageLoader)
                .signature((imageFile != null) ? new LastModifiedSignature(imageFile.lastModified()) : com.bumptech.glide.signature.EmptySignature.obtain())
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESULT)
                .centerCrop()
                .error(brokenImage)
                .placeholder(placeholderImage)
                .into(holder.imageView);
    }

    /**
     * Cells beyond the mapped columns, or whose column is missing, are disabled rather than
     * blanked. Float columns go through numberFormat, which has grouping turned off and the
     * preference locale, so 1234.5 becomes "1234,5" in a locale that uses a decimal comma. Other
     * types are read as strings.
     */
    private void bindText(CursorViewHolder holder, Cursor cursor) {
        if (holder == null) {
            return;
        }

        final MultiTextView textView = holder.textView;

        if (textView == null) {
            return;
        }

        if (cursor == null) {
            textView.refreshCells();
            return;
        }

        final int textCount;

        // Cell updates are batched between the two setSuspendChanges calls; the second call at the
        // end ends the batch.
        textView.setSuspendChanges(true);
        textView.setWrapText(wrapText);

        textCount = textView.getTextCount();

        // enable all defined cells
        for (int i = 0; i < textCount; i++) {
            if (i < columnIndexes.length && columnIndexes[i] > -1) {
                if (cursor.getType(columnIndexes[i]) == Cursor.FIELD_TYPE_FLOAT) {
                    textView.setCellText(numberFormat.format(cursor.getDouble(columnIndexes[i])), i);
                }
                else {
                    textView.setCellText(cursor.getString(columnIndexes[i]), i);
                }

                textView.setCellEnabled(true, i);
            }
            else {
                textView.setCellEnabled(false, i);
            }
        }

        // color
        if (defaultTextColor == null) {
            // The color is captured from the first view bound, before any row color is applied, so
            // later rows tinted by "_color" can be reset to it when a row has no color.
            defaultTextColor = textView.getPrimaryTextColor();
        }

        final ColorStateList colorState = colorStateFor(cursor);

        textView.setTextColor((colorState) != null ? colorState : defaultTextColor);
        textView.setSuspendChanges(false);
    }

    /**
     * Unlike swapCursor, the replaced cursor is closed. Passing the current cursor closes nothing,
     * because swapCursor then returns null.
     */
    public void replaceCursor(Cursor newCursor) {
        final Cursor oldCursor;

        oldCursor = swapCursor(newCursor);

        if (oldCursor != null) {
            oldCursor.close();
        }
    }

    /**
     * Change Cursor and column info.
     *
     * @param newCursor   The new cursor.
     * @param newColumns  The new columns.
     */
    public void changeCursorAndColumns(Cursor newCursor, String[] newColumns, int viewType) {
        // The fields are set first because swapCursor maps the new cursor with this.columns. When
        // the cursor is unchanged, swapCursor returns early without remapping, so the indexes are
        // rebuilt here instead.
        this.columns = newColumns;
        this.viewType = viewType;
        if (newCursor != null && newCursor == cursor) {
            columnIndexes = mapColumnIndexes(newCursor, newColumns);
            notifyDataSetChanged();
        }
        replaceCursor(newCursor);
    }

    public long getSelectedId() {
        return selectedId;
    }

    /**
     * The -1 sentinel stands for no selection, so a row whose real id is -1 cannot be selected.
     */
    public boolean hasSelection() {
        return (selectedId != -1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBindViewHolder(CursorViewHolder holder, int position) {
        // The cursor is moved to the row before the text and image helpers read it, since neither
        // of them positions it.
        if (cursor != null) {
            cursor.moveToPosition(position);
        }

        bindText(holder, cursor);
        bindImage(holder, cursor);
    }

    @Override
    public void onBindViewHolder(CursorViewHolder holder, int position, List<Object> payloads) {
        // Selection is applied on every bind, including partial payload binds, so rows reflect
        // setSelectedId changes.
        holder.itemView.setSelected(selectedId != -1 && selectedId == holder.getItemId());
        super.onBindViewHolder(holder, position, payloads);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CursorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // One-time setup on the first call. Locale, number format and wrap preference are read
        // once, so later preference changes do not reach an existing adapter.
        if (inflater == null) {
            final Context context = parent.getContext();

            final PreferencesStore store = new PreferencesStore(context);

            this.inflater = LayoutInflater.from(context);
            this.numberFormat = DecimalFormat.getInstance(store.getLocale());
            this.numberFormat.setGroupingUsed(false);
            this.imageLoader = new ContextSignature(context);

            this.wrapText = store.isWrapTextMethod();
        }

        final View view;

        view = inflater.inflate(layoutResId(), parent, false);
        view.setOnClickListener(clickHandler);
        view.setOnLongClickListener(clickHandler);

        return new CursorViewHolder(view);
    }

    /**
     * Only works with stable ids, which the constructor turns on. Setting the same id again does
     * nothing; any change redraws every row.
     */
    public void setSelectedId(long id) {
        if (!hasStableIds()) {
            return;
        }

        if (selectedId == id) {
            return;
        }

        this.selectedId = id;
        notifyDataSetChanged();
    }

    /**
     * Returns the previous cursor without closing it. If the new cursor is the current one, null
     * is returned, so a caller that closes the result never closes the live cursor. A non-null
     * cursor with null columns fails in mapColumnIndexes.
     */
    public Cursor swapCursor(Cursor newCursor) {
        final Cursor oldCursor;

        // same cursor, don't do anything
        if (newCursor == cursor) {
            return null;
        }

        oldCursor = cursor;
        cursor = newCursor;

        if (newCursor != null) {
            idColumn = newCursor.getColumnIndexOrThrow("_id");
            colorColumn = newCursor.getColumnIndex("_color");
            photoColumn = newCursor.getColumnIndex("_photo");
            indexColumn = newCursor.getColumnIndex("_index");
            columnIndexes = mapColumnIndexes(newCursor, columns);
        }
        else {
            idColumn = indexColumn = colorColumn = photoColumn = -1;
            columnIndexes = null;
        }
        notifyDataSetChanged();

        return oldCursor;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getItemCount() {
        return (cursor != null) ? cursor.getCount() : 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getItemId(int position) {
        // Returns -1 when there is no cursor or the position is outside the cursor. As a side
        // effect the cursor is left on this row.
        return (cursor != null) && cursor.moveToPosition(position) ? cursor.getLong(idColumn) : -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getItemViewType(int position) {
        // Every row has the same type, so one layout serves the whole list.
        return viewType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getSectionForPosition(int position) {
        // Returns null when the cursor has no "_index" column or the position is out of range; a
        // null value in the column becomes "", so real rows always give a non-null section.
        if (indexColumn == -1 || cursor == null) {
            return null;
        }

        // The earlier position is restored afterwards because this lookup can run between the
        // cursor move and the reads of a bind.
        final int oldPosition = cursor.getPosition();

        if (!cursor.moveToPosition(position)) {
            return null;
        }

        final String sectionHeader = cursor.getString(indexColumn);
        cursor.moveToPosition(oldPosition);

        return (sectionHeader != null) ? sectionHeader : "";
    }

    /**
     * Both views are optional because they are looked up by id in whichever layout was inflated;
     * file is refreshed on every image bind.
     */
    public static final class CursorViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public final widget.MultiTextView textView;
        public final android.widget.ImageView imageView;
        public File file;

        CursorViewHolder(View itemView) {
            super(itemView);
            this.textView = (MultiTextView) itemView.findViewById(R.id.text);

            this.imageView = (ImageView) itemView.findViewById(R.id.image);

            if (this.imageView != null) {
                this.imageView.setOnClickListener(this);
            }
        }

        /**
         * Existence is checked again at click time, and the viewer is started only if an activity
         * can handle the intent.
         */
        private void openFile(Context context, File file) {
            if (file != null && file.exists()) {
                final Intent intent = IntentFactory.makeViewFileIntent(file, "image/*")
                        .addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

                if (IntentFactory.canResolve(context, intent)) {
                    context.startActivity(intent);
                }
            }
        }

        @Override
        public void onClick(View v) {
            // Only the image view has this holder as its listener; clicks on the row itself go to
            // the adapter's clickHandler.
            switch (v.getId()) {
                case R.id.image:
                    openFile(v.getContext(), file);
                    break;
            }
        }

    }
}
