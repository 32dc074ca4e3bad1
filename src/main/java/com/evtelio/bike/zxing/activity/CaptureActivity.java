/*
 * Scans QR codes by opening the back camera while the screen is resumed and feeding every preview
 * frame to a zxing reader limited to QR codes. Preview needs two things: an open camera
 * (openCamera, called from onResume once camera permission exists) and an existing surface
 * (surfaceCreated). Whichever of the two comes second calls startPreview. The first frame that
 * decodes sets done and finishes the screen with the text. onPause releases the camera, so each
 * resume opens it again.
 */
package com.evtelio.bike.zxing.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.evtelio.bike.base.BaseActivity;
import com.evtelio.bike.util.LogUtil;
import com.evtelio.kupper.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Scans a QR code with the camera: every preview frame is decoded with zxing until one holds a
 * code. The text found goes back to the caller under result code 4001 in the extra "result".
 */
@SuppressWarnings("deprecation")
public class CaptureActivity extends BaseActivity implements View.OnClickListener,
        SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final int REQUEST_CAMERA_PERMISSION = 1;

    private SurfaceHolder surfaceHolder;
    /**
     * True between surfaceCreated and surfaceDestroyed; openCamera reads it to decide whether
     * preview can start at once.
     */
    private boolean hasSurface;
    private Camera camera;
    /**
     * Preview size read once per opened camera; onPreviewFrame uses it to interpret each frame's
     * bytes.
     */
    private int previewWidth;
    private int previewHeight;
    private MultiFormatReader reader;
    /**
     * Raised by the first successful decode, so frames delivered before finish() takes effect
     * produce no second result.
     */
    private boolean done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.capture_preview);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);

        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        // Limiting the formats to QR code stops the reader from trying every other barcode format
        // on each frame.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        reader = new MultiFormatReader();
        reader.setHints(hints);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            // Without permission the camera stays closed. After the user answers the permission
            // dialog, the activity resumes and this check runs again.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }
    }

    @Override
    protected void onPause() {
        // Releases the camera before the screen goes to the background, so no frame arrives while
        // paused and the camera is free for others.
        closeCamera();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // Without the camera there is nothing to scan with.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
        }
    }

    private void openCamera() {
        // onResume runs on every return to the screen; a camera that is already open is kept.
        if (camera != null) {
            return;
        }
        // The back camera, found by its info where the device lists its cameras.
        int cameraId = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                break;
            }
        }
        try {
            // If no back camera is listed, Camera.open() is tried without an id. It returns null
            // when there is none, and that case is handled below like an open failure.
            camera = cameraId >= 0 ? Camera.open(cameraId) : Camera.open();
        } catch (RuntimeException e) {
            LogUtil.log("CaptureActivity ---> camera unavailable : " + e.getLocalizedMessage());
            camera = null;
        }
        if (camera == null) {
            // With no camera there is nothing to scan with, so the screen closes.
            finish();
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        // Continuous focus is set only where the device lists it; otherwise the camera keeps its
        // default focus mode.
        if (parameters.getSupportedFocusModes() != null
                && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(parameters);
        }
        // Read after setParameters, so the size matches the parameters the camera now holds.
        Camera.Size size = camera.getParameters().getPreviewSize();
        previewWidth = size.width;
        previewHeight = size.height;
        // Rotation needs the CameraInfo of a listed camera; with the fallback open, the default
        // orientation stays.
        if (cameraId >= 0) {
            camera.setDisplayOrientation(displayOrientation(info));
        }
        camera.setPreviewCallback(this);
        // If the surface does not exist yet, surfaceCreated starts the preview instead.
        if (hasSurface) {
            startPreview();
        }
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (IOException e) {
            LogUtil.log("CaptureActivity ---> preview failed : " + e.getLocalizedMessage());
        }
    }

    private void closeCamera() {
        if (camera != null) {
            // The callback is removed first, so no frame reaches onPreviewFrame while the camera
            // is being stopped and released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /** Turns the preview upright for the back camera and the screen's rotation. */
    private int displayOrientation(Camera.CameraInfo info) {
        int degrees = 0;
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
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
                break;
        }
        // Example: a sensor orientation of 90 with the screen at ROTATION_90 gives (90 - 90 + 360)
        // % 360 = 0, and at ROTATION_0 it gives 90. Adding 360 keeps the result non-negative, e.g.
        // 90 - 270 + 360 = 180.
        return (info.orientation - degrees + 360) % 360;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // A frame shorter than width x height lacks a full luminance plane and is skipped; for
        // 640x480 that is anything under 307200 bytes. Every frame after a result is skipped too.
        if (done || data == null || data.length < previewWidth * previewHeight) {
            return;
        }
        // The frame is NV21: its first width x height bytes are the luminance zxing reads.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewWidth, previewHeight,
                0, 0, previewWidth, previewHeight, false);
        Result result;
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            // No code in this frame, so the next frame is tried.
            return;
        } finally {
            // Reset after every attempt, found or not, so reader state from one frame does not
            // carry into the next.
            reader.reset();
        }
        done = true;
        LogUtil.log("CaptureActivity ---> scanned : " + result.getText());
        Intent intent = new Intent();
        intent.putExtra("result", result.getText());
        // setResult is called before finish() so the caller receives the text.
        setResult(4001, intent);
        finish();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // If the camera opened first, preview starts now; otherwise openCamera starts it later.
        hasSurface = true;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera is closed in onPause, not here; this only stops openCamera from starting
        // preview on a surface that is gone.
        hasSurface = false;
    }
}
