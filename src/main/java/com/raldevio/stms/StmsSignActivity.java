/*
 * Lets a user confirm that an order has arrived at its destination. The user types an order id and
 * presses Enter, or scans one, and queryOrder posts an XML query on a worker thread. It parses the
 * reply into the fields order_no, sender, city, receiver and order_back_id, and a runOnUiThread
 * callback then shows them. The confirm button builds an ARRIVE_DESTINATION message from
 * order_back_id and the logged-in username and posts it through submitOperation, so a successful
 * query must come first. On HTTP 200 the screen closes and StmsPickUpActivity opens. Cancel goes
 * straight back to that screen.
 */
package com.raldevio.stms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.raldevio.samsung.activity.GetLogNameActivity;
import com.raldevio.samsung.activity.R;
import com.raldevio.samsung.activity.ScanActivity;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class StmsSignActivity extends Activity {
	
	EditText stms_sign_do;
	ListView mListView=null;
	private String TAG="StmsSignActivity";
	private TextView sign_notice;
	private TextView sign_order;
	private TextView sign_city;
	private TextView sign_sender;
	private TextView sign_receiver;
	private ImageButton sign_save;
	private ImageButton sign_scan;
	private ImageButton sign_return_home;
	private EditText stms_sign_describe;
	private Button stms_sign_confirm;
	private Button stms_sign_cancel;
	/**
	 * Static, so it is shared by every instance of this activity and keeps the last parsed
	 * ORDERCODE after the screen is closed.
	 */
	private static String order_no="";
	private String sender;
	private String city;
	private String receiver;
	/**
	 * ORDERID from the last query reply, compared with the requested id and sent as ID on confirm;
	 * it stays null until a reply containing ORDERID has been parsed.
	 */
	private String order_back_id;
	/**
	 * HTTP status of the last queryOrder call, or 0 when the request or parse failed; a worker
	 * thread writes it and the UI callback reads it.
	 */
	long getresult=0;
	long submit_result=0;
	long test=0;
	private GetLogNameActivity myApp;
	String[] mListStr={"无异常","下雨","堵车","晚点"};
	private Spinner stms_signexception_reason;
	private ArrayAdapter<String> stms_signexception_reason_choice=null;
	/**
	 * Request code passed to ScanActivity and matched again in onActivityResult.
	 */
	public static final int REQUEST_SCAN_CODE = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_stms_sign);
		// Pans the window so the focused field stays visible when the soft keyboard opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		 // The application object supplies the username written into OPERATOR on confirm.
		 myApp = (GetLogNameActivity)this.getApplication(); 
		stms_sign_do= (EditText)findViewById(R.id.stms_sign_editText_do_id);
		sign_notice=(TextView)findViewById(R.id.stms_sign_textView_notice);
		sign_order=(TextView)findViewById(R.id.stms_sign_textView_do_code);
		sign_city=(TextView)findViewById(R.id.stms_sign_textView_city);
		sign_sender=(TextView)findViewById(R.id.stms_sign_textView_sender);
		sign_receiver=(TextView)findViewById(R.id.stms_sign_textView_receiver);
		stms_sign_describe=(EditText)findViewById(R.id.stms_sign_editText_exception_describle);
		stms_sign_confirm=(Button)findViewById(R.id.stms_sign_button_confirm);
		stms_sign_cancel=(Button)findViewById(R.id.stms_sign_button_cancel);
		stms_signexception_reason=(Spinner)findViewById(R.id.stms_sign_spinner_exception);
		stms_signexception_reason_choice=new ArrayAdapter<String>(this,
	            android.R.layout.simple_list_item_1, mListStr);
		  stms_signexception_reason_choice.setDropDownViewResource(R.layout.myspinner_dropdown);
		  stms_signexception_reason.setAdapter(stms_signexception_reason_choice);
		
     // 回车键查询订单
     stms_sign_do.setOnKeyListener(new OnKeyListener() {
			
			@Override
			public boolean onKey(View arg0, int keyCode, KeyEvent event) {
				// Only the key-down of Enter starts a query; the key-up of the same press falls
				// through and returns false.
				if ((KeyEvent.KEYCODE_ENTER == keyCode)
						&& (event.getAction() == KeyEvent.ACTION_DOWN)) {	
				         // htmlEncode escapes characters such as < and & so the typed id cannot
				         // change the structure of the XML request.
				         String xml_code = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><XML><PARAMS><ORDER_ID>"+TextUtils.htmlEncode(stms_sign_do.getText().toString())+"</ORDER_ID></PARAMS></XML>";
				         System.out.println("-----"+stms_sign_do.getText().toString());
				         // The HTTP call runs on a new thread, and the views are touched only
				         // inside runOnUiThread.
				         new Thread(new Runnable() { public void run() {
				         getresult = queryOrder(xml_code);
				         runOnUiThread(new Runnable() { public void run() {
						 // An order is shown only when the status is 200 and the server's ORDERID
						 // equals the typed text exactly; typing "a1" when the reply holds "A1"
						 // takes the not-found branch.
						 if (stms_sign_do.getText().toString().equals(order_back_id)&&getresult==HttpStatus.SC_OK) {
								sign_notice.setText("订单信息如下:请确认是否提货");
								sign_notice.setTextColor(getResources().getColor(R.color.green));
								sign_order.setText("订单号:"+order_no);
								sign_city.setText("目的地城市:"+city);
								sign_sender.setText("发货方:"+sender);
								sign_receiver.setText("收货方:"+receiver);
								stms_sign_confirm.setVisibility(1);
								stms_sign_confirm.setActivated(true);
								stms_sign_cancel.setVisibility(1);
								stms_sign_cancel.setActivated(true);
						
									}
						  else {
							   sign_notice.setText("订单号不存在，请重新输入!");
							   sign_notice.setTextColor(getResources().getColor(R.color.red));
							   sign_order.setText("");
								sign_city.setText("");
								sign_sender.setText("");
								sign_receiver.setText("");
								// Only the confirm button is hidden here; the cancel button keeps
								// its current state.
								stms_sign_confirm.setVisibility(View.INVISIBLE);
								
								}
				         }}); }}).start();
						// Returning true consumes the Enter press so the EditText does not handle
						// it as well.
						return true;	
					
						}
				return false;
				}
			});
     sign_scan=(ImageButton)findViewById(R.id.stms_sign_imageButton_scan);
        sign_scan.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				try {
					Intent openscanIntent = new Intent(StmsSignActivity.this,
							ScanActivity.class);
					// The scanned value comes back through onActivityResult under
					// REQUEST_SCAN_CODE.
					startActivityForResult(openscanIntent, REQUEST_SCAN_CODE);
				} catch (Exception e) {
					e.printStackTrace();
					}
				}
			});
     //按下确定键
     stms_sign_confirm.setOnClickListener(new OnClickListener() {  
			@Override 
			public void onClick(View arg0) { 
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd    HH:mm:ss ");   
		        Date curDate = new Date(System.currentTimeMillis());//获取当前时间     
		        // One formatted string is used for SENDTIME, the FILENAME suffix and
		        // OPERATION_TIME, so all three carry the same instant.
		        String date = formatter.format(curDate); 
		        // The outer envelope wraps a second XML document inside CDATA; values placed in
		        // the inner document are still htmlEncoded before being inserted.
		        String submit_code = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
		        						+ "<XML><MESSAGEHEAD><SENDER>SH1</SENDER><RECIEVER>OMS</RECIEVER><FILETYPE>XML</FILETYPE><CONTENTTYPE>OPERATION</CONTENTTYPE><FILEFUNCTION>BACK</FILEFUNCTION><SENDTIME>"
		        						+ date +"</SENDTIME><FILENAME>"+TextUtils.htmlEncode(order_back_id)+date+".xml</FILENAME></MESSAGEHEAD><MESSAGEDETAIL>"
		        						+ "<![CDATA[ "
		        						+ "<?xml version=\"1.0\" encoding=\"UTF-8\"?> <XML> <CONTENTLIST> <CONTENT> <HEADER> <OPERATION>ARRIVE_DESTINATION</OPERATION> "
		        						+ "<ID>"+TextUtils.htmlEncode(order_back_id)+"</ID> <CONSIGNOR_ID></CONSIGNOR_ID> <CODE></CODE> <OPERATION_TIME>"+date
		        						+"</OPERATION_TIME> <OPERATOR>"+TextUtils.htmlEncode(String.valueOf(myApp.getUsername()))+"</OPERATOR> <FLAG></FLAG> </HEADER> <DETAIL/> </CONTENT></CONTENTLIST></XML>"
		        						+ "]]>"
		        						+ "</MESSAGEDETAIL></XML>";
		        // Same pattern as the query: post on a worker thread, then show the outcome on the
		        // UI thread.
		        new Thread(new Runnable() { public void run() {
		         submit_result =submitOperation(submit_code);
		        runOnUiThread(new Runnable() { public void run() {
		        if (submit_result==HttpStatus.SC_OK) {
					Toast.makeText(StmsSignActivity.this, "数据保存成功", Toast.LENGTH_SHORT).show();
					// Only a 200 status closes this screen; any other status, or 0 after an
					// exception, keeps it open for another try.
					finish();
					startActivity(new Intent(StmsSignActivity.this,StmsPickUpActivity.class));
					}
				else {
					Toast.makeText(StmsSignActivity.this, "数据保存失败，请重新保存", Toast.LENGTH_SHORT).show();
					}
		        }}); }}).start();
				}
			});
     //按下取消键
     stms_sign_cancel.setOnClickListener(new OnClickListener() {  
			@Override 
			public void onClick(View arg0) { 
		 
				// Cancel sends nothing to the server and just returns to the pick-up screen.
				finish();
				startActivity(new Intent(StmsSignActivity.this,StmsPickUpActivity.class));
		
				}
			});
     
     
	}
	
 /**
  * Posts xml_code as the form field indata and returns the HTTP status. On 200 it also pull-parses
  * the body into the order fields. It returns 0 on an encoding, protocol or I/O exception, or when
  * parsing fails. Fields are never cleared, so a tag missing from the reply leaves the value from
  * an earlier query.
  */
 public long queryOrder(String xml_code) {
	 long result=0;
		HttpClient httpClient = new DefaultHttpClient();
		HttpEntity httpEntity = null;
		HttpResponse httpResponse = null;
		List<BasicNameValuePair> nvps = new LinkedList<BasicNameValuePair>();
		nvps.add(new BasicNameValuePair("indata", xml_code));
		String url=GetLogNameActivity.getStmsServer() + "/stms/service/do.query.service";
		try {
			HttpPost method = new HttpPost(url);
			// The form body is URL-encoded as UTF-8, so non-ASCII text inside the XML reaches the
			// server intact.
			method.setEntity(new UrlEncodedFormEntity(nvps, "utf-8"));
			httpResponse = httpClient.execute(method);
			result = httpResponse.getStatusLine().getStatusCode();
			if (result == HttpStatus.SC_OK) {
				httpEntity = httpResponse.getEntity();
				String returnstr = EntityUtils.toString(httpEntity);
				XmlPullParser xmlParser = Xml.newPullParser();
				try {
					xmlParser.setInput(new StringReader(returnstr));					
					int evtType=xmlParser.getEventType();	
					// For each START_TAG the name is checked; nextText returns the element text
					// and leaves the parser on its END_TAG, and next() then moves past it.
					while(evtType!=XmlPullParser.END_DOCUMENT){
						  switch(evtType){	   
						     case XmlPullParser.START_TAG:
						         if("ORDERCODE".equals(xmlParser.getName())) {
						        	 order_no = xmlParser.nextText();//订单号	    
									}
						         else if ("SHIPPER".equals(xmlParser.getName())) {
									sender = xmlParser.nextText();//发货方
									}
						         else if ("TOLOCATION".equals(xmlParser.getName())) {
									city = xmlParser.nextText(); //目的地城市
									}
						         else  if ("TORECEIVER".equals(xmlParser.getName())) {
									 receiver= xmlParser.nextText(); //收货方
									} 
						         else  if ("ORDERID".equals(xmlParser.getName())) {
								 order_back_id = xmlParser.nextText();
								}
							       // This break leaves the switch only; the loop continues with
							       // next().
							       break;
						       }
						  evtType=xmlParser.next();
					        }
					// Reached only after the whole document parsed, so the return value here is
					// always 200.
					return result;

				} catch (XmlPullParserException e) {
					e.printStackTrace();
					// A parse error is reported as 0, so callers treat it as an unknown order even
					// though the server answered 200.
					result = 0;
				}

			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// A new client is created for each call, and its connection manager is shut down on
			// every path.
			httpClient.getConnectionManager().shutdown();
		}

		// A non-200 status is returned unchanged; for example 404 makes the caller show the
		// not-found message.
		return result;
	}
 /**
  * Posts xml_code as indata to the EDI service and returns only the HTTP status, or 0 on an
  * exception; the response body is never read.
  */
 public long submitOperation(String xml_code) {
	 long result=0;
		HttpClient httpClient = new DefaultHttpClient();
		HttpResponse httpResponse = null;
		List<BasicNameValuePair> nvps = new LinkedList<BasicNameValuePair>();
		nvps.add(new BasicNameValuePair("indata", xml_code));
		String url=GetLogNameActivity.getStmsServer() + "/stms/service/mk.edi.service";
		try {
			HttpPost method = new HttpPost(url);
			method.setEntity(new UrlEncodedFormEntity(nvps, "utf-8"));
			httpResponse = httpClient.execute(method);
			result = httpResponse.getStatusLine().getStatusCode();
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		return result;
	
 }
 /**
	 * 扫一扫值返回处理
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only the scan request is handled; other request codes pass through.
		switch (requestCode) {
		case REQUEST_SCAN_CODE:
			// A cancelled scan changes nothing on screen.
			if (resultCode == RESULT_OK) {
				Bundle bundle = intent.getExtras();
				/**
				 * 获取扫描页面返回的 result
				 */
				String scanResult = bundle.getString("result");
				// An empty scan result is ignored and no query is sent.
				if (!"".equals(scanResult)) {
					String xml_code = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
							+ "<XML><PARAMS>"
							+ "<ORDER_ID>"
							+ TextUtils.htmlEncode(scanResult)
							+ "</ORDER_ID></PARAMS></XML>";
					// Same flow as the Enter key, but the comparison uses the captured scanResult
					// rather than the text field.
					new Thread(new Runnable() { public void run() {
					getresult=queryOrder(xml_code);
					runOnUiThread(new Runnable() { public void run() {
					// Writing the scanned id into the field means a later Enter press queries that
					// same id again.
					stms_sign_do.setText(scanResult);
					System.out.println(getresult);	
					if (scanResult.equals(order_back_id)&&getresult==HttpStatus.SC_OK) {
						sign_notice.setText("订单信息如下，请确认是否提货");
						sign_notice.setTextColor(getResources().getColor(R.color.green));
						sign_order.setText("订单号:"+order_no);
						sign_city.setText("目的地城市:"+city);
						sign_sender.setText("发货方:"+sender);
						sign_receiver.setText("收货方:"+receiver);
						stms_sign_confirm.setVisibility(1);
						stms_sign_confirm.setActivated(true);
						stms_sign_do.setText(scanResult);
						stms_sign_cancel.setVisibility(1);
						stms_sign_cancel.setActivated(true);
						}
					else {
						sign_notice.setText("您输入的订单号不存在，请重新输入");
						sign_notice.setTextColor(getResources().getColor(R.color.red));
						sign_order.setText("");
						sign_city.setText("");
						sign_sender.setText("");
						sign_receiver.setText("");
						stms_sign_confirm.setVisibility(View.INVISIBLE);
						}
					}}); }}).start();
		
				}
			}
			break;
		}

    }

	/**
	 * Returning true makes the inflated menu show.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.stms_sign, menu);
		return true;
	}

}
