/*
 * Reads, checks and stores a device license key, caching the decoded license type, device type and
 * feature bit flags in a lazily created singleton. The key file holds a device-type char, a
 * license-type char and a hex key. parseLicense rebuilds an expected 20-hex-char code from the
 * device's Android ID and a type code, compares it with the key, and on a match sets activeKey,
 * licenseType, deviceType and flags. validateLicense, detectLicenseType and refreshLicense all
 * lead into parseLicense, and saveLicense writes the key and a display serial and notifies
 * listeners. refreshLicense and isServerAvailable query a licensing server over HTTP, and feature
 * checks read the cached flags, which stay -1 until a parse has run.
 */
package app.util2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.StrictMode;
import android.provider.Settings;

import app.AppApplication;

import com.mayer.esale3.R;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import net.LicenseFetcher;

import okhttp3.OkHttpClient;
import okhttp3.internal.huc.OkHttpURLConnection;

public final class LicenseManager {

    /**
     * Created on the first getInstance call; readLicenseKey reads this field directly, so
     * getInstance must run before that static method.
     */
    private static LicenseManager instance = null;
    /**
     * License type codes that parseLicense tries in this order when no type is given; the first
     * one whose derived code matches wins.
     */
    private static final int[] MODE_CODES = new int[] {'S', 'F', 'L', 'T', 'B', 'M'};

    /**
     * Only the keys matter and values are null; weak keys let a listener that is held nowhere else
     * drop out without removeListener.
     */
    private final WeakHashMap<LicenseListener, Object> listeners;
    private OkHttpClient httpClient;

    // Cache
    private long flags = -1;
    /**
     * Cached result of the last parseLicense run; deviceType and licenseType hold char codes such
     * as 'D' or 'S', and 0 when nothing matched.
     */
    private int deviceType;
    private int licenseType;
    /**
     * Matched 20-char checksum followed by the device uid string; validateLicense compares against
     * it instead of hashing again.
     */
    private String activeKey;

    private LicenseManager() {
        // Permits everything in the calling thread's StrictMode policy, so the blocking disk reads
        // and HTTP calls below raise no StrictMode penalties on that thread.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .permitAll()
                .build());

