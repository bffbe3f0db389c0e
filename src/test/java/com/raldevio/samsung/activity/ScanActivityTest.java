package com.raldevio.samsung.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.raldevio.stms.StmsOnRoadActivity;
import com.raldevio.stms.StmsPickUpActivity;
import com.raldevio.stms.StmsSignActivity;
import com.raldevio.stms.StmsTransportActivity;
import com.raldevio.stms.WithStandIn;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest extends WithStandIn {
	/** A preview frame (NV21) of the camera's size, white, with a QR code of text in it, or blank. */
	static byte[] frame(Camera camera, String text) throws Exception {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// NV21 size: width*height luminance bytes, then half as many chroma bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// 0xff makes every pixel white. The chroma part is filled too, but the scanner reads only
		// luminance.
		Arrays.fill(frame, (byte) 0xff);
		if (text != null) {
			// The code is drawn at offset 10, which leaves a 10-pixel white margin on each side of
			// the shorter dimension.
			int side = Math.min(size.width, size.height) - 20;
			BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
			for (int y = 0; y < side; y++) {
				for (int x = 0; x < side; x++) {
					// Row y+10, column x+10 of the luminance plane: dark modules become 0, light
					// ones stay 0xff.
					frame[(y + 10) * size.width + x + 10] = code.get(x, y) ? 0 : (byte) 0xff;
				}
			}
		}
		return frame;
	}

	@Test
	public void scannedOrderIsLookedUpOnTheScreen() throws Exception {
		Activity sign = Robolectric.buildActivity(StmsSignActivity.class).setup().get();
		sign.findViewById(R.id.stms_sign_imageButton_scan).performClick();
		// The click only records the request, so the scan screen is built here from that intent.
		ShadowActivity.IntentForResult scanRequest = shadowOf(sign).getNextStartedActivityForResult();
		assertEquals(ScanActivity.class.getName(), scanRequest.intent.getComponent().getClassName());

		ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, scanRequest.intent).setup().get();
		// Drives one preview frame through onPreviewFrame, as the camera would.
		shadowOf(scan.camera).invokePreviewCallback(frame(scan.camera, "DO20240002"));
		assertTrue(scan.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
		Intent result = shadowOf(scan).getResultIntent();
		assertEquals("DO20240002", result.getStringExtra("result"));

		shadowOf(sign).receiveResult(scanRequest.intent, Activity.RESULT_OK, result);
		TextView code = sign.findViewById(R.id.stms_sign_textView_do_code);
		// Right after the result arrives the code view is still empty, because the look-up has not
		// come back yet.
		assertEquals("looked up off the main thread", "", code.getText().toString());
		idleUntil(() -> code.length() > 0);
		assertEquals("订单号:SO-880002", code.getText().toString());
		assertEquals("DO20240002", ((TextView) sign.findViewById(R.id.stms_sign_editText_do_id)).getText().toString());
	}

	@Test
	public void otherScreensLookUpTheScannedOrderOffTheMainThread() throws Exception {
		Class<?>[] screens = { StmsPickUpActivity.class, StmsTransportActivity.class, StmsOnRoadActivity.class };
		// For each screen, its scan button and the view that shows the order code, matched to
		// screens by index.
		int[][] ids = { { R.id.stms_pick_scan, R.id.stms_pick_order_no },
				{ R.id.stms_transport_button_scan, R.id.stms_transport_textview_order_number },
				{ R.id.stms_on_road_imageButton_scan, R.id.stms_on_road_textView_order_code } };
		for (int i = 0; i < screens.length; i++) {
			Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class)).setup().get();
			screen.findViewById(ids[i][0]).performClick();
			// Skips the scanner and answers the request directly with a result intent.
			shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
					Activity.RESULT_OK, new Intent().putExtra("result", "DO20240003"));
			TextView code = screen.findViewById(ids[i][1]);
			assertEquals(screens[i].getName(), "", code.getText().toString());
			idleUntil(() -> code.length() > 0);
			assertEquals("订单号:SO-880003", code.getText().toString());
		}
	}

	@Test
	public void frameWithoutBarcodeKeepsScanningAndLeavingReleasesTheCamera() throws Exception {
		ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class).setup();
		Camera camera = controller.get().camera;
		// A blank frame decodes nothing, so the screen keeps running.
		shadowOf(camera).invokePreviewCallback(frame(camera, null));
		assertFalse(controller.get().isFinishing());
		// Pausing must release the camera that setup opened.
		controller.pause();
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void emptyScanResultIsIgnored() throws Exception {
		Activity sign = Robolectric.buildActivity(StmsSignActivity.class).setup().get();
		sign.findViewById(R.id.stms_sign_imageButton_scan).performClick();
		shadowOf(sign).receiveResult(shadowOf(sign).getNextStartedActivityForResult().intent,
				Activity.RESULT_OK, new Intent().putExtra("result", ""));
		TextView notice = sign.findViewById(R.id.stms_sign_textView_notice);
		// idleUntil is expected to run its full 3 s without the notice filling in. It returns
		// without failing, so the assert below is what checks that nothing was shown.
		idleUntil(() -> notice.length() > 0);
		assertEquals("", notice.getText().toString());
	}
}
