/*
 * Checks a remote update feed for a newer build of this app, and downloads and launches the
 * installer package when asked. onHandleIntent routes the check action to checkForUpdate and the
 * download action to downloadUpdate. checkForUpdate fetches the XML feed with fetchUpdates, which
 * parses it with parseUpdates, and then picks an entry with findBestUpdate. It then either
 * downloads at once or posts a notification whose tap sends the download action back to this
 * service. Both paths share one OkHttp client and one notification slot (tag TAG, id 1), so each
 * new status notification replaces the previous one.
 */
package net;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Xml;

import app.WakeLockIntentService;

import com.mayer.esale3.R;

import content.IntentFactory;
import content.PreferencesStore;

import data.Version;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.internal.huc.OkHttpURLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import app.util2.AppLog;

public final class UpdateService extends WakeLockIntentService {
    private static final String TAG = UpdateService.class.getSimpleName();

    private static final String ACTION_CHECK = "esale.intent.action.update.CHECK";
    private static final String ACTION_DOWNLOAD = "esale.intent.action.update.DOWNLOAD";

    /**
     * Holds the only two actions onHandleIntent accepts; any other action is dropped before the
     * switch.
     */
    private IntentFilter intentFilter = new IntentFilter();
    /**
     * Built once per service instance and reused by both the feed request and the installer
     * download.
     */
    private OkHttpClient httpClient;

    public UpdateService() {
        super(TAG);

        intentFilter.addAction(ACTION_CHECK);
        intentFilter.addAction(ACTION_DOWNLOAD);

        // The connect timeout is 60 s and the read timeout is 30 s, and no HTTP cache is set, so
        // every check and download goes to the network.
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(60000, TimeUnit.MILLISECONDS)
                .readTimeout(30000, TimeUnit.MILLISECONDS)
                .cache(null)
                .build();
    }

    /**
     * Returns the newest entry whose major version matches the current one and that is strictly
     * newer than it, skipping betas unless includeBetas is set, or null if none qualifies.
     * Example: with current 3.1.3 and entries 4.0.0, 3.1.5 and 3.2.0, the 4.0.0 entry is skipped
     * for its major version and 3.2.0 wins over 3.1.5 by Version.compareTo.
     */
    private UpdateInfo findBestUpdate(ArrayList<UpdateInfo> availableUpdates, Version currentVersion, boolean includeBetas) {
        if (availableUpdates == null || availableUpdates.isEmpty())
            return null;

        UpdateInfo bestMatch = null;
        for (UpdateInfo updateInfo : availableUpdates) {
            Version version = updateInfo.version;

            if (version.major != currentVersion.major)
                continue;

            if (version.compareTo(currentVersion) <= 0)
                continue;

            if (updateInfo.beta && !includeBetas)
                continue;

            // Keeps the first of several entries with equal versions, because an equal candidate
            // does not replace bestMatch.
            if ((bestMatch != null) && (updateInfo.version.compareTo(bestMatch.version) <= 0))
                continue;

            bestMatch = updateInfo;
        }

        return bestMatch;
    }

    /**
     * Pobiera od serwera dostępne aktualizacje
     *
     * @return Tablica inforamcji o dostępnych aktualizacjach lub NULL
     */
    private ArrayList<UpdateInfo> fetchUpdates() {
        // Returns null without trying a connection when no network is available; the caller treats
        // null as "nothing to do".
        if (!NetworkUtils.isNetworkAvailable(this))
            return null;

        ArrayList<UpdateInfo> updates = null;
        HttpURLConnection connection = null;
        InputStream in = null;

        try {
            // The package name is appended to the path, so the server answers for this app only.
            URL url = new URL("http://updates.example/software/getUpdate/" + getPackageName());
            connection = new OkHttpURLConnection(url, httpClient);

            connection.setRequestMethod("GET");
            connection.setFixedLengthStreamingMode(0);
            connection.setDoInput(true);
            connection.setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate");
            connection.setRequestProperty("Pragma", "no-cache");

            in = new BufferedInputStream(connection.getInputStream());
            // Only a 200 response is parsed. Otherwise, or when the request or parsing throws,
            // updates stays null.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                updates = parseUpdates(in);
            }
        } catch (XmlPullParserException | IOException err) {
            err.printStackTrace();
            AppLog.appendErrorLog(err);
        } finally {
            try {
                if (in != null) in.close();
            } catch (IOException ignore) {
                ignore.printStackTrace();
            }

            if (connection != null)
                connection.disconnect();
        }

