/*
 * Builds ready-to-start intents for dialing, sending mail or SMS, installing a package, showing a
 * map and viewing a file, and checks whether any activity can handle an intent. Each factory
 * method is static and independent, and the caller starts the intent it gets back. The email,
 * install and view methods read paths and the context from the AppApplication singleton. The
 * install and view methods also expose files through a FileProvider content URI.
 */
package content;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.TextUtils;

import app.AppApplication;
import app.io.FileUtils;

import java.io.File;

/**
 * Intent-Unterstützungsklasse für Programmargumente.
 */
@TargetApi(Build.VERSION_CODES.N_MR1)
public final class IntentFactory {
	/**
	 * Prüft, ob eine Aktivität die Absicht verarbeiten kann.
	 */
	public static boolean canResolve(Context context, Intent intent) {
		// Both arguments are required, and a null throws IllegalArgumentException instead of
		// failing later.
		if (context == null) {
			throw new IllegalArgumentException("Context is null");
		}
		if (intent == null) {
			throw new IllegalArgumentException("Intent is null");
		}
		// MATCH_DEFAULT_ONLY limits the check to activities in the default category, which is the
		// set an implicit startActivity can reach.
		return context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null;
	}

	/**
	 * Generiert und gibt die Absicht zum Telefonieren zurück
	 */
	public static Intent makeDialIntent(String number) {
		// A null number becomes an empty tel URI instead of failing. ACTION_DIAL only opens the
		// dialer with the number filled in.
		Uri dialUri = Uri.fromParts("tel", (number != null) ? number : "", null);
		return new Intent(Intent.ACTION_DIAL).setData(dialUri);
	}

	/**
	 * Generiert und gibt die Senden-E-Mail-Absicht zurück
	 */
	public static Intent makeEmailIntent(String[] recipients, String[] cc,
										 String[] bcc, String subject, String message) {
		// Delegates with a null attachment, so no EXTRA_STREAM is added.
		return makeEmailIntentWithAttachment(recipients, cc, bcc, subject, message, null);
	}

	/**
	 * Generiert und gibt die Senden-E-Mail-Absicht zurück
	 */
	public static Intent makeEmailIntentWithAttachment(String[] recipients, String[] cc, String[] bcc,
													   String subject, String message, File attachment) {
		// ACTION_SENDTO with an empty mailto URI limits the handlers to mail apps, and the
		// recipients travel in the extras. The message is added twice: as a Spanned parsed from
		// HTML for EXTRA_TEXT, and as raw HTML for EXTRA_HTML_TEXT.
		Intent result = new Intent(Intent.ACTION_SENDTO)
				.setData(Uri.fromParts("mailto", "", null))
				.putExtra(Intent.EXTRA_EMAIL, recipients)
				.putExtra(Intent.EXTRA_CC, cc)
				.putExtra(Intent.EXTRA_BCC, bcc)
				.putExtra(Intent.EXTRA_SUBJECT, subject)
				.putExtra(Intent.EXTRA_TEXT, (message == null) ? null : Html.fromHtml(message))
				.putExtra(Intent.EXTRA_HTML_TEXT, message);
		// A missing or unreadable attachment is left out without an error.
		if (attachment != null && attachment.exists() && attachment.canRead()) {
			// Dateien aus dem internen Cache in den externen Cache kopieren
			if (attachment.getPath().contains(AppApplication.getInstance().getCacheDir().getPath())) {
				// The cache-directory part of the path is swapped for the external cache
				// directory. For example, <cache>/export/a.pdf becomes
				// <externalCache>/export/a.pdf, and the copy then replaces the attachment.
				File file = new File(attachment.getPath().replace(AppApplication.getInstance().getCacheDir().getPath(),
						AppApplication.getInstance().getExternalCacheDir().getPath()));
				FileUtils.copyFile(attachment, file);
				attachment = new File(file.getPath());
			}
			result.putExtra(Intent.EXTRA_STREAM, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Uri.fromFile(attachment) : Uri.fromFile(attachment));
		}
		return result;
	}

