/*
 * Holds the settings for querying one table and supplies per-table defaults keyed by the
 * lowercased table name. The static getColumns lists every column a known table has. An instance
 * holds nine display slots, the filter columns, a group column, a sort column, and int modes.
 * forTable runs the constructor first, so the name is normalized, then fills each setting from the
 * getDefault methods. buildProjection and getGlobPattern turn those settings into SQL fragments,
 * and equals and hashCode compare all eight settings fields.
 */
package data;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.Locale;

public final class TableQuery {

  /**
   * Matching ignores case, so "Klienci" and "KLIENCI" both give the klienci list. Each call builds
   * a new array, so callers may change it. A null name throws, and an unknown name returns null.
   */
  public static final String[] getColumns(String tableName) {
    if (tableName == null) {
      throw new IllegalArgumentException("Table is null");
    }

    // Locale.US keeps the lowercasing independent of the device language. For example, a Turkish
    // locale would turn "I" into a dotless i and break the case labels.
    String tmp = tableName.toLowerCase(Locale.US);
    switch (tmp) {
    case "klienci":
      return new String[] {"id", "skrot", "nazwa1", "nazwa2", "adres", "numerdomu", "numerlokalu", "kod", "miejscowosc", "wojewodztwo",
        "powiat", "gmina", "poczta", "kraj", "nip2", "telefon", "email", "link", "grupa", "trasa", "rola",
        "idr", "grupar", "rabat", "typplat", "dniplat", "numerceny", "dlug", "limitdlugu", "dniprzeterm", "limitprzeterm",
        "zezwolenia", "uwagi", "info1", "info2", "info3", "nowy", "blokada", "ograniczenie",
        "liczbanal", "liczbanalpoterm", "sumanal", "sumanalpoterm", "liczbazob", "liczbazobpoterm", "sumazob", "sumazobpoterm", "saldoroz", "saldorozpoterm"};
    case "towary":
      return new String[] {"id", "skrot", "nazwa", "opis", "producent", "typ", "grupa", "klasa", "stan", "stanpomocniczy", "stanogolny",
        "jm", "opak", "vatstawka", "swwpkwiu", "cena", "cenab", "cena1", "cenab1", "cena2", "cenab2", "cena3", "cenab3", "cena4", "cenab4",
        "cena5", "cenab5", "cena6", "cenab6", "cena7", "cenab7", "cena8", "cenab8", "cena9", "cenab9", "cenam", "cenaz", "cenat", "cenau", "cenak",
        "idr", "grupar", "rabatmax", "marzamin", "barkod", "link", "wymaganezezwolenia", "uwagi", "info1", "info2", "info3",
        "nowy", "blokada", "promocja", "obroty"};
    case "magazyny":
      return new String[] {"id", "skrot", "nazwa1", "nazwa2", "adres", "kod", "miejscowosc", "blokada"};
    case "dokumenty":
      return new String[] {"id", "skrotklienta", "nazwa1klienta", "nazwa2klienta", "idplatnika", "idnabywcy", "typ", "numer",
        "utworzony", "zmodyfikowany", "zatwierdzony", "typplat", "dniplat", "typreal", "dnireal",
        "numerceny", "rabat", "netto", "vat", "brutto", "kasa", "marza", "komentarz", "kodwiz", "licznik", "odbrutta"};
    case "pozycje":
      return new String[] {"idtowaru", "skrottowaru", "nazwatowaru", "grupatowaru",
        "ilosc", "zwroty", "opakowan", "numerceny", "cena", "cenan", "cenab", "cenaz",
        "rabat", "upustn", "upustb", "wartoscn", "wartoscb", "vatstawka", "jm", "opis", "wartosccechy", "uzgodnienie", "zmiana"};
    case "historia_dokumenty":
      return new String[] {"iddokumentu", "typdokumentu", "idklienta", "skrotklienta", "nazwa1klienta", "nazwa2klienta", "data", "uwagi"};
    case "historia_pozycje":
      return new String[] {"iddokumentu", "typdokumentu", "idtowaru", "skrottowaru", "nazwatowaru", "grupa", "producent", "jm", "ilosc", "cena",
        "data", "opis"};
    case "historia_obroty":
      return new String[] {"idtowaru", "skrottowaru", "nazwatowaru", "grupa", "jm", "ilosc", "cena", "data"};
    case "zadania":
      return new String[] {"id", "idklienta", "skrotklienta", "nazwa1klienta", "nazwa2klienta", "nazwa", "opis", "kategoria", "lokalizacja",
        "datarozpoczecia", "godzinarozpoczecia", "datazakonczenia", "godzinazakonczenia",
        "czynnosc", "parametry", "priorytet", "przypomnienie", "nowe"};
    case "plan":
      return new String[] {"id", "idklienta", "skrotklienta", "nazwa1klienta", "nazwa2klienta", "nazwa", "opis", "uwagi", "kategoria", "lokalizacja",
        "datarozpoczecia", "datazakonczenia", "datawykonania", "dataprzypomnienia",
        "status", "czynnosc", "parametry", "priorytet", "przypomnienie", "nowe"};
    case "rozrachunki":
      return new String[] {"iddokumentu", "typ", "numer", "idklienta", "skrotklienta", "nazwaklienta", "datawyst", "dataplat",
        "dnipoterminie", "dozaplaty", "wartoscpocz", "uwagi", "nowy"};
    case "rozliczenia":
      return new String[] {"idroz", "typroz", "numerroz", "datawystroz", "tytulem", "kwota", "opis"};
    }

    // Every name without a case label ends here, so callers must handle a null result.
    return null;
  }

