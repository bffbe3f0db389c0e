package com.raldevio.stms;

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
}