	/**
	 * Generiert und gibt eine Absicht zur Installation der angegebenen Datei zurück
	 */
	@SuppressLint("SetWorldReadable")
	public static Intent makeInstallIntent(File file) {
		// The file must be non-null and must exist. Otherwise IllegalArgumentException is thrown.
		if (file == null) {
			throw new IllegalArgumentException("File is null");
		}
		if (!file.exists()) {
			throw new IllegalArgumentException("File does not exist");
		}
		Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE)
				.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
				.putExtra(Intent.EXTRA_ALLOW_REPLACE, true);
		// Vor Android O den System-Paketinstaller verwenden
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			intent.setPackage("com.android.packageinstaller");
		}
		// Ab Android N eine Content-Uri verwenden
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// getUriForFile needs a provider with this authority, and it throws
			// IllegalArgumentException for a file outside the provider's configured paths. The
			// read grant lets the receiving app open the URI.
			Uri uri = FileProvider.getUriForFile(AppApplication.getInstance(), "com.mayer.esale3.b2b.files", file);
			intent.setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			intent.setData(Uri.fromFile(file));
			// Before N a plain file URI is passed. The file is made readable for all users,
			// because the second argument false removes the owner-only limit.
			file.setReadable(true, false);
		}
		return intent;
	}

	/**
	 * Generiert und gibt die Absicht von der Karte der angegebenen Adresse zurück
	 */
	public static Intent makeMapIntent(Address address, boolean navigation) {
		if (address == null) {
			throw new IllegalArgumentException("Address is null");
		}
		// The query is latitude,longitude when both are present, for example 48.1,11.5. Otherwise
		// it is the non-empty address lines joined by spaces. getMaxAddressLineIndex returns -1
		// when there are no lines, which leaves the query empty.
		StringBuilder buffer = new StringBuilder(60);
		if (address.hasLatitude() && address.hasLongitude()) {
			buffer.append(address.getLatitude());
			buffer.append(',');
			buffer.append(address.getLongitude());
		} else {
			int count = address.getMaxAddressLineIndex();
			for (int index = 0; index <= count; index++) {
				String string = address.getAddressLine(index);
				// Addresszeilen verketten
				if (string != null && string.length() != 0) {
					if (buffer.length() > 0) {
						buffer.append(' ');
					}
					buffer.append(string);
				}
			}
		}
		// Navigation puts the text in the daddr (destination) parameter, and plain display uses q.
		// In both cases the text is URI-encoded.
		Uri mapUri = Uri.parse("https://maps.google.com/maps" +
				(navigation ? "?daddr=" : "?q=") + Uri.encode(buffer.toString()));
		return new Intent(Intent.ACTION_VIEW, mapUri);
	}

	/**
	 * Generiert und gibt absicht SMS zurück
	 */
	public static Intent makeSmsIntent(String[] recipients, String subject, String message, Uri attachment) {
		// Recipients are joined with semicolons, for example {"123","456"} gives 123;456. The same
		// string goes into the URI and into the address extra, and a null attachment puts a null
		// stream extra.
		String smstoValue = (recipients != null) ? TextUtils.join(";", recipients) : "";
		// SMS: Uri
		Uri smstoUri = Uri.fromParts("smsto", smstoValue, null);
		// Senden Sie absicht zurück
		return new Intent(Intent.ACTION_SENDTO).setData(smstoUri)
				.putExtra("address", smstoValue)
				.putExtra("subject", subject)
				.putExtra("sms_body", message)
				.putExtra(Intent.EXTRA_STREAM, attachment);
	}

	/**
	 * Generiert und gibt eine Absicht zur Anzeige der angegebenen Datei zurück
	 */
	public static Intent makeViewFileIntent(File file, String mime) {
		if (file == null) {
			throw new IllegalArgumentException("File is null");
		}
		if (!file.exists()) {
			throw new IllegalArgumentException("File does not exist");
		}
		// With no type given, FileUtils derives one from the file.
		if (mime == null) {
			mime = FileUtils.getMimeType(file);
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Unlike the install intent, this one always uses a content URI, whatever the platform
		// version.
		Uri uri = FileProvider.getUriForFile(AppApplication.getInstance(), "com.mayer.esale3.b2b.files", file);
		intent.setDataAndType(uri, mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return intent;
	}
}