  /**
   * The constructor stores this lowercased, and every getDefault switch compares against lowercase
   * labels. It must not be null when those methods run, because a switch on a null String throws
   * NullPointerException.
   */
  public String tableName;
  public String[] columns;
  public String[] filterColumns;
  public String filterGroupColumn;
  public String sortColumn;
  /**
   * getGlobPattern reads this: 1 and 2 pick the prefix and suffix patterns, and any other value,
   * including the initial 0, picks the contains pattern.
   */
  public int filterMode;
  public int sortDirection;
  public int displayMode;

  /**
   * Rejects a null name, so tableName is non-null right after construction.
   */
  public TableQuery(String tableName) {
    if (tableName == null) {
      throw new IllegalArgumentException("Table is null");
    }

    this.tableName = tableName.toLowerCase(Locale.US);
    // Nine slots, the same length as every array getDefaultColumns returns. If only the
    // constructor runs, buildProjection yields "_id" followed by nine NULLs.
    columns = new String[9];
  }

  /**
   * Отображаются строки из столбцов в DisplayColumns. в searchColumns выполняется поиск строки запроса.
   * результаты группированы по столбцу GroupColumn, отсортированы по sortColumn.
   */

  public static TableQuery forTable(String tableName) {
    // For a table with no case label, columns, filterColumns, filterGroupColumn and sortColumn all
    // end up null, and sortDirection ends up 0.
    TableQuery query = new TableQuery(tableName);
    query.columns = query.getDefaultColumns();
    query.filterColumns = query.getDefaultFilterColumns();
    query.filterGroupColumn = query.getDefaultFilterGroupColumn();
    query.sortColumn = query.getDefaultSortColumn();
    query.sortDirection = query.getDefaultSortDirection();
    return query;
  }

  /**
   * строка проекции: "_id" и отображаемые столбцы (NULL вместо пустых)
   */
  public String buildProjection() {
    // Each slot in columns always adds one projected item, so slot i is result column i + 1. For
    // towary the result is "_id, nazwa, NULL, NULL, skrot, grupa, NULL, stan, vatstawka, cena".
    StringBuilder sb = new StringBuilder(200);
    sb.append("_id");

    // When columns is null, as for an unknown table after forTable, the projection is just "_id".
    if (columns != null) {
      for (String mDisplayColumn : columns) {
        sb.append(", ").append(chk(mDisplayColumn));
      }
    }

    return sb.toString();
  }

