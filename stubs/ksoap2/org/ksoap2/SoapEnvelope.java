/*
 * Replacement for ksoap2's org.ksoap2.SoapEnvelope, which no registry here serves:
 * only what the app calls, written from those calls.
 */
package org.ksoap2;

/** A SOAP envelope: its version and the bodies going out and coming in. */
public class SoapEnvelope {
	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public final int version;
	public Object bodyOut;
	public Object bodyIn;

	/**
	 * Unlike ksoap2, the version here selects no envelope namespaces.
	 */
	public SoapEnvelope(int version) {
		this.version = version;
	}
}
