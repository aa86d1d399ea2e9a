/*
 * Runs one synchronization exchange for a single ExchangeRequest, moving data between the device's
 * local database and folders on a remote file server reached through a TransferClient. run() first
 * checks the license, or in b2b mode refreshes the b2b settings. It then connects, falling back to
 * the standard connection settings, logs in, builds the remote folder tree and calls sendData,
 * sendCommandFile and receiveData in that order; receiveData disconnects, decompresses what it
 * fetched and hands it to storeReceivedData and storeMessages. Every remote path is built from the
 * serverPath, eSaleCode, userName and userDomain fields that run() sets after connecting, and the
 * cache folder dataDir is a scratch area wiped before and after each run. request.actionType
 * chooses whether data is sent, received or only requested, while request.dataType chooses what
 * moves: 0 tables and documents, 1 and 2 photos, 3 the database file, 4 preference and log files,
 * 5 the profile, 6 a stored upload package.
 */
package net.solsalio;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.SystemClock;
import android.text.TextUtils;

import app.AppApplication;
import app.BackupManager;

import com.mayer.esale3.R;

import content.CalendarUtils;
import content.PreferencesStore;
import content.ProfileSettings;

import data.AppDatabase;

import encoding.Charsets;

import fragments.ModulesFragment;

import app.io.FileNames;
import app.io.FileUtils;
import app.io.LzwCodec;

import net.LicenseFetcher;
import net.NetworkUtils;

import app.text.StringUtils;

import app.util2.AppLog;
import app.util2.LicenseManager;
import app.util2.NumberFormatter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;

/**
 * The fields connection, serverPath, eSaleCode, userName, userDomain and lastInfo1 stay unset
 * until run() reaches its connect step, so any helper that formats a remote path or uses the
 * connection must only be called after that point, which is how run() orders its calls.
 */
final class ExchangeSession {
    /**
     * Set only once a connect() has succeeded; cancel() and the finally block in run() check it
     * for null because a failure can happen before it is assigned.
     */
    private TransferClient connection;
	private ExchangeService service;
	private ExchangeRequest request;
	/**
	 * Shared AppDatabase singleton, opened on the default database by the constructor. The same
	 * object exports tables before sending and runs the post-send and post-receive transactions,
	 * and it is closed and reopened around database-file copies.
	 */
	private data.AppDatabase settings;
	private content.PreferencesStore companyConfig;
	private content.ProfileSettings localDatabase;
	private app.util2.LicenseManager license;
	private String userName;
	private String userDomain;
	private String serverPath;
	/**
	 * Lower-cased directory suffix from the client settings, empty when none is set; it is
	 * appended to "esale" in every remote path, so an empty suffix gives a plain "esale" folder.
	 */
	private String eSaleCode;
	/**
	 * Extension of the toppc.* and fromppc.* command files placed in the esale folder; fixed to
	 * "cmd" for every session.
	 */
	private String fileExtension;
	private app.util2.NumberFormatter textFormatter;
	private app.BackupManager backupManager;
	/**
	 * Scratch folder under the cache directory; run() deletes and recreates it before connecting
	 * and deletes it again in its finally block, so nothing kept here outlives a run.
	 */
	private File dataDir;
	/**
	 * Stays null when Wi-Fi was not connected at construction time, in which case run() takes no
	 * lock.
	 */
	private WifiManager.WifiLock wifiLock;
	private android.support.v4.os.CancellationSignal monitor;
	/**
	 * B2b password taken from the client settings; storeReceivedData compares it with the info1
	 * column of the one customer kept after filtering.
	 */
	private String lastInfo1;
	/**
	 * Row count and gross total captured while exporting dokumenty in prepareUploadFiles; they are
	 * read only by the monthly log written after a successful b2b send.
	 */
	private int documentCount;
	private double totalAmount;
	/**
	 * Fixed at construction from the license type. It switches the license check, the toppc
	 * cleanup, the ok-file handling, the archive step and the customer filtering used in b2b mode.
	 */
	private boolean b2bMode = false;

    /**
     * Sent with the final success message: true is posted as Boolean.TRUE, false as null.
     */
    public boolean showResult = false;

