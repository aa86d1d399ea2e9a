/*
 * Lays out plain-text reports for a printer and records the same text for a PDF copy; subclasses
 * implement printBody using the line, aligned-text, divider and column helpers here. printDocument
 * validates its arguments, switches resources to the printing locale, opens the encoding writer
 * and the PdfTextWriter recorder, resets the counters and calls printBody. charScale,
 * linePosition, lineIndex and pageIndex are shared state that writeText, newLine and
 * writePageFooter keep in step with what has been printed. setSettings must be called before
 * printing.
 */
package print.report;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import app.text.StringUtils;

import com.mayer.esale3.R;

import content.ConfigurationUtil;

import encoding.Charsets;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import print.Printable;
import print.PrinterSettings;
import print.PrinterCommand;

import app.util2.LocaleUtils;

public abstract class DocumentPrinter {

	/**
	 * One table column: a width in characters and the alignment for its cells; both fields stay
	 * mutable.
	 */
	protected static final class Column {

		public int width;
		public Alignment alignment;

		public Column(int width, Alignment alignment) {
			this.width = width;
			this.alignment = alignment;
		}
	}

	/**
	 * Column widths are in characters of the current settings.pageWidth. A separator between
	 * columns adds one character more.
	 */
	protected static final class ColumnList extends ArrayList<Column> {
		public ColumnList(int size) {
			super(size);
		}
		
		public void addColumn(int width, Alignment alignment) {
			add(new Column(width, alignment));
		}

		public void add(int width, Alignment alignment) {
			addColumn(width, alignment);
		}
		
		/**
		 * Copies the widths into new Column objects, all centred, so a caller can change a header
		 * alignment without touching the data columns.
		 */
		public ColumnList toHeader() {
			ColumnList copy = new ColumnList(size());
			for (Column column: this) {
				copy.addColumn(column.width, Alignment.CENTER);
			}
			return copy;
		}
	}

	protected enum Alignment {
		LEFT, CENTER, RIGHT;
	}

	private Context context;
	private Resources resources;
	protected PrinterSettings settings;
	protected PrinterSettings pageState;
	private EncodingWriter out;
	private PdfTextWriter recorder;
	private String footer;
	
	/**
	 * Columns taken by one character: 1 normally, 0.6 condensed, 2 wide (1 on PCL or PJL models).
	 */
	protected double charScale;
	protected int lineIndex;
	protected int pageIndex;
	protected double linePosition;
	protected boolean widePaper;

	DocumentPrinter(Context context) {
		this.context = context;
		resources = context.getResources();
	}

	/**
	 * Changes the caller's settings object in place, so passing the same object twice sees 80 the
	 * second time and leaves widePaper false.
	 */
	public void setSettings(PrinterSettings settings) {
		this.settings = settings;
		// A 132 column layout is printed with an 80 column line width
		if (settings.pageWidth == 132) {
			settings.pageWidth = 80;
			widePaper = true;
		} else {
			widePaper = false;
		}
		pageState = new PrinterSettings();
	}

	protected String formatText(String string, Alignment alignment) {
		return alignToWidth(string, alignment, settings.pageWidth);
	}

	/**
	 * maxWidth becomes a character count by dividing by charScale and truncating, so 48 columns
	 * hold 24 wide characters and 80 hold 133 condensed ones. A null alignment returns the string
	 * unchanged, and longer text is cut, not wrapped.
	 */
	protected String alignToWidth(String string, Alignment alignment, int maxWidth) {
		if (maxWidth < 1) {
			throw new IllegalArgumentException("MaxWidth must be greater then or equal to 1");
		}
		if (alignment == null) {
			return string;
		}
		maxWidth /= charScale;
		if (string == null) {
			return StringUtils.leftPad(" ", maxWidth);
		}
		int strLen = string.length();
		if (strLen > maxWidth) {
			return string.substring(0, maxWidth);
		}
		switch (alignment) {
		case CENTER:
			// The left pad target is the text plus half the free space, rounded down: "AB" in 7
			// characters is padded to 4, then to 7.
			string = StringUtils.leftPad(string, strLen + (maxWidth - strLen) / 2);
			return StringUtils.rightPad(string, maxWidth);
		case RIGHT:
			return StringUtils.leftPad(string, maxWidth);
		default:
			return StringUtils.rightPad(string, maxWidth);
		}
	}

