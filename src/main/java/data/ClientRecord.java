/*
 * Holds one contractor row and moves it between three forms. It is read from a database Cursor by
 * index, written to a SQLite statement by bindValues, and carried across an Android Parcel through
 * writeToParcel, CREATOR and the Parcel constructor. columnNames, placeholders and
 * updateAssignments give the SQL text for the 42 columns that bindValues fills, and getField looks
 * up a single value by those same column names. Fields such as code, tag, text, note, timestamp
 * and enabled come from the parent class. Adding a field means changing each of these lists at the
 * same position.
 */
package data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import app.sqlite.StatementBinder;

/**Kontrahent*/
public final class ClientRecord extends NamedEntity implements FieldProvider
{
	/**Id organizacji która dodała rekord*/ public String idOwner;
	/**Id organizacji dostawcy*/ public String idRecipient;
	/**Id organizacji płatnika*/ public String idPayer;
	/**Id organizacji nabywcy*/ public String idBuyer;
	/**Adres e-mail*/ public String email;
	/**Numer telefonu*/ public String phone;
	/**Adres (ulica, kod, miasto)*/ public Address2 address;
	/**NIP*/ public String nip;
	/**Grupa*/ public String group;
	/**Grupa raportowania*/ public String groupR;
	/**Trasa*/ public String route;
	/**Adres www*/ public String link;
	/**Uwagi*/ public String remarks;
	/**Informacja 1*/ public String info1;
	/**Informacja 2*/ public String info2;
	/**Informacja 3*/ public String info3;
	/**Zezwolenia kontrahenta*/ public int permits;
	/**Rola kontrahenta*/ public int role;
	/**Rabat procentowy*/ public double discount;	
	/**Typ płatności*/ public PaymentType paymentType;
	/**Dni płatności*/ public int paymentDays;
	/**Numer ceny*/ public int priceNumber;
	/**Dni przeterminowania*/ public int overdueDays;
	/**Limit przeterminowanych płatności*/ public double overdueLimit;
	/**Stan zadłużenia (saldo)*/ public double debt;
	/**Limit zadłużenia (saldo)*/ public double debtLimit;
	/**Czy kontrahent jest ograniczony*/ public boolean restricted;
	/**Czy jest nowym kontrahentem*/ public boolean isNew;
	//=============================================================================[Contractor]
	public ClientRecord()
	{
		// A new record gets an address built from a null code, payment type G, and -1 in role,
		// debtLimit, overdueDays and overdueLimit, and isNew is true. Every other field keeps its
		// Java default (null, 0 or false).
		address = new Address2(null, -1);
		paymentType = PaymentType.G;
		isNew = true;
		role = -1;
		debtLimit = -1;
		overdueDays = -1;
		overdueLimit = -1;
	}
	//=============================================================================[Contractor]
	protected ClientRecord(Parcel parcel)
	{
		// The parent's fields are read first because writeToParcel writes them first. Every read
		// below must keep the exact order and type of the matching write, or each later value is
		// taken from the wrong bytes.
		super(parcel);
		idOwner = parcel.readString();
		idRecipient = parcel.readString();
		idPayer = parcel.readString();
		idBuyer = parcel.readString();
		email = parcel.readString();
		phone = parcel.readString();
		address = parcel.readParcelable(Address2.class.getClassLoader());
		nip = parcel.readString();
		group = parcel.readString();
		groupR = parcel.readString();
		route = parcel.readString();
		link = parcel.readString();
		remarks = parcel.readString();
		info1 = parcel.readString();
		info2 = parcel.readString();
		info3 = parcel.readString();
		paymentType = (PaymentType) parcel.readSerializable();
		paymentDays = parcel.readInt();
		overdueDays = parcel.readInt();
		priceNumber = parcel.readInt();
		permits = parcel.readInt();
		role = parcel.readInt();
		discount = parcel.readDouble();
		debt = parcel.readDouble();
		debtLimit = parcel.readDouble();
		overdueLimit = parcel.readDouble();
		// Booleans travel as ints, so any non-zero value reads back as true.
		restricted = parcel.readInt() != 0;
		isNew = parcel.readInt() != 0;
	}
	//=============================================================================[Contractor]
	public ClientRecord(Cursor cursor)
	{
		// Columns are read by fixed position, so the query behind the cursor must select them in
		// this order. That order is not the one in columnNames: index 0 here is timestamp, while
		// columnNames starts with id.
		timestamp = cursor.getLong(0);
		code = cursor.getString(1);
		idOwner = cursor.getString(2);
		idRecipient = cursor.getString(3);
		idPayer = cursor.getString(4);
		tag = cursor.getString(5);
		text = cursor.getString(6);
		note = cursor.getString(7);
		// The address is created with the code read just above, so code must be read before this
		// line. Its sub-fields are then filled from columns 8–10 and 36–42.
		address = new Address2(code, -1);
		address.street = cursor.getString(8);
		address.postalCode = cursor.getString(9);
		address.city = cursor.getString(10);
		nip = cursor.getString(11);
		email = cursor.getString(12);
		group = cursor.getString(13);
		groupR = cursor.getString(14);
		route = cursor.getString(15);
		discount = cursor.getDouble(16);
		// PaymentType.parse gets G as its fallback, the same value the no-argument constructor
		// uses.
		paymentType = PaymentType.parse(cursor.getString(17), PaymentType.G);
		paymentDays = cursor.getInt(18);
		priceNumber = cursor.getInt(19);
		debt = cursor.getDouble(20);
		debtLimit = cursor.getDouble(21);
		// Integer flags become booleans by comparing with zero. enabled comes from the column that
		// columnNames and bindValues call blokada.
		restricted = cursor.getInt(22) != 0;
		enabled = cursor.getInt(23) != 0;
		isNew = cursor.getInt(24) != 0;
		info1 = cursor.getString(25);
		info2 = cursor.getString(26);
		info3 = cursor.getString(27);
		phone = cursor.getString(30);
		role = cursor.getInt(31);
		permits = cursor.getInt(32);
		overdueDays = cursor.getInt(33);
		overdueLimit = cursor.getDouble(34);
		link = cursor.getString(35);
		address.houseNumber = cursor.getString(36);
		address.apartmentNumber = cursor.getString(37);
		address.email = cursor.getString(38);
		address.phone = cursor.getString(39);
		address.fax = cursor.getString(40);
		address.website = cursor.getString(41);
		address.countryCode = cursor.getString(42);
		idBuyer = cursor.getString(43);
		remarks = cursor.getString(44);
	}
	//=============================================================================[Contractor]
	@Override
	public Object getField(String name)
	{
		// Matching ignores case and uses the names from columnNames, and a null or unknown name
		// returns null. Numeric and boolean fields come back boxed, for example discount as a
		// Double and role as an Integer.
		if (name == null)
			return null;
		if ("id".equalsIgnoreCase(name))
			return code;
		if ("ido".equalsIgnoreCase(name))
			return idOwner;
		if ("idr".equalsIgnoreCase(name))
			return idRecipient;
		if ("idplatnika".equalsIgnoreCase(name))
			return idPayer;
		if ("idnabywcy".equalsIgnoreCase(name))
			return idBuyer;
		if ("skrot".equalsIgnoreCase(name))
			return tag;
		if ("nazwa1".equalsIgnoreCase(name))
			return text;
		if ("nazwa2".equalsIgnoreCase(name))
			return note;
		// Address keys read the address sub-field that bindValues writes into the same column, so
		// wojewodztwo, powiat, gmina and poczta return address.email, phone, fax and website.
		// address must be non-null for any of these keys.
		if ("adres".equalsIgnoreCase(name))
			return address.street;
		if ("numerdomu".equalsIgnoreCase(name))
			return address.houseNumber;
		if ("numerlokalu".equalsIgnoreCase(name))
			return address.apartmentNumber;
		if ("kod".equalsIgnoreCase(name))
			return address.postalCode;
		if ("miejscowosc".equalsIgnoreCase(name))
			return address.city;
		if ("wojewodztwo".equalsIgnoreCase(name))
			return address.email;
		if ("powiat".equalsIgnoreCase(name))
			return address.phone;
		if ("gmina".equalsIgnoreCase(name))
			return address.fax;
		if ("poczta".equalsIgnoreCase(name))
			return address.website;
		if ("kraj".equalsIgnoreCase(name))
			return address.countryCode;
		if ("nip".equalsIgnoreCase(name))
			return nip;
		// nip2 is the only computed key: it returns nip passed through VatNumber.normalize instead
		// of the stored text.
		if ("nip2".equalsIgnoreCase(name))
			return VatNumber.normalize(nip);
		if ("telefon".equalsIgnoreCase(name))
			return phone;
		if ("email".equalsIgnoreCase(name))
			return email;
		if ("link".equalsIgnoreCase(name))
			return link;
		if ("grupa".equalsIgnoreCase(name))
			return group;
		if ("grupar".equalsIgnoreCase(name))
			return groupR;
		if ("trasa".equalsIgnoreCase(name))
			return route;
		if ("rabat".equalsIgnoreCase(name))
			return discount;
		if ("rola".equalsIgnoreCase(name))
			return role;
		if ("zezwolenia".equalsIgnoreCase(name))
			return permits;
		if ("typplat".equalsIgnoreCase(name))
			return paymentType;
		if ("dniplat".equalsIgnoreCase(name))
			return paymentDays;
		if ("numerceny".equalsIgnoreCase(name))
			return priceNumber;
		if ("dlug".equalsIgnoreCase(name))
			return debt;
		if ("limitdlugu".equalsIgnoreCase(name))
			return debtLimit;
		if ("dniprzeterm".equalsIgnoreCase(name))
			return overdueDays;
		if ("limitprzeterm".equalsIgnoreCase(name))
			return overdueLimit;
		if ("ograniczenie".equalsIgnoreCase(name))
			return restricted;
		if ("blokada".equalsIgnoreCase(name))
			return enabled;
		if ("nowy".equalsIgnoreCase(name))
			return isNew;
		if ("uwagi".equalsIgnoreCase(name))
			return remarks;
		if ("info1".equalsIgnoreCase(name))
			return info1;
		if ("info2".equalsIgnoreCase(name))
			return info2;
		if ("info3".equalsIgnoreCase(name))
			return info3;
		return null;
	}
	//=============================================================================[Contractor]
	public void bindValues(StatementBinder stmt)
	{
		// After reset, the 42 values are bound by position. Their order must match columnNames and
		// updateAssignments one for one; for example, the 19th value is nip for the column nip.
		// timestamp is not bound.
		stmt.reset()
			.bindNext(code).bindNext(idOwner).bindNext(idRecipient).bindNext(idPayer).bindNext(idBuyer)
			.bindNext(tag).bindNext(text).bindNext(note).bindNext(address.street).bindNext(address.houseNumber)
			.bindNext(address.apartmentNumber).bindNext(address.postalCode).bindNext(address.city)
			.bindNext(address.email).bindNext(address.phone).bindNext(address.fax).bindNext(address.website)
			.bindNext(address.countryCode).bindNext(nip).bindNext(email).bindNext(group).bindNext(groupR)
			.bindNext(route).bindNext(discount).bindNext(paymentType).bindNext(paymentDays).bindNext(priceNumber)
			.bindNext(debt).bindNext(debtLimit).bindNext(restricted).bindNext(enabled).bindNext(isNew)
			.bindNext(remarks).bindNext(info1).bindNext(info2).bindNext(info3).bindNext(phone)
			.bindNext(role).bindNext(permits).bindNext(overdueDays).bindNext(overdueLimit).bindNext(link);
	}
	//=============================================================================[Contractor]
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The parent's fields are written first, then this class's fields in the order the Parcel
		// constructor reads them. A change on either side needs the same change on the other.
		super.writeToParcel(dest, flags);
		dest.writeString(idOwner);
		dest.writeString(idRecipient);
		dest.writeString(idPayer);
		dest.writeString(idBuyer);
		dest.writeString(email);
		dest.writeString(phone);
		dest.writeParcelable(address, flags);
		dest.writeString(nip);
		dest.writeString(group);
		dest.writeString(groupR);
		dest.writeString(route);
		dest.writeString(link);
		dest.writeString(remarks);
		dest.writeString(info1);
		dest.writeString(info2);
		dest.writeString(info3);
		dest.writeSerializable(paymentType);
		dest.writeInt(paymentDays);
		dest.writeInt(overdueDays);
		dest.writeInt(priceNumber);
		dest.writeInt(permits);
		dest.writeInt(role);
		dest.writeDouble(discount);
		dest.writeDouble(debt);
		dest.writeDouble(debtLimit);
		dest.writeDouble(overdueLimit);
		// Booleans are written as 1 or 0 because the constructor reads them back with readInt.
		dest.writeInt(restricted ? 1 : 0);
		dest.writeInt(isNew ? 1 : 0);
	}
	//=============================================================================[Contractor]
	//methods
	//=============================================================================[Contractor]
	public static String columnNames()
	{
		// Lists the 42 columns in the order bindValues binds them, for an INSERT column list
		// paired with placeholders().
		return "id, ido, idr, idplatnika, idnabywcy, skrot, nazwa1, nazwa2, adres, numerdomu, "
			+ "numerlokalu, kod, miejscowosc, wojewodztwo, powiat, gmina, poczta, kraj, nip, email, "
			+ "grupa, grupar, trasa, rabat, typplat, dniplat, numerceny, dlug, limitdlugu, "
			+ "ograniczenie, blokada, nowy, uwagi, info1, info2, info3, telefon, rola, zezwolenia, "
			+ "dniprzeterm, limitprzeterm, link";
	}
	//=============================================================================[Contractor]
	public static String placeholders()
	{
		// Builds 42 comma-separated '?' markers, one per entry in columnNames, with no trailing
		// comma.
		String wc = "?";
		return wc + ", " + wc + ", " + wc + ", " + wc + ", " + wc + ", " + wc + ", " + wc + ", " // 7
			+ wc + ", " + wc + ", " + wc + ", " + wc + ", " + wc + ", " + wc + ", " + wc + ", " // 14
			+ wc + ", " + wc + ", " + wc + ", " + wc + ", " + wc + ", " + wc + ", " + wc + ", " // 21
			+ wc + ", " + wc + ", " + wc + ", " + wc + ", " + wc + ", " + wc + ", " + wc + ", " // 28
			+ wc + ", " + wc + ", " + wc + ", " + wc + ", " + wc + ", " + wc + ", " + wc + ", " // 35
			+ wc + ", " + wc + ", " + wc + ", " + wc + ", " + wc + ", " + wc + ", " + wc; // 42
	}
	//=============================================================================[Contractor]
	public static String updateAssignments()
	{
		// UPDATE SET clause covering the same 42 columns in the same order as columnNames, so one
		// bindValues call fits either statement.
		return "id = ?, ido = ?, idr = ?, idplatnika = ?, idnabywcy = ?, skrot = ?, nazwa1 = ?, "
			+ "nazwa2 = ?, adres = ?, numerdomu = ?, numerlokalu = ?, kod = ?, miejscowosc = ?, "
			+ "wojewodztwo = ?, powiat = ?, gmina = ?, poczta = ?, kraj = ?, nip = ?, email = ?, "
			+ "grupa = ?, grupar = ?, trasa = ?, rabat = ?, typplat = ?, dniplat = ?, numerceny = ?, "
			+ "dlug = ?, limitdlugu = ?, ograniczenie = ?, blokada = ?, nowy = ?, uwagi = ?, "
			+ "info1 = ?, info2 = ?, info3 = ?, telefon = ?, rola = ?, zezwolenia = ?, "
			+ "dniprzeterm = ?, limitprzeterm = ?, link = ?";
	}
	//=============================================================================[Contractor]
	//inherited
	//=============================================================================[Contractor]
	/**Tworzenie i obsługa obiektów Contractor z zewnętrznych źródeł (Parcel)*/
	public static final Parcelable.Creator<ClientRecord> CREATOR = new Parcelable.Creator<ClientRecord>()
	{
		// CREATOR is the static field Android looks up to rebuild a ClientRecord from a Parcel. It
		// hands the work to the Parcel constructor.
		@Override
		public ClientRecord createFromParcel(Parcel source)
		{
			return new ClientRecord(source);
		}
		//=========================================================================================[]
		@Override
		public ClientRecord[] newArray(int size)
		{
			return new ClientRecord[size];
		}
	};
}
