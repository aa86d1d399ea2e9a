/*
 * Loads a Cursor from the relation named by the table name plus _list. It builds one SQL SELECT
 * from the column mapping, the color column, the photo source, the join clause and the filter
 * conditions. It reloads when the database reports a change to that table, or when the directory
 * path taken from the row source changes. Setters only store query parts, and loadInBackground
 * combines them through buildWhereClauses and buildQuery and runs the result with the selection
 * arguments. isContentChanged registers the database and directory listeners, and shouldAbandon
 * removes them. setColumnMapping must be called before any load, because both builders read
 * columnMapping without a null check.
 */
package content;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import data.AppDatabase;
import data.RowSource;
import data.SqlCondition;
import data.TableQuery;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Lädt eine Tabelle aus der Datenbank.
 */
public final class TableCursorLoader extends ResultLoader<Cursor> implements AppDatabase.ChangeListener {
    private AppDatabase database = AppDatabase.getInstance();
    /**
     * Shared by buildWhereClauses and buildQuery. Each one resets it, so its text must be read out
     * with toString before the next use.
     */
    private StringBuilder queryBuilder;

    private PathObserver observer; // Überwacht Änderungen an der Photoquelle
    /**
     * True once colorColumn has been checked against the table for its current value.
     * setColorColumn clears it.
     */
    private boolean colorChecked;

    private String columnList;
    /**
     * Zusatzbedingungen der Abfrage.
     */
    private ArrayList<String> extraSelections;
    /**
     * Abfragetext für Schnellsuche festlegen.
     */
    private String filterText;
    /**
     * Zeiger auf Vorlage der Spaltenliste
     */
    private TableQuery columnMapping;
    /**
     * Tabellenverbindungen für Erstellung der Abfrage festlegen.
     */
    private String joinClause;
    /**
     * Suchbedingungen setzen
     */
    private SqlCondition searchTerms;
    /**
     * Photoquelle der Tabelle
     */
    private RowSource tableSchema;
    /**
     * Formatmuster der Suchbedingung für eine Spalte
     */
    private String searchPattern;
    /**
     * Spaltennamen für Farbzeilenhervorhebung setzen
     */
    private String colorColumn;
    /**
     * The values of the "?" in the extra selections, in their order.
     */
    private String[] selectionArgs;


    /**
     * Exists only while loadInBackground is running a query. It is read and written under this
     * object's lock, so cancelLoadInBackground sees either a live signal or null.
     */
    private android.support.v4.os.CancellationSignal cancellationSignal;

    public TableCursorLoader(Context context) {
        super(context);
        // Opens the default database at construction. Loads return a null cursor while it is not
        // open.
        database.openDefault(context);
        queryBuilder = new StringBuilder(700);
    }

    /**
     * Collects conditions in this order: extra selections, the search terms, then one quick-search
     * group. For each filter column, the column and the escaped text are formatted into
     * searchPattern with the column as the first argument, and the result is wrapped in
     * parentheses. These pieces are joined by OR into a single condition, so columns name and city
     * give (P(name)) OR (P(city)).
     */
    private ArrayList<String> buildWhereClauses(CharSequence query) {
        ArrayList<String> conditions = new ArrayList<>(6);
        // Zusatzbedingungen einbeziehen
        if (extraSelections != null) {
            conditions.addAll(extraSelections);
        }
        // Suchbedingungen einbeziehen
        if (searchTerms != null) {
            conditions.add(searchTerms.toSql());
        }
        // Musterbedingungen für die Schnellsuche erzeugen
        if (!TextUtils.isEmpty(query)) {
            // Bildet die Abfragebedingungen aus der Liste der Suchspalten
            if (columnMapping.filterColumns != null && columnMapping.filterColumns.length > 0) {
                // This part is skipped when the text is empty or the mapping has no filter
                // columns. The text is escaped before it is formatted into the SQL.
                String sqlString = SqlCondition.escapeSql(query);
                queryBuilder.setLength(0);
                for (String column : columnMapping.filterColumns) {
                    if (queryBuilder.length() > 0) {
                        queryBuilder.append(" OR ");
                    }
                    queryBuilder.append('(').append(String.format(searchPattern, column, sqlString)).append(')');
                }
                conditions.add(queryBuilder.toString());
            }
        }
        return conditions;
    }

