package com.raldevio.stms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import standin.StmsServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StmsUploadTest extends WithStandIn {
	@Test
	public void photoIsScaledCompressedAndStoredForTheOrder() throws Exception {
		// 2400x3200 gives ratios 5 and 4, so it is scaled by 4 to 600x800, the size checked at the
		// end.
		int width = 2400, height = 3200;
		int[] pixels = new int[width * height];
		Random random = new Random(7);
		for (int i = 0; i < pixels.length; i++) {
			// A noisy gradient: the red shade runs from 0 to 199 across each row, plus up to 55 of
			// noise, so at most 254. The noise keeps the JPEG large enough for the 100 KB check to
			// matter.
			int shade = (i % width) * 200 / width + random.nextInt(56);
			// Opaque alpha, red set to the shade, green to its inverse, and blue random.
			pixels[i] = 0xff000000 | shade << 16 | (255 - shade) << 8 | random.nextInt(256);
		}
		File photo = File.createTempFile("photo", ".jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
					.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}

		String answer = new Uploadpicture().upload("DO20240001", "sign", photo.getPath());

		StmsServer.Photo stored = server.photos.get("DO20240001");
		assertEquals("{\"result\":\"success\",\"orderCode\":\"DO20240001\",\"type\":\"sign\",\"bytes\":"
				+ stored.bytes.length + "}", answer);
		assertEquals("SAMSUN", stored.consignorCode);
		// Because of integer division, anything up to 102399 bytes passes.
		assertTrue(stored.bytes.length + " bytes", stored.bytes.length / 1024 <= 100);
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(stored.bytes, 0, stored.bytes.length, bounds);
		assertEquals("image/jpeg", bounds.outMimeType);
		assertEquals(600, bounds.outWidth);
		assertEquals(800, bounds.outHeight);
	}

	@Test
	public void uploadWithoutPhotoReturnsTheServersError() throws Exception {
		assertEquals("{\"result\":\"error\",\"message\":\"no file\"}",
				new Uploadpicture().upload("DO20240001", "sign", ""));
	}

	@Test
	public void receiptServiceStoresTheContentForTheUser() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StmsPictureUpload.class)
				.putExtra("loginname", "driver7").putExtra("loginpassword", "pw")
				.putExtra("subcontent", "DO20240001 签收 完好");
		// The service must be declared in the manifest, or resolveService gives null.
		assertTrue(RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0) != null);
		Robolectric.buildService(StmsPictureUpload.class, intent).create().startCommand(0, 1);
		idleUntil(() -> server.receipts.containsKey("driver7"));
		assertEquals("DO20240001 签收 完好", server.receipts.get("driver7"));
	}

	@Test
	public void receiptThatCannotBeSentIsLoggedAsAnError() throws Exception {
		server.stop();
		try {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), StmsPictureUpload.class)
					.putExtra("loginname", "driver7").putExtra("loginpassword", "pw").putExtra("subcontent", "DO20240001");
			Robolectric.buildService(StmsPictureUpload.class, intent).create().startCommand(0, 1);
			BooleanSupplier logged = () -> ShadowLog.getLogsForTag(StmsPictureUpload.TAG).stream()
					.anyMatch(item -> item.type == Log.ERROR);
			idleUntil(logged);
			assertTrue(logged.getAsBoolean());
		} finally {
			server = new StmsServer(7786, "stubs/server/orders.csv");
		}
	}
}
