package app.util2;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.ImageView;

import com.mayer.esale3.R;

import java.io.File;
import java.io.IOException;

import content.ConfigurationUtil;
import content.IntentFactory;
import data.AppDatabase;
import graphics.ColorEvaluator;
import graphics.ContextSignature;
import graphics.LastModifiedSignature;
import app.io.FileNames;
import app.io.FileUtils;
import app.io.SortOrder;

/**
 * Support class for managing photo transfers to items
 */
@SuppressWarnings("WeakerAccess")
public final class PhotoPicker {
	private final static int PERMISSION_CAMERA = 101;
	private final static int PERMISSION_READ = 102;

	// Instance state

	private android.support.v4.app.Fragment host; // Reference to the fragment wrapping us
	private Context context;

	private String photoDirectory; // Directory of the photos
	private String fileBaseName; // Filename (or part thereof) of the photo to use
	private File photoFile; // Photo file location

	private File cameraFile; // Temporary location for camera

	private ContextSignature cacheSignature;
	private ImageLoadListener loadListener;
	private Drawable placeholderDrawable;
	private Drawable errorDrawable;

	public PhotoPicker(android.support.v4.app.Fragment fragment, Bundle savedInstanceState, String subFolders, String baseName) {
		host = fragment;

		// Photos live under "photos/<database base name>/<subFolders>"; a null subFolders leaves
		// the directory as the root of external files.
		this.photoDirectory = subFolders == null ? "" : "photos/" + FileNames.getBaseName(AppDatabase.getInstance().getFileName()) + "/" + subFolders.trim();
		this.fileBaseName = baseName == null ? "" : baseName.trim();

		if (host == null) {
			return;
		}

		// Everything after this needs a host; without one the picker keeps only its paths and
		// every later call that uses context or host will fail.
		context = host.getContext();
		loadListener = new ImageLoadListener();
		cacheSignature = new ContextSignature(context);
		errorDrawable = android.support.v4.content.ContextCompat.getDrawable(context, R.drawable.ic_image_broken_96dp);
		placeholderDrawable = android.support.v4.content.ContextCompat.getDrawable(context, R.drawable.ic_image_96dp);

		// Load the saved camera path
		if (savedInstanceState != null) {
			// The camera target survives recreation because the camera result may arrive after the
			// fragment is rebuilt.
			cameraFile = (File)savedInstanceState.getSerializable("esale:cameraPath");
		}

		// Create the file, if it exists
		photoFile = createPhotoFile();
		// photoFile is non-null only while the photo actually exists on disk.
		if (photoFile != null && ! photoFile.exists()) {
			photoFile = null;
		}
	}

	/**
	 * Deletes all photos that match a file name
	 *
	 * @param context  The context for looking up directories
	 * @param subDirs  The sub-folder for the saved photo, if null nothing is deleted
	 * @param fileName The photo's file name
	 */
	public static void deletePhotos(Context context, String subDirs, String fileName) {
		if (subDirs == null || fileName == null) {
			return;
		}

		// Builds the same folder path as the constructor, so photos saved there can be found
		// again.
		File photoFolder = context.getExternalFilesDir("photos/" + FileNames.getBaseName(AppDatabase.getInstance()
				.getFileName()) + "/" + subDirs.trim());
		if (photoFolder == null || ! photoFolder.exists()) {
			return;
		}

		// Retrieve all photos that match the given file name
		for (File photo : photoFolder.listFiles()) {
			// Matches the sanitized name followed by a dot, so the photo and the photos of its
			// lines go, but not those of other names that it prefixes.
			if (photo.getName().startsWith(SortOrder.sanitize(fileName) + ".")) {
				//noinspection ResultOfMethodCallIgnored
				photo.delete();
			}
		}
	}

	/**
	 * Creates the file, if external storage is available
	 *
	 * @return The retrieved file or null if no external storage
	 */
	private File tempCameraFile() {
		// The camera writes into a hidden ".tmp" subfolder, away from the kept photos.
		File cameraFolder = context.getExternalFilesDir(photoDirectory + "/.tmp");
		if (cameraFolder != null && Environment.MEDIA_MOUNTED.equals(android.support.v4.os.EnvironmentCompat.getStorageState(
				cameraFolder))) {
			return new File(cameraFolder, "camera.jpg");
		}
		return null;
	}