        return updates;
    }

    /**
     * Analizuje plik XML i uzupełnia listę dostępnych aktualizacji
     *
     * @param in Wejściowy strumień danych
     * @return Tablica aktualizacji
     * @throws IOException
     * @throws XmlPullParserException
     */
    private ArrayList<UpdateInfo> parseUpdates(InputStream in) throws IOException, XmlPullParserException {
        // Streams the feed with a pull parser. A "package" element's attributes become an
        // UpdateInfo, and its text becomes the download URL. The list is returned at the closing
        // "update" tag or at end of document, and is null if no valid entry matched.
        if (in == null)
            throw new IllegalArgumentException("In is null");

        // tag holds the name of the most recent start or end tag, so TEXT events are attributed to
        // the element they follow.
        String packageName = getPackageName(), tag = null;
        UpdateInfo entry = null;
        ArrayList<UpdateInfo> updates = null;

        XmlPullParserFactory xmlParserFactory = XmlPullParserFactory.newInstance();
        XmlPullParser xpp = xmlParserFactory.newPullParser();
        xpp.setInput(in, null);

        // The AttributeSet is a live view of the parser's current position, so UpdateInfo must
        // read it during the START_TAG event, before next() advances.
        AttributeSet attrs = Xml.asAttributeSet(xpp);
        while (true) {
            int type = xpp.next();
            if (type == XmlPullParser.END_DOCUMENT)
                break;

            switch (type) {
                case XmlPullParser.START_TAG:
                    tag = xpp.getName();

                    if ("package".equals(tag))
                        entry = new UpdateInfo(attrs);

                    break;

                case XmlPullParser.TEXT:
                    // Text outside a package element is ignored. So is text after a closing
                    // package tag, because entry is reset to null there even though tag still
                    // reads "package".
                    if (!"package".equals(tag) || (entry == null))
                        break;

                    String value = xpp.getText();
                    // A relative path such as "./files/app.apk" becomes the update host followed
                    // by "/files/app.apk"; substring(1) drops only the dot and keeps the slash.
                    if (value.startsWith("./"))
                        value = "http://updates.example" + value.substring(1);

                    // Each qualifying text event overwrites url, so the last text chunk seen
                    // inside the element is the one kept.
                    entry.url = value;
                    break;

                case XmlPullParser.END_TAG:
                    tag = xpp.getName();

                    switch (tag) {
                        case "update":
                            // The closing "update" tag ends parsing early, and anything after it
                            // in the stream is never read.
                            return updates;

                        case "package":
                            if (entry != null) {
                                // Entries missing a name, URL or version, or naming another
                                // package (case-insensitive), are discarded.
                                if (entry.isValid() && packageName.equalsIgnoreCase(entry.name)) {
                                    if (updates == null)
                                        updates = new ArrayList<>(5);

                                    updates.add(entry);
                                }

                                entry = null;
                            }

                            break;
                    }

                    break;
            }
        }

        return updates;
    }

    /**
     * Sprawdza, czy jest dostępna nowa aktualizacja.
     * Jeżeli zostanie wykryta aktualizacja, która nie jest pobierana od razu,
     * to zostanie dodane nowe powiadomienie, które użytkownik będzie mógł kliknąć, aby pobrać uaktualniony plik installera
     *
     * @param showBetas     Czy uwzględnić wersje beta, gdy brak nowej wersji stabilnej
     * @param downloadNow   Czy rozpocząć automatycznie pobieranie aktualizacji
     */
    public void checkForUpdate(boolean showBetas, boolean downloadNow) {
        // The running version is a fixed string parsed here rather than read from the installed
        // package, so it must be kept in step with each release.
        Version currentVersion = Version.parse("3.1.3 B2B");
        ArrayList<UpdateInfo> info = fetchUpdates();
        if (info == null)
            return;

        // A stable release always takes precedence; betas are considered only when no newer stable
        // entry exists and showBetas is set.
        UpdateInfo updateInfo = findBestUpdate(info, currentVersion, false);
        if (updateInfo == null && showBetas)
            updateInfo = findBestUpdate(info, currentVersion, true);

        // The last-check time is stored only when the check was not a forced download and found
        // nothing newer.
        if (updateInfo == null) {
            if (!downloadNow) {
                PreferencesStore store = new PreferencesStore(this);
                store.setUpdateCheckDate(System.currentTimeMillis());
            }

            return;
        }

        // A forced download never installs a beta automatically; a beta result falls through to
        // the broadcast and notification path instead.
        if (downloadNow && !updateInfo.beta) {
            downloadUpdate(Uri.parse(updateInfo.url));
        } else {
            Uri downloadUri = Uri.parse(updateInfo.url);

            // Powiadom aplikację o dostępności nowej wersji oprogramowania
            Intent intent = new Intent("esale.intent.action.update.UPDATE_FOUND");
            // Local listeners receive the URI, the version text and the beta flag, so they can
            // offer the update themselves.
            intent.putExtra("esale.intent.extra.URI", downloadUri)
                    .putExtra("esale.intent.extra.VERSION", updateInfo.version.toString())
                    .putExtra("esale.intent.extra.BETA", updateInfo.beta);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

            // Tapping the notification starts this service with ACTION_DOWNLOAD and the URI as
            // intent data, which onHandleIntent passes to downloadUpdate.
            PendingIntent downloadPendingIntent = PendingIntent.getService(this, 0,
                    new Intent(ACTION_DOWNLOAD, downloadUri, this, UpdateService.class), 0);

            // wyświetl powiadomienie, że dostępna jest aktualizacja programu
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setContentTitle(getString(R.string.notify_update_title))
                    .setContentText(getString(R.string.notify_update_content, (updateInfo.beta ? updateInfo.version + " BETA" : updateInfo.version)))
                    .setTicker(getString(R.string.notify_update_ticker))
                    .setContentIntent(downloadPendingIntent)
                    .setSmallIcon(R.drawable.ic_stat_default)
                    .setColor(android.support.v4.content.ContextCompat.getColor(this, R.color.primary))
                    .setDefaults(Notification.PRIORITY_HIGH)
                    .setCategory("service")
                    .setVisibility(1)
                    .setPriority(-1)
                    .setLocalOnly(true)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true);

            // Uses the same tag and id as the download progress notifications, so starting a
            // download replaces this one.
            NotificationManagerCompat.from(this).notify(TAG, 1, builder.build());
        }
    }

    /**
     * Download update
     *
     * @param downloadUri Url to the update package
     */
    public void downloadUpdate(Uri downloadUri) {
        // Does nothing for a null URI, for example a download intent sent without data.
        if (downloadUri == null) return;

        OutputStream out = null;
        HttpURLConnection connection = null;
        InputStream in = null;

        File installer, installerFolder;

        // Starting with Android N the installer is kept in a separate cache subfolder
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
            installerFolder = new File(getCacheDir(), "install");
        else
            installerFolder = getCacheDir();

        // Ścieżka do installera
        installer = new File(installerFolder, "update.apk");
        // mkdirs creates the install subfolder on first use; its result is not checked, so a
        // failure shows up as an IOException when the file is opened.
        if (!installerFolder.exists()) installerFolder.mkdirs();

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setContentTitle(getString(R.string.notify_update_title))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setCategory("service")
                .setVisibility(1)
                .setLocalOnly(true);

        NotificationManagerCompat manager = NotificationManagerCompat.from(this);
        // Each failure before the transfer replaces the shared notification with an error message
        // and returns without touching the installer file.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            notificationBuilder.setContentText(getString(R.string.notify_no_network_connection))
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setCategory("err")
                    .setDefaults(Notification.PRIORITY_HIGH);

            manager.notify(TAG, 1, notificationBuilder.build());
            return;
        }

        try {
            URL url = new URL(downloadUri.toString());
            connection = new OkHttpURLConnection(url, httpClient);
            connection.setRequestMethod("GET");
            connection.setFixedLengthStreamingMode(0);
            connection.setDoInput(true);
            connection.setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate");
            connection.setRequestProperty("Pragma", "no-cache");

            // The status line is checked before the disk space, so a non-200 reply is reported
            // with its code.
            int serverResponseCode = connection.getResponseCode();
            if (serverResponseCode != HttpURLConnection.HTTP_OK) {
                notificationBuilder.setContentText(getString(R.string.notify_invalid_server_response, serverResponseCode))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setCategory("err")
                        .setDefaults(Notification.PRIORITY_HIGH);

                manager.notify(TAG, 1, notificationBuilder.build());
                return;
            }

            // getContentLength returns -1 when the length is unknown, so this space check passes
            // and the later progress bar runs in indeterminate mode.
            long contentLength = connection.getContentLength();
            if (contentLength > installerFolder.getUsableSpace()) {
                notificationBuilder.setContentText(getString(R.string.notify_no_disk_space))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setCategory("err")
                        .setDefaults(Notification.PRIORITY_HIGH);

                manager.notify(TAG, 1, notificationBuilder.build());
                return;
            }

            in = connection.getInputStream();
            // Opening the stream truncates any installer left by an earlier download.
            out = new FileOutputStream(installer);

            long downloadedByteCount = 0;
            notificationBuilder.setContentText(getString(R.string.notify_update_download, 0))
                    .setCategory("progress")
                    .setTicker(getString(R.string.notify_update_download_ticker))
                    .setProgress(100, 0, false)
                    .setOngoing(true);

            // The first progress notification is ongoing, so the user cannot swipe it away while
            // bytes are still arriving.
            manager.notify(TAG, 1, notificationBuilder.build());
            notificationBuilder.setDefaults(Notification.PRIORITY_DEFAULT);

            byte[] buffer = new byte[8192];
            int count = in.read(buffer);

            while (count != -1) {
                out.write(buffer, 0, count);
                downloadedByteCount += count;

                // Percent is computed in long arithmetic before the cast. Example: 50,000 of
                // 200,000 bytes gives 5,000,000 / 200,000 = 25.
                int progress = contentLength > 0 ? (int) ((downloadedByteCount * 100L) / contentLength) : 0;
                notificationBuilder.setContentText(getString(R.string.notify_update_download, progress))
                        .setProgress(100, progress, contentLength <= 0);

                // Reposts the notification after every 8 KB chunk.
                manager.notify(TAG, 1, notificationBuilder.build());

                count = in.read(buffer);
            }

            // The file is accepted when the length was unknown or the byte count matches exactly.
            // A short transfer throws, and the catch block shows the error notification.
            if (contentLength < 0 || contentLength == downloadedByteCount) {
                // Usuń powiadomienie o pobieraniu
                manager.cancel(TAG, 1);

                // Wykonaj automatyczne uruchomienie aktualizacji
                Intent intent = IntentFactory.makeInstallIntent(installer);
                // NEW_TASK is needed because the installer activity is started from a service
                // context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                // The installer is launched only if some activity can handle the intent; otherwise
                // the file stays in the cache with no notification left.
                if (IntentFactory.canResolve(this, intent)) {
                    startActivity(intent);
                }
            } else {
                throw new IOException("Update file is corrupted");
            }

        } catch (IOException err) {
            err.printStackTrace();
            AppLog.appendErrorLog(err);

            // Clears the progress bar and the ongoing flag so the error notification can be
            // dismissed.
            notificationBuilder.setContentText(getString(R.string.notify_update_error))
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setCategory("err")
                    .setDefaults(Notification.PRIORITY_HIGH)
                    .setProgress(0, 0, false)
                    .setOngoing(false);

            manager.notify(TAG, 1, notificationBuilder.build());
        } finally {
            try {
                // The output is closed before the input, and each close failure is only printed so
                // the connection is still disconnected.
                if (out != null) out.close();
            } catch (IOException ignore) {
                ignore.printStackTrace();
            }

            try {
                if (in != null) in.close();
            } catch (IOException ignore) {
                ignore.printStackTrace();
            }

            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Ignores null intents and any action not registered in intentFilter.
        if (intent == null) return;

        String action = intent.getAction();
        if (!intentFilter.hasAction(action)) return;

        switch (action) {
            case ACTION_CHECK:
                // Both extras default to false, so a bare check action looks for stable releases
                // only and only notifies.
                boolean showBetas = intent.getBooleanExtra("esale.intent.extra.SHOW_BETAS", false);
                boolean downloadNow = intent.getBooleanExtra("esale.intent.extra.FORCE_DOWNLOAD", false);

                checkForUpdate(showBetas, downloadNow);
                break;

            case ACTION_DOWNLOAD:
                downloadUpdate(intent.getData());
                break;
        }
    }

    /**
     * Informacja o aktualizacji
     */
    private static final class UpdateInfo {
        public String name;
        public Version version;
        public String url;
        public boolean beta;

        /**
         * Reads the attributes of the parser's current start tag; a missing beta attribute means a
         * stable release.
         */
        public UpdateInfo(AttributeSet attrs) {
            name = attrs.getAttributeValue(null, "name");
            version = Version.parse(attrs.getAttributeValue(null, "version"));
            beta = attrs.getAttributeBooleanValue(null, "beta", false);
        }

        /**
         * The url is required here because it is set only after construction, from the element's
         * text content.
         */
        public boolean isValid() {
            return !TextUtils.isEmpty(name)
                    && !TextUtils.isEmpty(url)
                    && (version != null);
        }
    }
}
