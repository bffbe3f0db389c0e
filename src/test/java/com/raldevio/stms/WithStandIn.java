package com.raldevio.stms;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import standin.StmsServer;

/** Starts the STMS server stand-in on the code's port for a test class, and stops it after. */
public abstract class WithStandIn {
	protected static StmsServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new StmsServer(7786, "stubs/server/orders.csv");
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** The screens talk to the server off the main thread: runs the main looper until done holds, 3 s at most. */
	public static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// Up to 300 tries of 10 ms each, about 3 s in all. It returns silently on timeout, so
		// callers must assert afterwards.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
