/*
 * Lists files with a name, a size, a modification time and an icon tinted by file type. The file
 * type comes from FileUtils.getMimeType; two separate lookups turn it into an icon resource and a
 * background color resource, and broad prefixes such as "text/" are tested before exact types. The
 * size formatter and the inflater are built on the first view creation; the date format is built
 * in the constructor.
 */
package app.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mayer.esale3.R;

import app.io.FileUtils;
import content.PreferencesStore;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;

import app.util2.NumberFormatter;
import widget.MultiTextView;

public final class FileListAdapter2 extends RecyclerListAdapter<FileListAdapter2.FileViewHolder> {

    private LayoutInflater inflater;
    private ArrayList<File> files;
    private DateFormat dateFormat;
    /**
     * Uses the preference locale, whereas dateFormat uses the system default locale.
     */
    private NumberFormatter sizeFormatter;

    public FileListAdapter2(ArrayList<File> files) {
        setHasStableIds(true);
        this.files = files;
        this.dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    }

    /**
     * Example: "application/pdf" gives the red color and "audio/mpeg" the orange one. Unknown
     * types, null and every "image/" type get image_background, since images have no case of their
     * own here. Of the spreadsheet, presentation and word-processing types, only the plain and
     * Open XML variants are colored; macro-enabled variants fall to the default color.
     */
    private int colorForMime(String mimeType) {
        final int colorResId;

        if (mimeType == null) {
            colorResId = R.color.image_background;
        }
        else {
            if (mimeType.startsWith("text/")) {
                colorResId = R.color.google_blue_grey;
            }
            else if (mimeType.startsWith("audio/")) {
                colorResId = R.color.google_orange;
            }
            else if (mimeType.startsWith("video/")) {
                colorResId = R.color.google_red;
            }
            else {
                switch (mimeType) {
                    case "application/pdf":
                        colorResId = R.color.google_red;
                        break;

                    case "application/vnd.ms-excel":
                    case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet":
                    case "application/vnd.openxmlformats-officedocument.spreadsheetml.template":
                        colorResId = R.color.google_green;
                        break;

                    case "application/vnd.ms-powerpoint":
                    case "application/vnd.openxmlformats-officedocument.presentationml.template":
                    case "application/vnd.openxmlformats-officedocument.presentationml.presentation":
                    case "application/vnd.openxmlformats-officedocument.presentationml.slideshow":
                        colorResId = R.color.google_yellow;
                        break;

                    case "application/msword":
                    case "application/vnd.openxmlformats-officedocument.wordprocessingml.template":
                    case "application/vnd.openxmlformats-officedocument.wordprocessingml.document":
                        colorResId = R.color.google_blue;
                        break;

                    default:
                        colorResId = R.color.image_background;
                }
            }
        }

        return colorResId;
    }

    /**
     * Mirrors colorForMime but also has an "image/" branch and lists the macro-enabled variants,
     * so such a file can get a specific icon on the default background color.
     */
    private int iconForMime(String mimeType) {
        final int iconResId;

        if (mimeType == null) {
            iconResId = R.drawable.ic_file;
        }
        else {
            if (mimeType.startsWith("text/")) {
                iconResId = R.drawable.ic_file_document;
            }
            else if (mimeType.startsWith("image/")) {
                iconResId = R.drawable.ic_file_image;
            }
            else if (mimeType.startsWith("audio/")) {
                iconResId = R.drawable.ic_file_music;
            }
            else if (mimeType.startsWith("video/")) {
                iconResId = R.drawable.ic_file_video;
            }
            else {
                // Exact matches apply only once the prefix tests have failed; string switches
                // compare case-sensitively, so "Application/PDF" gets the generic icon.
                switch (mimeType) {
                    case "application/pdf":
                        iconResId = R.drawable.ic_file_pdf;
                        break;

                    case "application/vnd.ms-excel":
                    case "application/vnd.ms-excel.addin.macroEnabled.12":
                    case "application/vnd.ms-excel.sheet.macroEnabled.12":
                    case "application/vnd.ms-excel.sheet.binary.macroEnabled.12":
                    case "application/vnd.ms-excel.template.macroEnabled.12":
                    case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet":
                    case "application/vnd.openxmlformats-officedocument.spreadsheetml.template":
                        iconResId = R.drawable.ic_file_excel;
                        break;

                    case "application/vnd.ms-powerpoint":
                    case "application/vnd.ms-powerpoint.addin.macroEnabled.12":
                    case "application/vnd.ms-powerpoint.template.macroEnabled.12":
                    case "application/vnd.ms-powerpoint.presentation.macroEnabled.12":
                    case "application/vnd.ms-powerpoint.slideshow.macroEnabled.12":
                    case "application/vnd.openxmlformats-officedocument.presentationml.template":
                    case "application/vnd.openxmlformats-officedocument.presentationml.presentation":
                    case "application/vnd.openxmlformats-officedocument.presentationml.slideshow":
                        iconResId = R.drawable.ic_file_powerpoint;
                        break;

                    case "application/msword":
                    case "application/vnd.ms-word.document.macroEnabled.12":
                    case "application/vnd.ms-word.template.macroEnabled.12":
                    case "application/vnd.openxmlformats-officedocument.wordprocessingml.document":
                    case "application/vnd.openxmlformats-officedocument.wordprocessingml.template":
                        iconResId = R.drawable.ic_file_word;
                        break;

                    default:
                        iconResId = R.drawable.ic_file;
                }
            }
        }

        return iconResId;
    }

    @Override
    public File getItem(int position) {
        return (files != null) ? files.get(position) : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBindViewHolder(FileViewHolder holder, int position) {
        // Cell 0 holds the name, cell 2 the size and cell 3 the date; cell 1 is disabled once,
        // when the holder is created.
        final File file = files.get(position);
        // A single type lookup feeds both the icon and the background color.
        final String mimeType = FileUtils.getMimeType(file);

        holder.textView.setSuspendChanges(true);
        holder.textView.setCellText(file.getName(), 0);
        holder.textView.setCellText(sizeFormatter.formatBytes(file.length()), 2);
        holder.textView.setCellText(dateFormat.format(file.lastModified()), 3);
        holder.textView.setSuspendChanges(false);
        holder.iconView.setImageResource(iconForMime(mimeType));
        holder.iconView.setBackgroundColor(ContextCompat.getColor(holder.iconView.getContext(),
                colorForMime(mimeType)));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The number formatter is created here, together with the inflater, and then shared by
        // every bind.
        if (inflater == null) {
            final Context context = parent.getContext();

            inflater = LayoutInflater.from(context);
            sizeFormatter = new NumberFormatter((new PreferencesStore(context)).getLocale());
        }

        final View view = inflater.inflate(R.layout.listitem_file, parent, false);
        view.setOnClickListener(clickHandler);
        view.setOnLongClickListener(clickHandler);

        return new FileViewHolder(view);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getItemCount() {
        return (files != null) ? files.size() : 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getItemId(int position) {
        // File.hashCode follows the path, so the same path keeps its id when the list is rebuilt;
        // a missing item gives 0.
        final File file = getItem(position);

        return (file != null) ? file.hashCode() : 0;
    }

    public static final class FileViewHolder extends RecyclerView.ViewHolder {

        public final android.widget.ImageView iconView;
        public final widget.MultiTextView textView;

        FileViewHolder(View itemView) {
            super(itemView);
            this.textView = (MultiTextView) itemView.findViewById(R.id.text);
            this.iconView = (ImageView) itemView.findViewById(R.id.icon1);

            this.textView.setCellEnabled(false, 1);
        }
    }
}