	/**
	 * Checks if the file lies in the app's private data directory
	 *
	 * @param file The file to check
	 * @return True if the file is private or its path cannot be resolved
	 */
	private boolean isPrivateFile(File file) {
		try {
			String dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			return true;
		}
	}

	/**
	 * Creates the photo file, if external storage is available
	 *
	 * @return The retrieved file or null if no external storage
	 */
	private File createPhotoFile() {
		File photoFolder = context.getExternalFilesDir(photoDirectory);
		if (photoFolder != null && Environment.MEDIA_MOUNTED.equals(android.support.v4.os.EnvironmentCompat.getStorageState(
				photoFolder))) {
			return new File(photoFolder, SortOrder.sanitize(fileBaseName) + ".jpg");
		}
		return null;
	}

	/**
	 * Sets the photo
	 *
	 * @param newPhoto The photo file
	 * @param photoView The view for loading the photo and updating labels
	 */
	private void setPhoto(File newPhoto, ImageView photoView) {
		if (photoView == null) {
			return;
		}

		// Without feature bit 262144 the photo is never changed or shown.
		if (! LicenseManager.getInstance().hasFeatureBit(262144)) {
			return;
		}

		// Check the photo
		if (photoFile == null) {
			if (newPhoto == null) {
				// No change
				return;
			}
		} else if (photoFile.equals(newPhoto)) {
			// No change
			return;
		}

		// Clear the old file. We want only one
		if (photoFile != null) {
			// The old file is deleted before the copy, so a failed copy below leaves no photo at
			// all.
			photoFile.delete();
			photoFile = null;
		}

		if (newPhoto != null) {
			// Ensure we have a file we can write to
			File copyFile = createPhotoFile();
			if (copyFile == null) {
				return;
			}

			// Copy the file
			boolean success;
			// Picked files are copied and left where they are; the camera temp file is moved,
			// replacing any existing target.
			if (! newPhoto.equals(cameraFile)) {
				success = FileUtils.copyFile(newPhoto, copyFile);
			} else {
				copyFile.delete();
				success = cameraFile.renameTo(copyFile);
			}

			if (! success) {
				return;
			}

			photoFile = copyFile;
		}

		loadPhoto(photoView);
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data, ImageView photoView) {
		if (photoView == null) {
			return false;
		}

		switch (requestCode) {
			// Request code 101 is the picker, matching the code used in pickPhoto.
			case 101:
				// Picker
				if (resultCode != Activity.RESULT_OK) {
					return true;
				}

				// Determine content intent
				Uri uri = data.getData();
				if (uri == null) {
					// No data? No more here
					return true;
				}

				// Okay, get a local file
				File pickFile = null;
				// Checked before resolving the URI so a missing external storage is reported even
				// when the pick would resolve.
				File copyFile = createPhotoFile();
				if (copyFile == null) {
					Snackbar.make(host.getView(), R.string.toast_no_external_storage,
							0).show();
					return true;
				}
				String scheme = uri.getScheme();
				if (scheme == null) {
					return true;
				}
				if (scheme.equals("file")) {
					pickFile = new File(uri.getPath());
				} else if (scheme.equals("content")) {
					// Look up the file path through the content resolver
					ContentResolver resolver = context.getContentResolver();
					Cursor cursor = null;
					try {
						// Content URIs are turned into a file path through the media DATA column;
						// when it is null or absent nothing is set.
						cursor = resolver.query(uri, new String[]{MediaStore.Images.Media.DATA}, null,
								null, null);
						if (cursor != null && cursor.moveToFirst() && ! cursor.isNull(0)) {
							pickFile = new File(cursor.getString(0));
						}
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}
				}
				if (pickFile != null && pickFile.exists() && ! isPrivateFile(pickFile)) {
					// Copy the file
					setPhoto(pickFile, photoView);
				}
				return true;

			// Request code 102 is the camera, matching the code used in takePhoto.
			case 102:
				// Camera
				if (resultCode != Activity.RESULT_OK) {
					return true;
				}

				// Write the result
				setPhoto(cameraFile, photoView);
				return true;
		}
		return false;
	}