  /**
   * Writes an empty slot as the SQL literal NULL instead of dropping it, which keeps the later
   * slots at fixed positions.
   */
  private String chk(String name) {
    return name == null ? "NULL" : name;
  }

  /**
   * GLOB шаблон, использующийся в поле key SQL запроса
   */
  public String getGlobPattern() {
    // The result is a format string whose first %s takes the column and whose second takes the
    // search text. With filterMode 1, nazwa and ab it becomes "nazwa GLOB 'ab*'". SQLite GLOB is
    // case-sensitive, so the text must match case exactly.
    switch (filterMode) {
    case 1: // начинается с
      return "%s GLOB '%s*'";
    case 2: // заканчивается на
      return "%s GLOB '*%s'";
    default:
      return "%s GLOB '*%s*'";
    }
  }

  public String[] getDefaultColumns() {
    // The fixed layout is: slot 0 filled, slots 1–2 mostly null, slot 3 filled, and slots 6–8
    // filled where the table has values. dokumenty and repozytorium share one layout.
    switch (tableName) {
    case "dokumenty":
    case "repozytorium":
      return new String[] {"nazwa1klienta", null, null, "id", "utworzony", null, "netto", "brutto", "kasa"};
    case "towary":
      return new String[] {"nazwa",         null, null, "skrot", "grupa", null, "stan",    "vatstawka", "cena"};
    case "magazyny":
      return new String[] {"nazwa1",        null, null, "skrot", "nazwa2", null, "adres",   "kod",      "miejscowosc"};
    case "klienci":
      return new String[] {"nazwa1",        null, null, "skrot", "nip",    null, "rabat", "typplat", "dniplat"};
    case "kaucje":
      return new String[] {"nazwatowaru",   null, null,      "skrottowaru", "uwagi", null,  "ilosc",     "cena",     "datawydania"};
    case "historia_dokumenty":
      return new String[] {"nazwa1klienta", null, null, "iddokumentu", "skrotklienta", null, "typdokumentu", "data", null};
    case "historia_pozycje":
      return new String[] {"nazwatowaru",   null, null,      "skrottowaru",  "grupa",    null, "ilosc",      "jm",  "cena"};
    case "historia_obroty":
      return new String[] {"nazwatowaru",   null, null,      "skrottowaru",  "grupa",  "data",      "ilosc",      "jm",  "cena"};
    case "zadania":
      return new String[] {"nazwa",         "nazwa1klienta", null, "opis", null, null, "datarozpoczecia", "datazakonczenia", null};
    case "plan":
      return new String[] {"nazwa",         "nazwa1klienta", null, "opis", "uwagi", null, "datarozpoczecia", "datazakonczenia", null};
    case "rozliczenia":
      return new String[] {"tytulem",       null, null, "kwota", "opis", null, null, null, null};
    case "pozycje":
      return new String[] {"nazwatowaru",   null, null,      "skrottowaru",  "opis", null, "ilosc",      "cenan",  "cenab"};
    case "rozrachunki":
      return new String[] {"nazwaklienta",  null, null, "iddokumentu", "dataplat", null, "typ", "wartoscpocz", "dozaplaty"};
    }

    return null;
  }