        // Used by every isServerAvailableFor request, with a 60 s connect timeout, a 30 s read
        // timeout and no response cache.
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(60*1000, TimeUnit.MILLISECONDS)
                .readTimeout(30*1000, TimeUnit.MILLISECONDS)
                .cache(null)
                .build();
        listeners = new WeakHashMap<>(2);
    }

    /**
     * Wraps the device id hex string; isDesktop picks the padding byte that getKeyBytes uses.
     */
    private static final class LicenseUid {
        final String uid;
        final boolean isDesktop;

        public LicenseUid(String uid, boolean isDesktop) {
            if (uid == null)
                throw new IllegalArgumentException("UId is null");
            this.uid = uid;
            this.isDesktop = isDesktop;
        }

        /**
         * Folds the id into exactly 10 bytes, the size that every hash and guid here is built
         * from.
         */
        public byte[] getKeyBytes() {
            byte[] bytes = new byte[10];
            // Desktop ids pad short input with 0xff and others with zero, so for an 8-byte id,
            // bytes 8 and 9 stay 0xff or 0.
            if (isDesktop)
                Arrays.fill(bytes, (byte)0xff);
            final byte[] uidBytes = TextConverter.hexToBytes(uid);
            // Longer ids are folded: with 12 bytes, excessSize is 2, byte 0 ^= byte 10 and byte 1
            // ^= byte 11, then the first 10 bytes are kept.
            if (uidBytes.length > 10) {
                final int excessSize = uidBytes.length - 10;
                for (int i = 0; i < excessSize; ++i)
                    uidBytes[i] ^= uidBytes[i + 10]; // Merge missing bytes
                System.arraycopy(uidBytes, 0, bytes, 0, 10);
            } else {
                System.arraycopy(uidBytes, 0, bytes, 0, uidBytes.length);
            }
            return bytes;
        }

        @Override
        public String toString() {
            return uid;
        }
    }

    /**
     * Display form of the device key, passed between components as a Parcelable.
     */
    public static final class LicenseInfo implements Parcelable
    {
        public final String displayKey;
        public final int deviceType;

        LicenseInfo(LicenseUid uid) {
            displayKey = formatKey(uid);
            // Either 'D' or 'S', matching the prefix of displayKey.
            deviceType = uid.isDesktop ? 'D' : 'S';
        }

        private String formatKey(LicenseUid uid) {
            final StringBuilder sb = new StringBuilder(24);
            sb.append(uid.isDesktop ? 'D' : 'S');
            sb.append('-');

            String hex = TextConverter.bytesToHex(uid.getKeyBytes());
            // Groups the hex in blocks of four, and integer division drops any trailing 1 to 3
            // chars; a 20-char hex string gives size 5 and a key like D-XXXX-XXXX-XXXX-XXXX-XXXX.
            int size = hex.length() / 4;
            for (int i = 0; i < size; ++i) {
                if (i != 0)
                    sb.append('-');
                sb.append(hex.substring(i * 4, (i + 1) * 4));
            }
            return sb.toString();
        }

        @Override
        public String toString() {
            return displayKey;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Field order must match the Parcel constructor below, which reads displayKey and then
            // deviceType.
            dest.writeString(this.displayKey);
            dest.writeInt(this.deviceType);
        }

        protected LicenseInfo(Parcel in) {
            this.displayKey = in.readString();
            this.deviceType = in.readInt();
        }

        public static final Creator<LicenseInfo> CREATOR = new Creator<LicenseInfo>() {
            @Override
            public LicenseInfo createFromParcel(Parcel source) {
                return new LicenseInfo(source);
            }

            @Override
            public LicenseInfo[] newArray(int size) {
                return new LicenseInfo[size];
            }
        };
    }

    /**
     * Single-bit feature masks, 20 in all, with bits 128, 16384 and 32768 left out; getModuleName
     * gives a label for each one.
     */
    public static final int[] FEATURE_MASKS = new int[] {
              1, 2, 4, 8, 16
            , 32, 64, 256, 512, 1024
            , 2048, 4096, 8192, 65536, 131072
            , 262144, 524288, 1048576, 2097152, 4194304
    };

    /**
     * Publishes both type codes as one-character analytics user properties, then calls each
     * listener still in the map.
     */
    private void notifyRegistered(int deviceType, int licenseType, long flags) {
        Analytics analytics = Analytics.getInstance();
        analytics.setUserProperty("license_type", String.valueOf((char)licenseType));
        analytics.setUserProperty("license_device", String.valueOf((char)deviceType));

        for (LicenseListener listener : listeners.keySet()) {
            if (listener != null)
                listener.onLicenseRegistered(deviceType, licenseType, flags);
        }
    }

    /**
     * Derives one byte per input byte by chaining CRC32 values: each step hashes the previous salt
     * as decimal text, then XORs it with the CRC of the whole input and the current byte, so each
     * output byte depends on all earlier ones. Empty input gives an empty array.
     */
    private byte[] scrambleBytes(byte[] data)
    {
        final byte[] result = new byte[data.length];

        final CRC32 crc32 = new CRC32();
        crc32.update(data);
        final long crc_data = crc32.getValue();
        // Starting value of the chain; changing it changes every derived key.
        long salt = 0xff;

        for (int i = 0; i < data.length; ++i) {
            crc32.reset();
            crc32.update(Long.toString(salt).getBytes());
            salt = crc_data ^ data[i] ^ crc32.getValue();
            result[i] = (byte)(salt & 0xff);
        }
        return result;
    }

    /**
     * Checks a Modular license: the CRC32 of the guid hex plus the cached flags as 8 upper-case
     * hex chars must equal data. The field flags is read before the local of the same name shadows
     * it.
     */
    private boolean verifyChecksum(LicenseUid uid, String data) {
        final String cs_flags = Long.toHexString(flags);
        // Pads to at least 8 digits and keeps the last 8, so 0x2C3 becomes 000002C3 and -1 (16 f
        // digits) becomes FFFFFFFF.
        final String chksum = ("00000000" + cs_flags).toUpperCase();
        final String flags = chksum.substring(chksum.length() - 8);
        final String guid = TextConverter.bytesToHex(uid.getKeyBytes());

        final CRC32 crc32 = new CRC32();
        crc32.update((guid + flags).getBytes());
        final String csum = ("00000000" + Long.toHexString(crc32.getValue())).toUpperCase();
        return csum.substring(csum.length() - 8).equalsIgnoreCase(data);
    }

    /**
     * XORs data with bytes from a 256-entry table derived from seed; data must be 1 to 256 bytes
     * long, otherwise IllegalArgumentException is thrown.
     */
    private byte[] xorKeyStream(byte[] data, String seed)
    {
        if (data == null)
            throw new IllegalArgumentException("Data is null");

        final int size = data.length;
        if (size < 1 || size > 256)
            throw new IllegalArgumentException("Invalid data length");

        long[] table = new long[256];
        final byte[] xorKeys = new byte[size];
        final CRC32 crc32 = new CRC32();

        // The seed goes through scrambleBytes before hashing and its length is added, so seeds
        // that differ only in length still diverge.
        crc32.update(scrambleBytes(seed.getBytes()));
        long sequence = crc32.getValue();
        long  hash = sequence + seed.length();

        // Each table entry continues the CRC-style shifting of the seeded hash
        long mask = 0xedb88320L;
        for (int i = 0; i < table.length; i++) {
            for (int j = 0; j < 8; ++j) {
                if ((hash & 0x01) == 1) {
                    hash = (hash >>> 1) ^ mask;
                } else {
                    hash >>>= 1;
                }
            }
            table[i] = hash;
        }

        for (int i = 0; i < size; ++i) {
            // Because & binds tighter than ^, this is data[i] ^ (low 16 bits of table[i]) ^ (bits
            // 8 to 15 of table[0]); i never exceeds 255, so i >>> 16 is always 0. Only the low 8
            // bits survive the byte cast.
            xorKeys[i] = (byte)(data[i] ^ (table[i & 0xff] & 0xffffL ^ ((table[(i >>> 16) & 0xff] >>> 8) & 0xffL)));
        }
        return xorKeys;
    }

    /**
     * Uses the same table and size rule as xorKeyStream; parseLicense uses it to derive the
     * 20-hex-char checksum from the 10 key bytes.
     */
    private byte[] xorKeyStreamShifted(byte[] data, String seed)
    {
        if (data == null)
            throw new IllegalArgumentException("Data is null");

        final int size = data.length;
        if (size < 1 || size > 256)
            throw new IllegalArgumentException("Invalid data length");

        long[] table = new long[256];
        final byte[] xorKeys = new byte[size];
        final CRC32 crc32 = new CRC32();

        crc32.update(scrambleBytes(seed.getBytes()));
        long sequence = crc32.getValue();
        long  hash = sequence + seed.length();

        // Each table entry continues the CRC-style shifting of the seeded hash
        long mask = 0xedb88320L;
        for (int i = 0; i < table.length; i++) {
            for (int j = 0; j < 8; ++j) {
                if ((hash & 0x01) == 1) {
                    hash = (hash >>> 1) ^ mask;
                } else {
                    hash >>>= 1;
                }
            }
            table[i] = hash;
        }

        for (int i = 0; i < size; ++i) {
            // The short and byte casts change only bits above the lowest eight, and the final byte
            // cast drops those, so each output byte equals what xorKeyStream gives for the same
            // data and seed.
            xorKeys[i] = (byte)(data[i] ^ ((short)(table[i & 0xff] & 0xffffL) ^ (byte)((table[(i >>> 16) & 0xff] >>> 8) & 0xffL)));
        }
        return xorKeys;
    }

    @SuppressLint("HardwareIds")
    private String getAndroidId() {
        String uid = null;
        try {
            Context context = AppApplication.getContext();
            uid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ignored) {
        }
        return uid;
    }

    /**
     * Lazily creates the singleton on the first call; the constructor also sets the StrictMode
     * policy of the calling thread.
     */
    public static LicenseManager getInstance() {
        if (instance == null)
            instance = new LicenseManager();
        return instance;
    }

    /**
     * Reads license.lic from the app files dir with a single read into a buffer the size of the
     * file. Returns null if the file is missing, empty or unreadable.
     */
    private String readLicenseFile() {
        File file = new File(AppApplication.getContext().getFilesDir(), "license.lic");
        if (!file.exists())
            return null;

        FileReader reader = null;
        String key = null;

        try {
            reader = new FileReader(file);
            char[] buffer = new char[(int)file.length()];

            // The layout saveLicense writes is char 0 device type, char 1 license type, then the
            // hex key.
            int data_length = reader.read(buffer);
            if (data_length > 0)
                key = new String(buffer, 0, data_length);

        } catch (IOException e) {
            e.printStackTrace();
            AppLog.appendErrorLog(e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
        return key;
    }

    /**
     * Returns the stored key without its two type chars, or an empty string when there is no file.
     */
    public static String readLicenseKey() {
        String key = instance.readLicenseFile();
        if (key == null)
            return "";
        return key.substring(2);
    }

    /**
     * Reads the display serial that saveLicense stores in license.ser; returns null when the file
     * is missing, empty or unreadable.
     */
    public static String readSerialFile() {
        File file = new File(AppApplication.getContext().getFilesDir(), "license.ser");
        if (!file.exists())
            return null;

        FileReader reader = null;
        String key = null;

        try {
            reader = new FileReader(file);
            char[] buffer = new char[(int)file.length()];

            int data_length = reader.read(buffer);
            if (data_length > 0)
                key = new String(buffer, 0, data_length);

        } catch (IOException e) {
            e.printStackTrace();
            AppLog.appendErrorLog(e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
        return key;
    }

    /**
     * Maps device codes 'S' and 'D' to string resources; any other code gets the unknown label.
     */
    public static String getStorageLabel(Resources resources, int type) {
        switch (type) {
            case 'S':
                return resources.getString(R.string.storage_external);

            case 'D':
                return resources.getString(R.string.storage_internal);

            default:
                return resources.getString(R.string.storage_unknown);
        }
    }

    /**
     * Returns null for 'S' or when no Android ID is available; every other code, including 0,
     * yields a desktop uid, so a default device type resolves to 'D'.
     */
    private LicenseUid createUid(int deviceType)
    {
        if (deviceType == 'S')
            return null;

        final String uid = getAndroidId();
        if (uid == null)
            return null;

        return new LicenseUid(uid, true);
    }

    /**
     * With a cached match it compares the stored checksum plus the current uid against activeKey
     * without hashing; otherwise it parses again using both type chars saved in the file.
     */
    public boolean validateLicense(int deviceType)
    {
        String key = readLicenseFile();
        if (key == null)
            return false;

        if (activeKey != null && licenseType != 0) {
            // Takes the first 20 key chars, the length parseLicense stores in activeKey, so this
            // path expects a stored key of at least 22 chars.
            final String code = key.substring(2).substring(0, 20) + createUid(deviceType);
            return activeKey.equalsIgnoreCase(code);
        }
        return parseLicense(key.substring(2), key.charAt(0), key.charAt(1)) != 0;
    }

    public void addListener(LicenseListener listener) {
        synchronized(this) {
            listeners.put(listener, null);
        }
    }

    public void removeListener(LicenseListener listener) {
        synchronized(this) {
            listeners.remove(listener);
        }
    }

    public int detectLicenseType() {
        return detectLicenseTypeFor(0);
    }

    /**
     * Unlike validateLicense, this uses the caller's device type instead of the stored one; only
     * the license type char comes from the file.
     */
    public int detectLicenseTypeFor(int deviceType)
    {
        String key = readLicenseFile();
        if (key == null)
            return 0;

        return parseLicense(key.substring(2), deviceType, key.charAt(1));
    }

    /**
     * Decodes key for the given device and license type and updates the cached fields, returning
     * the matched type code or 0; type 0 tries each MODE_CODES entry. Non-hex chars are ignored,
     * so dashes from the display form are harmless.
     */
    public int parseLicense(String key, int deviceType, int type)
    {
        if (key == null)
            key = "";

        String checksum = key.replaceAll("[^0-9A-Fa-f]", "");
        // A key of just B2B after stripping selects that type with no device check; activeKey
        // stays null, so validateLicense parses again each time.
        if (checksum.equalsIgnoreCase("B2B")) {
            activeKey = null;
            licenseType = 'B';
            this.deviceType = 0;
            this.flags = 2899457L;
            return 'B';
        }

        final LicenseUid uid = createUid(deviceType);
        // Reached for device 'S' or when there is no Android ID: the cached match is cleared, but
        // flags still gets a value.
        if (uid == null) {
            activeKey = null;
            licenseType = 0;
            this.deviceType = 0;
            this.flags = 8339327L;
            return 0;
        }

        if (deviceType == 0)
            deviceType = uid.isDesktop ? 'D' : 'S';

        // Layout of the hex-only key is chars 0 to 19 checksum, 20 to 27 salt, and 28 onward
        // extra, so a 36-char key splits 20/8/8. If it is shorter than 20, the whole string stays
        // as checksum, and salt or extra stay empty when too short.
        final String data = checksum.replaceAll("[^0-9A-Fa-f]", "");
        final StringBuilder sb = new StringBuilder(40);
        String salt = "";
        String extra = "";

        try {
            salt = data.substring(20, 28);
        } catch (Exception ignored) {
        }
        try {
            extra = data.substring(28);
        } catch (Exception ignored) {
        }
        try {
            checksum = data.substring(0, 20);
        } catch (Exception ignored) {
        }

        final byte[] key_data = uid.getKeyBytes();
        // The seed is the device char, a fixed 13-char text, the type char at index 14, then the
        // key bytes as hex; its derived hex must equal the checksum.
        if (type != 0) {
            sb.append((char) deviceType)
                    .append("9999ESALE0300")
                    .append((char) type)
                    .append(TextConverter.bytesToHex(key_data));

            final String hash = TextConverter.bytesToHex(xorKeyStreamShifted(key_data, sb.toString()));
            if (hash != null && hash.equalsIgnoreCase(checksum)) {
                activeKey = checksum + uid.toString();
                licenseType = type;
                this.deviceType = deviceType;

                switch (type) {
                    case 'S':
                        this.flags = 3948073L;
                        break;
                    case 'L':
                        this.flags = 3147777L;
                        break;
                    // Modular flags come from extra, decoded with salt as seed and read as hex;
                    // salt then doubles as the checksum that verifyChecksum tests against those
                    // flags. With no extra, flags stay 0.
                    case 'M':
                        this.flags = 0;
                        if (extra.length() > 0) {
                            this.flags = Long.parseLong(TextConverter.bytesToHex(xorKeyStream(TextConverter.hexToBytes(extra), salt)), 16);
                            if (!verifyChecksum(uid, salt)) {
                                this.flags = -1;
                                return 0;
                            }
                        }
                        break;
                    case 'B':
                        this.flags = 2899457L;
                        break;
                    // Types without a case of their own, such as 'F' and 'T', share this value.
                    default:
                        this.flags = 8339327L;
                        break;
                }
                return type;
            }
            return 0;
        }

        // Builds the seed once, then overwrites only the type char at index 14 for each later
        // code.
        for (int code : MODE_CODES) {
            if (sb.length() != 0) {
                sb.setCharAt(14, (char)code);
            }
            else {
                sb.append((char) deviceType)
                        .append("9999ESALE0300")
                        .append((char) code)
                        .append(TextConverter.bytesToHex(key_data));
            }
            final String hash = TextConverter.bytesToHex(xorKeyStreamShifted(key_data, sb.toString()));
            if (hash != null && hash.equalsIgnoreCase(checksum)) {
                activeKey = checksum + uid.toString();
                licenseType = code;
                this.deviceType = deviceType;

                switch (code) {
                    case 'S':
                        this.flags = 3948073L;
                        break;
                    case 'L':
                        this.flags = 3147777L;
                        break;
                    case 'M':
                        this.flags = 0;
                        if (extra.length() > 0) {
                            this.flags = Long.parseLong(TextConverter.bytesToHex(xorKeyStream(TextConverter.hexToBytes(extra), salt)), 16);
                            if (!verifyChecksum(uid, salt)) {
                                this.flags = -1;
                                return 0;
                            }
                        }
                        break;
                    case 'B':
                        this.flags = 2899457L;
                        break;
                    default:
                        this.flags = 8339327L;
                        break;
                }
                return code;
            }
        }
        return 0;
    }

    /**
     * Writes license.lic as device char, type char and upper-case hex key, then writes the display
     * serial to license.ser. flags only goes to listeners, since readers get flags by parsing
     * again. Returns false on an empty key, zero types or IOException.
     */
    public boolean saveLicense(String key, int deviceType, int licenseType, long flags)
    {
        if (key == null || key.length() == 0 || licenseType == 0 || deviceType == 0)
            return false;

        File file = new File(AppApplication.getContext().getFilesDir(), "license.lic");
        final String keyStr = key.replaceAll("[^0-9A-Fa-f]", "").toUpperCase(Locale.US);

        FileWriter writer = null;
        try {
            writer = new FileWriter(file);
            // write(int) writes a single char, giving the two-char prefix that readers skip with
            // substring(2).
            writer.write(deviceType);
            writer.write(licenseType);
            writer.write(keyStr);

            AppLog.appendWorkLog("License registered; type = " + (char)licenseType);
            // Listeners and the work log run before this writer is closed.
            notifyRegistered(deviceType, licenseType, flags);

            writer.close();

            file = new File(AppApplication.getContext().getFilesDir(), "license.ser");
            writer = new FileWriter(file);
            writer.write(getInfo().displayKey);

        } catch (IOException e) {
            e.printStackTrace();
            AppLog.appendErrorLog(e);
            return false;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }
        return true;
    }

    public boolean refreshLicense() {
        return refreshLicenseFor(0);
    }

    /**
     * Fetches the key the server holds for this device's guid and parses and saves it only when it
     * differs from the stored key. Returns true when the key is unchanged or saved, and false when
     * there is no uid, the reply is empty, no type matches or saving fails.
     */
    public boolean refreshLicenseFor(int deviceType)
    {
        final LicenseUid uid = createUid(deviceType);
        if (uid == null)
            return false;

        final String guid = TextConverter.bytesToHex(uid.getKeyBytes()).toLowerCase(Locale.US);
        final String key = readLicenseFile();
        final String old_key = ((key != null) ? key.substring(2) : "").toUpperCase(Locale.US);
        // The path segment depends on the cached license type, so a 'T' license queries a
        // different location than other types.
        final String url = String.format("http://licensing.example/_license/%s/%s.ser", licenseType == 'T' ? "_live" : "_std", guid);
        final String line = LicenseFetcher.getInstance().fetchFirstLine(url, "?key=LICENSE_SERVICE_KEY", 1000).toUpperCase().trim();

        if (line.equals(""))
            return false;

        if (!line.equals(old_key)) {
            if (uid.isDesktop)
                deviceType = 'D';
            else
                deviceType = 'S';

            // Type 0 makes parseLicense try every code; on success its flags are cached and handed
            // to saveLicense.
            final int type = parseLicense(line, deviceType, 0);
            if (type == 0)
                return false;

            if (!saveLicense(line, deviceType, type, getFlags()))
                return false;
        }
        return true;
    }

    /**
     * Tests any bit of the mask against the cached flags; while flags is -1, any positive mask
     * tests true.
     */
    public boolean hasFeature(int flags) {
        return (this.flags & flags) > 0;
    }

    public long getFlags() {
        return this.flags;
    }

    public int getLicenseType() {
        return this.licenseType;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public LicenseInfo getInfo() {
        return getInfoFor(0);
    }

    public LicenseInfo getInfoFor(int deviceType) {
        final LicenseUid uid = createUid(deviceType);
        if (uid == null)
            return null;

        return new LicenseInfo(uid);
    }

    public boolean isServerAvailable() {
        return isServerAvailableFor(0);
    }

    /**
     * Probes the server with HEAD requests and returns true on IOException or when there is no
     * uid. For a 'T' license, true means the per-device file exists. For other types, a file at
     * the per-device path gives false; otherwise a failed ping gives true, and a successful ping
     * returns whether a file named after the guid and the stored key exists.
     */
    public boolean isServerAvailableFor(int deviceType)
    {
        final LicenseUid uid = createUid(deviceType);
        if (uid == null)
            return true;

        final String guid = TextConverter.bytesToHex(uid.getKeyBytes()).toLowerCase(Locale.US);
        String url = String.format("http://licensing.example/_license/%s/%s.ser", licenseType == 'T' ? "_live" : "_dead", guid);

        // The stored key in lower case without its two type chars, used in the last file name.
        final String key = readLicenseFile().substring(2).toLowerCase(Locale.US);
        HttpURLConnection response = null;
        try {
            URL httpRequest = new URL(url);
            response = new OkHttpURLConnection(httpRequest, httpClient);

            response.setRequestMethod("HEAD");
            response.setFixedLengthStreamingMode(0);
            // The no-cache headers keep intermediaries from answering these probes from a cache.
            response.setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate");
            response.setRequestProperty("Pragma", "no-cache");

            final int code = response.getResponseCode();
            if (licenseType == 'T')
                return code == HttpURLConnection.HTTP_OK;

            if (code == HttpURLConnection.HTTP_OK)
                return false;

            String test_url = String.format("http://licensing.example/_license/_std/.ping" + "?key=LICENSE_SERVICE_KEY");
            httpRequest = new URL(test_url);
            response = new OkHttpURLConnection(httpRequest, httpClient);

            response.setRequestMethod("HEAD");
            response.setFixedLengthStreamingMode(0);
            response.setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate");
            response.setRequestProperty("Pragma", "no-cache");

            if (response.getResponseCode() != HttpURLConnection.HTTP_OK)
                return true;

            url = String.format("http://licensing.example/_license/_std/%s.%s.ser" + "?key=LICENSE_SERVICE_KEY", guid, key);
            httpRequest = new URL(url);
            response = new OkHttpURLConnection(httpRequest, httpClient);

            response.setRequestMethod("HEAD");
            response.setFixedLengthStreamingMode(0);
            response.setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate");
            response.setRequestProperty("Pragma", "no-cache");

            return response.getResponseCode() == HttpURLConnection.HTTP_OK;

        } catch (IOException e) {
            e.printStackTrace();
            AppLog.appendErrorLog(e);
        } finally {
            if (response != null)
                response.disconnect();
        }
        return true;
    }

    /**
     * Performs the same test as hasFeature.
     */
    public boolean hasFeatureBit(int feature) {
        return (flags & feature) > 0;
    }

    /**
     * Compares against the cached license type code that parseLicense sets.
     */
    public boolean isType(int type) {
        return licenseType == type;
    }

    /**
     * Reads the key file again on each call.
     */
    public boolean isLicensed() {
        return validateLicense(0);
    }

    /**
     * Called from saveLicense with the saved device and license type codes and the flags passed
     * there.
     */
    public interface LicenseListener {
        void onLicenseRegistered(int deviceType, int licenseType, long flags);
    }

    /**
     * Returns the short label for one FEATURE_MASKS value, or an empty string for any other value,
     * including combined masks.
     */
    public static String getModuleName(int bit)
    {
        switch (bit) {
            case 1:
                return "Zam";
            case 2:
                return "Sprz";
            case 4:
                return "Mag";
            case 8:
                return "Kas";
            case 16:
                return "Opa";
            case 32:
                return "CRM";
            case 64:
                return "Inw";
            case 256:
                return "Plan";
            case 512:
                return "Hist";
            case 1024:
                return "Rozr";
            case 2048:
                return "Firm";
            case 4096:
                return "Kom";
            case 8192:
                return "Rap";
            case 65536:
                return "Druk";
            case 131072:
                return "Fisk";
            case 262144:
                return "Zdj";
            case 524288:
                return "Prom";
            case 1048576:
                return "GPS";
            case 2097152:
                return "Skan";
            case 4194304:
                return "PDF";
        }
        return "";
    }

    /**
     * Names each MODE_CODES type; 0 and any unknown code give Demo.
     */
    public static String getTypeName(int type)
    {
        switch (type) {
            case 'S':
                return "Standard";
            case 'F':
                return "Full";
            case 'L':
                return "Start";
            case 'T':
                return "Trial";
            case 'M':
                return "Modular";
            case 'B':
                return "B2B";
        }
        return "Demo";
    }

    /**
     * Static form of hasFeature for a flags value held elsewhere.
     */
    public static boolean hasFlag(long flags, int flag) {
        return (flags & flag) > 0;
    }
}
