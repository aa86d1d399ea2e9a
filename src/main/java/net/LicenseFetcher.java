/*
 * Talks to a license server over HTTPS: it saves a license XML file to disk, reads the first line
 * of a NIP file or of any URL, checks with HEAD requests that both files exist, posts form data
 * and appends a monthly usage line. Each static method builds its own OkHttpClient with a
 * 60-second connect timeout (or one the caller gives), a 30-second read timeout and no cache,
 * opens an OkHttpURLConnection on it, and disconnects it in a finally block. Network and I/O
 * errors are printed, passed to AppLog and turned into a false, empty or fallback result instead
 * of being thrown. downloadLicenseIfNewer calls getRemoteLastModified first, so that path makes
 * two requests.
 */
package net;

import android.os.StrictMode;
import android.text.format.DateFormat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.internal.huc.OkHttpURLConnection;

import app.util2.AppLog;

public final class LicenseFetcher {

    /**
     * Single instance, created lazily by getInstance.
     */
    private static LicenseFetcher instance = null;
    private OkHttpClient client;

    /**
     * Query string appended to each license-server URL built in this class; fetchFirstLine and the
     * postForm methods take their suffix as a parameter instead.
     */
    private static String licenseSuffix = "?key=LICENSE_KEY_PLACEHOLDER";

    /**
     * Setting permitAll lets network calls run on the calling thread without StrictMode raising
     * NetworkOnMainThreadException; the policy applies only to the thread that runs this
     * constructor.
     */
    private LicenseFetcher(){
        // allow network access on this thread
        StrictMode.ThreadPolicy tp = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(tp);

        // init client
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(60000, TimeUnit.MILLISECONDS)
                .readTimeout(30000, TimeUnit.MILLISECONDS)
                .cache(null);
        this.client = builder.build();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Public methods
    ////////////////////////////////////////////////////////////////////////////////////////////////

    // Download license XML file from the server unconditionally.
    public static void downloadLicense(String nip, File dst) {
        // Passing false skips the timestamp comparison, but getRemoteLastModified still runs first
        // so the saved file can be stamped with the server's time.
        LicenseFetcher.downloadLicenseIfNewer(nip, dst, false);
    }

    // Download license XML file from the server; with verbose set, only if it is
    // newer than the one downloaded previously.
    public static boolean downloadLicenseIfNewer(String nip, File dst, boolean verbose) {
        // Gives 0 when the header is missing or cannot be parsed, when the status is not 200 or
        // when the request fails.
        long remote_last_modified = LicenseFetcher.getRemoteLastModified(nip);

        // With a local time of 5000 and a remote time of 9000 the test fails and the file is
        // fetched; with a remote time of 0, any local file counts as current, and so does a
        // missing one, because File.lastModified returns 0 for it.
        if (verbose && dst.lastModified() >= remote_last_modified) {
            return false;
        }

        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(60000, TimeUnit.MILLISECONDS)
                .readTimeout(30000, TimeUnit.MILLISECONDS)
                .cache(null);
        OkHttpClient local_client = builder.build();

        // The path is the trimmed NIP with its case kept, plus .xml, then licenseSuffix; for
        // example " ab1 " requests ab1.xml.
        String url_str = String.format("https://license.example/_license/_b2b/%s" + licenseSuffix, (nip.trim()+".xml"));
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(url_str);
            urlConnection = new OkHttpURLConnection(url, local_client);
            urlConnection.setRequestMethod("GET");
            urlConnection.setFixedLengthStreamingMode(0);
            // Together with the client's null cache, these headers ask the server and any proxy
            // for a fresh copy.
            urlConnection.setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate");
            urlConnection.setRequestProperty("Pragma", "no-cache");
            // Any other status falls through to return false without touching dst.
            if (urlConnection.getResponseCode() == 200) {
                BufferedReader in
                        = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                // The file is opened in overwrite mode only after a 200, so a non-200 reply leaves
                // the previous file in place; readLine drops line endings and each line is written
                // back with \n, so CRLF bodies are saved with LF endings and end with a newline.
                BufferedWriter out = new BufferedWriter(new FileWriter (dst, false));
                String line;
                while ((line = in.readLine()) != null) {
                    out.write(line+"\n");
                }
                out.close();
                in.close();
                // Stamping the file with the server's time makes the next verbose call see equal
                // times and skip the download; this is skipped when the time is unknown (0).
                if (remote_last_modified > 0) {
                    dst.setLastModified(remote_last_modified);
                }
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
            AppLog.appendErrorLog(e);
        }
        finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return false;
    }

    // Download first line from a nip file and prepend the nip to it.
    public static String fetchNipLicense(String nip)
    {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(60000, TimeUnit.MILLISECONDS)
                .readTimeout(30000, TimeUnit.MILLISECONDS)
                .cache(null);
        OkHttpClient local_client = builder.build();

        // Unlike the XML path, the NIP is upper-cased here; for example " ab1 " requests AB1.nip.
        String url_str = String.format("https://license.example/_license/_b2b/%s" + licenseSuffix, nip.toUpperCase().trim()+".nip");
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(url_str);
            urlConnection = new OkHttpURLConnection(url, local_client);
            urlConnection.setRequestMethod("GET");

            urlConnection.setFixedLengthStreamingMode(0);
            urlConnection.setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate");
            urlConnection.setRequestProperty("Pragma", "no-cache");
            if (urlConnection.getResponseCode() == 200) {
                BufferedReader in
                        = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                // Only the first line is read; an empty body gives null, which is treated as an
                // empty string.
                String line = in.readLine();
                if (line == null) {
                    line = "";
                }
                line = line.trim();
                in.close();
                // The raw nip is joined before upper-casing and trimming: nip " ab1 " with first
                // line "x y" gives " ab1  x y", which becomes "AB1  X Y" with two inner spaces; an
                // empty line gives just "AB1".
                return (nip+" "+line).toUpperCase().trim();
            }
        } catch (IOException e) {
            e.printStackTrace();
            AppLog.appendErrorLog(e);
        }
        finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        // A non-200 reply or a failure returns only the normalized NIP, the same result as an
        // empty first line.
        return nip.toUpperCase().trim();
    }

