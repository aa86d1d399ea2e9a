package data;

import android.content.Context;
import android.content.res.Resources;
import app.util2.NumberFormatter;

import java.util.Locale;

/**Rozpoznawanie nazw kolumn*/
public final class ColumnNameResolver
{
	/**
	 * The resource namespace used for every identifier lookup; it should match the package that
	 * owns the string resources.
	 */
	private String packageName;
	private Resources resources;
	private NumberFormatter formatter;
	//=================================================================================[]
	/**
	 * Konstruktor 
	 * @param context Kontekst aplikacji wywołującej
	 */
	public ColumnNameResolver(Context context)
	{
		this(context.getResources(), context.getPackageName());
	}
	//=============================================================================[ColumnNameResolver]
	/**
	 * Konstruktor 
	 * @param resources Zasoby aplikacji wywołującej
	 * @param packageName Potrzebne do wyznaczenia przestrzeni nazw zasobów
	 */
	public ColumnNameResolver(Resources resources, String packageName)
	{
		this.packageName = packageName;
		this.resources = resources;
		formatter = new NumberFormatter();
	}
	//=============================================================================[ColumnNameResolver]
	/**Każda kolumna powinna mieć swój ID w zasobach wg. wzorca: column_nazwatabeli_nazwakolumny
	 * @param table Nazwa tabeli
	 * @param column Nazwa kolumny
	 * @return Tekst jaki spowoduje, że nazwa kolumny będzie przyjazna dla użytkownika.<br/>
	 * Gdy nie ma, zwraca null
	 */
	public String columnText(String table, String column)
	{
		if (table == null)
			throw new IllegalArgumentException("Table is null");
		if (column == null)
			throw new IllegalArgumentException("Column is null");
		// Lowercased with Locale.US so that letters such as 'I' do not turn into a locale-specific
		// form, which would make the resource name miss. For example, table "Orders" and column
		// "Total" give "column_orders_total".
		String idValue = formatter.formatPattern("column_%s_%s", table, column).toLowerCase(Locale.US);
		int id = resources.getIdentifier(idValue, "string", packageName);
		// getIdentifier returns 0 when no string resource has that name, so a missing translation
		// gives null rather than an exception.
		return id != 0 ? resources.getString(id) : null;
	}
	//=============================================================================[ColumnNameResolver]
}
