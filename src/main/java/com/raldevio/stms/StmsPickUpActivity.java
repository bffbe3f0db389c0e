/*
 * Lets a user look up a pick-up order, by typing its id or scanning it, then confirm the pick-up.
 * Both lookup paths build the same small XML query and run queryOrder on a worker thread.
 * queryOrder fills the shared fields order_no, city, sender, receiver and order_back_id from the
 * response. A UI-thread callback then reads those fields and shows either the order details with
 * confirm/cancel buttons or an error. Confirm posts a PICK_UP_GOODS message built from
 * order_back_id, the current time and the logged-in user. After a successful submit or a cancel,
 * the activity restarts itself to give an empty form.
 */
package com.raldevio.stms;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.View;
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

public class StmsPickUpActivity extends Activity {
	/**
	 * Request code passed to ScanActivity; onActivityResult only handles results that carry this
	 * code.
	 */
	public static final int REQUEST_SCAN_CODE = 0;

	/**
	 * Being static, the last parsed order code stays set for any new instance of this activity in
	 * the same process, unlike the instance fields below.
	 */
	private static String order_no = "";
	private ImageButton pick_return_home,pick_save,pick_scan;
	private EditText stms_pick_describe;
	private Button stms_pick_confirm,stms_pick_cancel;
	private String city, sender,receiver;
	private TextView pick_notice,pick_order,pick_city,pick_sender,pick_receiver;
	/**
	 * Order id echoed by the query service. The UI compares it with the entered id to decide
	 * whether the lookup matched, and confirm sends it as the operation ID and file name prefix.
	 */
	private String order_back_id;
	ListView mListView = null;

	private GetLogNameActivity myApp;
	private Spinner stms_pickexception_reason;
	EditText stms_pick_do;
	private String TAG = "StmsPickUpActivity";
	/**
	 * HTTP status of the last query and submit, written on worker threads and read in the UI
	 * callbacks; 0 means no usable response.
	 */
	long getresult = 0, submit_result = 0, test = 0;
	
	//异常原因选项
		String mListStr[] = new String[] { "无异常", "下雨", "堵车", "晚点" };
	// 异常原因下拉框适配器
	private ArrayAdapter<String> stms_pickexception_reason_choice = null;