  /**
   * Столбцы, в которых выполняется поиск строки запроса.
   */
  public String[] getDefaultFilterColumns() {
    // Tables without a case label get null, meaning no search columns.
    switch (tableName) {
    case "klienci":
      return new String[] {"nazwa1", "nazwa2", "skrot", "nip2"};
    case "magazyny":
      return new String[] {"nazwa1", "nazwa2", "skrot"};
    case "historia_dokumenty":
      return new String[] {"nazwa1klienta", "nazwa2klienta", "skrotklienta", "iddokumentu"};
    case "rozrachunki":
      return new String[] {"iddokumentu", "nazwaklienta", "skrotklienta", "datawyst"};
    case "towary":
      return new String[] {"nazwa", "skrot", "barkod"};
    case "dokumenty":
      return new String[] {"id", "utworzony", "nazwa1klienta", "skrotklienta"};
    case "historia_pozycje":
    case "historia_obroty":
      return new String[] {"nazwatowaru", "skrottowaru"};
    case "plan":
    case "zadania":
      return new String[] {"id", "nazwa1klienta", "skrotklienta", "nazwa"};
    }

    return null;
  }


  /**
   * Столбец, по которому группируются результаты.
   */
  public String getDefaultFilterGroupColumn() {
    // Tables without a case label get null, meaning no grouping.
    switch (tableName) {
    case "dokumenty":
    case "rozrachunki":
      return "typ";
    case "klienci":
      return "miejscowosc";
    case "magazyny":
      return "miejscowosc";
    case "towary":
    case "historia_pozycje":
    case "historia_obroty":
      return "grupa";
    case "historia_dokumenty":
      return "data";
    case "plan":
    case "zadania":
      return "lokalizacja";
    }

    return null;
  }

  /**
   * Это имя столбца, используемого в упорядочивании результатов поиска.
   */
  public String getDefaultSortColumn() {
    // The value is put straight into SQL and may be an expression list, not just one column name.
    // For plan, "IS NULL" gives 0 for dated rows and 1 for undated ones, so in ascending order the
    // rows without a start date come last.
    switch (tableName) {
    case "kaucje":
      return "datawydania";
    case "historia_dokumenty":
    case "historia_obroty":
      return "data";
    case "dokumenty":
      return "utworzony";
    case "rozrachunki":
      return "dataplat";
    case "plan":
      return "datarozpoczecia IS NULL, datarozpoczecia";
    case "zadania":
      return "priorytet";
    }

    return null;
  }

  /**
   * 1 для таблицы towary, иначе 0.
   */

  public int getDefaultDisplayMode() {
    // forTable does not call this method, so displayMode keeps whatever value the caller assigns.
    switch (tableName) {
    case "towary":
      return 1;
    default:
      return 0;
    }
  }

  /**
   * 1 для таблиц dokumenty, historia_dokumenty и historia_obroty, иначе 0.
   */
  public int getDefaultSortDirection() {
    // Returns 1 only for the three tables listed and 0 for every other name.
    switch (tableName) {
    case "dokumenty":
    case "historia_dokumenty":
    case "historia_obroty":
      return 1;
    default:
      return 0;
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    } else if (o instanceof TableQuery) {
      TableQuery q = (TableQuery) o;

      boolean equal = true;
      equal &= Arrays.equals(columns, q.columns);
      equal &= Arrays.equals(filterColumns, q.filterColumns);
      equal &= TextUtils.equals(tableName, q.tableName);
      equal &= TextUtils.equals(sortColumn, q.sortColumn);
      equal &= TextUtils.equals(filterGroupColumn, q.filterGroupColumn);
      equal &= filterMode == q.filterMode;
      equal &= displayMode == q.displayMode;
      equal &= sortDirection == q.sortDirection;
      return equal;
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = (prime * result) + Arrays.hashCode(columns);
    result = (prime * result) + Arrays.hashCode(filterColumns);
    result = (prime * result) + ((tableName == null) ? 0 : tableName.hashCode());
    result = (prime * result) + ((sortColumn == null) ? 0 : sortColumn.hashCode());
    result = (prime * result) + ((filterGroupColumn == null) ? 0 : filterGroupColumn.hashCode());
    result = (prime * result) + filterMode;
    result = (prime * result) + displayMode;
    result = (prime * result) + sortDirection;
    return result;
  }

}