    /**
     * Puts the alias columns _color, _photo and _index in front of the mapped projection, then
     * selects from the _list relation with the optional join. Conditions are each wrapped in
     * parentheses and joined by AND, so [A, B] gives WHERE (A) AND (B). Rows are sorted by the
     * sort column with localized collation, or by _id when there is no sort column.
     */
    private String buildQuery(ArrayList<String> conditions) {
        queryBuilder.setLength(0);
        queryBuilder.append("SELECT ");
        // Farbe der Listenelementhintergrundzeile
        if (colorColumn != null && !colorChecked) {
            // The color column is checked once for each value. If checkColumn rejects it, it is
            // cleared, so later queries leave out _color without checking again.
            if (!database.checkColumn(columnMapping.tableName + "_list", colorColumn, joinClause)) {
                colorColumn = null;
            }
            colorChecked = true;
        }
        if (!TextUtils.isEmpty(colorColumn)) {
            queryBuilder.append('(').append(colorColumn).append(") AS _color, ");
        }
        // Sonderfall: Photoquelle
        if (tableSchema != null) {
            queryBuilder.append(tableSchema.getName()).append(" AS _photo, ");
        }
        if (!TextUtils.isEmpty(columnMapping.sortColumn)) {
            queryBuilder.append(columnMapping.sortColumn).append(" AS _index, ");
        }
        // Anzuzeigende Spalten hinzufügen
        queryBuilder.append(columnList);
        // Tabelle angeben
        queryBuilder.append(" FROM ").append(columnMapping.tableName).append("_list");
        // Tabellenverbindungen
        if (joinClause != null) {
            queryBuilder.append(joinClause);
        }
        // Bedingungen
        if (conditions != null && !conditions.isEmpty()) {
            queryBuilder.append(" WHERE ");
            Iterator<String> iterator = conditions.iterator();
            while (iterator.hasNext()) {
                queryBuilder.append('(').append(iterator.next()).append(')');
                if (iterator.hasNext()) {
                    queryBuilder.append(" AND ");
                }
            }
        }
        // Sortierung anhängen
        if (!TextUtils.isEmpty(columnMapping.sortColumn)) {
            // A sortDirection of 0 sorts ascending, and any other value sorts descending.
            queryBuilder.append(" ORDER BY ").append(columnMapping.sortColumn)
                    .append(" COLLATE LOCALIZED ").append(columnMapping.sortDirection == 0 ? "ASC" : "DESC");
        } else {
            queryBuilder.append(" ORDER BY _id");
        }
        return queryBuilder.toString();
    }

    @Override
    public void cancelLoadInBackground() {
        super.cancelLoadInBackground();
        synchronized (this) {
            // Cancels the query that is running. When no load is in progress the signal is null,
            // and only the base cancel applies.
            if (cancellationSignal != null) {
                cancellationSignal.cancel();
            }
        }
    }

    /**
     * Registriert die Beobachter des Quellverzeichnisses und der Datenbank.
     */
    @Override
    protected boolean isContentChanged() {
        super.isContentChanged();
        // Quellverzeichnis beobachten
        if (observer == null && tableSchema != null) {
            // The string returned by getSql is the directory path that gets watched. A null path
            // leaves the loader without a file observer.
            String path = tableSchema.getSql();
            if (path != null) {
                observer = new PathObserver(this, path);
                observer.startWatching();
            }
        }
        // Tabelle beobachten
        database.addObserver(this);
        return true;
    }

    @Override
    protected boolean shouldAbandon() {
        super.shouldAbandon();
        // Quellverzeichnis
        if (observer != null) {
            observer.stopWatching();
            observer = null;
        }
        // Tabelle
        database.removeObserver(this);
        return true;
    }