	@Override
	@SuppressLint({ "SimpleDateFormat", "ResourceAsColor" })
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects window features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_stms_pick_up);
		// Pans the window so the focused field stays visible when the keyboard opens, instead of
		// resizing the layout.
		getWindow()
				.setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		myApp = (GetLogNameActivity) getApplication();
		stms_pick_do = (EditText) findViewById(R.id.stms_pick_order);

		pick_notice=(TextView) findViewById(R.id.pick_notice);
		pick_order=(TextView) findViewById(R.id.stms_pick_order_no);
		pick_city=(TextView) findViewById(R.id.stms_pick_city);
		pick_sender=(TextView) findViewById(R.id.stms_pick_sender);
		pick_receiver=(TextView) findViewById(R.id.stms_pick_receiver);
		stms_pick_describe=(EditText) findViewById(R.id.stms_pick_exception_describe);
		stms_pick_confirm=(Button) findViewById(R.id.stms_pick_confirm);
		stms_pick_cancel=(Button) findViewById(R.id.stms_pick_cancel);

		stms_pickexception_reason = (Spinner) findViewById(R.id.stms_pick_reason);

		stms_pickexception_reason_choice = new ArrayAdapter<String>(
				StmsPickUpActivity.this, android.R.layout.simple_list_item_1,
				mListStr);
		//天加下拉框列表样式
		stms_pickexception_reason_choice
		.setDropDownViewResource(R.layout.myspinner_dropdown);
		stms_pickexception_reason.setAdapter(stms_pickexception_reason_choice);
		stms_pick_do.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				String xml;
				boolean tag = false;
				// Only the key-down of Enter starts a lookup, so one press sends one query.
				// Returning true consumes that event; every other key returns false and reaches
				// the EditText normally.
				if (KeyEvent.KEYCODE_ENTER == keyCode
						&& event.getAction() == KeyEvent.ACTION_DOWN) {

					// Typing 1001 sends <XML><PARAMS><ORDER_ID>1001</ORDER_ID></PARAMS></XML> as
					// the query.
					xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><XML><PARAMS><ORDER_ID>"
							+ stms_pick_do.getText().toString()
							+ "</ORDER_ID></PARAMS></XML>";
					System.out.println("-----"
							+ stms_pick_do.getText().toString());
					// The HTTP call runs off the main thread, and the result is posted back with
					// runOnUiThread because views may only be changed on the UI thread.
					new Thread(new Runnable() { public void run() {
					getresult = queryOrder(xml);
					runOnUiThread(new Runnable() { public void run() {
					// A match needs both HTTP 200 and a returned ORDERID equal to the field's text
					// when this callback runs. For example, entering 1001 with ORDERID 1001 in the
					// response shows details. A response with no ORDERID leaves the earlier value,
					// usually null, so the error branch is taken.
					if (stms_pick_do.getText().toString().equals(order_back_id)
							&& getresult == HttpStatus.SC_OK) {
						pick_notice.setText("订单信息如下:请确认是否提货");
						pick_notice.setTextColor(getResources().getColor(R.color.green));
						pick_order.setText("订单号:"+order_no);
						pick_city.setText("目的地城市:"+city);
						pick_sender.setText("发货方:"+sender);
						pick_receiver.setText("收货方:"+receiver);
						stms_pick_confirm.setVisibility(Button.VISIBLE);
						stms_pick_confirm.setActivated(true);
						stms_pick_cancel.setVisibility(Button.VISIBLE);
						stms_pick_cancel.setActivated(true);
					
					} else {
						// Clears any earlier order's details and hides confirm, so a previous
						// match cannot be confirmed after a failed lookup.
						pick_notice.setText("订单号不存在，请重新输入!");
						pick_notice.setTextColor(getResources().getColor(R.color.red));
						pick_order.setText("");
						pick_city.setText("");
						pick_sender.setText("");
						pick_receiver.setText("");
						stms_pick_confirm.setVisibility(Button.INVISIBLE);
					}
					}}); }}).start();
					tag = true;
				}
				return tag;
			}
		});

		pick_scan=(ImageButton) findViewById(R.id.stms_pick_scan);
		// The scanned code comes back through onActivityResult with REQUEST_SCAN_CODE.
		pick_scan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					Intent openscanIntent = new Intent(
							StmsPickUpActivity.this, ScanActivity.class);
					startActivityForResult(openscanIntent, REQUEST_SCAN_CODE);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
		stms_pick_confirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			// The pattern puts four spaces between date and time plus a trailing space. The same
			// string is used for SENDTIME, FILENAME and OPERATION_TIME.
			SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd    HH:mm:ss "); 
			Date curDate = new Date(System.currentTimeMillis());//获取当前时间 
			String sendTime = formatter.format(curDate); 
			System.out.println("----"+sendTime);	
			// An outer header addressed to OMS wraps, inside CDATA, a second complete XML document
			// holding the PICK_UP_GOODS operation. FILENAME is order_back_id followed by sendTime
			// and ".xml".
			String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
							+ "<XML>"
							+ "<MESSAGEHEAD>"
							+ "<SENDER>SH1</SENDER>"				
							+ "<RECIEVER>OMS</RECIEVER>"
							+ "<FILETYPE>XML</FILETYPE>"
							+ "<CONTENTTYPE>OPERATION</CONTENTTYPE>"
							+ "<FILEFUNCTION>BACK</FILEFUNCTION>"
							+ "<SENDTIME>"+sendTime+"</SENDTIME>"
							+ "<FILENAME>"+order_back_id
							+ sendTime
							+ ".xml</FILENAME>"
							+ "</MESSAGEHEAD>"
							+ "<MESSAGEDETAIL><![CDATA[" 
							+ " <?xml version=\"1.0\" encoding=\"UTF-8\"?>" 
							+ " <XML>" 
							+ " <CONTENTLIST>" 
							+ " <CONTENT>"								
							+ " <HEADER>" 
							+ " <OPERATION>PICK_UP_GOODS</OPERATION>"  
							+ " <ID>"+order_back_id+"</ID>" 
							+ " <CONSIGNOR_ID></CONSIGNOR_ID>" 
							+ " <CODE></CODE>"
							+ " <OPERATION_TIME>"+sendTime+"</OPERATION_TIME>" 
							+ " <OPERATOR>"+myApp.getUsername()+"</OPERATOR>"
							+" <FLAG></FLAG>"								
							+ " </HEADER>" 						
							+ " <DETAIL/>" 
							+ " </CONTENT>" 
							+ "</CONTENTLIST></XML>"
							+"]]></MESSAGEDETAIL>"
							+ "</XML>";
			System.out.println("---"+xml);
			// Submit runs on a worker thread like the query; only the status code is used for the
			// result.
			new Thread(new Runnable() { public void run() {
			submit_result = submitOperation(xml);
			runOnUiThread(new Runnable() { public void run() {
			if (submit_result == HttpStatus.SC_OK) {
				Toast.makeText(StmsPickUpActivity.this, "数据保存成功",
						Toast.LENGTH_SHORT).show();
				// On success the screen is replaced by a fresh instance with an empty form; on
				// failure it stays, so the user can press confirm again.
				StmsPickUpActivity.this.finish();
				startActivity(new Intent(StmsPickUpActivity.this,
						StmsPickUpActivity.class));
			} else {
				Toast.makeText(StmsPickUpActivity.this, "数据保存失败，请重新保存",
						Toast.LENGTH_SHORT).show();
			}								
			}}); }}).start();
				
			}
		});
		stms_pick_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Cancel resets the same way, by finishing and starting a new instance.
				StmsPickUpActivity.this.finish();
				startActivity(new Intent(StmsPickUpActivity.this,
						StmsPickUpActivity.class));		
					
			}
		});
	}
	/**
	 * Posts xmlData as form field "indata" to the query service and returns the HTTP status, or 0
	 * if the request throws or the response can't be parsed. On 200 it copies the text of
	 * ORDERCODE, SHIPPER, TOLOCATION, TORECEIVER and ORDERID into the shared fields. Tags missing
	 * from the response leave their earlier values.
	 */
	public long queryOrder(String xmlData) {

		long res = 0;
		HttpClient httpClient = new DefaultHttpClient();

		List<BasicNameValuePair> bnvps = new LinkedList<BasicNameValuePair>();

		bnvps.add(new BasicNameValuePair("indata", xmlData));

		String baseUrl = GetLogNameActivity.getStmsServer() + "/stms/service/do.query.service";

		try {
			HttpPost postMethod = new HttpPost(baseUrl);
			// The form is encoded as UTF-8 so non-ASCII text in the XML is sent intact.
			postMethod.setEntity(new UrlEncodedFormEntity(bnvps, "utf-8"));

			HttpResponse response = httpClient.execute(postMethod);

			res = response.getStatusLine().getStatusCode();

			if (res == HttpStatus.SC_OK) {

				String xml = EntityUtils.toString(response.getEntity());

				XmlPullParser pullParser = Xml.newPullParser();

				try {
					pullParser.setInput(new StringReader(xml));

					int eventType = pullParser.getEventType();

					while (eventType != XmlPullParser.END_DOCUMENT) {
						switch (eventType) {
						case XmlPullParser.START_DOCUMENT:
							break;
						case XmlPullParser.START_TAG:
							// nextText reads the element's text and leaves the parser on its
							// END_TAG, so the next() below moves past it.
							if ("ORDERCODE".equals(pullParser.getName())) {
								order_no = pullParser.nextText();
							} else if ("SHIPPER".equals(pullParser.getName())) {
								sender = pullParser.nextText();
							}

							else if ("TOLOCATION".equals(pullParser.getName())) {
								city = pullParser.nextText();
							} else if ("TORECEIVER".equals(pullParser.getName())) {
								receiver=pullParser.nextText();
							} else if ("ORDERID".equals(pullParser.getName())) {
								order_back_id = pullParser.nextText();
							}
							break;

						case XmlPullParser.END_TAG:
							break;
						default:
							break;
						}
						eventType = pullParser.next();
					}

				} catch (XmlPullParserException e) {
					e.printStackTrace();
					// A parse error turns an HTTP 200 into 0, so the UI treats it as failure.
					// Fields read before the error stay set.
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
			// A new client is created per call, so its connections are shut down on every path,
			// including after exceptions.
			httpClient.getConnectionManager().shutdown();
		}

		return res;

	}

	/**
	 * Posts xmlData as "indata" to the EDI service and returns the HTTP status, or 0 if the
	 * request throws. The response body is not read.
	 */
	public long submitOperation(String xmlData) {

		long res = 0;
		HttpClient httpClient = new DefaultHttpClient();

		List<BasicNameValuePair> bnvps = new LinkedList<BasicNameValuePair>();

		bnvps.add(new BasicNameValuePair("indata", xmlData));

		String baseUrl = GetLogNameActivity.getStmsServer() + "/stms/service/mk.edi.service";

		try {
			HttpPost postMethod = new HttpPost(baseUrl);
			postMethod.setEntity(new UrlEncodedFormEntity(bnvps, "utf-8"));

			HttpResponse response = httpClient.execute(postMethod);

			res = response.getStatusLine().getStatusCode();

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		return res;

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_SCAN_CODE) {
			// Cancelled or failed scans are ignored and leave the screen unchanged.
			if (resultCode == RESULT_OK) {
				String xml;
				String stms_assign_do;
				Bundle b = data.getExtras();
				stms_assign_do = b.getString("result");
				// An empty scan result sends no query.
				if (!"".equals(stms_assign_do)) {
					xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><XML><PARAMS><ORDER_ID>"
							+ stms_assign_do
							+ "</ORDER_ID></PARAMS></XML>";
					new Thread(new Runnable() { public void run() {
					getresult = queryOrder(xml);
					runOnUiThread(new Runnable() { public void run() {
					// Puts the scanned code in the input field so the screen shows what was looked
					// up, whether or not it matches.
					stms_pick_do.setText(stms_assign_do);
					if (stms_assign_do.equals(order_back_id) && getresult == HttpStatus.SC_OK) {
						pick_notice.setText("订单信息如下，请确认是否提货");
						pick_notice.setTextColor(getResources().getColor(R.color.green));
						pick_order.setText("订单号:"+order_no);
						pick_city.setText("目的地城市:"+city);
						pick_sender.setText("发货方:"+sender);
						pick_receiver.setText("收货方:"+receiver);
						stms_pick_confirm.setVisibility(Button.VISIBLE);
						stms_pick_confirm.setActivated(true);
						stms_pick_do.setText(stms_assign_do);	
						stms_pick_cancel.setVisibility(Button.VISIBLE);
						stms_pick_cancel.setActivated(true);
					} else {
						pick_notice.setText("您输入的订单号不存在，请重新输入");
						pick_notice.setTextColor(getResources().getColor(R.color.red));
						pick_order.setText("");
						pick_city.setText("");
						pick_sender.setText("");
						pick_receiver.setText("");
						stms_pick_confirm.setVisibility(Button.INVISIBLE);
					}
					}}); }}).start();
				}
			}
		}
	}
}
