/*
 * Lets a user look up a waybill, either typed and sent with Enter or returned from a scan screen,
 * and then post an arrival-at-station operation for it. Each lookup builds a small XML request and
 * runs queryOrder on a worker thread. queryOrder posts the request, parses the reply into shared
 * fields, and the views are then updated on the UI thread. Confirm reads order_back_id from the
 * last lookup, so a lookup has to come first. submitOperation posts the message, and on HTTP 200
 * this screen closes and opens StmsPickUpActivity; Cancel does the same switch without posting
 * anything.
 */
package com.raldevio.stms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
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

/**
 * 货物已发运在途
 * 
 */
public class StmsOnRoadActivity extends Activity {
	/**
	 * This request code is passed to startActivityForResult and checked again in onActivityResult
	 * to recognise the scan reply.
	 */
	public static final int REQUEST_SCAN_CODE = 0x00;
	private ImageButton on_road_return_home;
	private ImageButton on_road_save;
	private ImageButton on_road_scan;
	private TextView on_road_notice;// 提示
	private TextView on_road_order;// 运单号
	private TextView on_road_city;// 目的地
	private TextView on_road_sender;// 发货方
	private TextView on_road_receiver;// 收货方
	EditText stms_on_road_do;// 运单号输入框
	private EditText nowatcity;// 当前地名称
	private EditText stms_on_road_describe;// 异常描写
	private Button stms_on_road_cancel;// 取消运单号
	private Button stms_on_road_confirm;// 提交
	private Spinner stms_on_roadexception_reason;// 异常原因选择
	private ArrayAdapter<String> stms_on_roadexception_reason_choice = null;
	private GetLogNameActivity myApp;
	/**
	 * Static, so the value is shared by every instance of this activity and survives the activity
	 * being recreated, unlike city, sender and receiver.
	 */
	private static String order_no = "";// 运单号
	private String city;
	private String sender;
	private String receiver;
	/**
	 * Holds the ORDERID from the last lookup reply. The Enter and scan handlers compare the input
	 * against it, and the confirm message uses it as the order ID.
	 */
	private String order_back_id;
	ListView mListView = null;
	private String TAG = "StmsOnRoadActivity";
	/**
	 * Written on a worker thread by queryOrder and read afterwards inside runOnUiThread; 0 means
	 * the request did not complete.
	 */
	long getresult = 0;
	long submit_result = 0;
	/**
	 * The exception-reason choices shown by the spinner, in this order.
	 */
	String[] mListStr = { "无异常", "下雨", "堵车", "晚点" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_stms_on_road);
		// SOFT_INPUT_ADJUST_PAN pans the window so the focused input stays visible above the
		// keyboard instead of resizing the layout.
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_PAN);
		
		// Casting getApplication() works only if the manifest sets GetLogNameActivity as the
		// application class; otherwise a ClassCastException is thrown here.
		myApp = (GetLogNameActivity) getApplication();
		on_road_scan = (ImageButton) findViewById(R.id.stms_on_road_imageButton_scan);
		stms_on_road_do = (EditText) findViewById(R.id.stms_on_road_editText_order_no);
		on_road_notice = (TextView) findViewById(R.id.stms_on_road_textView_notice);
		on_road_order = (TextView) findViewById(R.id.stms_on_road_textView_order_code);
		on_road_city = (TextView) findViewById(R.id.stms_on_road_textView_tocity);
		on_road_sender = (TextView) findViewById(R.id.stms_on_road_textView_sender);
		on_road_receiver = (TextView) findViewById(R.id.stms_on_road_textView_receiver);
		stms_on_road_describe = (EditText) findViewById(R.id.stms_on_road_editText_exception_describe);
		stms_on_road_cancel = (Button) findViewById(R.id.stms_on_road_button_cancel);
		stms_on_road_confirm = (Button) findViewById(R.id.stms_on_road_button_confirm);
		nowatcity = (EditText) findViewById(R.id.stms_on_road_nowcity);


		// 异常原因自定义Spiner Start
		stms_on_roadexception_reason = (Spinner) findViewById(R.id.stms_on_road_spinner_exception);
		// 适配器
		stms_on_roadexception_reason_choice = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, mListStr);
		// 设置样式
		stms_on_roadexception_reason_choice
				.setDropDownViewResource(R.layout.myspinner_dropdown);
		// 加载适配器
		stms_on_roadexception_reason
				.setAdapter(stms_on_roadexception_reason_choice);
		// 异常原因自定义Spiner Stop
		
		stms_on_road_do.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// onKey fires for both key down and key up, so checking ACTION_DOWN sends a single
				// query for each Enter press.
				if (KeyEvent.KEYCODE_ENTER == keyCode
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					 // The typed ID goes through escapeXml so characters such as < or & cannot
					 // break the request. For example, A<1 is sent as A&lt;1.
					 String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><XML><PARAMS><ORDER_ID>" +
				     			escapeXml(stms_on_road_do.getText().toString()) +
				               "</ORDER_ID></PARAMS></XML>";
					System.out.println("-----"+stms_on_road_do.getText().toString());
				     // The network call runs off the main thread, because Android rejects network
				     // access on the UI thread. The view updates are then posted back with
				     // runOnUiThread, because views may only be touched from that thread.
				     new Thread(new Runnable() { public void run() {
				     getresult = queryOrder(xml);
				     runOnUiThread(new Runnable() { public void run() {
				    // Success needs both an HTTP 200 and a reply ORDERID equal to the current
				    // text. If the reply lacks ORDERID, order_back_id keeps its earlier value.
				    if (stms_on_road_do.getText().toString().equals(order_back_id) && getresult==HttpStatus.SC_OK){
		    			on_road_notice.setText("订单信息如下:请确认是否提货");
		    			on_road_notice.setTextColor(getResources().getColor(R.color.green));
		    			on_road_order.setText("订单号:" + order_no);
		    			on_road_city.setText("目的地城市:" + city);
		    			on_road_sender.setText("发货方:" + sender);
		    			on_road_receiver.setText("收货方:" + receiver);
		    			stms_on_road_confirm.setVisibility(1);
		    			stms_on_road_confirm.setActivated(true);
		    			stms_on_road_cancel.setVisibility(1);
		    			stms_on_road_cancel.setActivated(true);
				    	}else{
		    			on_road_notice.setText("订单号不存在，请重新输入!");
		    			on_road_notice.setTextColor(getResources().getColor(R.color.red));
		    			on_road_order.setText("");
		    			on_road_city.setText("");
		    			on_road_sender.setText("");
		    			on_road_receiver.setText("");
		    			stms_on_road_confirm.setVisibility(View.INVISIBLE);
		    			}
				     }}); }}).start();
					// Returning true consumes the Enter key so the EditText does not handle it
					// further; other keys return false and type normally.
					return true;
				} else {
					return false;
				}
			}

		});

		on_road_scan.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				try {
					Intent openscanIntent = new Intent(StmsOnRoadActivity.this,ScanActivity.class);
					// The scanned text comes back through onActivityResult under the key result.
					startActivityForResult(openscanIntent, REQUEST_SCAN_CODE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		stms_on_road_confirm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The pattern puts several spaces between the date and the time and a trailing
				// space after it. The same string appears in SENDTIME, OPERATION_TIME and
				// FILENAME, so FILENAME is the order ID, then that timestamp, then .xml.
				SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd    HH:mm:ss "); 
				Date curDate = new Date(System.currentTimeMillis());//获取当前时间       
				String str = formatter.format(curDate);
				// If no lookup has set order_back_id yet, escapeXml returns null, and string
				// concatenation then writes the text null into ID and FILENAME.
				String orderId = escapeXml(order_back_id);
				 // The inner document sits inside a CDATA section, so the server receives its
				 // markup as the plain text of MESSAGEDETAIL. OPERATOR joins the current-location
				 // text and the logged-in username with an @, each escaped separately.
				 String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><XML>" +
				                 "<MESSAGEHEAD><SENDER>SH1</SENDER><RECIEVER>OMS</RECIEVER><FILETYPE>XML</FILETYPE><CONTENTTYPE>OPERATION</CONTENTTYPE>" +
				                 "<FILEFUNCTION>BACK</FILEFUNCTION><SENDTIME>"+str+"</SENDTIME><FILENAME>"+orderId+str+".xml</FILENAME></MESSAGEHEAD>" +
			                     "<MESSAGEDETAIL><![CDATA[ <?xml version=\"1.0\" encoding=\"UTF-8\"?> " +
			                     "<XML> " +
			                   "<CONTENTLIST> " +
					              "<CONTENT> " +
						            "<HEADER> " +
							            "<OPERATION>ARRIVE_DISTRIBUT_STATION</OPERATION> " +
							            "<ID>"+orderId+"</ID> " +
						                "<CONSIGNOR_ID></CONSIGNOR_ID> "+
						                "<CODE></CODE> "+
						                "<OPERATION_TIME>"+str+"</OPERATION_TIME> " +
						                "<OPERATOR>"+escapeXml(nowatcity.getText().toString())+"@"+escapeXml(myApp.getUsername())+"</OPERATOR> " +
						                "<FLAG></FLAG> "+
						            "</HEADER> "+
						            "<DETAIL/> " +
					            "</CONTENT>" +
					          "</CONTENTLIST>" +
				            "</XML>]]></MESSAGEDETAIL></XML>";
				new Thread(new Runnable() { public void run() {
				submit_result = submitOperation(xml);
				runOnUiThread(new Runnable() { public void run() {
				// submit_result is the HTTP status, or 0 when an exception stopped the request, so
				// only a 200 counts as saved.
				if(submit_result==HttpStatus.SC_OK){
					  Toast.makeText(StmsOnRoadActivity.this, "数据保存成功",
				                Toast.LENGTH_SHORT)
			                    .show();
					  	// finish() removes this screen from the back stack before
					  	// StmsPickUpActivity opens, so back will not return here.
					  	finish();
						startActivity(new Intent(StmsOnRoadActivity.this, StmsPickUpActivity.class));
				}else{
					 Toast.makeText(StmsOnRoadActivity.this,
			                    "数据保存失败，请重新保存", Toast.LENGTH_SHORT)
			                    .show();
				}
				}}); }}).start();
				
			}

		});

		stms_on_road_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same screen switch as after a successful save, with nothing sent to the server.
				finish();
				startActivity(new Intent(StmsOnRoadActivity.this, StmsPickUpActivity.class));
			}

		});

	}

	// 转义 XML 特殊字符
	private static String escapeXml(String s) {
		// A null input passes straight through as null, and the caller's string concatenation then
		// turns it into the text null.
		if (s == null) {
			return null;
		}
		// The & is replaced first so the entities added afterwards are not escaped again. For
		// example, < becomes &lt;; if & were replaced last, it would become &amp;lt;.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
	
	/**
	 * Posts the lookup XML as the form field indata to the query service and returns the HTTP
	 * status code. It returns 0 if encoding, the protocol or I/O fails before a status is read,
	 * and also after an XML parse error. As a side effect it fills order_no, sender, city,
	 * receiver and order_back_id.
	 */
	public long queryOrder(String str) {
		 long res = 0;
		 // A new client is created on every call and shut down in finally, so no connection is
		 // reused between lookups.
		 HttpClient httpClient = new DefaultHttpClient();
		 List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		 params.add(new BasicNameValuePair("indata", str));
		 String baseUrl = GetLogNameActivity.getStmsServer() + "/stms/service/do.query.service";
		 HttpResponse response;
		 HttpPost postMethod;
		 try {
		     postMethod = new HttpPost(baseUrl);
		     postMethod.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
		     response = httpClient.execute(postMethod);
		     // The status is stored before the body is read. A non-200 reply is returned as it is,
		     // without parsing, and the shared fields keep their earlier values.
		     res = response.getStatusLine().getStatusCode();
		     if (res == HttpStatus.SC_OK) {
		         String strResult = EntityUtils.toString(response.getEntity());
		         XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例  
				  
		    	   
		    	   
		       try {
				parser.setInput(new StringReader (strResult));
				 //设置输入  
		    	   int eventType = parser.getEventType();  
		    	   while(eventType!=XmlPullParser.END_DOCUMENT){  
		    	       switch (eventType) {  
		    	       case XmlPullParser.START_DOCUMENT:     //文档开始事件  
		    	           break;
		    	       case XmlPullParser.START_TAG:           //标签开始事件  
		    	       // nextText reads the element's text and leaves the parser on its END_TAG,
		    	       // so the next() at the bottom of the loop moves past this element. A field
		    	       // is only overwritten when its tag appears in the reply.
		    	       if("ORDERCODE".equals(parser.getName()) ){
		    	    	   order_no = parser.nextText();
		    	       }else if("SHIPPER".equals(parser.getName()) ){
		    	    	   sender = parser.nextText();
		    	       }else if("TOLOCATION".equals(parser.getName()) ){
		    	    	   city = parser.nextText();
		    	       }else if("TORECEIVER".equals(parser.getName()) ){
		    	    	   receiver = parser.nextText();
		    	       }else if("ORDERID".equals(parser.getName()) ){
		    	    	   order_back_id = parser.nextText();
		    	       }
		    	       break;  
		    	       case XmlPullParser.END_TAG: //标签结束事件  
		    	       break;
		    	       }  
		    	       // The loop runs until END_DOCUMENT, so every element in the reply is
		    	       // visited and a repeated tag keeps the last value.
		    	       eventType = parser.next(); //进入下一个元素并触发相应事件  
		    	   }

		       } catch (XmlPullParserException e) {
				e.printStackTrace();
				// A malformed body changes a 200 into 0, so callers treat it as a failed lookup.
				// Any fields already parsed before the error stay set.
				res = 0;
				}   
	      
		     } 
		 } catch (UnsupportedEncodingException e) {
		     e.printStackTrace();
		     
		 } catch (ClientProtocolException e) {
		     e.printStackTrace();
		 } catch (IOException e) {
		     e.printStackTrace();
		 } finally {
		     // In finally, so the connection manager is released on success and on every caught
		     // exception.
		     httpClient.getConnectionManager().shutdown();
		 }     
		  return res;
		 }
	
	
	/**
	 * Uses the same indata form post as queryOrder but sends to the EDI service, ignores the
	 * response body, and returns only the HTTP status, or 0 when an exception is caught.
	 */
	public long submitOperation(String str) {
	
		long submit_res = 0;
		 HttpClient httpClient = new DefaultHttpClient();
		 List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		 params.add(new BasicNameValuePair("indata", str));
		 String baseUrl = GetLogNameActivity.getStmsServer() + "/stms/service/mk.edi.service";
		 HttpResponse response;
		 HttpPost postMethod;
		 try {
		     postMethod = new HttpPost(baseUrl);
		     postMethod.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
		     response = httpClient.execute(postMethod);
		     submit_res = response.getStatusLine().getStatusCode();
		     } 
		 catch (UnsupportedEncodingException e) {
		     e.printStackTrace();
		     
		 } catch (ClientProtocolException e) {
		     e.printStackTrace();
		 } catch (IOException e) {
		     e.printStackTrace();
		 } finally {
		     httpClient.getConnectionManager().shutdown();
		 }     
		  return submit_res;
		 }
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled scan or a reply for a different request code is ignored and leaves the
		// screen unchanged.
		if (requestCode == REQUEST_SCAN_CODE && resultCode == RESULT_OK) {
			Bundle bundle = data.getExtras();
			// 显示扫描到的内容
			String res = bundle.getString("result");
			// An empty scan result skips the lookup, so no request is sent for it.
			if (!"".equals(res))
			{
				 String str = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><XML><PARAMS><ORDER_ID>"+escapeXml(res)+"</ORDER_ID></PARAMS></XML>";
				 new Thread(new Runnable() { public void run() {
				 getresult = queryOrder(str);
				 runOnUiThread(new Runnable() { public void run() {
				 // The scanned value is copied into the order field before the outcome is shown,
				 // so the input box shows it whether or not the lookup succeeded.
				 stms_on_road_do.setText(res);
				 System.out.println(getresult);
		    	// This uses the same test as the Enter handler: HTTP 200 and a reply ORDERID equal
		    	// to the scanned text.
		    	if (res.equals(order_back_id) && getresult==HttpStatus.SC_OK ){
		    			on_road_notice.setText("订单信息如下，请确认是否提货");
		    			on_road_notice.setTextColor(getResources().getColor(R.color.green));
		    			on_road_order.setText("订单号:" + order_no);
		    			on_road_city.setText("目的地城市:" + city);
		    			on_road_sender.setText("发货方:" + sender);
		    			on_road_receiver.setText("收货方:" + receiver);
		    			stms_on_road_confirm.setVisibility(1);
		    			stms_on_road_confirm.setActivated(true);
		    			stms_on_road_do.setText(res);
		    			stms_on_road_cancel.setVisibility(1);
		    			stms_on_road_cancel.setActivated(true);
		    	}else{
		    			on_road_notice.setText("您输入的订单号不存在，请重新输入");
		    			on_road_notice.setTextColor(getResources().getColor(R.color.red));
		    			on_road_order.setText("");
		    			on_road_city.setText("");
		    			on_road_sender.setText("");
		    			on_road_receiver.setText("");
		    			stms_on_road_confirm.setVisibility(View.INVISIBLE);
		    	}
				 }}); }}).start();

			}
		} 

	}
	
	
	/**
	 * Returning true after inflating makes the on-road menu show.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.stms_on_road, menu);
		return true;
	}

}
