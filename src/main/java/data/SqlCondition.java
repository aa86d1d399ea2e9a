/*
 * Describes one filter on a column and turns it into a SQL condition fragment. toSql prepares the
 * value according to type (text, number, or inserted unchanged), then fills the column and value
 * into a format that buildFormat chooses from type and mode. Text searches other than exact
 * equality become SQLite GLOB patterns built by the nested LikeEscaper. In those patterns a letter
 * matches either case, and a plain letter also matches its Polish forms. equals and hashCode cover
 * all six fields.
 */
package data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**Warunek SQL*/
public final class SqlCondition implements Parcelable
{
	public String table;
	public String column;
	public String expression;
	public int mode; //tekst: zaczyna się, zawiera, kończy się, równy; liczba: ==, !=, >, >=, <, <=
	public int options;
	public int type; //-1 wartość wstawiana bez zmian, 0 tekst, 1 liczba
	//=============================================================================[SqlCondition]
	public SqlCondition()
	{
		// With every string null, toSql returns null until a column is set.
		this(null, null, null, 0, 0, 0);
	}
	//=============================================================================[SqlCondition]
	public SqlCondition(String table, String column, String value, int operator, int matchArgument)
{
		this(table, column, value, operator, matchArgument, 0);
	}
	//=============================================================================[SqlCondition]
	public SqlCondition(String table, String column, String value, int operator, int matchArgument
		,int link)
	{
		this.table = table;
		this.column = column;
		this.expression = value;
		this.mode = operator;
		this.type = matchArgument;
		this.options = link;
	}
	//=============================================================================[SqlCondition]
	protected SqlCondition(Parcel in)
	{
		// Java evaluates arguments left to right, so the reads come out as table, column,
		// expression, mode, type, options, the same order writeToParcel writes them.
		this(in.readString(), in.readString(), in.readString(), in.readInt(), in.readInt()
			,in.readInt());
	}
	//=============================================================================[SqlCondition]
	//methods
	//=============================================================================[SqlCondition]
	private String buildFormat()
	{
		// A type/mode pair not listed below leaves the empty string, so toSql then returns an
		// empty condition.
		String result = "";
		switch (type)
		{
			//wartość wstawiana bez zmian
			case -1:
				// Mode 0 expects a ready list: column id with expression "1, 2" gives "id IN (1,
				// 2)". Any other mode appends the expression raw after the column, so "> 5" gives
				// "id > 5".
				switch (mode)
				{
					case 0: result = "%s IN (%s)"; break;
					default: result = "%s %s"; break;
				} break;
			//tekst
			case 0:
				switch (mode)
				{
					case 0: result = "%s GLOB '%s*'"; break;
					case 1: result = "%s GLOB '*%s*'"; break;
					case 2: result = "%s GLOB '*%s'"; break;
					case 3: result = "%s == '%s'"; break;
				} break;
			//liczba
			case 1:
				switch (mode)
				{
					case 0: result = "%s == %s"; break;
					case 1: result = "%s != %s"; break;
					case 2: result = "%s > %s"; break;
					case 3: result = "%s >= %s"; break;
					case 4: result = "%s < %s"; break;
					case 5: result = "%s <= %s"; break;
				} break;
		}
		return result;
	}
	//=============================================================================[SqlCondition]
	/**
	 * Przekształca tekst we wzorzec GLOB, nieczuły na wielkość liter i polskie znaki
	 * @param text Wartość do przekształcenia
	 * @return Wzorzec GLOB
	 */
	public static String escapeSql(CharSequence text)
	{
		return LikeEscaper.getInstance().escape(text);
	}
	//=============================================================================[SqlCondition]
	/**Przekształca warunek w wyrażenie SQL
	 * 
	 * @return Przekształcony warunek, lub null, gdy brak kolumny
	 */
	public String toSql()
	{
		// A null expression always produces an IS NULL test, whatever type and mode say.
		if (column == null)
			return null;
		if (expression == null)
			return column + " IS NULL";
		String result = expression;
		// Type -1 and any unknown type skip both cases, so the expression reaches the format
		// unchanged.
		switch (type)
		{
			// For the GLOB modes the text becomes a pattern: "b k" with mode 1 on column nazwa1
			// gives nazwa1 GLOB '*[bB]*[kK]*'. For mode 3 only single quotes are doubled, so the
			// literal stays closed.
			case 0:
				if (mode != 3)
					result = escapeSql(expression);
				else
					result = result.replace("'", "''");
				break;
			// A blank value becomes 0. A leading or trailing dot gets a 0 added, so ".5" becomes
			// "0.5" and "5." becomes "5.0". Anything still not numeric is quoted as a string with
			// its single quotes doubled; for example, abc with mode 2 gives col > 'abc'.
			case 1:
				if (TextUtils.getTrimmedLength(result) == 0)
					result = "0";
				else
				{
					if (result.startsWith("."))
						result = "0" + result;
					if (result.endsWith("."))
						result = result + "0";
					if (!isNumber(result))
						result = "'" + result.replace("'", "''") + "'";
				} break;
		}
		return String.format(buildFormat(), column, result);
	}
	//=============================================================================[SqlCondition]
	private static boolean isNumber(String text)
	{
		// Accepts, after trimming, an optional sign, then digits with an optional fraction or a
		// dot-led fraction, then an optional exponent. For example, "-1.5e3" matches but "1,5"
		// does not.
		return text.trim().matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");
	}
	//=============================================================================[SqlCondition]
	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (!(o instanceof SqlCondition)) return false;
		SqlCondition that = (SqlCondition) o;
		// TextUtils.equals treats two nulls as equal, so conditions with unset strings can still
		// compare equal.
		return TextUtils.equals(table, that.table) && TextUtils.equals(column, that.column)
			&& TextUtils.equals(expression, that.expression)
			&& options == that.options && type == that.type && mode == that.mode;
	}
	//=============================================================================[SqlCondition]
	@Override
	public int hashCode()
	{
		int result = 1;
		result = 31 * result + (table != null ? table.hashCode() : 0);
		result = 31 * result + (column != null ? column.hashCode() : 0);
		result = 31 * result + (expression != null ? expression.hashCode() : 0);
		result = 31 * result + options;
		result = 31 * result + type;
		result = 31 * result + mode;
		return result;
	}
	//=============================================================================[SqlCondition]
	//inherited
	//=============================================================================[SqlCondition]
	@Override public int describeContents() { return 0; }
	//=============================================================================[SqlCondition]
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Three strings are written first, then mode, type and options, matching the Parcel
		// constructor's reads.
		dest.writeString(table);
		dest.writeString(column);
		dest.writeString(expression);
		dest.writeInt(mode);
		dest.writeInt(type);
		dest.writeInt(options);
	}
	//=============================================================================[SqlCondition]
	//class
	//=============================================================================[SqlCondition]
	/**Przekształca CharSequence we wzorzec GLOB*/
	private static final class LikeEscaper
	{
		/**
		 * The instance is created on the first getInstance call and reused after that. It holds
		 * only the fixed table below.
		 */
		private static LikeEscaper instance;
		//=========================================================================[LikeEscaper]
		public static LikeEscaper getInstance()
		{
			if (instance == null)
				instance = new LikeEscaper();
			return instance;
		}
		//=========================================================================[LikeEscaper]
		/**Litery i odpowiadające im klasy znaków, z uwzględnieniem polskich znaków*/
		private final String[][] charPairs = new String[][]
		{
			{ "aA", "[aA\u0105\u0104]" }, { "\u0105\u0104", "[\u0105\u0104]" },
			{ "bB", "[bB]" }, { "cC", "[cC\u0107\u0106]" }, { "\u0107\u0106", "[\u0107\u0106]" },
			{ "dD", "[dD]" }, { "eE", "[eE\u0119\u0118]" }, { "\u0119\u0118", "[\u0119\u0118]" },
			{ "fF", "[fF]" }, { "gG", "[gG]" }, { "hH", "[hH]" }, { "iI", "[iI]" }, { "jJ", "[jJ]" },
			{ "kK", "[kK]" }, { "lL", "[lL\u0142\u0141]" }, { "\u0142\u0141", "[\u0142\u0141]" },
			{ "mM", "[mM]" }, { "nN", "[nN\u0144\u0143]" }, { "\u0144\u0143", "[\u0144\u0143]" },
			{ "oO", "[oO\u00F3\u00D3]" }, { "\u00F3\u00D3", "[\u00F3\u00D3]" },
			{ "pP", "[pP]" }, { "qQ", "[qQ]" }, { "rR", "[rR]" },
			{ "sS", "[sS\u015B\u015A]" }, { "\u015B\u015A", "[\u015B\u015A]" }, { "tT", "[tT]" },
			{ "uU", "[uU]" }, { "wW", "[wW]" }, { "vV", "[vV]" },
			{ "xX", "[xX]" }, { "yY", "[yY]" }, { "zZ", "[zZ\u017C\u017B\u017A\u0179]" },
			{ "\u017C\u017B", "[\u017C\u017B]" }, { "\u017A\u0179", "[\u017A\u0179]" }
		};
		//=========================================================================[LikeEscaper]
		public String escapeChar(char chr)
		{
			// A letter takes the first charPairs entry whose first string contains it. A plain
			// Latin letter gets a class that also includes its Polish forms, while a Polish letter
			// matches only its own two cases.
			if (Character.isLetter(chr))
			{
				//wyciągnij parę właściwą danej literze
				String[] pair = null;
				for (String[] alternate: charPairs)
					if (alternate[0].indexOf(chr) != -1)
					{
						pair = alternate;
						break;
					}
				if (pair != null)
					return pair[1];
				else
				{
					// Letters missing from the table fall back to a class of their lower and upper
					// case, or to the letter alone when both cases are the same.
					char lowerCase = Character.toLowerCase(chr);
					char upperCase = Character.toUpperCase(chr);
					return lowerCase != upperCase ? "[" + lowerCase + upperCase + "]"
						: String.valueOf(lowerCase);
				}
			}
			// A space becomes * so words may be separated by any text, and a quote is doubled for
			// the SQL literal. The GLOB characters *, ?, [ and ] are wrapped in brackets so they
			// match themselves. Everything else, such as digits, is kept as is.
			switch (chr)
			{
				case ' ': return "*";
				case '\'': return "''";
				case '*': return "[*]";
				case '?': return "[?]";
				case '[': return "[[]";
				case ']': return "[]]";
			}
			return String.valueOf(chr);
		}
		//=========================================================================[LikeEscaper]
		public String escape(CharSequence text)
		{
			// Null stays null and empty stays empty. Otherwise each character is replaced by the
			// output of escapeChar, in order.
			if (text == null)
				return null;
			else if (text.length() == 0)
				return "";
			else
			{
				//wynik jest kilkukrotnie dłuższy od tekstu, pojemność z zapasem unika ponownej alokacji
				StringBuilder buffer = new StringBuilder((int) (text.length() * 4.5));
				for (int i = 0, length = text.length(); i < length; i++)
					buffer.append(escapeChar(text.charAt(i)));
				return buffer.toString();
			}
		}
		//=========================================================================[LikeEscaper]
	}
	//=============================================================================[SqlCondition]
	/**Tworzenie i obsługa obiektów SqlCondition z zewnętrznych źródeł (Parcel)*/
	public static final Creator<SqlCondition> CREATOR = new Creator<SqlCondition>()
	{
		@Override
		public SqlCondition createFromParcel(Parcel source)
		{
			return new SqlCondition(source);
		}
		//=========================================================================================[]
		@Override
		public SqlCondition[] newArray(int size)
		{
			return new SqlCondition[size];
		}
	};
}