    /**
     * Returns the trimmed first line of url+suffix, fetched with the given connect timeout and a
     * fixed 30-second read timeout; an empty body, a non-200 status and an I/O error all give "".
     */
    public static String fetchFirstLine(String url, String suffix, long connecttimeout_ms)
    {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(connecttimeout_ms, TimeUnit.MILLISECONDS)
                .readTimeout(30000, TimeUnit.MILLISECONDS)
                .cache(null);
        OkHttpClient local_client = builder.build();

        // This is plain concatenation, so suffix must carry its own ? or & and any encoding.
        String url_str = url+suffix;
        HttpURLConnection urlConnection = null;
        try {
            URL url_u = new URL(url_str);
            urlConnection = new OkHttpURLConnection(url_u, local_client);
            urlConnection.setRequestMethod("GET");

            urlConnection.setFixedLengthStreamingMode(0);
            urlConnection.setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate");
            urlConnection.setRequestProperty("Pragma", "no-cache");
            if (urlConnection.getResponseCode() == 200) {
                BufferedReader in
                        = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String line = in.readLine();
                if (line == null) {
                    line = "";
                }
                line = line.trim();
                in.close();
                return line;
            }
        } catch (IOException e) {
            e.printStackTrace();
            AppLog.appendErrorLog(e);
        }
        finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return "";
    }

    /**
     * Returns the Last-Modified time of the NIP's license XML in milliseconds since the epoch, or
     * 0.
     */
    public static long getRemoteLastModified(String nip) {
        long ret = 0;

        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(60000, TimeUnit.MILLISECONDS)
                .readTimeout(30000, TimeUnit.MILLISECONDS)
                .cache(null);
        OkHttpClient local_client = builder.build();

        String url_str = String.format("https://license.example/_license/_b2b/%s" + licenseSuffix, (nip.trim()+".xml"));
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(url_str);
            // No request method is set, so HttpURLConnection's default GET is used, and the
            // request is sent by getHeaderField below.
            urlConnection = new OkHttpURLConnection(url, local_client);

            // The header is read before the status check but is parsed only when the status is
            // 200.
            String last_modified_str = urlConnection.getHeaderField("Last-Modified");

            if (urlConnection.getResponseCode() == 200) {
                // RFC 1123 date pattern; Locale.US keeps day and month names in English whatever
                // the device locale.
                SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
                try {
                    // A missing header (null) or a bad date throws here and is swallowed, leaving
                    // 0.
                    ret = sdf.parse(last_modified_str).getTime();
                } catch (Exception e) {
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            AppLog.appendErrorLog(e);
        }
        finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return ret;
    }

    /**
     * The instance is created on the first call, so the constructor's StrictMode change applies to
     * whichever thread makes that call.
     */
    public static LicenseFetcher getInstance(){
        if(instance == null){
            instance = new LicenseFetcher();
        }
        return instance;
    }

    /**
     * True only when HEAD requests for both the .nip and the .xml file of the upper-cased, trimmed
     * NIP return 200.
     */
    public static boolean checkLicenseExists(String nip) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(60000, TimeUnit.MILLISECONDS)
                .readTimeout(30000, TimeUnit.MILLISECONDS)
                .cache(null);
        OkHttpClient local_client = builder.build();

        // Base URL without an extension; licenseSuffix is appended after each extension below.
        String url_str = String.format("https://license.example/_license/_b2b/%s",
                nip.toUpperCase().trim());

        // nip
        boolean nip_positive = false;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(url_str+".nip"+licenseSuffix);
            urlConnection = new OkHttpURLConnection(url, local_client);
            // HEAD asks for the status and headers only, so no file body is transferred.
            urlConnection.setRequestMethod("HEAD");
            urlConnection.setFixedLengthStreamingMode(0);
            urlConnection.setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate");
            urlConnection.setRequestProperty("Pragma", "no-cache");
            if (urlConnection.getResponseCode() == 200) {
                nip_positive = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
            AppLog.appendErrorLog(e);
            // A failure on the first request ends the check at once, without trying the .xml file.
            return false;
        }
        finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        // xml
        urlConnection = null;
        try {
            URL url = new URL(url_str+".xml"+licenseSuffix);
            urlConnection = new OkHttpURLConnection(url, local_client);
            urlConnection.setRequestMethod("HEAD");
            urlConnection.setFixedLengthStreamingMode(0);
            urlConnection.setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate");
            urlConnection.setRequestProperty("Pragma", "no-cache");
            // && short-circuits, so when the .nip check was not 200, getResponseCode is never
            // called and the .xml request is not sent.
            return (nip_positive && urlConnection.getResponseCode() == 200);
        } catch (IOException e) {
            e.printStackTrace();
            AppLog.appendErrorLog(e);
        }
        finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return false;
    }

