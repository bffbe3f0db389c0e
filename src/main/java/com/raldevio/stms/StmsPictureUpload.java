/*
 * Uploads receipt content to a SOAP receiptUpload operation, passing the login name, password and
 * content from the intent extras as USERNAME, PASSWORD and CONTENT. The server reply, or the
 * failure message, is logged and nothing is returned to the caller. As an IntentService it handles
 * intents one at a time on a worker thread and stops once its queue is empty.
 */
package com.raldevio.stms;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class StmsPictureUpload extends IntentService{
	static final String TAG = "uploadservice";
	public StmsPictureUpload(){
		super("com.raldevio.stms.StmsPictureUpload");
		Log.i(TAG,this+" is constructed");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.i(TAG, "begin onHandleIntent() in " + this);
		Bundle bundle = intent.getExtras();
		String logname = bundle.getString("loginname");
		String logpassword = bundle.getString("loginpassword");
		String subcontent = bundle.getString("subcontent");
		System.out.println("----" + logname);
		try {

			SoapObject rpc = new SoapObject(
					"http://stms.example:7786/stms/services/receiptUpload.jws",
					"receiptUpload");
			rpc.addProperty("USERNAME", logname);
			rpc.addProperty("PASSWORD", logpassword);
			rpc.addProperty("CONTENT", subcontent);
			HttpTransportSE ht = new HttpTransportSE(
					"http://stms.example:7786/stms/services/receiptUpload.jws");
			// With debug on, the ksoap2 transport keeps the raw request and response dumps.
			ht.debug = true;
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.bodyOut = rpc;
			envelope.dotNet = false;
			envelope.setOutputSoapObject(rpc);
		
			// Calls with no SOAPAction header; the endpoint URL also serves as the namespace of
			// the request object.
			ht.call(null, envelope);
			try {
				// getResponse can throw, for example on a SOAP fault, so it is caught separately
				// from transport errors.
				Log.i(TAG, envelope.getResponse().toString());
			} catch (Exception e) {
				e.printStackTrace();
				String error = e.getMessage();
				Log.e(TAG, "receiptUpload failed: " + error);
				
			}

		} catch (Exception e) {
			e.printStackTrace();
			String error = e.getMessage();
			Log.e(TAG, "receiptUpload failed: " + error);
		}

	}
	@Override
	public void onDestroy(){
		super.onDestroy();
		Log.i(TAG,this +" is destroy");
	}
}