	/**
	 * Measures text as length times charScale against the space left on the line. Text that does
	 * not fit is split: the characters that fit end the line through newLine and the rest is
	 * written recursively, so with pageWidth 48, linePosition 40 and 12 characters at scale 1, 8
	 * finish this line and 4 start the next. A trailing CRLF is left to newLine so the counters
	 * advance.
	 */
	protected void writeText(String text) throws IOException {
		if (TextUtils.isEmpty(text)) {
			return;
		}
		double spaceLeft = settings.pageWidth - linePosition;
		double length = text.length();
		if (text.endsWith("\r\n")) {
			length -= 2;
		}
		length *= charScale;
		if (length <= spaceLeft) {
			if (text.endsWith("\r\n")) {
				out.write(text, 0, text.length() - 2);
				recorder.writeTextRange(text, 0, text.length() - 2);
				newLine();
			} else {
				out.write(text);
				recorder.writeText(text);
				linePosition += length;
			}
		} else {
			int fit = (int) (spaceLeft / charScale);
			out.write(text.substring(0, fit));
			recorder.writeText(text.substring(0, fit));
			newLine();
			// Continue the rest of the text on the next line
			writeText(text.substring(fit));
		}
	}

	/**
	 * The style goes on before formatText so widths use its charScale; a trailing CRLF is removed
	 * before padding, so it takes no width, then added back to end the line.
	 */
	protected void writeAligned(String text, Alignment alignment, PrinterCommand style) throws IOException {
		if (style != null) {
			applyStyle(style);
		}
		if (text != null && text.endsWith("\r\n")) {
			String line = formatText(text.substring(0, text.length() - 2), alignment);
			writeText(line + "\r\n");
		} else {
			writeText(formatText(text, alignment));
		}
		if (style != null) {
			applyStyle(style.getInverse());
		}
	}

	protected void writeRepeated(char what, int howMuch) throws IOException {
		char[] buffer = new char[howMuch];
		for (int i = 0; i < howMuch; i++) {
			buffer[i] = what;
		}
		writeText(new String(buffer));
	}

	/**
	 * Sends each command twice: a one-character marker to the recorder, shared by CTRL_INIT and
	 * CTRL_DEINIT and 0 for unlisted commands, and the bytes from settings.commands raw to the
	 * printer file, skipping charset encoding; a command without bytes reaches only the recorder.
	 */
	protected void writeControlCode(PrinterCommand style) throws IOException {
		if (style == null) {
			return;
		}
		char ctrl = 0;
		switch (style) {
		case CTRL_INIT:
		case CTRL_DEINIT:
			ctrl = 0x01; break;
		case INTERLINE_SINGLE:
			ctrl = 0x02; break;
		case INTERLINE_DOUBLE:
			ctrl = 0x03; break;
		case STYLE_BOLD:
			ctrl = 0x04; break;
		case STYLE_BOLD_END:
			ctrl = 0x05; break;
		case STYLE_CONDENSED:
			ctrl = 0x06; break;
		case STYLE_CONDENSED_END:
			ctrl = 0x07; break;
		case STYLE_WIDE:
			ctrl = 0x08; break;
		case STYLE_WIDE_END:
			ctrl = 0x09; break;
		default:
			break;
		}
		recorder.writeChars(new char[] {ctrl});
		if (settings == null) {
			return;
		}
		HashMap<PrinterCommand, byte[]> map = settings.commands;
		if (map != null) {
			byte[] command = map.get(style);
			if (command != null && command.length != 0) {
				out.writeBytes(command);
			}
		}
	}

	/**
	 * When pageHeight is positive it is the page length in lines. Blank lines are added up to pageHeight -
	 * 3, and the three-line footer then fills and ends the page. Without pageHeight, a dashed rule and
	 * pageFeed blank lines separate the sections instead.
	 */
	protected void writeSectionBreak() throws IOException {
		int numLines = settings.pageHeight;
		if (numLines > 0) {
			if (linePosition == 0 && lineIndex == 0 && pageIndex > 0) {
				// A page was just finished, nothing left to feed
				return;
			}
			for (int i = lineIndex; i < numLines - 3; i++) {
				out.write("\r\n");
				recorder.writeText("\r\n");
			}
			writePageFooter(true);
		} else {
			out.write("\r\n");
			recorder.writeText("\r\n");
			for (int column = 0; column < settings.pageWidth; column++) {
				out.write(column % 2 == 0 ? '-' : ' ');
				recorder.writeText(column % 2 == 0 ? "-" : " ");
			}
			out.write("\r\n");
			recorder.writeText("\r\n");
			out.write("\r\n");
			recorder.writeText("\r\n");
			for (int i = 0; i < settings.pageFeed; i++) {
				out.write("\r\n");
				recorder.writeText("\r\n");
			}
		}
	}