	/**
	 * The synchronization session constructor.
	 */
	public ExchangeSession(ExchangeService svc, ExchangeRequest newRequest) {
        // The singleton is opened on the default database here, before anything reads
        // settings.getFileName(), which run() and most helpers use to name local folders and
        // remote files.
        settings = AppDatabase.getInstance();
        settings.openDefault(svc);
		service = svc;
		request = newRequest;
		license = LicenseManager.getInstance();
		localDatabase = new ProfileSettings(svc);
		companyConfig = new PreferencesStore(svc);
		textFormatter = new NumberFormatter();
		backupManager = new BackupManager(svc);
		// Only the File object is made here; the folder itself is created by run().
		dataDir = new File(service.getCacheDir(), "data");
		fileExtension = "cmd";
		b2bMode = (LicenseManager.getInstance().isType(66));
		// The lock is created only when Wi-Fi is connected while the session is built;
		// WIFI_MODE_FULL_HIGH_PERF keeps the radio at full performance while run() holds it.
		if (NetworkUtils.isWifiConnected(svc)) {
			WifiManager wifiManager = (WifiManager) svc.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (wifiManager != null) {
				wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, ExchangeService.class.getSimpleName());
			}
		}
	}

	/**
	 * Cancels the synchronization process.
	 */
	public void cancel() {
		// Both targets may be null outside a run. Cancelling the monitor makes the next
		// throwIfCanceled() in a helper throw OperationCanceledException, which run() reports as a
		// cancelled exchange, and cancelling the connection stops the transfer under way.
		if (monitor != null) {
			monitor.cancel();
		}
		if (connection != null) {
			connection.cancel();
		}
	}
	
	/**
	 * Returns the child only when its canonical path lies strictly inside folder. A name such as
	 * "../x", one that resolves to the folder itself, or a path that cannot be resolved yields
	 * null. Example: folder /a/b with name "c" gives /a/b/c, while "../c" gives null because /a/c
	 * does not start with "/a/b/".
	 */
	private static File resolveChild(File folder, String name) {
		final File file = new File(folder, name);
		try {
			final String base = folder.getCanonicalPath();
			if (file.getCanonicalPath().startsWith(base + File.separator)) {
				return file;
			}
		} catch (IOException e) {
			//-- the path cannot be resolved...
		}
		return null;
	}

	/**
	 * Progress updates are posted with message code 1, the text formatted from a string resource
	 * with the given arguments.
	 */
	private void notifyEvent(int stringResId, Object... args) {
		service.postMessage(1, service.getString(stringResId, args));
	}
	
	/**
	 * Replaces every ".zlw" entry of fileList in place with its decompressed file, so callers keep
	 * one list that now points at plain files. A null list is accepted because receiveData passes
	 * extraFiles, which stays null when no INF files were fetched.
	 */
	private void decompressFiles(ArrayList<File> fileList) {
		monitor.throwIfCanceled();
		if (fileList == null) {
			//-- nothing to do...
            return;
        }
        //-- checks if there are any files to be decompressed...
        boolean found = false;
        for (File file : fileList) {
            if (file.getPath().endsWith(".zlw")) {
                found = true;
                break;
            }
        }
        // Returning here avoids creating the codec when no entry needs it.
        if (!found) {
            return;
        }
		File file = null;
		LzwCodec codec = null;
		try {
			codec = new LzwCodec();
			for (int i = 0, size = fileList.size(); i < size; i++) {
				monitor.throwIfCanceled();
				file = fileList.get(i);
				String path = file.getPath();
				if (path.endsWith(".zlw")) {
					// Strips the four-character ".zlw" suffix, e.g. dataDir/towary.ppc.zlw becomes
					// dataDir/towary.ppc, the name storeReceivedData later looks for.
					String decompressed = path.substring(0, path.length() - 4);
					notifyEvent(R.string.exchange_event_decompress, file.getName());
					codec.decompressFile(path, decompressed, monitor);
					// The compressed source is removed and its list slot replaced, so later steps
					// see only the decompressed file.
					file.delete();
					//-- corrects a file list element...
					fileList.set(i, new File(decompressed));
				}
			}
		} catch (IOException exc) {
			//-- throws an exception inherited from the original...
			String fileName = file.getName();
			// file names the entry that was being processed when the codec failed; the exception
			// carries a log text, a localized message and the cause.
			throw new TransferException(
				"Decompression failed for file: " + fileName,
				service.getString(R.string.exchange_error_decompress, fileName),
				exc);
		}
	}
	
	/**
	 * Mirror of decompressFiles for uploads. Each entry not already ending in ".zlw" or in "jpg"
	 * is compressed to <name>.zlw, the source is deleted and the list slot replaced, so the upload
	 * loop in sendData sends the compressed files.
	 */
	private void compressFiles(ArrayList<File> fileList) {
		monitor.throwIfCanceled();
		if (fileList == null) {
			//-- nothing to do...
			return;
		}
		File file = null;
		LzwCodec codec = null;
		try {
			codec = new LzwCodec();
			for (int i = 0, size = fileList.size(); i < size; i++) {
				monitor.throwIfCanceled();
				file = fileList.get(i);
				String path = file.getPath();
				// The "jpg" test has no dot, so any path ending in those letters, including the
				// copied document photos, is sent as it is.
				if (!path.endsWith(".zlw") && !path.endsWith("jpg")) {
					String compressed = file.getPath() + ".zlw";
					notifyEvent(R.string.exchange_event_compress, file.getName());
					codec.compressFile(path, compressed, monitor);
					file.delete();
					//-- corrects a file list element...
					fileList.set(i, new File(compressed));
				}
			}
		} catch (IOException exc) {
			//-- throws an exception inherited from the original...
			String fileName = file.getName();
			throw new TransferException(
				"Compression failed for file: " + fileName,
				service.getString(R.string.exchange_error_compress, fileName),
				exc);
		}
	}
	
	/**
	 * Makes up to 3 attempts. When the monitor reports a stop through isCanceled(), or the last
	 * attempt fails, the partial local file is deleted; the loop then ends because attempts is 0,
	 * or carries on if isCanceled() was true earlier. Returns true as soon as one attempt
	 * succeeds.
	 */
	private boolean downloadWithRetry(String remoteFileName, String localFileName) {
		int attempts = 3;
		while (attempts > 0) {
			monitor.throwIfCanceled();
			// downloadOverwrite replaces any local file of that name; after a false result the
			// callers read connection.getLastError() and getLastException() to build their errors.
			final boolean result = connection.downloadOverwrite(remoteFileName, localFileName);
			if (result) {
				return true;
			}
			//-- handles errors and checks if the transfer should be
            //-- repeated; deletes partially downloaded file...
			attempts--;
			// Example: two failures leave attempts at 1 and the loop retries; a third failure
			// brings it to 0, so the partial file is deleted and false is returned.
			if (!monitor.isCanceled() && (attempts != 0)) {
				continue;
			}
			new File(localFileName).delete();
		}
		return false;
	}
	
	/**
	 * Same three-attempt loop as downloadWithRetry, but a failure that ends the retries removes
	 * the remote target, so no partial upload stays on the server. False is returned only after
	 * the third failure; a cancel during the retries throws at the next loop check instead.
	 */
	private boolean uploadWithRetry(String localFileName, String remoteFileName) {
		int attempts = 3;
		while (attempts > 0) {
			monitor.throwIfCanceled();
			final boolean result = connection.uploadOverwrite(localFileName, remoteFileName);
			if (result) {
				return true;
			}
			//-- handles errors and checks if the transfer should be
            //-- repeated; deletes partially uploaded file...
			attempts--;
			if (!monitor.isCanceled() && (attempts != 0)) {
				continue;
			}
			connection.deleteFile(remoteFileName);
		}
		return false;
	}

    /**
     * Maps each table file name used on the server and in dataDir to its local table. Insertion
     * order is the import order in storeReceivedData, so konfig comes first and klienci precedes
     * the tables whose b2b cleanup deletes rows of customers not in klienci. The key set also
     * filters which downloaded files are accepted.
     */
    private LinkedHashMap<String, String> getTableFileMap() {
        final LinkedHashMap<String, String> result
            = new LinkedHashMap<String, String>(30);
        //-- configuration
        result.put("konfig.ppc", "konfig");
        //-- customers, merchandise and related data
        result.put("klienci.ppc", "klienci");
        result.put("magazyny.ppc", "magazyny");
        result.put("towary.ppc", "towary");
        result.put("rozrach.ppc", "rozrachunki");
        result.put("zadania.ppc", "zadania");
        result.put("stany.ppc", "stany");
        result.put("kaucje.ppc", "kaucje");
        result.put("historia.ppc", "historia");
        //-- pricing terms
        result.put("mapceny.ppc", "ceny");
        result.put("cechynaz.ppc", "cechy");
        result.put("cechywar.ppc", "cechy_wartosci");
        result.put("rabaty.ppc", "rabaty");
        result.put("rabaty_g.ppc", "rabaty_gg");
        result.put("rabaty_t.ppc", "rabaty_gt");
        result.put("rabaty_k.ppc", "rabaty_gk");
        //-- offers
        result.put("pakiet.ppc", "promocje");
        result.put("pakiet_p.ppc", "promocje_progi");
        result.put("pakiet_k.ppc", "promocje_podmioty");
        result.put("pakiet_t.ppc", "promocje_warunki");
        result.put("pakiet_e.ppc", "promocje_efekty");
        result.put("pakiet_g.ppc", "promocje_gratisy");
        //-- customer codes
        result.put("kody_wiz.ppc", "kody_wizyt");
        //-- company licenses
        result.put("koncesje.ppc", "zezwolenia");
        //-- item restrictions
        result.put("ogranicz.ppc", "ograniczenia");
        //-- bar codes
        result.put("barkody.ppc", "barkody");
        //-- addresses
        result.put("adresy.ppc", "adresy");
        return result;
    }
	
	/**
	 * Writes contents in Charsets.DEFAULT, replacing any existing file; null contents give an
	 * empty file. Returns the same File on success and null on any IOException, which the callers
	 * turn into a TransferException, apart from the local b2b ok file, whose result is not
	 * checked.
	 */
	private File writeFile(File file, String contents) {
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(file);
            if (contents != null) {
                stream.write(contents.getBytes(Charsets.DEFAULT));
            }
            stream.flush();
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // The stream is closed on both paths; an error on close is ignored because the return
            // value has already been decided.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
	
	/**
	 * Deletes every file in the user's toppc folder, the folder receiveData later polls for its
	 * "ok" file, so an old ok or data file left from an earlier round cannot end that wait early.
	 * A null listing leaves the folder as it is.
	 */
	private void clearToppcFolder() {
		if (b2bMode) {
			//-- the TOPPC folder is not cleared in the b2b mode...
			return;
		}
		// The folder is esale<code>/<user><domain>/toppc under serverPath, with a trailing slash
		// added so each listed name can be appended directly.
		final String folderPath = textFormatter.formatPattern("%s/esale%s/%s%s/%s",
			serverPath, eSaleCode, userName, userDomain, "toppc") + "/";
		final ArrayList<String> names = connection.listNames(folderPath);
		if (names == null) {
			return;
		}
		for (String name : names) {
			connection.deleteFile(folderPath + name);
		}
	}
	
	/**
	 * Creates parent folders before children and ignores each createDirectory result, so folders
	 * that already exist do not fail the run. dataType 4 and 5 need only the common esale and user
	 * folders.
	 */
	private void createRemoteDirectories() {
		if ((connection == null) || !connection.isConnected()) {
			return;
		}
		if (!TextUtils.isEmpty(serverPath)) {
			//-- the upper-level folder...
			connection.createDirectory(serverPath);
		}
		//-- the esale<esalecode> folder...
		connection.createDirectory(textFormatter.formatPattern("%s/esale%s",
			serverPath, eSaleCode));
		//-- the <username><userdomain> folder...
		connection.createDirectory(textFormatter.formatPattern("%s/esale%s/%s%s",
			serverPath, eSaleCode, userName, userDomain));
		//-- depending on the data type...
		switch (request.dataType) {
			case 0:
				//-- the FROM-PPC folder for mobile PDAs...
				connection.createDirectory(textFormatter.formatPattern("%s/esale%s/%s%s/%s",
					serverPath, eSaleCode, userName, userDomain,
					"fromppc"));
				//-- the TO-PPC folder for mobile PDAs...
				connection.createDirectory(textFormatter.formatPattern("%s/esale%s/%s%s/%s",
					serverPath, eSaleCode, userName, userDomain,
					"toppc"));
				//-- the INF folder for mobile PDAs...
				connection.createDirectory(textFormatter.formatPattern("%s/esale%s/%s%s/%s",
					serverPath, eSaleCode, userName, userDomain,
					"inf"));
				break;
			// Both photo modes share one pic folder directly under the esale folder rather than
			// under the user folder.
			case 1:
			case 2:
				//-- the "pic" folder for merchandise photos...
				connection.createDirectory(textFormatter.formatPattern("%s/esale%s/%s%s",
					serverPath, eSaleCode, "pic", ""));
				break;
			case 3:
				//-- the folder for backups...
				connection.createDirectory(textFormatter.formatPattern("%s/esale%s/%s%s/%s",
					serverPath, eSaleCode, userName, userDomain,
					"backup"));
				break;
			// The document archive gets an arc folder with its own fromppc and toppc subfolders.
			case 6:
				//-- the ARC folder for document archive...
				connection.createDirectory(textFormatter.formatPattern("%s/esale%s/%s%s/%s",
					serverPath, eSaleCode, userName, userDomain,
					"arc"));
				//-- the FROM-PPC folder for document archive...
				connection.createDirectory(textFormatter.formatPattern("%s/esale%s/%s%s/%s/%s",
					serverPath, eSaleCode, userName, userDomain,
					"arc", "fromppc"));
				//-- the TO-PPC folder for document archive...
				connection.createDirectory(textFormatter.formatPattern("%s/esale%s/%s%s/%s/%s",
					serverPath, eSaleCode, userName, userDomain,
					"arc", "toppc"));
				break;
		}
	}

    /**
     * Keeps a copy of the package just sent in files/data/<database base name>, replacing the
     * previous copy; sendData with dataType 6 re-uploads from this folder. Packages of zero or one
     * file are not stored, so an earlier copy then survives.
     */
    private void archivePreviousData(ArrayList<File> uploadedPackage) {
        if ((uploadedPackage == null) || (uploadedPackage.size() <= 1)) {
            return;
        }
        notifyEvent(R.string.exchange_event_store_previous);
        final File targetFolder = new File(service.getFilesDir(),
            "data/" + FileNames.getBaseName(settings.getFileName()));
        // Removing the old folder first keeps files of the previous package from mixing with the
        // new one.
        if (targetFolder.exists()) {
            FileUtils.deleteRecursively(targetFolder);
        }
        targetFolder.mkdirs();
        for (File file : uploadedPackage) {
            File targetFile = new File(targetFolder, file.getName());
            FileUtils.copyFile(file, targetFile);
        }
    }

	/**
	 * Builds the list of local files to upload for the current dataType, placing copies in
	 * dataDir. dataType 6 returns null because its files come from the stored package, and
	 * sendData returns early on null; a dataType with no case below returns an empty list.
	 */
	private ArrayList<File> prepareUploadFiles() {
		monitor.throwIfCanceled();
		if (request.dataType == 6) {
			//-- the document archive is uploaded from the stored packages...
			return null;
		}
		final ArrayList<File> result = new ArrayList<File>(6);
		switch (request.dataType) {
			case 0:
                // Each entry maps an export file to its source table; tables are exported in this
                // insertion order.
                final LinkedHashMap<String, String> tables
				    = new LinkedHashMap<String, String>(6);
                tables.put("klienci.ppc", "klienci");
                tables.put("naglowki.ppc", "dokumenty");
                tables.put("pozycje.ppc", "pozycje");
                tables.put("rozlicz.ppc", "rozliczenia");
                tables.put("zadania.ppc", "zadania");
                tables.put("realizacje.ppc", "plan");
                tables.put("konfig.ppc", "konfig");
				notifyEvent(R.string.exchange_event_prepare);
                for (String fileName : tables.keySet()) {
                    monitor.throwIfCanceled();
                    final File file = new File(dataDir, fileName);
                    // A failed export aborts the whole send before anything is uploaded; an export
                    // that reports success but leaves no file is simply not added.
                    if (!settings.exportTable(tables.get(fileName), file.getPath(), monitor)) {
                        throw new TransferException(
                                "Failed to prepare: " + fileName,
                                service.getString(R.string.exchange_error_prepare, fileName));
                    }
                    // This comparison is by reference and only matches because both values are the
                    // same string literal; the count and the gross total are kept for the b2b send
                    // registration after the upload.
                    if (tables.get(fileName) == "dokumenty") {
                        documentCount = settings.getExportedRowCount();
                        totalAmount = settings.queryDouble("SELECT total(brutto) FROM dokumenty_ext");
                    }
                    if (file.exists()) {
                        result.add(file);
                    }
                }
                // Document photos from external storage are copied into dataDir under their own
                // names and appended after the table files; a photo that fails to copy is left out
                // without an error.
                final File photosDir = new File(
                        service.getApplicationContext().getExternalFilesDir("photos/"
                                + FileNames.getBaseName(settings.getFileName()) + "/document"), "");
                if (photosDir.exists()) {
                    final ArrayList<File> photos = FileUtils.listFiles(photosDir);
                    if ((photos != null) && !photos.isEmpty()) {
                        for (File src : photos) {
                            final File dst = new File(dataDir, src.getName());
                            if (FileUtils.copyFile(src, dst)) {
                                result.add(dst);
                            }
                        }
                    }
                }
				break;
			case 3:
				// Case 3 sends the whole database file. The database is closed so the copy is not
				// taken from an open file, then reopened; a failed copy only leaves the list
				// empty, while a failed reopen throws IllegalStateException.
				final String localFileName = settings.getFileName();
				final String localFilePath = settings.getPath2();
				if ((localFileName != null) && (localFilePath != null)) {
					final File file = new File(dataDir, localFileName);
					final File currentFile = new File(localFilePath);
					notifyEvent(R.string.exchange_event_prepare_file, localFileName);
					settings.close();
					if (FileUtils.copyFile(currentFile, file)) {
						result.add(file);
					}
					if (!settings.open2(localFilePath)) {
						throw new IllegalStateException("Unable to reopen database file: " + localFilePath);
					}
				}
				break;
			case 4:
				// Only files that exist are copied: the general preferences, the server_ settings
				// file named after the database, and the work and error logs.
				final String[] prefFileNames = {
					"preferences.xml",
					"server_" + FileNames.replaceExtension(settings.getFileName(), ".xml") };
				final String[] logFileNames = {
					"work.log", "error.log" };

				final File prefFolder = new File(
					service.getFilesDir().getParentFile(),
					"shared_prefs");
				final File logFolder = new File(
					service.getFilesDir(), "logs");

				for (int i = 0; i < prefFileNames.length; i++) {
					final String name = prefFileNames[i];
					final File file = new File(prefFolder, name);
					if (!file.exists()) {
						continue;
					}
					notifyEvent(R.string.exchange_event_prepare_file, name);
					final File targetFile = new File(dataDir, name);
					if (FileUtils.copyFile(file, targetFile)) {
						result.add(targetFile);
					}
				}
				for (int i = 0; i < logFileNames.length; i++) {
					final String name = logFileNames[i];
					final File file = new File(logFolder, name);
					if (!file.exists()) {
						continue;
					}
					notifyEvent(R.string.exchange_event_prepare_file, name);
					final File targetFile = new File(dataDir, name);
					if (FileUtils.copyFile(file, targetFile)) {
						result.add(targetFile);
					}
				}
				break;
		}
		return result;
	}

	/**
	 * Uploads a command file naming what the server should prepare. It runs when previousFailed is
	 * true or for actionType 2 or 4; run() calls it once with false after sendData, and the wait
	 * loop in receiveData calls it once with true. Only dataType 0, 1 and 2 have a command; any
	 * other dataType reaching the switch throws UnsupportedOperationException.
	 */
	private void sendCommandFile(boolean previousFailed) {
		if (!previousFailed &&
			(request.actionType != 2) &&
			(request.actionType != 4)) {
			return;
		}
		monitor.throwIfCanceled();
		if (request.actionType == 2) {
			notifyEvent(R.string.exchange_event_prepare);
		}
		String command = null, commandTrace = null;
		switch (request.dataType) {
			// For dataType 0 the command is esale<code>/toppc.<user><domain>.cmd, holding the
			// trace, a CRLF and the class name; a null trace or class name contributes nothing.
			case 0:
				command = textFormatter.formatPattern(
					"%s/esale%s/toppc.%s%s.%s", serverPath,
					eSaleCode, userName, userDomain, fileExtension);
				commandTrace = (request.trace == null) ? "" : request.trace;
				commandTrace += "\r\n";
				if (request.className != null) {
					commandTrace += request.className;
				}
				break;
			// Photo commands use the fixed pic user; dataType 2 adds the #all# line after the
			// #pic# marker.
			case 1:
				command = textFormatter.formatPattern(
					"%s/esale%s/toppc.%s%s.%s", serverPath,
					eSaleCode, "pic", "", fileExtension);
				commandTrace = "#pic#\r\n";
				break;
			case 2:
				command = textFormatter.formatPattern(
					"%s/esale%s/toppc.%s%s.%s", serverPath,
					eSaleCode, "pic", "", fileExtension);
				commandTrace = "#pic#\r\n#all#";
				break;
			default:
				throw new UnsupportedOperationException("Invalid data type: " + request.dataType);
		}
		// Example: serverPath srv, code 01, user 123 and an empty domain give
		// srv/esale01/toppc.123.cmd, and the local copy written to dataDir is named toppc.123.cmd.
		final String commandFileName = FileNames.getFileName(command);
		// The old remote command is removed before the new one is uploaded; the delete result is
		// not checked.
		connection.deleteFile(command);
		final File commandFile = writeFile(
			new File(dataDir, commandFileName), commandTrace);
		if (commandFile == null) {
			throw new TransferException(
				"Failed to create file: " + commandFileName,
				service.getString(R.string.exchange_error_create_file, commandFileName));
		}
		if (request.actionType == 2) {
			notifyEvent(R.string.exchange_event_send, commandFileName);
		}
		if (!uploadWithRetry(commandFile.getPath(), command)) {
			throw new TransferException(
				"Failed to upload file: " + commandFileName,
				service.getString(R.string.exchange_error_send,
					commandFileName, connection.getLastError()));
		}
	}

	/**
	 * Uploads local data. With actionType -1 only dataType 0 is sent; otherwise only actionType 0,
	 * 3 and 4 send. It prepares and compresses the files, picks the remote folder and uploads
	 * every file. For dataType 0 and 6 it then adds the ok marker and the fromppc command file,
	 * and for dataType 0 it records the send in the local database.
	 */
	private void sendData() {
		if (request.actionType != -1) {
			if ((request.actionType != 0) &&
				(request.actionType != 3) &&
				(request.actionType != 4)) {
				return;
			}
		} else if (request.dataType != 0) {
			return;
		}
		monitor.throwIfCanceled();
        String dateTime = null;
        String uploadFolder = null;
		ArrayList<File> uploadedPackage = null;
		if (request.dataType != 6) {
			//-- prepares data to be uploaded...
			uploadedPackage = prepareUploadFiles();
			if (uploadedPackage == null) {
				return;
			}
            // In b2b mode a package of exactly one file is not sent at all.
            if (b2bMode && (uploadedPackage.size() == 1)) {
                return;
            }
			// Preference and log files (dataType 4) and dataType 5 go up uncompressed; the others
			// are compressed in place before upload.
			if ((request.dataType != 4) &&
				(request.dataType != 5)) {
				compressFiles(uploadedPackage);
			}
		}
		switch (request.dataType) {
			case 0:
			case 6:
                // Each send gets a new fromppc subfolder named with a 14-digit local timestamp;
                // Locale.US keeps the digits ASCII whatever the device locale.
                dateTime = new SimpleDateFormat("yyyyMMddHHmmss",
                        Locale.US).format(new Date());
				uploadFolder = textFormatter.formatPattern("%s/esale%s/%s%s/%s/%s/",
					serverPath, eSaleCode, userName, userDomain, "fromppc", dateTime);
				// Unlike in createRemoteDirectories, this folder must be created; a failure throws
				// with the connection's last exception as the cause.
				if (connection.createDirectory(uploadFolder)) {
					break;
				}
				throw new TransferException(
					"Failed to create directory: " + dateTime,
					service.getString(R.string.exchange_error_structure, dateTime),
					connection.getLastException());
			case 3:
				uploadFolder = textFormatter.formatPattern("%s/esale%s/%s%s/%s/",
					serverPath, eSaleCode, userName, userDomain, "backup");
				break;
			case 4:
				uploadFolder = textFormatter.formatPattern("%s/esale%s/%s%s/",
					serverPath, eSaleCode, userName, userDomain);
				break;
			case 5:
				uploadFolder = textFormatter.formatPattern("%s/esale%s/",
					serverPath, eSaleCode);
				break;
            // Photo types and any other dataType have no upload folder and end here.
            default:
                return;
		}
        // For dataType 6 the package is the folder written by archivePreviousData, whose files
        // were stored after compression and so go up as they are.
        if (request.dataType == 6) {
            //-- uploads the previously stored package...
            final File packageFolder = new File(service.getFilesDir(),
                    "data/" + FileNames.getBaseName(settings.getFileName()));
            if (packageFolder.exists()) {
                uploadedPackage = FileUtils.listFiles(packageFolder);
            }
        }
		// Nothing to upload ends the send; only the archive case tells the user there was no data.
		if ((uploadedPackage == null) || uploadedPackage.isEmpty()) {
			if (request.dataType == 6) {
				notifyEvent(R.string.exchange_event_no_data);
            }
			return;
		}
		File file = null;
		// Every file goes to uploadFolder under its own name; the first failed upload throws and
		// leaves the files already sent on the server.
		for (File fileOrFolder : uploadedPackage) {
			file = fileOrFolder;
			final String fileName = file.getName();
			notifyEvent(R.string.exchange_event_send, fileName);
			if (!uploadWithRetry(file.getPath(), uploadFolder + fileName)) {
				throw new TransferException(
					"Failed to upload file: " + fileName,
					service.getString(R.string.exchange_error_send, fileName, connection.getLastError()),
					connection.getLastException());
			}
		}
        // The ok marker and the fromppc command file exist only for dataType 0 and 6.
        if ((request.dataType != 0) &&
                (request.dataType != 6)) {
            //-- no "ok" files; finished...
            return;
        }
        String fileName = "ok";
		// The ok file is uploaded only after every package file succeeded; its text holds
		// license.getInfo() after the ok line.
		file = writeFile(new File(dataDir, fileName), "ok\r\n" + license.getInfo() + "\r\n3.1.3 B2B");
		if (file == null) {
			throw new TransferException("Failed to create file: " + fileName,
				service.getString(R.string.exchange_error_create_file, fileName));
		}
		notifyEvent(R.string.exchange_event_send, fileName);
		if (!uploadWithRetry(file.getPath(), uploadFolder + fileName)) {
			throw new TransferException("Failed to upload file: " + fileName,
				service.getString(R.string.exchange_error_send, fileName, connection.getLastError()),
				connection.getLastException());
		}
		// The local ok copy is removed right after upload; dataDir is cleared anyway at the end of
		// run().
		file.delete();
        //-- creates an additional "fromppc" file...
        fileName = textFormatter.formatPattern("%s/esale%s/fromppc.%s%s.%s",
                serverPath, eSaleCode, userName, userDomain, fileExtension);
        // Second command file, esale<code>/fromppc.<user><domain>.cmd; in b2b mode it carries the
        // trace, which run() has set to b2b, and otherwise a single newline.
        String fileContents;
        if (b2bMode) {
            fileContents = (request.trace == null) ? "" : request.trace;
            fileContents += "\r\n";
            if (request.className != null) {
                fileContents += request.className;
            }
        } else {
            fileContents = "\n";
        }
        final String fileNameOnly = FileNames.getFileName(fileName);
        file = writeFile(new File(dataDir, fileNameOnly), fileContents);
        // The remote copy is removed before the local write result is checked, so even when the
        // write fails no old command stays on the server.
        connection.deleteFile(fileName);
        if (file == null) {
            throw new TransferException("Failed to create file: " + fileNameOnly,
                    service.getString(R.string.exchange_error_create_file, fileNameOnly));
        }
        notifyEvent(R.string.exchange_event_send, fileNameOnly);
        // A failed upload of this file is only logged; the send still counts as done and the local
        // database is updated below.
        if (!uploadWithRetry(file.getPath(), fileName)) {
            //-- logs the failure and does not stop the synchronization...
            AppLog.error(new TransferException(
                    "Failed to upload file: " + fileNameOnly,
                    service.getString(R.string.exchange_error_send, fileNameOnly, connection.getLastError()),
                    connection.getLastException()));
        }

		// Only dataType 0 changes local state after a send: the package is archived outside b2b
		// mode, the temporary files are removed and one transaction records the send. dataType 6
		// only logs the package timestamp.
		switch (request.dataType) {
            case 0:
                if (!b2bMode) {
                    //-- archives the previous contents of the "data" folder...
                    archivePreviousData(uploadedPackage);
                }
                //-- removes uploaded files from the temporary folder...
                notifyEvent(R.string.exchange_event_update);
                for (File localFile : uploadedPackage) {
                    localFile.delete();
                }
                //-- updates the local tablet database...
                boolean documentsDeleted;
                // All send bookkeeping runs in one transaction. lock_type loses bit 2 (3 becomes
                // 1, 2 becomes 0) and last_send is stamped. With preserve-sent off, documents
                // whose flagi share no bit with 12 are deleted; otherwise rows with no bit of 13
                // get bit 1, so flagi 0 becomes 1 and 4 stays. Plan status 1 becomes 2, and the
                // new markers on klienci and zadania are cleared.
                settings.beginTransaction();
                try {
                    //-- clears the send bit of the lock type...
                    int lockType = settings.queryInt("SELECT wartosc FROM admin WHERE klucz = ?",
                            "lock_type");
                    settings.execute("REPLACE INTO admin VALUES (?, ?)",
                            "lock_type",
                            (lockType & ~2));
                    //-- updates the last send date & time...
                    settings.execute("REPLACE INTO admin VALUES (?, CURRENT_TIMESTAMP)",
                            "last_send");
                    //-- merchandise documents...
                    if (!localDatabase.isPreserveSent()) {
                        //-- deletes sent documents...
                        settings.execute("DELETE FROM dokumenty WHERE (flagi & ?) = 0",
                                12);
                        documentsDeleted = true;
                    } else {
                        //-- marks sent documents as transferred...
                        settings.execute("UPDATE dokumenty SET flagi = flagi | ? WHERE (flagi & ?) = 0",
                                1, 13);
                        documentsDeleted = false;
                    }
                    //-- marks completed tasks...
                    settings.execute("UPDATE plan SET status = ? WHERE status = ?",
                            2, 1);
                    //-- removes the new customer and task markers...
                    settings.execute("UPDATE klienci SET nowy = 0 WHERE nowy != 0");
                    settings.execute("UPDATE zadania SET nowe = 0 WHERE nowe != 0");
                    //-- finishes...
                    monitor.throwIfCanceled();
                    // Success is marked only after the cancel check above, so a cancel there
                    // leaves these updates uncommitted when endTransaction runs, although the
                    // files are already on the server.
                    settings.setTransactionSuccessful();
                    if (b2bMode) {
                        // The b2b monthly log gets the document count and gross total recorded
                        // during export.
                        LicenseFetcher.saveMonthlyLog(FileNames.getLeadingBaseName(settings.getFileName()), license
                                .getInfo().toString(), companyConfig.getDevice(), documentCount, totalAmount);
                    }
                    //-- removes the photo folder for documents and recreates it...
                    final File photosDir = new File(
                            service.getApplicationContext().getExternalFilesDir("photos/"
                                    + FileNames.getBaseName(settings.getFileName()) + "/document"), "");
                    // The document photos have been sent, so their folder is emptied by deleting
                    // and recreating it.
                    if (photosDir.exists()) {
                        FileUtils.deleteRecursively(photosDir);
                    }
                    photosDir.mkdirs();
                } finally {
                    settings.endTransaction();
                }
                // Listeners of dokumenty are told only when rows were deleted, and only after the
                // transaction has ended.
                if (documentsDeleted) {
                    settings.notifyTableChanged("dokumenty");
                }
                break;
            default:
                AppLog.info("Previous data send; package = " + dateTime);
                break;
        }
	}
	
	/**
	 * Downloads data for the current request, then disconnects and stores it. The profile check at
	 * the top runs for every actionType; the rest runs only for actionType -1, 1 and 3. Each
	 * dataType fetches its own files into dataDir, or straight into the photo folder for dataType
	 * 1 and 2, before decompressFiles, storeReceivedData and storeMessages process them offline.
	 */
	private void receiveData() {
		//-- downloads an updated "profile.xml" file if present...
		try {
            // The candidates are the user folder first, then the esale folder; the loop stops
            // after the first one that exists.
            final String[][] profileUpdateFiles = {
                    {textFormatter.formatPattern("%s/esale%s/%s%s/", serverPath,
                            eSaleCode, userName, userDomain), "profile.xml"},
                    {textFormatter.formatPattern("%s/esale%s/", serverPath, eSaleCode),
                            "profile.xml"}};
            long lastModified;
            long fileSize;
            File prefFile;
            boolean hasProfileChanged = false;
		    for (String[] profileUpdateFile : profileUpdateFiles) {
                if (!connection.exists(profileUpdateFile[0] + profileUpdateFile[1])) {
                    continue;
                }
                prefFile = new File(new File(service.getApplicationContext().getFilesDir()
                        .getParentFile(), "shared_prefs"), profileUpdateFile[1]);
                // For dataType 4 the time is set one millisecond past the local file's and the
                // size to 0, so the test below passes and the file is fetched.
                if (request.dataType == 4) {
                    //-- forces the profile file to be downloaded...
                    lastModified = prefFile.lastModified() + 1;
                    fileSize = 0;
                } else {
                    lastModified = connection.getLastModified(profileUpdateFile[0] + profileUpdateFile[1]);
                    fileSize = connection.getFileSize(profileUpdateFile[0] + profileUpdateFile[1]);
                }
                // Otherwise the file is fetched when the server copy is newer or differs in size;
                // after the download the local file takes that time, so an unchanged server file
                // is skipped next time.
                if ((lastModified > prefFile.lastModified()) || (fileSize != prefFile.length())) {
                    notifyEvent(R.string.exchange_event_receive_file, profileUpdateFile[1]);
                    if (downloadWithRetry(profileUpdateFile[0] + profileUpdateFile[1], prefFile.getPath())) {
                        prefFile.setLastModified(lastModified);
                        // The fresh profile is also copied to profile_ followed by the database
                        // file name with an .xml extension, overwriting any earlier copy.
                        FileUtils.copyFileOverwrite(prefFile, new File(new File(service
                                .getApplicationContext().getFilesDir()
                                .getParentFile(), "shared_prefs"),
                                "profile_" + FileNames.replaceExtension(AppDatabase.getInstance().getFileName(), ".xml")),
                                true);
                        hasProfileChanged = true;
                    }
                }
                //-- only the first profile file found is checked...
                break;
            }
            if (hasProfileChanged) {
                ModulesFragment.getInstance().reload();
            }
		} catch (Exception e) {
			//-- ignored; the local profile file has not been updated...
		}
		// Only actionType -1, 1 and 3 receive data. A cancel swallowed by the catch above still
		// leaves the monitor cancelled, so the check below throws.
		switch (request.actionType) {
			case -1:
			case 1:
			case 3:
				break;
			default:
				return;
		}
		monitor.throwIfCanceled();
		final ArrayList<File> downloadedFiles = new ArrayList<>(21);
		ArrayList<File> extraFiles = null;
		switch (request.dataType) {
			case 0:
				//-- wait for the OK file to appear on the server...
				final String waitFolder = textFormatter.formatPattern(
                        "%s/esale%s/%s%s/%s/", serverPath, eSaleCode,
                        userName, userDomain, "toppc");
				// The server signals ready data with the ok file in the user's toppc folder.
				final String waitFileName = waitFolder + "ok";
				notifyEvent(R.string.exchange_event_waiting);
				boolean requestRepeated = false;
				// Polls every 3 seconds with no time limit for the "ok" file that the server
				// writes into toppc; cancel() ends the wait through monitor.throwIfCanceled(). The
				// command file is sent again once, before the first wait.
				while (!connection.exists(waitFileName)) {
					//-- sends the command file once before waiting...
                    if (!requestRepeated) {
                        sendCommandFile(true);
                        requestRepeated = true;
                    }
                    monitor.throwIfCanceled();
					SystemClock.sleep(3000L);
				}
				//-- if the local "ok" file is not older than the remote one
                //-- and the local database has customers, nothing is received...
                final File okFile = new File(service.getFilesDir(), "data/"
                        + FileNames.getBaseName(settings.getFileName()) + "/ok");
                // In b2b mode the round is skipped when the local ok copy is at least as new as
                // the server's ok and klienci is not empty; a missing local copy reads as a
                // modification time of 0.
                if (b2bMode && (okFile.lastModified() >= connection.getLastModified(waitFileName)) && (settings.queryInt("SELECT count(*) FROM klienci") > 0)) {
					return;
				}
                notifyEvent(R.string.exchange_event_receive);
				// Only compressed table files are listed; a null listing is a listing error and an
				// empty one means the server has no data.
				final ArrayList<RemoteFile> rmtFiles = connection.listFiles(waitFolder, "*.ppc.zlw");
				if (rmtFiles == null) {
					throw new TransferException("Failed to list files",
						service.getString(R.string.exchange_error_listing, connection.getLastError()));
				}
                if (rmtFiles.isEmpty()) {
                    throw new TransferException("No data on remote server",
                            service.getString(R.string.exchange_error_no_data));
                }
				Set<String> fileNames;
				// An incremental receive accepts only stany.ppc; a full receive accepts every key
				// of getTableFileMap().
				if (request.incremental) {
					fileNames = new HashSet<String>(1);
					fileNames.add("stany.ppc");
				} else {
					fileNames = getTableFileMap().keySet();
				}
				final ArrayList<RemoteFile> filteredRmtFiles = new ArrayList<>(fileNames.size());
				for (RemoteFile file : rmtFiles) {
					// Remote names are matched after removing ".zlw" and lower-casing, e.g.
					// TOWARY.PPC.zlw matches towary.ppc; files with other names are not
					// downloaded.
					if (fileNames.contains(file.getName().replace(".zlw", "").toLowerCase(Locale.getDefault()))) {
						filteredRmtFiles.add(file);
					}
				}
                // When nothing matches, the listed files and the ok file are removed from the
                // server before throwing, so the same round is not offered again.
                if (filteredRmtFiles.isEmpty()) {
                    //-- deletes the remote files and the OK file...
                    for (RemoteFile file : rmtFiles) {
                        connection.deleteFile(file.getPath());
                    }
                    connection.deleteFile(waitFolder + "ok");
                    throw new TransferException("No valid files on remote server",
                            service.getString(R.string.exchange_error_no_data));
                }
				for (RemoteFile file : filteredRmtFiles) {
					// Downloads are stored under lower-cased names so decompression gives exactly
					// the keys storeReceivedData looks for; any failed download aborts the
					// receive.
					final String name = file.getName().toLowerCase(Locale.getDefault());
					final File localFile = new File(dataDir, name);
					notifyEvent(R.string.exchange_event_receive_file, name);
					if (!downloadWithRetry(file.getPath(), localFile.getPath())) {
						throw new TransferException(
							"Failed to receive file: " + name, service.getString(
							R.string.exchange_error_receive,
								name, connection.getLastError()));
					}
					downloadedFiles.add(localFile);
				}
				//-- checks if the "ok" file is still there...
                if (!connection.exists(waitFileName)) {
                    // Reached when the ok file disappeared while the tables were downloading; the
                    // received set is rejected.
                    throw new TransferException("No OK file on remote server",
                            service.getString(R.string.exchange_error_no_data));
                }
                notifyEvent(R.string.exchange_event_receive_messages);
				//-- finally, downloads INF files...
				final String infFolder = textFormatter.formatPattern("%s/esale%s/%s%s/%s/",
					serverPath, eSaleCode, userName, userDomain, "inf");
				// Message files in the inf folder are optional: a name that would escape either
				// local folder is skipped, one already stored with the same length is not fetched
				// again, and a failed download is only logged.
				final ArrayList<RemoteFile> infFiles = connection.listFiles(infFolder, "*.*");
				if ((infFiles != null) && !infFiles.isEmpty()) {
					final File localInfFolder = new File(service.getFilesDir(),
						"messages/" + FileNames.getBaseName(settings.getFileName()));
					localInfFolder.mkdirs();
					extraFiles = new ArrayList<>(infFiles.size());
					for (RemoteFile file : infFiles) {
						final String name = file.getName();
						final File localStoredFile = resolveChild(localInfFolder, name);
						final File localFile = resolveChild(dataDir, name);
						if ((localStoredFile == null) || (localFile == null)) {
							continue;
						}
						if (localStoredFile.exists() && (localStoredFile.length() == file.length())) {
							//-- a message has already been downloaded...
							continue;
						}
						notifyEvent(R.string.exchange_event_receive_file, name);
						//-- continues in case of download failure; stores as
	                    //-- a message in the application log file...
	                    if (downloadWithRetry(file.getPath(), localFile.getPath())) {
	                        extraFiles.add(localFile);
	                    } else {
	                        AppLog.error(new TransferException(
	                                "Failed to receive file: " + name, service.getString(
	                                R.string.exchange_error_receive, name, connection.getLastError()),
	                                connection.getLastException()));
	                    }
					}
				}
				// b2b mode leaves the server files in place and stamps a local ok file with the
				// server's ok time, which the check above compares on the next run. Otherwise
				// every listed table file, every listed inf file and the ok file are deleted from
				// the server, including ones that were filtered out or skipped.
				if (b2bMode) {
					//-- stores a local "ok" file with the remote modification time...
					final File okLocalFolder = new File(service.getFilesDir(),
							"data/" + FileNames.getBaseName(settings.getFileName()));
					if (!okLocalFolder.exists()) {
						okLocalFolder.mkdirs();
					}
					final File okLocalFile = new File(service.getFilesDir(),
							"data/" + FileNames.getBaseName(settings.getFileName()) + "/ok");
					writeFile(okLocalFile, "\r\n");
					okLocalFile.setLastModified(connection.getLastModified(waitFileName));
				} else {
					//-- deletes the downloaded files from the server...
					for (RemoteFile file : rmtFiles) {
						connection.deleteFile(file.getPath());
					}
					if (infFiles != null) {
						for (RemoteFile file : infFiles) {
							connection.deleteFile(file.getPath());
						}
					}
					//-- removes the remote "ok" file...
					connection.deleteFile(waitFolder + "ok");
				}
				break;
			case 1:
			case 2:
				// Photos go straight to external storage, which must be mounted; dataDir is not
				// used for them.
				final File photosFolder = service.getExternalFilesDir(
					"photos/" + FileNames.getBaseName(settings.getFileName()) + "/merchandise");
				if ((photosFolder == null) || !Environment.MEDIA_MOUNTED.equals(android.support.v4.os.EnvironmentCompat.getStorageState(photosFolder))) {
					throw new TransferException("No external storage",
							service.getString(R.string.exchange_error_no_ext_storage));
				}
				//-- checks for the OK file on the server...
				final String photoWaitFolder = textFormatter.formatPattern("%s/esale%s/%s%s",
					serverPath, eSaleCode, "pic", "/");
				final String photoWaitFileName = photoWaitFolder + "ok";
				// Without the ok file in the shared pic folder there are no new photos and nothing
				// is fetched.
				if (!connection.exists(photoWaitFileName)) {
					notifyEvent(R.string.exchange_event_no_new_photos);
					break;
				}
				notifyEvent(R.string.exchange_event_receive_photos);
				final ArrayList<RemoteFile> photoFiles = connection.listFiles(photoWaitFolder, "*.jpg");
				if (photoFiles == null) {
					throw new TransferException("Failed to list files",
						service.getString(R.string.exchange_error_listing, connection.getLastError()),
						connection.getLastException());
				}
				final String[] localFileList = photosFolder.list();
				int i = 0, size = 0;
				// dataType 1 fetches only photos whose local copy is missing or differs in length,
				// then deletes local photos the server no longer lists. i counts downloads and
				// size the photos still to fetch: with three remote photos of which the first is
				// present, the notices read (first, 0, 2), (second, 1, 2), (third, 2, 2).
				if (request.dataType == 1) {
					final ArrayList<String> localFileNames = new ArrayList<>(photoFiles.size());
					size = photoFiles.size();
					final Iterator<RemoteFile> iterator = photoFiles.iterator();
					while (iterator.hasNext()) {
						final RemoteFile file = iterator.next();
						final String name = file.getName();
						final File localFile = resolveChild(photosFolder, name);
						// A name that would land outside the photo folder is dropped from the list
						// and from the count, and is not kept in localFileNames.
						if (localFile == null) {
							iterator.remove();
							--size;
							continue;
						}
						long length = file.length();
						localFileNames.add(name);
						// A negative listed length is replaced by the size asked from the server.
						if (length < 0) {
							length = connection.getFileSize(file.getPath());
						}
						if (localFile.exists() && (localFile.length() == length)) {
							notifyEvent(R.string.exchange_event_receive_file_count, name,
								i, --size);
							iterator.remove();
							continue;
						}
						notifyEvent(R.string.exchange_event_receive_file_count, name,
							++i, size);
						if (!downloadWithRetry(file.getPath(), localFile.getPath())) {
							throw new TransferException(
								"Failed to receive file: " + name, service.getString(
								R.string.exchange_error_receive, name, connection.getLastError()),
								connection.getLastException());
						}
					}
					//-- deletes local photos not on the list...
					if (localFileList != null) {
						for (String name : localFileList) {
							if (localFileNames.contains(name)) {
								continue;
							}
							new File(photosFolder, name).delete();
						}
					}
				} else {
					//-- clears local photos...
					size = photoFiles.size();
					// For dataType 2 every local photo is deleted first, then each listed one is
					// fetched and given its remote time when that time is positive.
					if (localFileList != null) {
						for (String name : localFileList) {
							new File(photosFolder, name).delete();
						}
					}
					//-- copies photos from the server...
					for (RemoteFile file : photoFiles) {
						final String name = file.getName();
						final File localFile = resolveChild(photosFolder, name);
						if (localFile == null) {
							continue;
						}
						notifyEvent(R.string.exchange_event_receive_file_count, name,
							++i, size);
						if (!downloadWithRetry(file.getPath(), localFile.getPath())) {
							throw new TransferException(
								"Failed to receive file: " + name, service.getString(
								R.string.exchange_error_receive, name, connection.getLastError()),
								connection.getLastException());
						}
						final long lastModified = file.getLastModified();
						if (lastModified > 0) {
							localFile.setLastModified(lastModified);
						}
					}
				}
				// size is 0 when the listing was empty or, for dataType 1, when every listed photo
				// was already present or dropped.
				if (size == 0) {
					notifyEvent(R.string.exchange_event_no_new_photos);
				}
				break;
			case 3:
				// The backup is looked up as <database file name>.zlw in the user's backup folder;
				// when it is absent nothing is downloaded and storeReceivedData finds no file to
				// restore.
				final String backupFolder = textFormatter.formatPattern(
                        "%s/esale%s/%s%s/%s/", serverPath, eSaleCode, userName,
                        userDomain, "backup");
				final String[] backupFileNames = { settings.getFileName() + ".zlw" };
				for (int p = 0; p < backupFileNames.length; p++) {
					final String name = backupFileNames[p];
					if (!connection.exists(backupFolder + name)) {
						continue;
					}
					final File localFile = new File(dataDir, name);
					notifyEvent(R.string.exchange_event_receive_file, name);
					if (!downloadWithRetry(backupFolder + name, localFile.getPath())) {
						throw new TransferException("Failed to receive file: " + name,
							service.getString(R.string.exchange_error_receive,
								name, connection.getLastError()), connection.getLastException());
					}
					downloadedFiles.add(localFile);
				}
				break;
			case 4:
				textFormatter.formatPattern(
					"%s/esale%s/%s%s/", serverPath, eSaleCode, userName, userDomain);

				// Checked in this order: the server_ settings file, preferences.xml, the
				// user-level profile, then the esale-level profile. The loop stops after a
				// profile.xml is fetched, so the esale-level one is used only when the user-level
				// one is absent.
				final String[][] prefFileList = {
                        {textFormatter.formatPattern("%s/esale%s/%s%s/", serverPath,
						    eSaleCode, userName, userDomain),
						"server_" + FileNames.replaceExtension(settings.getFileName(), ".xml")},
					{textFormatter.formatPattern("%s/esale%s/%s%s/", serverPath,
						    eSaleCode, userName, userDomain),
						"preferences.xml"},
					{textFormatter.formatPattern("%s/esale%s/%s%s/", serverPath,
							eSaleCode, userName, userDomain),
							"profile.xml"},
					{textFormatter.formatPattern("%s/esale%s/", serverPath,
						eSaleCode), "profile.xml"}};

				for (int j = 0; j < prefFileList.length; j++) {
					final String folder = prefFileList[j][0];
					final String name = prefFileList[j][1];
					if (!connection.exists(folder + name)) {
						continue;
					}
					// The remote time is read before the download and set on the local file;
					// storeReceivedData passes it on to the copy in shared_prefs.
					final long downloadTime = connection.getLastModified(folder + name);
					notifyEvent(R.string.exchange_event_receive_file, name);
					final File dataFile = new File(dataDir, name);
					if (!downloadWithRetry(folder + name, dataFile.getPath())) {
						throw new TransferException("Failed to receive file: " + name,
							service.getString(R.string.exchange_error_receive,
								name, connection.getLastError()), connection.getLastException());
					}
					//-- keeps the remote modification time...
                    dataFile.setLastModified(downloadTime);
					downloadedFiles.add(dataFile);
					if (name.equalsIgnoreCase("profile.xml")) {
						break;
					}
				}
				break;
		}
		// The connection is closed before the local work; run() calls logout and disconnect again
		// in its finally block. The decompress calls that follow replace each .zlw entry in place,
		// so the store steps read plain files from the same lists; extraFiles may still be null.
		connection.logout();
		connection.disconnect();
		//-- decompresses files...
		decompressFiles(downloadedFiles);
		decompressFiles(extraFiles);
		//-- reads and stores the received files...
		storeReceivedData();
		//-- stores attached text files...
		storeMessages(extraFiles);
	}
	
	/**
	 * Applies the files in dataDir to local storage for the current dataType. Table data (dataType
	 * 0) is imported in one transaction, dataType 3 swaps in a restored database file, and
	 * dataType 4 and 5 copy preference or profile files into shared_prefs.
	 */
	private void storeReceivedData() {
		monitor.throwIfCanceled();
		switch (request.dataType) {
			case 0:
                // Starts at 1 so imports run; only the b2b filtering of klienci can bring it to 0,
                // after which every later table is emptied instead of imported.
                int customerCount = 1;
                boolean invalidPassword = false;
				settings.beginTransaction();
				try {
					// An incremental receive replaces only stany, which the update below then
					// applies to towary.
					if (request.incremental) {
						//-- replaces the inventory levels...
						final File inventoryFile = new File(dataDir, "stany.ppc");
						if (inventoryFile.exists()) {
							settings.execute("DELETE FROM stany");
							notifyEvent(R.string.exchange_event_store_file, inventoryFile.getName());
							if (!settings.importTable("stany", inventoryFile.getPath(), monitor)) {
								throw new TransferException("Failed to store: " + inventoryFile.getName(),
									service.getString(R.string.exchange_error_store, inventoryFile.getName()));
							}
						}
					} else {
                        int nrza = 0;
                        final LinkedHashMap<String, String> tables = getTableFileMap();
                        for (String fileName : tables.keySet()) {
                            monitor.throwIfCanceled();
                            final File file = new File(dataDir, fileName);
                            if (!file.exists()) {
                                continue;
                            }
                            final String tableName = tables.get(fileName);
                            // Every table except konfig is emptied before import. For konfig the
                            // current nrza is kept, and when hasDocuments("main") is true the
                            // received konfig is skipped so the local row stays.
                            if (!"konfig".equalsIgnoreCase(tableName)) {
                                settings.execute("DELETE FROM " + tableName);
                            } else {
                                nrza = settings.queryInt("SELECT nrza FROM konfig LIMIT 1");
                                if (settings.hasDocuments("main")) {
                                    continue;
                                }
                            }
                            notifyEvent(R.string.exchange_event_store_file, fileName);
                            // Once customerCount is 0 the import is skipped; in b2b mode the table
                            // is then emptied below.
                            if ((customerCount > 0) && !settings.importTable(tableName, file.getPath(), monitor)) {
                                throw new TransferException(
                                        "Failed to store: " + fileName,
                                        service.getString(R.string.exchange_error_store, fileName));
                            }
                            // Everything after this is b2b-only filtering, applied right after
                            // each table's import.
                            if (!b2bMode) {
                                continue;
                            }
                            if (customerCount == 0) {
                                settings.execute("DELETE FROM " + tableName);
                                continue;
                            }
                            if ("konfig".equalsIgnoreCase(tableName)) {
                                // konfig gets a fixed szablon, the saved nrza back, szza cleared
                                // and srza set to the device value.
                                settings.execute("UPDATE konfig SET szablon='%N/%r/%S', nrza=?, szza=NULL, srza=?", nrza, companyConfig.getDevice());
                            }
                            if ("klienci".equalsIgnoreCase(tableName)) {
                                // Keeps only customers whose nip, with dashes removed and trimmed,
                                // equals the device value, e.g. nip 123-456-78-90 matches
                                // 1234567890; if more than one remains, only the lowest id is
                                // kept.
                                settings.execute("DELETE FROM klienci WHERE (nip Is Null) OR (Trim(Replace(nip,'-',''))!=?)", companyConfig.getDevice());
                                customerCount = settings.queryInt("SELECT count(*) FROM klienci");
                                if (customerCount > 1) {
                                    settings.execute("DELETE FROM klienci WHERE id NOT IN (SELECT id FROM klienci ORDER BY id LIMIT 1)");
                                    customerCount = settings.queryInt("SELECT count(*) FROM klienci");
                                }
                                if (customerCount > 0) {
                                    String info1 = settings.queryString("SELECT info1 FROM klienci LIMIT 1");
                                    if (info1 == null) {
                                        info1 = "";
                                    }
                                    // The kept customer's info1, with null read as empty, must
                                    // equal lastInfo1; otherwise klienci is emptied and
                                    // invalidPassword set, which ends the store with the password
                                    // error.
                                    if (!info1.equals(lastInfo1)) {
                                        settings.execute("DELETE FROM klienci");
                                        settings.execute("DELETE FROM klienci");
                                        customerCount = 0;
                                        invalidPassword = true;
                                    }
                                }
                            }
                            if ("towary".equalsIgnoreCase(tableName)) {
                                // The listed columns of towary are set to NULL on every row after
                                // the import.
                                settings.execute("UPDATE towary SET cenaz=NULL,cenam=NULL,marzamin=NULL,rabatmax=NULL,stanpomocniczy=NULL,stanogolny=NULL");
                            }
                            if ("historia".equalsIgnoreCase(tableName)) {
                                // These deletes drop rows tied to customers that did not survive
                                // the klienci filter; the rabaty tables keep rows whose customer
                                // or group reference is null.
                                settings.execute("DELETE FROM historia WHERE idklienta NOT IN (SELECT id FROM klienci)");
                            }
                            if ("rozrachunki".equalsIgnoreCase(tableName)) {
                                settings.execute("DELETE FROM rozrachunki WHERE idklienta NOT IN (SELECT id FROM klienci)");
                            }
                            if ("adresy".equalsIgnoreCase(tableName)) {
                                settings.execute("DELETE FROM adresy WHERE idklienta NOT IN (SELECT id FROM klienci)");
                            }
                            if ("zadania".equalsIgnoreCase(tableName)) {
                                settings.execute("DELETE FROM zadania WHERE idklienta NOT IN (SELECT id FROM klienci)");
                            }
                            if ("kaucje".equalsIgnoreCase(tableName)) {
                                settings.execute("DELETE FROM kaucje WHERE idklienta NOT IN (SELECT id FROM klienci)");
                            }
                            if ("ograniczenia".equalsIgnoreCase(tableName)) {
                                settings.execute("DELETE FROM ograniczenia WHERE idoklienta NOT IN (SELECT id FROM klienci)");
                            }
                            if ("rabaty".equalsIgnoreCase(tableName)) {
                                settings.execute("DELETE FROM rabaty WHERE (idrklienta IS NOT NULL) AND (idrklienta NOT IN (SELECT idr FROM klienci))");
                            }
                            if ("rabaty_gt".equalsIgnoreCase(tableName)) {
                                settings.execute("DELETE FROM rabaty_gt WHERE (idrklienta IS NOT NULL) AND (idrklienta NOT IN (SELECT idr FROM klienci))");
                            }
                            if ("rabaty_gg".equalsIgnoreCase(tableName)) {
                                settings.execute("DELETE FROM rabaty_gg WHERE (gruparklienta IS NOT NULL) AND (gruparklienta NOT IN (SELECT grupar FROM klienci))");
                            }
                            if ("rabaty_gk".equalsIgnoreCase(tableName)) {
                                settings.execute("DELETE FROM rabaty_gk WHERE (gruparklienta IS NOT NULL) AND (gruparklienta NOT IN (SELECT grupar FROM klienci))");
                            }
                        }
                    }
					notifyEvent(R.string.exchange_event_update);
					//-- updates the current inventory levels...
					final File inventoryFile = new File(dataDir, "stany.ppc");
					if (inventoryFile.exists()) {
						// When stany.stan is true the level is replaced by ilosc, otherwise ilosc
						// is added; items with no stany row keep their level. Example: stan 10 and
						// ilosc 5 give 5 with the flag set and 15 without it.
						settings.execute("UPDATE towary SET stan = ifnull((SELECT (CASE WHEN stany.stan THEN " +
							"stany.ilosc ELSE towary.stan + stany.ilosc END) FROM stany WHERE stany.idtowaru = " +
							"towary.id), stan)");
						settings.execute("DELETE FROM stany");
					}
					// A full receive removes plan rows whose task no longer exists or that
					// finished before local midnight today, then reschedules; lock_type is reset
					// to 0 and last_received stamped only if a customer remains.
					if (!request.incremental) {
						//-- removes old tasks...
						settings.execute("DELETE FROM plan WHERE idzadania NOT IN (SELECT id FROM zadania)");
						settings.execute("DELETE FROM plan WHERE datazakonczenia IS NOT NULL AND datazakonczenia <" +
								" strftime('%Y-%m-%d 00:00:00', 'now', 'localtime')");
						//-- schedules tasks...
						settings.rescheduleAll();
                        if (customerCount > 0) {
                            settings.execute("REPLACE INTO admin VALUES (?, 0)",
                                    "lock_type");
                            settings.execute("REPLACE INTO admin VALUES (?, CURRENT_TIMESTAMP)",
                                    "last_received");
                        }
					}
					//-- finishes...
					monitor.throwIfCanceled();
					// Success is marked only after the cancel check above, so a cancel there
					// leaves the imports uncommitted when endTransaction runs.
					settings.setTransactionSuccessful();
				} finally {
					settings.endTransaction();
				}
				// Calendar and change listeners are updated after the transaction, for full
				// receives only.
				if (!request.incremental) {
                    CalendarUtils.update(service, settings, null);
                    settings.notifyChanged();
				}
				// In b2b mode, after the tables have been committed, having no customer sets
				// lock_type to 1; the password error is thrown ahead of the missing-customer
				// error.
				if (b2bMode) {
					if (customerCount == 0) {
						settings.execute("REPLACE INTO admin VALUES (?, ?)", "lock_type",
								1);
					}
					if (invalidPassword) {
						throw new TransferException("Failed to store: ",
								service.getString(R.string.exchange_error_b2b_password));
					}
					if (customerCount == 0) {
						throw new TransferException("Failed to store: ",
								service.getString(R.string.exchange_error_b2b_tin));
					}
				}
				break;
			// Restores the database from the downloaded backup: the open database is closed, its
			// file renamed to .tmp, the backup copied in and opened. A failed rename reopens the
			// current database; a failed copy or open deletes the new file and renames the .tmp
			// back before throwing. The .tmp file is deleted only after the restored file has
			// opened.
			case 3:
				final String localFileName = settings.getFileName();
				if (localFileName == null) {
					break;
				}
				final File archiveFile = new File(dataDir, localFileName);
				if (!archiveFile.exists()) {
					break;
				}
				//-- closes the current database...
				final String localFilePath = settings.getPath2();
				if (localFilePath == null) {
					break;
				}
				notifyEvent(R.string.exchange_event_store_file, archiveFile.getName());
				settings.close();
				//-- renames the current database file...
				final File dbFile = new File(localFilePath);
				final File tmpFile = new File(localFilePath + ".tmp");
				if (!dbFile.renameTo(tmpFile)) {
					settings.open2(localFilePath);
					throw new TransferException(
						"Failed to rename database file: " + archiveFile.getName(),
						service.getString(R.string.exchange_error_store, archiveFile.getName()));
				}
				if (!FileUtils.copyFile(archiveFile, dbFile) || !settings.open2(localFilePath)) {
					//-- restores the original file...
					dbFile.delete();
					tmpFile.renameTo(dbFile);
					settings.open2(localFilePath);
					throw new TransferException(
						"Failed to open database file: " + archiveFile.getName(),
						service.getString(R.string.exchange_error_store, archiveFile.getName()));
				}
				//-- removes the original database file...
				tmpFile.delete();
                settings.rescheduleAll();
                CalendarUtils.update(service, settings, null);
				break;
			case 4:
				final String[] prefFileNames = {"profile.xml", "preferences.xml",
					"server_" + FileNames.replaceExtension(settings.getFileName(), ".xml")};
				// The device and database values are read before the preference files are replaced
				// and written back afterwards, so they survive the copy.
				final String taxId = companyConfig.getDevice();
				final String id = companyConfig.getDatabase();
				final File prefFolder = new File(service.getFilesDir().getParentFile(), "shared_prefs");
				for (int p = 0; p < prefFileNames.length; p++) {
					final String name = prefFileNames[p];
					final File dataFile = new File(dataDir, name);
					if (!dataFile.exists()) {
						continue;
					}
					notifyEvent(R.string.exchange_event_store_file, name);
					final File prefFile = new File(prefFolder, name);
					FileUtils.copyFile(dataFile, prefFile);
					prefFile.setLastModified(dataFile.lastModified());
					// The profile is also copied to profile_ followed by the database file name
					// with .xml, as in receiveData.
					if (name.equalsIgnoreCase("profile.xml")) {
						FileUtils.copyFileOverwrite(prefFile, new File(prefFolder, "profile_"
								+ FileNames.replaceExtension(AppDatabase.getInstance().getFileName(), ".xml")), true);
					}
				}
				//-- keeps the current tax id and id...
				companyConfig.setDevice(taxId);
				companyConfig.setDatabase(id);
				try {
					// A failure to reload the modules screen does not fail the exchange.
					ModulesFragment.getInstance().reload();
				} catch (Exception e) {
					//-- ignored...
				}
				break;
			// Handles dataType 5 only through a profile.xml already present in dataDir, copying it
			// to shared_prefs and to its profile_ copy.
			case 5:
				final String[] profileFileNames = {"profile.xml"};
				final File profileFolder = new File(service.getFilesDir().getParentFile(), "shared_prefs");
				for (int p = 0; p < profileFileNames.length; p++) {
					final String name = profileFileNames[p];
					final File dataFile = new File(dataDir, name);
					if (!dataFile.exists()) {
						continue;
					}
					notifyEvent(R.string.exchange_event_store_file, name);
					final File prefFile = new File(profileFolder, name);
					FileUtils.copyFile(dataFile, prefFile);
					prefFile.setLastModified(dataFile.lastModified());
					FileUtils.copyFileOverwrite(prefFile, new File(profileFolder, "profile_"
							+ FileNames.replaceExtension(AppDatabase.getInstance().getFileName(), ".xml")), true);
				}
				try {
					ModulesFragment.getInstance().reload();
				} catch (Exception e) {
					//-- ignored...
				}
				break;
		}
	}

	/**
	 * Copies the downloaded inf messages into files/messages/<database base name>; a failed copy
	 * is logged and the next message is tried.
	 */
	private void storeMessages(ArrayList<File> extraFiles) {
		monitor.throwIfCanceled();
		if ((extraFiles == null) || extraFiles.isEmpty()) {
			return;
		}
		final File localInfFolder = new File(service.getFilesDir(),
			"messages/" + FileNames.getBaseName(settings.getFileName()));
		localInfFolder.mkdirs();
		for (File file : extraFiles) {
			monitor.throwIfCanceled();
			final String name = file.getName();
			notifyEvent(R.string.exchange_event_store_file, name);
			final File targetFile = new File(localInfFolder, name);
			if (!FileUtils.copyFile(file, targetFile)) {
				AppLog.error(new TransferException(
					"Failed to store message: " + name,
                        service.getString(R.string.exchange_error_store, name)));
			}
		}
	}
	
	/**
	 * Runs the whole exchange, and failures end in a posted message rather than a thrown
	 * exception. Message 2 reports success, 3 an error with its localized text and 4 a cancel; the
	 * last two also stop the service.
	 */
	public void run() {
		if (request == null) {
			return;
		}
		// The monitor is created per run and set to null in the finally block, so cancel() only
		// reaches it while a run is in progress; every helper calls monitor.throwIfCanceled() and
		// therefore must only be used from inside run().
		monitor = new android.support.v4.os.CancellationSignal();
		AppLog.info("Exchange started; actionType = " + request.actionType +
			", dataType = " + request.dataType + ", trace = " + request.trace +
			", class = " + request.className + ", incremental = " + request.incremental);
		try {
			//-- starts the progress dialog...
			service.postMessage(0, service.getString(R.string.exchange_event_start));
			//-- acquires a wifi lock...
			if (wifiLock != null) {
				// The Wi-Fi lock is held for the whole run and released in the finally block.
				wifiLock.acquire();
			}

			//-- checks the license...
			if (!b2bMode) {
				// Outside b2b mode the license is checked in this order: type 0 gives the demo
				// error, any other unlicensed type except 84 gives the invalid-license error, and
				// type 84 gives the expired error.
				license.detectLicenseType();
				final int licenseType = license.getLicenseType();
				if ((licenseType == 0) || !license.isLicensed()) {
					if (licenseType == 0) {
						throw new TransferException("No license detected", service.getString(R.string.exchange_error_demo));
					}
					if (licenseType != 84) {
						throw new TransferException("Invalid license", service.getString(R.string.exchange_error_dead));
					}
					throw new TransferException("License expired", service.getString(R.string.exchange_error_live));
				}
			} else {
				// b2b mode needs a license for the company named after the database file, then
				// refreshes the server, preferences and profile files.
				if (!LicenseFetcher.checkLicenseExists(FileNames.getLeadingBaseName(settings.getFileName()))) {
					throw new TransferException("Company expired", service.getString(R.string.toast_company_prefs));
				}

				//-- imports the server settings, keeping the current info value...
				final File sharedPrefs = new File(service.getApplicationContext()
						.getFilesDir().getParentFile(), "shared_prefs");
				final File serverPrefs = new File(sharedPrefs,
						"server_" + FileNames.getBaseName(settings.getFileName()) + ".xml");
				// The b2b password is read before the server settings file is replaced and, if a
				// newer file was downloaded, written back into the new settings.
				lastInfo1 = new ExchangeClient(service,
						FileNames.getBaseName(AppDatabase.getInstance().getFileName()), false).b2bPassword;
				if (LicenseFetcher.downloadLicenseIfNewer(FileNames.getLeadingBaseName(
						settings.getFileName()), serverPrefs, true)) {
					new ExchangeClient(service, FileNames
							.getBaseName(AppDatabase.getInstance().getFileName()), false)
							.setB2bPassword(lastInfo1);
				}

				//-- copy settings from b2b module...
				File prefFile = new File(sharedPrefs, "preferences.b2b");
				if (LicenseFetcher.downloadLicenseIfNewer("preferences",
						prefFile, true)) {
					// Before preferences.b2b overwrites preferences.xml, the listed local values
					// are read and then written into a fresh store, so version, database, device,
					// theme, region, font scale and the four marks survive the copy.
					final PreferencesStore prefs = new PreferencesStore(AppApplication.getInstance());
					final int version = prefs.getVersion();
					final int versionCheck = prefs.getVersionPrevious();
					final String id = prefs.getDatabase();
					final String taxno = prefs.getDevice();
					final String gui = prefs.getTheme();
					final String region = prefs.getRegion();
					final int fontSize = prefs.getFontScale();
					final long documentNumber = prefs.getMark("dokumenty");
					final long historyDocumentNumber = prefs.getMark("historia_dokumenty");
					final long inventoryNumber = prefs.getMark("towary");
					final long receivablesDocumentNumber = prefs.getMark("rozrachunki");
					FileUtils.copyFileOverwrite(prefFile, new File(sharedPrefs,
							"preferences.xml"), true);
					final PreferencesStore newPrefs = new PreferencesStore(AppApplication.getInstance());
					newPrefs.setVersion(version);
					newPrefs.setVersionPrevious(versionCheck);
					newPrefs.setDatabase(id);
					newPrefs.setDevice(taxno);
					newPrefs.setTheme(gui);
					newPrefs.setRegion(region);
					newPrefs.setFontScale(fontSize);
					newPrefs.setMark("dokumenty", documentNumber);
					newPrefs.setMark("historia_dokumenty", historyDocumentNumber);
					newPrefs.setMark("towary", inventoryNumber);
					newPrefs.setMark("rozrachunki", receivablesDocumentNumber);
				}

				//-- copy profile from b2b module...
				LicenseFetcher.downloadLicenseIfNewer("profile",
						new File(sharedPrefs, "profile.xml"), true);
			}

			//-- gets the user name...
			final String taxId = companyConfig.getDevice();
			// The user folder name is the device value lower-cased, or b2b or demo when it is
			// empty; b2b mode also fixes the trace to b2b and drops the class name, both of which
			// the command files carry.
			userName = taxId;
			if (b2bMode) {
				userName = TextUtils.isEmpty(taxId) ? "b2b" :
						userName.toLowerCase(Locale.getDefault());
				request.trace = "b2b";
				request.className = null;
			} else {
				userName = TextUtils.isEmpty(taxId) ? "demo" :
						userName.toLowerCase(Locale.getDefault());
			}

			//-- removes old files if present...
			if (dataDir.exists()) {
				FileUtils.deleteRecursively(dataDir);
			}
			//-- creates a data folder in the cache directory...
			dataDir.mkdirs();

			//-- establishes the connection and logs in...
			notifyEvent(R.string.exchange_event_connect);
			final String currentTaxPayerId = FileNames.getBaseName(settings.getFileName());
			// The first client is built with the flag true and used when it has an address and
			// connects; otherwise the client built with false is tried. If that one has no
			// address, the error shows the first attempt's last error, or ERR_HOST_UNKNOWN when no
			// first connection was made.
			ExchangeClient client = new ExchangeClient(service, currentTaxPayerId, true);
			TransferClient newConnection = null;
			if ((client.address != null) && (client.address.length() > 0)) {
				newConnection = TransferClientFactory.create(client);
			}
			if ((newConnection == null) || !newConnection.connect()) {
				//-- if not successful, uses the standard connection settings...
                monitor.throwIfCanceled();
                client = new ExchangeClient(service, currentTaxPayerId, false);
                if ((client.address == null) || client.address.isEmpty()) {
                    throw new TransferException("Server connection failed",
                            service.getString(R.string.exchange_error_connect,
                                    (newConnection != null) ? newConnection.getLastError() :
                                            "ERR_HOST_UNKNOWN"),
                            newConnection != null ? newConnection.getLastException() : null);
                }
                newConnection = TransferClientFactory.create(client);
				if (!newConnection.connect()) {
                    throw new TransferException("Server connection failed",
                            service.getString(R.string.exchange_error_connect,
                                    newConnection.getLastError()), newConnection.getLastException());
                }
			}
			connection = newConnection;
			// serverPath is trimmed of spaces and of the '/' character, then lower-cased;
			// eSaleCode, userDomain and lastInfo1 default to empty when unset. These values name
			// every remote path from here on.
			serverPath = StringUtils.trimChar(client.directory.trim(), '/');
			serverPath = (serverPath == null) ? "" : serverPath.toLowerCase(Locale.getDefault());
			eSaleCode = (client.dirSuffix == null) ? "" : client.dirSuffix.toLowerCase(Locale.getDefault());
			userDomain = (client.deviceSuffix == null) ? "" : client.deviceSuffix.toLowerCase(Locale.getDefault());
            // lastInfo1 is overwritten with the password of the client actually used.
            lastInfo1 = (client.b2bPassword == null) ? "" : client.b2bPassword;
            monitor.throwIfCanceled();
			notifyEvent(R.string.exchange_event_login);
			if (!connection.login()) {
				throw new TransferException("User login failed",
					service.getString(R.string.exchange_error_login, connection.getLastError()),
					connection.getLastException());
			}
			monitor.throwIfCanceled();
			//-- sets that the transferred files are UTF-8 encoded...
			if (connection.setOption("UTF8", "ON")) {
				// Reached only when the server accepted the UTF8 option.
				connection.setEncoding("UTF-8");
			}
			//-- clears the "toppc" folder...
			if ((request.actionType != 1) &&
				(request.dataType == 0)) {
				// The toppc folder is cleared before a dataType 0 exchange unless actionType is 1,
				// since a receive-only run must keep the files already waiting there.
				clearToppcFolder();
			}
			//-- creates remote directories if missing...
			notifyEvent(R.string.exchange_event_structure);
			createRemoteDirectories();
			//-- uploads data to the remote database...
			sendData();
			//-- sends the request command file...
            if (b2bMode) {
                // In b2b mode sendData used the device-based user folder, but the command file and
                // the receive use the b2b folder from here on. Example: device ABC uploads under
                // .../abc/fromppc but waits in .../b2b/toppc.
                userName = "b2b";
            }
			sendCommandFile(false);
			//-- if appropriate, downloads data from the remote database...
			receiveData();
			//-- backup stored on the device?
			if ((request.actionType != 2) &&
				(request.dataType == 0)) {
				//-- creates a backup copy of the updated database if enabled
                if (companyConfig.isAutoBackup()) {
                    // After a dataType 0 exchange other than actionType 2, a backup is made when
                    // auto backup is on; otherwise deleteBackup(0) below removes the existing one.
                    notifyEvent(R.string.exchange_event_backup);
                    backupManager.backup(0);
                } else {
                    backupManager.deleteBackup(0);
                }
			}
            service.postMessage(2, showResult ? showResult : null);
		} catch (android.support.v4.os.OperationCanceledException e) {
            AppLog.info("Exchange error: " + e.getMessage());
            service.postMessage(4,
                    service.getString(R.string.exchange_error));
            service.stopSelf();
		} catch (Exception e) {
			e.printStackTrace();
			AppLog.error(e);
			AppLog.info("Exchange error: " + e.getMessage());
			service.postMessage(3, e.getLocalizedMessage());
			service.stopSelf();
		} finally {
            // Cleanup runs on every path: the lock is released if held, the monitor is dropped so
            // cancel() no longer reaches it, dataDir is deleted, and the connection is logged out
            // and disconnected even if receiveData already did so.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
            monitor = null;
            if (dataDir.exists()) {
                FileUtils.deleteRecursively(dataDir);
            }
			if (connection != null) {
				connection.logout();
				connection.disconnect();
			}
		}
		// Logged on every outcome, after the cleanup.
		AppLog.info("Exchange finished; actionType = " + request.actionType +
			", dataType = " + request.dataType + ", trace = " + request.trace +
			", class = " + request.className + ", incremental = " + request.incremental);
	}
}
