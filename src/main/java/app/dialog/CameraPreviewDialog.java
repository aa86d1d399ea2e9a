/*
 * Shows a live camera preview in a dialog and hands the preview's SurfaceTexture to a ScannerBase
 * controller that the host sets through setController. The texture reaches the controller either
 * at once in setController, when the TextureView is already available, or later in
 * onSurfaceTextureAvailable. It is taken back when the texture is destroyed or the controller is
 * replaced. While the dialog exists the activity's orientation is locked, and an orientation
 * listener turns the flash button to follow the device. The buttons toggle the flash through the
 * controller and switch the window between wrapped and full-screen size, while the system bars are
 * kept in low-profile mode.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import app.actions.ScannerBase;
import app.selection.ViewUtils;
import com.mayer.esale3.R;

/** Popup window containing live preview from a camera device */
public final class CameraPreviewDialog extends BaseAgendaDialog implements
		TextureView.SurfaceTextureListener, View.OnClickListener,
		View.OnSystemUiVisibilityChangeListener {

	private TextureView previewView;
	private View rootView;
	private ImageButton flashButton;
	private ScannerBase controller;
	private ImageButton fullscreenButton;
	private RotationListener orientationListener;
	private Runnable hideUiRunnable;
	/**
	 * Current window mode; it is saved under "esale:fullscreen" and read back in onCreate.
	 */
	private boolean fullscreen;

	/**
	 * Changes the window size and background only when the mode differs from the stored one. If
	 * the dialog has no window yet, the flag is left unchanged, so a later call can still apply
	 * the mode.
	 */
	private void setFullscreen(boolean newValue) {
		if (fullscreen == newValue) {
			return;
		}
		Dialog dialog = getDialog();
		Window window = dialog.getWindow();

		if (window == null) {
			return;
		}
		fullscreen = newValue;

		WindowManager.LayoutParams attributes = window.getAttributes();

		if (newValue) {
			attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
			attributes.height = WindowManager.LayoutParams.MATCH_PARENT;
			window.setBackgroundDrawableResource(R.drawable.preview_dialog_fullscreen_background);
			window.setAttributes(attributes);
		} else {
			attributes.width = WindowManager.LayoutParams.WRAP_CONTENT;
			attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
			window.setAttributes(attributes);
			window.setBackgroundDrawableResource(R.drawable.preview_dialog_background);
		}
	}

	/**
	 * Locking keeps the activity in its current orientation, so the display rotation that
	 * RotationListener reads once at construction stays valid; UNSPECIFIED hands the choice back
	 * to the system.
	 */
	private void setOrientationLocked(boolean value) {
		Activity activity = getActivity();
		if (value) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		} else {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		orientationListener = new RotationListener(getContext());
		hideUiRunnable = new Runnable() {

			@Override
			public void run() {
				hideSystemUi();
			}
		};

		// The lock is applied on every creation, including recreation from saved state.
		setOrientationLocked(true);

		// A new dialog gets the preview overlay style, while a restored one only needs its saved
		// window mode.
		if (savedInstanceState == null) {
			setStyle(0, R.style.AppThemeOverlay_Dialog_Preview);
		} else {
			fullscreen = savedInstanceState.getBoolean("esale:fullscreen");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.dialog_preview, container, false);
		rootView.setOnSystemUiVisibilityChangeListener(this);
		previewView = (TextureView) rootView.findViewById(R.id.surface);
		flashButton = (ImageButton) rootView
				.findViewById(R.id.flash_toggle_button);
		fullscreenButton = (ImageButton) rootView
				.findViewById(R.id.fullscreen_toggle_button);
		previewView.setSurfaceTextureListener(this);
		// The preview and controls are revealed by showPreview 200 ms after the view is created.
		previewView.postDelayed(new Runnable() {

			@Override
			public void run() {
				showPreview();
			}
		}, 200);
		// On devices without a camera flash the flash button is disabled.
		flashButton.setEnabled(this.getContext().getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH));
		flashButton.setOnClickListener(this);
		fullscreenButton.setOnClickListener(this);
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// isRemoving is false when the fragment is destroyed only to be recreated, so the
		// orientation stays locked for the new instance.
		if (isRemoving()) {
			setOrientationLocked(false);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Listeners are detached and views dropped, so no views are held between onDestroyView and
		// the next onCreateView; updateRotation and showPreview check for null for this reason.
		flashButton.setOnClickListener(null);
		flashButton = null;
		fullscreenButton.setOnClickListener(null);
		fullscreenButton = null;
		previewView.setSurfaceTextureListener(null);
		previewView = null;
		rootView.setOnSystemUiVisibilityChangeListener(null);
		rootView = null;
	}

	@Override
	public void setUserVisibleHint(boolean hidden) {
		// The controller's enabled state follows the hint value as passed, so a fragment marked as
		// not visible to the user stops the controller.
		super.setUserVisibleHint(hidden);
		if (controller != null) {
			controller.setEnabled(hidden);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Orientation tracking and the controller run only between onResume and onPause.
		orientationListener.disable();
		if (controller != null) {
			controller.setEnabled(false);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// On resume the system bars go low-profile at once, rather than after the 1500 ms delay
		// used on visibility changes.
		hideUiRunnable.run();
		orientationListener.enable();
		if (controller != null) {
			controller.setEnabled(true);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("esale:fullscreen", fullscreen);
	}

	@Override
	public void onStart() {
		super.onStart();
		setFullscreen(fullscreen);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		Window window = dialog.getWindow();

		if (window != null) {
			window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		}
		return dialog;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.flash_toggle_button:
			if (controller != null) {
				// The button's activated state flips only when the controller reports that it
				// handled the command, so the button stays in step with the flash mode.
				if (controller.handleCommand("toggleFlashMode")) {
					flashButton.setActivated(!flashButton.isActivated());
				}
			}
			break;
		case R.id.fullscreen_toggle_button:
			// The button's activated state decides the next mode: pressing it while inactive
			// switches to full screen.
			boolean newValue = !fullscreenButton.isActivated();
			setFullscreen(newValue);
			fullscreenButton.setActivated(newValue);
		}

	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
			int height) {
		if (controller != null) {
			controller.setSurfaceTexture(surface);
		}
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		// The controller is detached before returning true, which tells TextureView to release the
		// texture itself.
		if (controller != null) {
			controller.setSurfaceTexture(null);
		}
		previewView.setVisibility(View.INVISIBLE);
		return true;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
			int height) {
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}

	@Override
	public void onSystemUiVisibilityChange(int visibility) {
		// Any visibility value other than exactly low profile schedules hideSystemUi 1500 ms
		// later.
		if (visibility != View.SYSTEM_UI_FLAG_LOW_PROFILE) {
			rootView.postDelayed(hideUiRunnable, 1500);
		}
	}

	protected void hideSystemUi() {
		if (rootView != null) {
			rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
	}

	public void setController(ScannerBase controller) {
		// Passing the current controller again does nothing. Otherwise the old controller loses
		// the texture before the new one is stored, so two controllers never hold it at once.
		if (this.controller == controller) {
			return;
		}
		if (this.controller != null) {
			this.controller.setSurfaceTexture(null);
		}
		this.controller = controller;
		if (this.controller != null
				&& previewView != null
				&& previewView.isAvailable()) {
			this.controller.setSurfaceTexture(previewView.getSurfaceTexture());
		}
	}

	protected void updateRotation(int orientation, int rotation) {
		if (flashButton == null || orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
			return;
		}
		// The sensor angle is snapped to the nearest multiple of 90, reversed, and reduced by the
		// display rotation. Example: orientation 100 with rotation 0 snaps to 90, then 360 - 90 -
		// 0 = 270. Java's % keeps the sign, so orientation 350 with rotation 90 gives (360 - 360 -
		// 90) % 360 = -90. Results range from -270 to 270.
		int angle = ((orientation + 45) / 90) * 90;
		int angle2 = 360 - angle - rotation;

		angle = angle2 % 360;
		// The rotation is set only when it changes, because the listener reports every small
		// sensor movement.
		if ((int) flashButton.getRotation() != angle) {
			flashButton.setRotation(angle);
		}
	}

	protected void showPreview() {
		if (previewView != null) {
			// Hides the first child of the preview's parent group and reveals the preview and the
			// flash button's parent group. Either view may already be null if the view was
			// destroyed within the 200 ms delay.
			ViewUtils.getParentGroup(previewView).getChildAt(0).setVisibility(
					View.GONE);
			previewView.setVisibility(View.VISIBLE);
		}
		if (flashButton != null) {
			ViewUtils.getParentGroup(flashButton).setVisibility(View.VISIBLE);
		}
	}

	private final class RotationListener extends OrientationEventListener {

		/**
		 * Display rotation in degrees, read once when the listener is built in onCreate; a value
		 * outside the four Surface constants leaves it at 0.
		 */
		private int rotation;

		public RotationListener(Context context) {
			super(context);
			// Retrieve the display being used by the window manager
			Display display = ((WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay();

			// The clockwise rotation angle of the display in degrees
			int displayRotation = display.getRotation();
			switch (displayRotation) {
			case Surface.ROTATION_0:
				rotation = 0;
				break;
			case Surface.ROTATION_90:
				rotation = 90;
				break;
			case Surface.ROTATION_180:
				rotation = 180;
				break;
			case Surface.ROTATION_270:
				rotation = 270;
				break;
			}
		}

		@Override
		public void onOrientationChanged(int orientation) {
			// Each sensor reading is passed on to updateRotation together with the fixed display
			// rotation.
			updateRotation(orientation, rotation);
		}
	}
}