    @Override
    public void releaseResult(Cursor data) {
        // A cursor is closed only if it is still open, so releasing it a second time has no
        // effect.
        if (data != null && !data.isClosed()) {
            data.close();
        }
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public Cursor loadInBackground() {
        // Sofortige Rückgabe bei Abbruch
        synchronized (this) {
            if (isLoadInBackgroundCanceled()) {
                // Throwing here rather than returning null keeps a cancelled load from reaching
                // the query; the signal is created inside the same lock that cancelLoadInBackground uses, so
                // a cancel either sees it or the check above catches it.
                throw new android.support.v4.os.OperationCanceledException();
            }
            cancellationSignal = new android.support.v4.os.CancellationSignal();
        }
        // The where list is built completely before buildQuery runs, because both reuse
        // queryBuilder.
        ArrayList<String> wheres = buildWhereClauses(filterText);
        String query = buildQuery(wheres);
        Cursor cursor = null;
        try {
            if (database.isOpen()) {
                // selectionArgs fill the ? placeholders of the final SQL in the order they appear.
                // The query gets the current signal so that a cancel can stop it.
                cursor = database.rawQuery(query, cancellationSignal, selectionArgs);
                // getCount is called inside the try. Any work it triggers therefore runs on the
                // loader thread, and any failure it raises closes the cursor.
                cursor.getCount();
            }
            // The result is null when the database is not open.
            return cursor;
        } catch (RuntimeException e) {
            if (cursor != null) {
                cursor.close();
            }
            // The cursor is closed before rethrowing, so a failed or cancelled query does not
            // leave a cursor open. The cancel exception is also a RuntimeException.
            throw e;
        } finally {
            // The signal is cleared under the lock so a late cancelLoadInBackground never cancels a signal
            // belonging to a finished or later load.
            synchronized (this) {
                cancellationSignal = null;
            }
        }
    }

    public void setColorColumn(String column) {
        // Setting the same value keeps the earlier check result. A new value is checked again on
        // the next query.
        if (TextUtils.equals(colorColumn, column)) {
            return;
        }
        colorColumn = column;
        colorChecked = false;
    }

    public void setExtraSelections(ArrayList<String> list) {
        extraSelections = list;
    }

    public void setSelectionArgs(String... args) {
        selectionArgs = args;
    }

    public void setFilterText(CharSequence text) {
        filterText = (text != null) ? text.toString() : null;
    }

    public void setSearchTerms(SqlCondition terms) {
        searchTerms = terms;
    }

    public void setJoinClause(String clause) {
        joinClause = clause;
    }

    public void setColumnMapping(TableQuery schema) {
        // The same instance skips the rebuild. Any other schema recomputes the projection and the
        // search pattern, and a null schema fails here.
        if (columnMapping == schema) {
            return;
        }
        columnMapping = schema;
        columnList = columnMapping.buildProjection();
        searchPattern = columnMapping.getGlobPattern();
    }

    @Override
    public void onChanged(String tableName, long[] rowIds, boolean deleteRequested) {
        // A null table name counts as a change to every table. Names are compared without regard
        // to case.
        if (tableName == null || tableName.equalsIgnoreCase(columnMapping.tableName)) {
            onContentChanged();
        }
    }

    public void setTableSchema(RowSource source) {
        tableSchema = source;
        // Verzeichnisüberwachung stoppen
        if (observer != null) {
            // Only an observer that is already running is moved. Otherwise isContentChanged
            // creates one later.
            observer.stopWatching();
            // Neues Verzeichnis beobachten, wenn möglich
            String path = (tableSchema != null) ? tableSchema.getSql() : null;
            if (path != null) {
                observer = new PathObserver(this, path);
                observer.startWatching();
            } else {
                observer = null;
            }
        }
    }

    /**
     * Überwacht ein Verzeichnis und meldet Änderungen an den Loader
     */
    private static final class PathObserver extends SharedFileObserver implements Handler.Callback {
        private Handler handler;
        private WeakReference<TableCursorLoader> owner;

        public PathObserver(TableCursorLoader loader, String path) {
            // Unlike the file list observer, this one does not watch attribute or write events,
            // and every event it gets triggers onContentChanged.
            super(path, CREATE | DELETE | DELETE_SELF | MOVED_FROM | MOVED_TO);
            owner = new WeakReference<>(loader);
            // Messages are handled on the main looper. If the weakly held loader is gone when a
            // message arrives, the message is dropped.
            handler = new Handler(Looper.getMainLooper(), this);
        }

        @Override
        public boolean handleMessage(Message message) {
            TableCursorLoader loader = owner.get();
            if (loader == null) {
                return false;
            }
            loader.onContentChanged();
            return true;
        }

        @Override
        public void onEvent(int event, String path) {
            handler.sendEmptyMessage(1);
        }
    }
}
