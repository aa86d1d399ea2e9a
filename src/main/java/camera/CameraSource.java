/*
 * Opens an Android camera chosen by its facing, configures preview size, frame-rate range, NV21
 * format, orientation, flash and focus from Builder settings, and feeds preview frames to a Google
 * Vision Detector on a background thread. start2 opens the camera, attaches the preview texture,
 * gives the camera to FrameProcessor, activates it and starts its thread. releaseCamera undoes
 * this in reverse: it deactivates the processor, detaches the camera, joins the thread, then stops
 * and releases the camera. Those public calls serialize on the outer lock. FrameProcessor keeps
 * one reusable buffer that the camera fills, onPreviewFrame signals, and run wraps into a Frame
 * for the detector before queuing the buffer again.
 */
package camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

public final class CameraSource {

    private FrameProcessor frameProcessor;

    private Camera camera;
    private Thread captureThread;

    private Context context;

    /**
     * Guards camera and captureThread across start2, releaseCamera, stop and setFlashMode;
     * FrameProcessor has its own separate lock, so joining its thread while holding this one
     * cannot deadlock.
     */
    protected final Object lock = new Object();

    private float fps;
    private int facing;
    private String flashMode;
    private String focusMode;
    private int previewWidth;
    private int previewHeight;

    protected static final String TAG = "a";

    CameraSource(Builder builder) {
        super();

        this.context = builder.context;

        this.facing = builder.facing;
        this.flashMode = builder.flashMode;
        this.focusMode = builder.focusMode;
        this.fps = builder.fps;

        this.previewWidth = builder.previewWidth;
        this.previewHeight = builder.previewHeight;

        // One FrameProcessor exists per CameraSource and owns the detector; stop releases that
        // detector.
        this.frameProcessor = new FrameProcessor(builder.detector);
    }

    /**
     * Returns the index of the first camera whose facing matches, or -1 when none does; openCamera
     * turns -1 into an exception.
     */
    private int findCameraId(int facing) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        int numberOfCameras = Camera.getNumberOfCameras();