    public static boolean postForm(String url, String data, String suffix)
    {
        // Same as postFormWithTimeout with a 60-second connect timeout.
        return postFormWithTimeout(url, data, suffix, 60000);
    }

    public static boolean postFormWithTimeout(String url, String data, String suffix, long connecttimeout_ms)
    {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(connecttimeout_ms, TimeUnit.MILLISECONDS)
                .readTimeout(30000, TimeUnit.MILLISECONDS)
                .cache(null);
        OkHttpClient local_client = builder.build();

        url = url + suffix;
        HttpURLConnection urlConnection = null;
        try {
            URL url_url = new URL(url);
            urlConnection = new OkHttpURLConnection(url_url, local_client);
            urlConnection.setRequestMethod("POST");
            // Enables a request body, which is written through getOutputStream before the status
            // is read.
            urlConnection.setDoOutput(true);
            // The writer uses the platform default charset, and data is sent exactly as given,
            // with no encoding or Content-Type set here.
            BufferedWriter out = new BufferedWriter(
                    new OutputStreamWriter(
                    urlConnection.getOutputStream()));

            out.write(data);
            out.flush();
            // Closing the writer finishes the body; getResponseCode then sends the request and
            // waits for the reply.
            out.close();

            // Only 200 counts as success; other 2xx codes return false.
            if (urlConnection.getResponseCode() == 200) {
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
            AppLog.appendErrorLog(e);
        }
        finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return false;
    }


    /**
     * POSTs one tab-separated usage line to a log file kept per NIP and per month, and returns
     * whether the server answered 200.
     */
    public static boolean saveMonthlyLog(String nip, String user, String wz, int count, double sum)
    {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(60000, TimeUnit.MILLISECONDS)
                .readTimeout(30000, TimeUnit.MILLISECONDS)
                .cache(null);
        OkHttpClient local_client = builder.build();

        // The file name is the upper-cased NIP, then .yyyy.MM of the current month, then .log, so
        // every entry of one month goes to the same file, for example AB1.<year>.<month>.log.
        String url_str = String.format("https://license.example/_license/_b2b/%s" + licenseSuffix, (nip.toUpperCase().trim()+ DateFormat.format(".yyyy.MM", new Date())+".log"));
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(url_str);
            urlConnection = new OkHttpURLConnection(url, local_client);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            BufferedWriter out = new BufferedWriter(
                    new OutputStreamWriter(
                            urlConnection.getOutputStream()));

            // Fields are the local date and time, user, wz, count and sum; sum uses Double's
            // default text, so 12 becomes 12.0, and the line ends with \n\r in that order.
            out.write(DateFormat.format("yyyy.MM.dd\tHH:mm:ss", new Date())+"\t"+user+
                    "\t"+wz+"\t"+count+"\t"+sum+"\n\r");
            out.flush();
            out.close();
            return urlConnection.getResponseCode() == 200;
        } catch (IOException e) {
            e.printStackTrace();
            AppLog.appendErrorLog(e);
        }
        finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return false;
    }

}