	protected void finishPage() throws IOException {
		writePageFooter(false);
	}

	/**
	 * Writes the three reserved lines straight to both outputs, bypassing newLine so it cannot
	 * recurse: a blank line, a dashed rule and the 1-based page label. The printer file gets CR
	 * and form feed; the recorder gets a form feed only at ordinary page ends.
	 */
	protected void writePageFooter(boolean sectionBreak) throws IOException {
		if (settings.pageHeight < 1) {
			return;
		}
		out.write("\r\n");
		recorder.writeText("\r\n");
		boolean resetStyle = false;
		// At pageWidth 132 the footer is printed 80 wide without condensed mode; afterwards both
		// are restored and charScale is forced to 1 over applyStyle's 0.6, so each character
		// counts as one of the 132 columns.
		if (settings.pageWidth == 132) {
			resetStyle = true;
			applyStyle(PrinterCommand.STYLE_CONDENSED_END);
			settings.pageWidth = 80;
		}
		for (int column = 0; column < settings.pageWidth; column++) {
			out.write('-');
			recorder.writeText("-");
		}
		out.write("\r\n");
		recorder.writeText("\r\n");
		// Write the page number right aligned
		int maxWidth = settings.pageWidth;
		if (footer != null) {
			out.write(footer);
			recorder.writeText(footer);
			maxWidth -= footer.length();
		}
		String label = resources.getString(R.string.print_page_no, pageIndex + 1);
		out.write(StringUtils.leftPad(label, maxWidth));
		recorder.writeText(StringUtils.leftPad(label, maxWidth));
		out.write("\r\f");
		if (!sectionBreak) {
			// Do not add extra page break for section breaks
			recorder.writeText("\f");
		}
		if (resetStyle) {
			settings.pageWidth = 132;
			applyStyle(PrinterCommand.STYLE_CONDENSED);
			charScale = 1;
		}
		pageIndex++;
		lineIndex = 0;
		linePosition = 0;
	}
	
	protected void writeDivider() throws IOException {
		writeDivider(settings.pageWidth);
	}

	protected void writeDivider(int width) throws IOException {
		writeRepeated('-', width);
		newLine();
	}

	/**
	 * Three lines are kept free at the bottom of each page for the footer, so the page ends at
	 * pageHeight - 3 lines.
	 */
	protected void newLine() throws IOException {
		out.write("\r\n");
		recorder.writeText("\r\n");
		linePosition = 0;
		// The pre-increment compares the new count: on a 66-line page the 63rd line ending calls
		// finishPage.
		if (settings.pageHeight > 0 && ++lineIndex == settings.pageHeight - 3) {
			finishPage();
		}
	}

	protected void writeLine(String string) throws IOException {
		writeStyledLine(string, null, null);
	}

	protected void writeLine(String string, Alignment alignment) throws IOException {
		writeStyledLine(string, alignment, null);
	}

	protected void writeStyledLine(String string, Alignment alignment, PrinterCommand style) throws IOException {
		writeAligned(string, alignment, style);
		newLine();
	}

