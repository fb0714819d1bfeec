package com.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceView;

import com.velsalio.ecardkeyc.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * Shows the camera preview and decodes its frames as QR codes. The first code read opens
 * CapshowActivity with the text as "result"; the caller's result request is forwarded to it.
 */
@SuppressWarnings("deprecation")
public class CaptureActivity extends Activity implements Camera.PreviewCallback {
	private SurfaceView mPreview;
	private Camera mCamera;
	private Camera.Size mPreviewSize;
	private final QRCodeReader mReader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		mPreview = (SurfaceView) findViewById(R.id.preview_view);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mCamera = Camera.open();
		mPreviewSize = mCamera.getParameters().getPreviewSize();
		try {
			mCamera.setPreviewDisplay(mPreview.getHolder());
		} catch (IOException e) {
			e.printStackTrace();
		}
		mCamera.setPreviewCallback(this);
		mCamera.startPreview();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mCamera != null) {
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	/**
	 * The frame is NV21 at the preview size; its first width x height bytes are the luminance.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (isFinishing()) {
			return;
		}
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, mPreviewSize.width,
				mPreviewSize.height, 0, 0, mPreviewSize.width, mPreviewSize.height, false);
		try {
			Result result = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
			Intent intent = new Intent(this, CapshowActivity.class);
			intent.putExtra("result", result.getText());
			intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			startActivity(intent);
			finish();
		} catch (ReaderException e) {
			// No code in this frame: wait for the next one.
		} finally {
			mReader.reset();
		}
	}
}
