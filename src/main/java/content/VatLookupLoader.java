/*
 * Looks up a VAT number in the EU VIES service. loadInBackground builds a checkVat SOAP envelope
 * from the VatNumber's country code and number, POSTs it, and hands the response stream to
 * parseResponse, which turns it into a VatLookupResult. Any status other than 200, an IOException
 * or an XML parse error gives null. A VatLookupResult can be written to and read from a Parcel,
 * and getAddress splits its raw address text into an android Address.
 */
package content;

import android.content.Context;
import android.location.Address;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.util2.AppLog;

import data.VatNumber;

/**
 * Looks a Vat number up in the EU VIES service (the checkVat SOAP call). A failed request gives a
 * null result.
 */
public final class VatLookupLoader extends ResultLoader<VatLookupLoader.VatLookupResult> {

    /**
     * Set once at construction; when it is null, loadInBackground returns null without sending a
     * request.
     */
    private final VatNumber vatNumber;

    public VatLookupLoader(Context context, VatNumber vatNumber) {
        super(context);
        this.vatNumber = vatNumber;
    }

    @Override
    public VatLookupResult loadInBackground() {
        if (vatNumber == null)
            return null;

        String request = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" "
            + "xmlns:urn=\"urn:ec.europa.eu:taxud:vies:services:checkVat:types\"><soapenv:Body><urn:checkVat>"
            + "<urn:countryCode>" + vatNumber.countryCode + "</urn:countryCode>"
            + "<urn:vatNumber>" + vatNumber.number + "</urn:vatNumber>"
            + "</urn:checkVat></soapenv:Body></soapenv:Envelope>";
        HttpURLConnection connection = null;
        try {
            // The body is encoded first because its byte count, not its character count, sets the
            // fixed streaming length below.
            byte[] body = request.getBytes("UTF-8");
            connection = (HttpURLConnection) new URL("http://ec.europa.eu/taxation_customs/vies/services/checkVatService").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // This must be set before getOutputStream; the written bytes must then match
            // body.length exactly.
            connection.setFixedLengthStreamingMode(body.length);
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            connection.setRequestProperty("SOAPAction", "");
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            // Any status other than 200 gives null, and the body is not read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            InputStream in = connection.getInputStream();
            try {
                // The stream is closed even when parsing throws; that exception then reaches the
                // catch below, which logs it and returns null.
                return parseResponse(in);
            } finally {
                in.close();
            }
        } catch (IOException | XmlPullParserException err) {
            AppLog.log(err);
            return null;
        } finally {
            // The finally runs on every path, including the early returns, so the connection is
            // always released.
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Reads the valid, name and address elements of the checkVat response.
     */
    private static VatLookupResult parseResponse(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        // With namespaces processed, getName returns the local name without its prefix, so "valid"
        // matches whatever prefix the response uses.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(in, "UTF-8");
        boolean valid = false;
        String name = null, address = null;
        // Only start tags are examined, and nextText moves the parser to the element's end tag.
        // When an element repeats, the last one wins; when one is missing, valid stays false and
        // name and address stay null.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG)
                continue;
            switch (parser.getName()) {
                case "valid":
                    // parseBoolean is true only for "true" in any case; any other text gives
                    // false.
                    valid = Boolean.parseBoolean(parser.nextText().trim());
                    break;
                case "name":
                    name = parser.nextText().trim();
                    break;
                case "address":
                    address = parser.nextText().trim();
                    break;
            }
        }
        return new VatLookupResult(valid, name, address);
    }

    /**
     * The VIES answer: whether the number is registered, and the trader's name and address text.
     */
    public static final class VatLookupResult implements Parcelable {

        private final boolean found;
        private final String name;
        private final String address;

        public VatLookupResult(boolean found, String name, String address) {
            this.found = found;
            this.name = name;
            this.address = address;
        }

        public boolean isFound() {
            return found;
        }

        public String getName() {
            return name;
        }

        public String getAddressText() {
            return address;
        }

        /**
         * One entry per line of the name text; null when there is no name.
         */
        public String[] getNameLines() {
            return (name != null) ? name.split("\n") : null;
        }

        /**
         * The address as street and number on the first line and postal code and city on the last
         * one; null when the text has no such form.
         */
        public Address getAddress() {
            if (address == null)
                return null;
            String[] lines = address.split("\n");
            // For example, "Długa 5a" gives thoroughfare "Długa" and number "5a", and a last line
            // "00-001 Warszawa" gives postal code "00-001" and locality "Warszawa". The number
            // must start with a digit, and the postal code may contain only digits and dashes.
            Matcher street = Pattern.compile("^(.+?)\\s+(\\d\\S*)$").matcher(lines[0].trim());
            Matcher city = Pattern.compile("^(\\d[\\d-]*)\\s+(.+)$").matcher(lines[lines.length - 1].trim());
            // A one-line address gives null even when its text matches both patterns.
            if (lines.length < 2 || !street.matches() || !city.matches())
                return null;
            // Only the street, number, postal code and city are set; every other Address field
            // stays empty.
            Address result = new Address(Locale.getDefault());
            result.setThoroughfare(street.group(1));
            result.setSubThoroughfare(street.group(2));
            result.setPostalCode(city.group(1));
            result.setLocality(city.group(2));
            return result;
        }

        public static final Parcelable.Creator<VatLookupResult> CREATOR = new Parcelable.Creator<VatLookupResult>() {

            @Override
            public VatLookupResult createFromParcel(Parcel source) {
                // The fields are read in the order writeToParcel writes them: the flag as an int,
                // then the name, then the address.
                return new VatLookupResult(source.readInt() != 0, source.readString(), source.readString());
            }

            @Override
            public VatLookupResult[] newArray(int size) {
                return new VatLookupResult[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The boolean is stored as an int, 1 for found and 0 otherwise, matching the read in
            // createFromParcel.
            dest.writeInt(found ? 1 : 0);
            dest.writeString(name);
            dest.writeString(address);
        }
    }
}