	/**
	 * Ignores null and control commands; otherwise sends the command, then updates charScale so
	 * later measuring matches the printed size. Other styles, such as bold, leave the scale
	 * unchanged.
	 */
	protected void applyStyle(PrinterCommand style) throws IOException {
		if (style == null || style.isControlCommand()) {
			return;
		}
		writeControlCode(style);
		switch (style) {
		case STYLE_CONDENSED:
			charScale = 0.6;
			break;
		case STYLE_CONDENSED_END:
		case STYLE_WIDE_END:
			charScale = 1;
			break;
		case STYLE_WIDE:
			switch (settings.model) {
				case PCL_BASED:
				case PJL_BASED:
					charScale = 1;
					break;
				default:
					charScale = 2;
					break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Prints a row, wrapping overlong cells onto further lines. Each pass writes every column with
	 * separators between them; a cell longer than its width is cut at the last space within the
	 * width, or hard at the width, and the leftover goes back into data[i], while written cells
	 * become null and print blank later. It recurses with the same changed array until nothing
	 * overflows, then adds the configured LINE or EMPTY separator once.
	 */
	protected void writeColumns(ColumnList columns, String separator, boolean separateNextLine, String... data) throws IOException {
		int numColumns = data != null ? data.length : 0;
		int nextLineRequired = 0;
		int count = columns.size();
		if (data != null) {
			for (int i = 0; i < count; i++) {
				Column column = columns.get(i);
				if (i < numColumns) {
					String cell = data[i];
					if (cell != null) {
						cell = cell.trim();
					}
					if (cell != null && cell.length() > column.width) {
						// Data does not fit, so
						// write what will fit, also keeping whole words if possible
						int brokenAt;
						// lastIndexOf searches back from index width: "Total net sales" in 11
						// columns breaks at index 9, printing "Total net" and keeping "sales".
						if ((brokenAt = cell.lastIndexOf(' ', column.width)) != -1) {
							String part = cell.substring(0, brokenAt);
							writeText(alignToWidth(part, column.alignment, column.width));
							data[i] = cell.substring(brokenAt + 1);
						}
						else {
							writeText(cell.substring(0, column.width));
							data[i] = cell.substring(column.width);
						}
						// and that something else will be printed on the next line too
						nextLineRequired++;
					} else {
						// Whole content fits in the column
						String toWrite = alignToWidth(cell, column.alignment, column.width);
						writeText(toWrite);
						data[i] = null;
					}
				} else {
					// No data for this column
					writeRepeated(' ', column.width);
				}
				if (i != count - 1) {
					writeText(separator);
				}
			}
		} else {
			for (int i = 0; i < count; i++) {
				Column column = columns.get(i);
				writeRepeated(' ', column.width);
				if (i != count - 1) {
					writeText(separator);
				}
			}
		}
		newLine();
		if (nextLineRequired != 0) {
			writeColumns(columns, separator, separateNextLine, data);
		} else {
			if (separateNextLine && settings.separator != null) {
				switch (settings.separator) {
					case LINE:
						writeDivider();
						break;
					case EMPTY:
						newLine();
						break;
					default:
						break;
				}
			}
		}
	}

	protected void writeRow(ColumnList columns, boolean separateNextLine, String... cellData) throws IOException {
		writeColumns(columns, "|", separateNextLine, cellData);
	}

	protected void writeRow(ColumnList columns, String... cellData) throws IOException {
		writeColumns(columns, "|", false, cellData);
	}

	/**
	 * copyFile receives the recorder's PDF and file the encoded printer output. When the printing
	 * locale differs, resources come from a configuration context for it during printBody; finally
	 * restores them, closes the writer and releases the recorder even when printing throws.
	 */
	public final void printDocument(Printable data, File file, File copyFile) throws IOException {
		if (copyFile == null) {
			throw new IllegalArgumentException("Pdf is null");
		}
		if (file == null) {
			throw new IllegalArgumentException("File is null");
		}
		if (settings == null) {
			throw new IllegalStateException("Preferences were not set");
		}
		Resources originalResources = resources;
		Locale oldLocale = LocaleUtils.getLocale(originalResources);
		Locale newLocale = getLocale();
		boolean localesMatch = oldLocale.equals(newLocale);
		try {
			if (!localesMatch) {
				Configuration originalConfig = resources.getConfiguration();
				Configuration config = new Configuration(originalConfig);
				ConfigurationUtil.setConfigurationLocale(config, newLocale);
				resources = context.createConfigurationContext(config).getResources();
			}
			// settings.charset is used as the charset name. If it is null, Charsets.DEFAULT is
			// used.
			String charset = settings.charset;
			if (charset == null) {
				charset = Charsets.DEFAULT.name();
			}
			out = new EncodingWriter(new FileOutputStream(file), charset);
			recorder = new PdfTextWriter();
			lineIndex = 0;
			pageIndex = 0;
			charScale = 1;
			linePosition = 0f;
			printBody(data);
			out.flush();
			recorder.save(copyFile);
		} finally {
			if (!localesMatch) {
				resources = originalResources;
			}
			if (out != null) {
				out.close();
				recorder.release();
				out = null;
				recorder = null;
			}
		}
	}

	protected abstract void printBody(Printable data) throws IOException;

	/**
	 * Uses settings.language, falling back to the default for null or ROOT; a locale without a
	 * country gets one from LocaleUtils.countryForLanguage.
	 */
	protected Locale getLocale() {
		if (settings == null) {
			return Locale.getDefault();
		}
		Locale selected = settings.language;
		if (selected == null || Locale.ROOT.equals(selected)) {
			selected = Locale.getDefault();
		}
		if (selected.getCountry() == null || selected.getCountry().isEmpty()) {
			return new Locale(selected.getLanguage(), LocaleUtils.countryForLanguage(selected.getLanguage()));
		}
		return selected;
	}

	protected Resources getResources2() {
		return resources;
	}

	protected String getString(int id) {
		return resources.getString(id);
	}

	protected String getFormattedString(int id, Object... args) {
		return resources.getString(id, args);
	}

	public void setFooter(String footer) {
		this.footer = footer;
	}

}
