/*
 * Scans barcodes from the camera preview. onResume opens the camera and registers this activity as
 * the frame callback, the preview starts once a valid surface exists, and onPause stops and
 * releases the camera. Each frame's luminance is decoded, and the first text found goes back to
 * the caller as the "result" extra with RESULT_OK before the screen finishes.
 */
package com.raldevio.samsung.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

/**
 * 扫一扫：识别相机预览中的条码，以 "result" 返回
 */
public class ScanActivity extends Activity implements SurfaceHolder.Callback,
		Camera.PreviewCallback {
	Camera camera;
	private SurfaceHolder holder;
	private final MultiFormatReader reader = new MultiFormatReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan);
		holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		holder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		camera = Camera.open();
		camera.setPreviewCallback(this);
		// When resuming onto a surface that already exists, no new surfaceCreated callback is
		// expected, so the preview is started from here.
		if (holder.getSurface() != null && holder.getSurface().isValid()) {
			surfaceCreated(holder);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		// The surface can appear while the camera is closed, and the next onResume then starts the
		// preview.
		if (camera == null) {
			return;
		}
		try {
			camera.setPreviewDisplay(surfaceHolder);
			camera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
	}

	// 每一帧预览数据（NV21，亮度在前）尝试解码
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The whole frame is the source, with no crop, because the first width*height bytes of
		// NV21 are the luminance the decoder reads.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data,
				size.width, size.height, 0, 0, size.width, size.height, false);
		try {
			Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			Intent intent = new Intent();
			intent.putExtra("result", result.getText());
			setResult(RESULT_OK, intent);
			// Finishes after the first frame that decodes. Frames can still arrive until onPause
			// clears the callback.
			finish();
		} catch (ReaderException e) {
			// 本帧无条码，等下一帧
		} finally {
			reader.reset();
		}
	}
}