	public boolean onRequestPermissionsResult(int requestCode, String[] permissions,
	                                          int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_CAMERA:
				// An empty result array counts as denied and offers a way to the app settings.
				if (grantResults.length > 0
				    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission given
					takePhoto();
				} else {
					// Permission not given, use Settings
					Snackbar.make(host.getView(), R.string.toast_no_permission,
							0).setAction(R.string.button_settings, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
									Uri.fromParts("package", context.getPackageName(), null));
							// The settings screen only opens if some activity can handle the
							// intent.
							intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED).addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
							if (IntentFactory.canResolve(context, intent)) {
								host.startActivity(intent);
							}
						}
					}).show();
				}
				return true;
			case PERMISSION_READ:
				if (grantResults.length > 0
				    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission given
					pickPhoto();
				} else {
					// Permission not given, use Settings
					Snackbar.make(host.getView(), R.string.toast_no_permission,
							0).setAction(R.string.button_settings, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
									Uri.fromParts("package", context.getPackageName(), null));
							intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED).addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
							if (IntentFactory.canResolve(context, intent)) {
								host.startActivity(intent);
							}
						}
					}).show();
				}
				return true;
			default:
				return false;
		}
	}

	/**
	 * Stores the internal state
	 *
	 * @param savedInstanceState The bundle to save the state to
	 */
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Only the camera path is kept; the photo file is found again from the folder and name.
		savedInstanceState.putSerializable("esale:cameraPath", cameraFile);
	}

	/**
	 * Clears the currently set photo
	 *
	 * @param photoView The photo's view for refreshing states
	 */
	public void clearPhoto(ImageView photoView) {
		setPhoto(null, photoView);
	}

	public boolean hasPhoto() {
		return photoFile != null;
	}

	/**
	 * Sets the label color of the host fragment
	 *
	 * @param color   The color to set
	 * @param animate If the color should animate to the new
	 */
	protected void setLabelColor(int color, boolean animate) {
		// Find the label
		View label = host.getView().findViewById(R.id.label_container);
		if (label == null) {
			return;
		}

		if (animate) {
			// The label background is animated through its "color" property, so it must be a
			// drawable that has one.
			ObjectAnimator.ofObject(label.getBackground(), "color", ColorEvaluator.getInstance(), color).setDuration(200).start();
		} else {
			label.setBackgroundColor(color);
		}
	}

	/**
	 * Launches a viewer for the attached photo
	 */
	public void viewPhoto() {
		if (! LicenseManager.getInstance().hasFeatureBit(262144)) {
			Snackbar.make(host.getView(), R.string.toast_license_limited, 0).show();
			return;
		}

		// Only an existing photo file can be viewed
		if (photoFile == null || ! photoFile.exists() || ! photoFile.isFile()) {
			return;
		}

		// The host must be attached before it can start an activity.
		if (! host.isResumed()) {
			return;
		}

		// Create an implicit intent
		Intent imageIntent = IntentFactory.makeViewFileIntent(photoFile, "image/*");
		imageIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED).addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		if (!IntentFactory.canResolve(context, imageIntent)) {
			return;
		}

		// Open the image in a viewer
		host.startActivity(imageIntent);
	}

	/**
	 * Launches the camera for taking a photo
	 */
	public void takePhoto() {
		if (! LicenseManager.getInstance().hasFeatureBit(262144)) {
			Snackbar.make(host.getView(), R.string.toast_license_limited, 0).show();
			return;
		}

		// Create a temporary file for storing the image
		cameraFile = tempCameraFile();
		if (cameraFile == null) {
			Snackbar.make(host.getView(), R.string.toast_no_external_storage,
					0).show();
			return;
		}

		// Check for camera permission
		if (android.support.v4.content.PermissionChecker.checkSelfPermission(context, Manifest.permission.CAMERA)
		    != PackageManager.PERMISSION_GRANTED) {
			host.requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSION_CAMERA);
			return;
		}

		// Make sure the target directory exists
		File cameraDirectory = cameraFile.getParentFile();
		if (cameraDirectory != null && ! cameraDirectory.exists()) {
			//noinspection ResultOfMethodCallIgnored
			cameraDirectory.mkdirs();
		}

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera gets read and write rights on the URI so it can write the image into our
		// file.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtils.getUriForFile(cameraFile)).addFlags(
				Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
				.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED).addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		if (IntentFactory.canResolve(context, intent)) {
			host.startActivityForResult(intent, 102);
		}
	}

	/**
	 * Launches a picker for selecting a photo
	 */
	public void pickPhoto() {
		if (! LicenseManager.getInstance().hasFeatureBit(262144)) {
			Snackbar.make(host.getView(), R.string.toast_license_limited, 0).show();
			return;
		}

		// Check for external storage perms
		if (android.support.v4.content.PermissionChecker.checkSelfPermission(context,
				Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			host.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_READ);
			return;
		}

		Intent selectIntent = new Intent(Intent.ACTION_PICK);
		// EXTRA_LOCAL_ONLY asks for images already on the device, since the result is resolved to
		// a local file path.
		selectIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*").putExtra(
				Intent.EXTRA_LOCAL_ONLY, true).addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED).addFlags(
				Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		if (IntentFactory.canResolve(context, selectIntent)) {
			host.startActivityForResult(selectIntent, 101);
		}
	}

	/**
	 * Loads the photo into the view
	 *
	 * @param photoView The view to load the photo into
	 */
	public void loadPhoto(ImageView photoView) {
		if (photoView == null) {
			return;
		}

		if (! LicenseManager.getInstance().hasFeatureBit(262144)) {
			return;
		}

		// The last-modified time keys the cache, so replacing the file at the same path still
		// reloads; with no file an empty signature is used.
		com.bumptech.glide.Glide.with(host).load(photoFile).signature(cacheSignature).signature(photoFile != null
				? (new LastModifiedSignature(photoFile.lastModified())) : com.bumptech.glide.signature.EmptySignature.obtain()).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESULT).centerCrop().error(errorDrawable).placeholder(placeholderDrawable).listener(
				loadListener).into(photoView);
	}

	/**
	 * Glide listener that colors the label after the photo
	 */
	private final class ImageLoadListener implements com.bumptech.glide.request.RequestListener<File, com.bumptech.glide.load.resource.drawable.GlideDrawable> {
		/**
		 * The value comes from night mode despite the field's name; it decides which palette
		 * swatch is tried first.
		 */
		private final boolean isRtl = ConfigurationUtil.isNightMode(context.getResources()
				.getConfiguration());
		private final int scrimColor = android.support.v4.content.ContextCompat.getColor(context, R.color.scrim);

		private Bitmap extractBitmap(com.bumptech.glide.load.resource.drawable.GlideDrawable drawable) {
			if (drawable instanceof com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable)
				return ((com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable)drawable).getBitmap();
			else if (drawable instanceof com.bumptech.glide.load.resource.gif.GifDrawable)
				return ((com.bumptech.glide.load.resource.gif.GifDrawable)drawable).getFirstFrame();
			else
				return null;
		}

		@Override
		public boolean onException(Exception e, File file, com.bumptech.glide.request.target.Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target,
		                 boolean isFirstResource) {
			if (e != null) {
				e.printStackTrace();
				AppLog.logError(e);
			}
			setLabelColor(scrimColor, false);
			// Returning false lets the loader still show the error drawable.
			return false;
		}

		@Override
		public boolean onResourceReady(final com.bumptech.glide.load.resource.drawable.GlideDrawable resource, File model,
		                 com.bumptech.glide.request.target.Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean
				isFromMemoryCache,
		                 boolean isFirstResource) {
			Bitmap bmp = extractBitmap(resource);
			if (bmp == null) {
				return false;
			}

			android.support.v7.graphics.Palette palette = new android.support.v7.graphics.Palette.Builder(bmp).generate();

			android.support.v7.graphics.Palette.Swatch color;
			if (isRtl)
				color = palette.getDarkMutedSwatch();
			else
				color = palette.getMutedSwatch();

			// Falls back to the second swatch, and to the scrim color if neither exists.
			if (color == null)
				color = isRtl ? palette.getDarkVibrantSwatch() : palette.getDominantSwatch();

			// Images from the memory cache set the color at once without animating.
			setLabelColor(color != null ? color.getRgb() : scrimColor, !isFromMemoryCache);
			return false;
		}
	}
}