        for(int i=0; i<numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if(cameraInfo.facing == facing) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Supported ranges are in thousandths of a frame per second, hence the scaling by 1000. Each
     * range is scored by the summed distance of both ends from the target; for 30 fps (30000),
     * [15000,30000] scores 15000 and [30000,30000] scores 0, so the latter wins. Ties keep the
     * earlier range, and null comes back only when the list is empty.
     */
    private int[] selectFpsRange(Camera.Parameters params, float desiredFps) {

        int desiredFpsRate = (int) (1000 * desiredFps);

        int[] selectedRange = null;
        int minDiff = Integer.MAX_VALUE;

        List<int[]> ranges = params.getSupportedPreviewFpsRange();

        for(int[] range : ranges) {

            int diff = Math.abs(desiredFpsRate - range[0]) + Math.abs(desiredFpsRate - range[1]);

            if(diff < minDiff) {
                selectedRange = range;
                minDiff = diff;
            }
        }

        return selectedRange;
    }

    /**
     * An exact width and height match returns at once. Otherwise the size with the smallest summed
     * width and height difference among those with exactly the same aspect ratio is preferred,
     * falling back to the closest size overall. For a 1024x768 request, 1280x960 (difference 448,
     * same 4:3 ratio) beats 1024x720 (difference 48, other ratio).
     */
    private Camera.Size selectPreviewSize(Camera.Parameters params, int width, int height) {

        float desiredRatio = ((float) width) / height;

        int minDiffBestRatio = Integer.MAX_VALUE;
        Camera.Size closestBestRatioPreviewSize = null;

        int minDiff = Integer.MAX_VALUE;
        Camera.Size closestPreviewSize = null;

        List<Camera.Size> previewSizes = params.getSupportedPreviewSizes();

        for(Camera.Size size : previewSizes) {

            int previewWidth = size.width;
            int previewHeight = size.height;

            if(previewWidth == width && previewHeight == height) {
                return size;
            }

            float ratio = ((float) previewWidth) / previewHeight;

            int diff = Math.abs(previewWidth - width) + Math.abs(previewHeight - height);

            if(ratio == desiredRatio && diff < minDiffBestRatio) {
                closestBestRatioPreviewSize = size;
                minDiffBestRatio = diff;
            }

            if(diff < minDiff) {
                closestPreviewSize = size;
                minDiff = diff;
            }
        }

        return closestBestRatioPreviewSize != null ? closestBestRatioPreviewSize : closestPreviewSize;
    }

    /**
     * Any RuntimeException after Camera.open releases the camera before rethrowing, so a failed
     * configuration does not leave the device held.
     */
    private Camera openCamera() {
        int cameraId = findCameraId(this.facing);

        if(cameraId == -1) {
            throw new RuntimeException("Could not find requested camera");
        }

        Camera camera = Camera.open(cameraId);

        try {
        Camera.Parameters cameraParams = camera.getParameters();

        Camera.Size previewSize = selectPreviewSize(cameraParams, previewWidth, previewHeight);

        if(previewSize == null) {
            throw new RuntimeException("Could not find suitable preview size");
        }

        int[] previewFpsRange = selectFpsRange(cameraParams, fps);

        if(previewFpsRange == null) {
            throw new RuntimeException("Could not find suitable preview frames per second range");
        }

        cameraParams.setPreviewSize(previewSize.width, previewSize.height);
        cameraParams.setPreviewFpsRange(previewFpsRange[0], previewFpsRange[1]);
        cameraParams.setPreviewFormat(ImageFormat.NV21);

        // Sets the rotation on cameraParams before setParameters below, which is where
        // FrameProcessor.setCamera later reads the "rotation" value it passes to each Frame.
        setCameraDisplayOrientation(camera, cameraParams, cameraId);

        // An unsupported requested mode is only logged; the device keeps its current mode.
        if(this.flashMode != null) {

            List<String> modes = cameraParams.getSupportedFlashModes();

            if(modes != null && modes.contains(this.flashMode)) {
                cameraParams.setFlashMode(this.flashMode);
            }
            else {
                Log.w(TAG, "Flash mode '" + this.flashMode + "' is not supported on this device");
            }
        }

        // Replaces the requested mode with the mode the parameters actually hold, so getFlashMode
        // reports the effective value.
        this.flashMode = cameraParams.getFlashMode();

        if(this.focusMode != null) {

            List<String> modes = cameraParams.getSupportedFocusModes();

            if(modes != null && modes.contains(this.focusMode)) {
                cameraParams.setFocusMode(this.focusMode);
            }
            else {
                Log.w(TAG, "Focus mode '" + this.focusMode + "' is not supported on this device");
            }
        }

        // Like flashMode, focusMode becomes the effective value rather than the requested one.
        this.focusMode = cameraParams.getFocusMode();

        camera.setParameters(cameraParams);
        }
        catch(RuntimeException ex) {
            camera.release();
            throw ex;
        }

        return camera;
    }

    /**
     * Combines the display rotation with the sensor's mounting orientation. An unrecognized
     * rotation is logged and treated as 0 degrees.
     */
    private int setCameraDisplayOrientation(Camera camera, Camera.Parameters cameraParams, int cameraId) {

        int degrees = 0;
        int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();

        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                Log.e(TAG, "Invalid rotation value: " + rotation);
        }

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);

        // account for the direction the camera is facing
        int angle = 0, angleRot = 0;

        // The front camera is mirrored, so the display angle is the inverse of the capture angle:
        // sensor 270 with display 90 gives angleRot (270+90)%360 = 0 and angle 0. A back sensor at
        // 90 with display 0 gives 90 for both.
        if(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            angleRot = (cameraInfo.orientation + degrees) % 360;
            angle = (360 - angleRot) % 360;
        }
        else {
            angle = (cameraInfo.orientation - degrees + 360) % 360;
            angleRot = angle;
        }

        camera.setDisplayOrientation(angle);
        cameraParams.setRotation(angleRot);

