package com.brisazo.elrocam;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.brisazo.uicontrols.BaseActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

import rebus.permissionutils.AskAgainCallback;
import rebus.permissionutils.PermissionEnum;
import rebus.permissionutils.PermissionManager;
import rebus.permissionutils.SimpleCallback;

/**
 * Scans a QR code with the back camera. The first text decoded from a preview frame is returned
 * as the "qrcode" extra with RESULT_OK; back (or a refused permission) leaves with RESULT_CANCELED.
 */
public class ScanActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private Camera mCamera = null;
	private SurfaceHolder mHolder = null;
	private boolean mHasSurface = false;
	private boolean mGranted = false;
	private final QRCodeReader mReader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.scan);
		mHolder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		mHolder.addCallback(this);

		// The camera opens once the permission is granted; without it the screen closes.
		PermissionManager.Builder()
				.key(67)
				.permission(PermissionEnum.CAMERA)
				.askAgain(true)
				.askAgainCallback(new AskAgainCallback() {
					@Override public void showRequestPermission(UserResponse response) {
				}})
				.callback(new SimpleCallback() {
					@Override
					public void result(boolean granted) {
						mGranted = granted;
						if (granted)
							openCamera();
						else
							finish();
					}
				}).ask(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		openCamera();
	}

	@Override
	protected void onPause() {
		releaseCamera();
		super.onPause();
	}

	/**
	 * Opens the first back-facing camera and hooks the frame callback; the preview itself starts
	 * when the surface exists. Does nothing before the permission is granted or while open.
	 */
	void openCamera() {
		if (!mGranted || mCamera != null)
			return;
		mCamera = Camera.open();
		if (mCamera != null) {
			mCamera.setDisplayOrientation(90);
			mCamera.setPreviewCallback(this);
			if (mHasSurface)
				startPreview();
		}
	}

	void startPreview() {
		try {
			mCamera.setPreviewDisplay(mHolder);
			mCamera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	void releaseCamera() {
		if (mCamera != null) {
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mHasSurface = true;
		if (mCamera != null)
			startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mHasSurface = false;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		String text = decode(data, size.width, size.height);
		// The first decoded text ends the scan; the camera is released so no later frame arrives.
		if (text != null) {
			releaseCamera();
			Intent result = new Intent();
			result.putExtra("qrcode", text);
			setResult(RESULT_OK, result);
			finish();
		}
	}

	/**
	 * Decodes an NV21 frame (its Y plane is the luminance) with the QR reader; null when the frame
	 * holds no readable code.
	 */
	String decode(byte[] data, int width, int height) {
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
		try {
			return mReader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
		} catch (ReaderException e) {
			return null;
		} finally {
			mReader.reset();
		}
	}
}