        return angleRot;
    }

    public String getFlashMode() {
        return flashMode;
    }

    /**
     * Releases the camera first so the capture thread has stopped before the detector it calls is
     * released.
     */
    public void stop() {
        synchronized (lock) {
            releaseCamera();

            frameProcessor.release();
        }
    }

    /**
     * The field takes the requested mode even while no camera is open, so openCamera applies it on
     * the next start. With an open camera, a supported mode is applied at once and the field takes
     * the effective value. An unsupported mode is logged and the field keeps the request. Any mode
     * other than off triggers an autofocus run with no callback.
     */
    public void setFlashMode(String mode) {

        synchronized (lock) {

            this.flashMode = mode;

            if(camera != null) {

                Camera.Parameters params = camera.getParameters();

                List<String> modes = params.getSupportedFlashModes();

                if(modes != null && modes.contains(mode)) {
                    params.setFlashMode(mode);
                    camera.setParameters(params);
                    this.flashMode = params.getFlashMode();

                    if(!Camera.Parameters.FLASH_MODE_OFF.equals(mode)) {
                        camera.autoFocus(null);
                    }
                }
                else {
                    Log.w(TAG, "Flash mode '" + mode + "' is not supported on this device");
                }
            }
        }
    }

    /**
     * Does nothing if already started. setCamera must come before setActive(true), because
     * setCamera throws while the processor is active.
     */
    public CameraSource start2(SurfaceTexture surfaceTexture) throws IOException {
        synchronized (lock) {

            if(camera != null) {
                return this; // CameraSource has already been started
            }

            camera = openCamera();

            camera.setPreviewTexture(surfaceTexture);
            camera.startPreview();

            frameProcessor.setCamera(camera);
            frameProcessor.setActive(true);

            captureThread = new Thread(frameProcessor);
            captureThread.start();

            return this;
        }
    }

    /**
     * setActive(false) must come first, both to wake and end the capture loop and because
     * setCamera refuses to run while active. Joining the thread before releasing the camera
     * ensures run never touches a released camera. An interrupt during the join is swallowed and
     * the release continues.
     */
    public void releaseCamera() {
        synchronized (lock) {
            frameProcessor.setActive(false);
            frameProcessor.setCamera(null);

            if(captureThread != null) {
                try {
                    captureThread.join();
                }
                catch(InterruptedException ex) {
                    // interruption is ignored
                }

                captureThread = null;
            }

            if(camera != null) {
                camera.stopPreview();
                camera.setPreviewCallbackWithBuffer(null);

                try {
                    camera.setPreviewTexture(null);
                    camera.setPreviewDisplay(null);
                }
                catch(Exception ex) {
                    Log.e(TAG, "Failed to clear camera preview", ex);
                }

                camera.release();
                camera = null;
            }
        }
    }

    /**
     * Bridges the camera's buffered preview callback and the detector through a wait/notify
     * handshake on its own lock.
     */
    private static final class FrameProcessor implements Runnable, Camera.PreviewCallback {

        private Camera camera;
        /**
         * Guards camera, active and frameReady, which are shared between the camera callback, the
         * public setters and run.
         */
        private final Object lock = new Object();
        private boolean active;
        /**
         * Frame timestamps are measured from this construction time, not from when the camera
         * started.
         */
        private long startTime;
        private int frameCount;
        private byte[] buffer;
        private boolean frameReady;
        private Frame.Builder frameBuilder;

        private Detector<?> detector;

        public FrameProcessor(Detector<?> detector) {

            this.detector = detector;
            this.frameBuilder = new Frame.Builder();
            this.startTime = SystemClock.elapsedRealtime();
        }

        /**
         * Computes the size from bits per pixel, plus one byte; NV21 uses 12 bits per pixel, so
         * 1024x768 gives 786432*12/8 = 1179648, plus 1 = 1179649 bytes.
         */
        private static int bufferSize(int width, int height, int imageFormat) {
            return (int) Math.ceil(((long) (width * height * ImageFormat.getBitsPerPixel(imageFormat))) / 8.0) + 1;
        }

        /**
         * Nulls the detector after releasing it, so a repeated call does not release it twice.
         */
        public void release() {

            if(detector != null) {
                detector.release();
            }
            detector = null;
        }

        /**
         * The notify wakes run from its wait so it sees the new state, in particular deactivation.
         */
        public void setActive(boolean active) {
            synchronized (lock) {

                this.active = active;

                lock.notify();
            }
        }

        /**
         * Detaches the previous camera's callback before switching. The buffer is reallocated, and
         * frameBuilder rebound to it, only when the required size changes. The rotation is
         * converted from degrees to quarter turns (270 becomes 3), the form Frame rotation uses.
         * The buffer itself is queued by run, not here.
         */
        public void setCamera(Camera camera) {
            synchronized (lock) {

                if(this.active) {
                    throw new IllegalStateException("Cannot set camera while active");
                }

                if(this.camera != null) {
                    this.camera.setPreviewCallbackWithBuffer(null);
                }

                this.camera = camera;

                if(camera != null) {

                    Camera.Parameters params = camera.getParameters();

                    Camera.Size size = params.getPreviewSize();
                    int imageFormat = params.getPreviewFormat();
                    int rotation = params.getInt("rotation");

                    rotation /= 90;

                    // Cache buffer values to reuse
                    int bufferSize = bufferSize(size.width, size.height, imageFormat);

                    if(buffer == null || buffer.length != bufferSize) {
                        buffer = new byte[bufferSize];

                        frameBuilder.setImageData(ByteBuffer.wrap(buffer), size.width, size.height, imageFormat);
                    }

                    frameBuilder.setRotation(rotation);

                    camera.setPreviewCallbackWithBuffer(this);
                }
            }
        }

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            synchronized (lock) {
                frameReady = true;
                lock.notify();
            }
        }

        @Override
        public void run() {
            synchronized (lock) {
                while(true) {
                    if(camera != null) {
                        // With buffered callbacks the camera delivers frames only into queued
                        // buffers, so the buffer must be queued again on each pass.
                        camera.addCallbackBuffer(buffer);
                    }

                    while(active && !frameReady) {
                        try {
                            // wait releases the lock so onPreviewFrame and setActive can enter; an
                            // interrupt ends the thread.
                            lock.wait();
                        }
                        catch(InterruptedException ex) {
                            // this is ok
                            return;
                        }
                    }

                    if(!active) {
                        frameReady = false;
                        return;
                    }

                    if(camera != null && frameReady) {

                        // Frame ids count up from 1, and timestamps are milliseconds since the
                        // processor was constructed.
                        Frame frame = frameBuilder.setId(++frameCount).setTimestampMillis(SystemClock.elapsedRealtime() - startTime).build();

                        try {
                            // Any Throwable from the detector is logged so the capture loop keeps
                            // running, and frameReady is cleared in finally so the next pass
                            // queues the buffer again.
                            detector.receiveFrame(frame);
                        }
                        catch(Throwable ex) {
                           Log.e(TAG, "Exception thrown from the receiver", ex);
                        }
                        finally {
                            frameReady = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * Defaults are 30 fps and a 1024x768 preview; facing starts at 0 (CAMERA_FACING_BACK), and
     * null flash and focus modes leave the device defaults in place.
     */
    public static final class Builder
    {
        String focusMode;

        String flashMode;
        float fps;
        int facing;

        Detector<?> detector;
        Context context;

        int previewWidth;
        int previewHeight;

        public Builder(Context context, Detector<?> detector) {
            super();

            if(context == null) {
                throw new IllegalArgumentException("Context is null");
            }

            if(detector == null) {
                throw new IllegalArgumentException("Detector is null");
            }

            this.context = context;
            this.detector = detector;

            this.fps = 30.0f;
            this.previewWidth = 1024;
            this.previewHeight = 768;
        }

        public CameraSource build() {
            return new CameraSource(this);
        }

        /**
         * Not checked here; openCamera verifies support and logs an unsupported mode.
         */
        public Builder setFocusMode(String mode) {

            this.focusMode = mode;

            return this;
        }

        public Builder setFps(float fps) {

            // Zero or negative rates are rejected; the value is later matched to the closest
            // supported range.
            if(fps <= 0) {
                throw new IllegalArgumentException("Invalid fps: " + fps);
            }

            this.fps = fps;

            return this;
        }

        public Builder setPreviewSize(int width, int height) {

            // Each side must be between 1 and 1,000,000; the preview actually used is the closest
            // supported size.
            if(width <= 0 || width > 1000000 || height <= 0 || height > 1000000) {
                throw new IllegalArgumentException("Invalid preview size: " + width +
                        "x" + height);
            }

            this.previewWidth = width;
            this.previewHeight = height;

            return this;
        }
    }

}
