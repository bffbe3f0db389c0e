/*
 * Looks up a transport order and records its pick-up. The order ID comes either from the edit
 * field when Enter is pressed or from ScanActivity's result. queryOrder posts an XML query on a
 * background thread and parses the XML reply into the order fields, and the UI thread then shows
 * the details with confirm and cancel buttons, or an error. Confirm posts an operation message
 * built from order_back_id, the current time and the logged-in username; on HTTP 200 it returns to
 * StmsPickUpActivity. A successful query has to come before confirm, because the message is built
 * from the order fields the query fills in.
 */
package com.raldevio.stms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Xml;
import android.view.KeyEvent;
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

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class StmsTransportActivity extends Activity {
	/**
	 * onActivityResult reacts only when the request code equals this value and the result is
	 * RESULT_OK.
	 */
	public static final int REQUEST_SCAN_CODE = 0;
	private EditText stms_transport_do;
	private ImageButton transport_save;
	private ImageButton transport_scan;
	private ImageButton transport_return_home;
	private TextView transport_city;
	private TextView transport_notice;
	private TextView transport_order;
	private TextView transport_sender;
	private TextView transport_receiver;
	private Spinner stms_transportexception_reason;
	private Button stms_transport_confirm;
	private Button stms_transport_cancel;
	private EditText stms_transport_describe;
	ListView mListView = null;
	// 声明变量
	private String TAG = "StmsTransportActivity";
	/**
	 * HTTP status of the last query, or 0 when the request threw or the reply could not be parsed;
	 * written on a worker thread and read on the UI thread.
	 */
	long getresult = 0;// 判断
	/**
	 * HTTP status of the last submit, or 0 when the request threw.
	 */
	long submit_result = 0;// 判断
	long test = 0;

	/**
	 * Labels shown in the exception-reason spinner, in this order.
	 */
	String[] mListStr = { "无异常", "下雨", "堵车", "晚点" };
	private ArrayAdapter<String> stms_transportexception_reason_choice = null;

	/**
	 * sender, city, receiver and order_back_id are set by queryOrder from the reply's tags. A
	 * reply that lacks a tag leaves the value from an earlier query in place.
	 */
	private String sender;
	private String city;
	private String receiver;
	private String order_back_id;
	/**
	 * Static, so the value is shared by every instance of this activity; it stays empty until a
	 * reply containing ORDERCODE has been parsed.
	 */
	private static String order_no = "";

	// 全局变量
	private GetLogNameActivity myApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_stms_transport);
		// 软键盘弹出时平移界面
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		// 获取全局变量的值
		myApp = (GetLogNameActivity) getApplication();

		// 绑定组件
		stms_transport_do = (EditText) findViewById(R.id.stms_transport_edittext_do);
		transport_scan = (ImageButton) findViewById(R.id.stms_transport_button_scan);
		transport_notice = (TextView) findViewById(R.id.stms_transport_textview_notice);
		transport_order = (TextView) findViewById(R.id.stms_transport_textview_order_number);
		transport_city = (TextView) findViewById(R.id.stms_transport_textview_order_city);
		transport_sender = (TextView) findViewById(R.id.stms_transport_textview_order_senter);
		transport_receiver = (TextView) findViewById(R.id.stms_transport_textview_order_receiver);
		stms_transportexception_reason = (Spinner) findViewById(R.id.stms_transport_spinner);
		stms_transport_confirm = (Button) findViewById(R.id.stms_transport_button_submit);
		stms_transport_cancel = (Button) findViewById(R.id.stms_transport_button_cancel);
		stms_transport_describe = (EditText) findViewById(R.id.stms_transport_edittext_describe);
		// 绑定Spinner下拉列表，并设其样式
		stms_transportexception_reason_choice = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, mListStr);
		stms_transportexception_reason_choice
				.setDropDownViewResource(R.layout.myspinner_dropdown);
		stms_transportexception_reason
				.setAdapter(stms_transportexception_reason_choice);

		// 绑定edittext回车事件和获取数据方法
		stms_transport_do.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// A hardware Enter press sends both ACTION_DOWN and ACTION_UP, so checking
				// ACTION_DOWN runs one query per press.
				if (KeyEvent.KEYCODE_ENTER == keyCode
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					// The typed text goes into the XML as it is, so "A1" becomes
					// <ORDER_ID>A1</ORDER_ID>.
					String queryXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><XML><PARAMS><ORDER_ID>"
							+ stms_transport_do.getText().toString()
							+ "</ORDER_ID></PARAMS></XML>";
					System.out.println("-----"
							+ stms_transport_do.getText().toString());
					// 查询订单并获取返回值
					new Thread(new Runnable() { public void run() {
					// The network call runs off the UI thread, and all view updates are posted
					// back through runOnUiThread.
					getresult = queryOrder(queryXml);
					runOnUiThread(new Runnable() { public void run() {
					// The order counts as found only when the status is 200 and the ORDERID
					// returned by the server equals the text still in the field. For example, a
					// typed "A1" with a reply ORDERID of "A1" shows the details, while a reply
					// with no ORDERID keeps the earlier value and usually fails the check.
					if (stms_transport_do.getText().toString()
							.equals(order_back_id) && getresult == HttpStatus.SC_OK) {
						transport_notice.setText("订单信息如下:请确认是否提货");
						transport_notice.setTextColor(getResources().getColor(
								R.color.green));
						transport_order.setText("订单号:" + order_no);
						transport_city.setText("目的地城市:" + city);
						transport_sender.setText("发货方:" + sender);
						transport_receiver.setText("收货方:" + receiver);
						stms_transport_confirm.setVisibility(View.VISIBLE);
						stms_transport_confirm.setActivated(true);
						stms_transport_cancel.setVisibility(View.VISIBLE);
						stms_transport_cancel.setActivated(true);
					} else {
						transport_notice.setText("订单号不存在，请重新输入!");
						transport_notice.setTextColor(getResources().getColor(
								R.color.red));
						transport_order.setText("");
						transport_city.setText("");
						transport_sender.setText("");
						transport_receiver.setText("");
						// Only the confirm button is hidden here; the cancel button keeps whatever
						// visibility it already had.
						stms_transport_confirm.setVisibility(View.INVISIBLE);
					}
					}}); }}).start();
					// Returning true consumes the Enter event so the EditText does not also act on
					// it.
					return true;
				}
				return false;
			}
		});

		// 扫描按钮的点击事件
		transport_scan.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Intent openscanIntent = new Intent(
							StmsTransportActivity.this, ScanActivity.class);
					startActivityForResult(openscanIntent, REQUEST_SCAN_CODE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// 提货界面上确认提货
		stms_transport_confirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 格式化时间
				SimpleDateFormat formatter = new SimpleDateFormat(
						"yyyy-MM-dd    HH:mm:ss ");
				Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
				String parm_date = formatter.format(curDate);
				// The outer header and the inner operation document both carry the same time
				// string. The inner document is wrapped in CDATA, so it travels as text inside
				// MESSAGEDETAIL. FILENAME is order_back_id followed directly by the time and
				// ".xml".
				String data = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><XML><MESSAGEHEAD>"
						+ "<SENDER>SH1</SENDER>"
						+ "<RECIEVER>OMS</RECIEVER>"
						+ "<FILETYPE>XML</FILETYPE>"
						+ "<CONTENTTYPE>OPERATION</CONTENTTYPE>"
						+ "<FILEFUNCTION>BACK</FILEFUNCTION>"
						+ "<SENDTIME>"
						+ parm_date
						+ "</SENDTIME>"
						+ "<FILENAME>"
						+ order_back_id
						+ parm_date
						+ ".xml</FILENAME>"
						+ "</MESSAGEHEAD>"
						+ "<MESSAGEDETAIL><![CDATA[ <?xml version=\"1.0\" encoding=\"UTF-8\"?> <XML> "
						+ "<CONTENTLIST>"
						+ " <CONTENT> <HEADER> <OPERATION>EXTEND_FIELD5</OPERATION>"
						+ " <ID>"
						+ order_back_id
						+ "</ID> <CONSIGNOR_ID></CONSIGNOR_ID> <CODE></CODE>"
						+ " <OPERATION_TIME>"
						+ parm_date
						+ "</OPERATION_TIME>"
						+ " <OPERATOR>"
						+ myApp.getUsername()
						+ "</OPERATOR> <FLAG></FLAG> </HEADER> <DETAIL/> </CONTENT>"
						+ "</CONTENTLIST>" + "</XML>]]></MESSAGEDETAIL>"
						+ "</XML>";
				// 提交数据并获取返回值
				new Thread(new Runnable() { public void run() {
				submit_result = submitOperation(data);
				runOnUiThread(new Runnable() { public void run() {
				// A status of 0 means the request threw, and it is handled as a failure just like
				// any other non-200 status.
				if (submit_result == HttpStatus.SC_OK) {
					Toast.makeText(StmsTransportActivity.this, "数据保存成功",
							Toast.LENGTH_SHORT).show();
					// finish() closes this screen before the pick-up screen starts, so it is not
					// left on the back stack.
					finish();
					startActivity(new Intent(StmsTransportActivity.this,
							StmsPickUpActivity.class));
				} else {
					Toast.makeText(StmsTransportActivity.this, "数据保存失败，请重新保存",
							Toast.LENGTH_SHORT).show();
				}
				}}); }}).start();
			}
		});

		// 提货界面取消保存
		stms_transport_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancelling sends nothing to the server and simply returns to the pick-up screen.
				finish();
				startActivity(new Intent(StmsTransportActivity.this,
						StmsPickUpActivity.class));
			}
		});
	}

	// 通过Http的post请求获取XML数据
	public long queryOrder(String xmlData) {
		// 第一步，创建HttpClient对象
		long resultcode = 0;// 返回值编码
		// A new client is made for each call, and its connection manager is shut down in finally
		// on every path.
		HttpClient httpClient = new DefaultHttpClient();
		// 第二步，创建参数列表，用来存储要传递给服务器端的数据
		List<NameValuePair> parameters = new LinkedList<NameValuePair>();
		// The whole XML request is sent as the single form field "indata".
		parameters.add(new BasicNameValuePair("indata", xmlData));
		String url = GetLogNameActivity.getStmsServer() + "/stms/service/do.query.service";
		try {
			// 第三步，创建代表请求的对象,参数是访问的服务器地址
			HttpPost httpRequest = new HttpPost(url);
			// 设置参数实体
			httpRequest.setEntity(new UrlEncodedFormEntity(parameters, "utf-8"));
			// 第四步，使用execute方法发送HTTP Post请求，并返回HttpResponse对象
			HttpResponse httpResponse;
			httpResponse = httpClient.execute(httpRequest);
			// The status is recorded before the body is parsed, so a non-200 reply is returned
			// unparsed.
			resultcode = httpResponse.getStatusLine().getStatusCode();
			// 第五步，判断服务器是否返回正确响应
			if (resultcode == HttpStatus.SC_OK) {
				// 第六步，解析返回信息
				String responseString = EntityUtils.toString(
						httpResponse.getEntity());
				XmlPullParser xml = Xml.newPullParser();
				try {
					xml.setInput(new StringReader(responseString));
					int xmlEventType = xml.getEventType();
					// Only START_TAG events for the five names below are used, and nextText reads
					// the element's text. Tags may appear in any order or nesting.
					while (xmlEventType != XmlPullParser.END_DOCUMENT) {
						switch (xmlEventType) {
						case XmlPullParser.START_TAG:
							if ("ORDERCODE".equals(xml.getName())) {
								order_no = xml.nextText();
							} else if ("SHIPPER".equals(xml.getName())) {
								sender = xml.nextText();
							} else if ("TOLOCATION".equals(xml.getName())) {
								city = xml.nextText();
							} else if ("TORECEIVER".equals(xml.getName())) {
								receiver = xml.nextText();
							} else if ("ORDERID".equals(xml.getName())) {
								order_back_id = xml.nextText();
							}
						}
						xmlEventType = xml.next();
					}
					// Returns 200 only after the whole reply has been read without a parser error.
					return resultcode;
				} catch (XmlPullParserException e) {
					e.printStackTrace();
					// On a parse error the code drops to 0 so callers treat the order as not
					// found, even though some fields may already be overwritten.
					resultcode = 0;
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		// 返回码
		return resultcode;
	}

	// 通过Http的post请求提交数据
	public long submitOperation(String xmlData) {
		// 第一步，创建HttpClient对象
		long resultcode = 0;// 返回值编码
		HttpClient httpClient = new DefaultHttpClient();
		// 第二步，创建参数列表，用来存储要传递给服务器端的数据
		List<NameValuePair> parameters = new LinkedList<NameValuePair>();
		parameters.add(new BasicNameValuePair("indata", xmlData));
		// Same form encoding as queryOrder but a different endpoint. The response body is never
		// read; only the status code is used.
		String url = GetLogNameActivity.getStmsServer() + "/stms/service/mk.edi.service";
		try {
			// 第三步，创建代表请求的对象,参数是访问的服务器地址
			HttpPost httpRequest = new HttpPost(url);
			// 设置参数实体
			httpRequest.setEntity(new UrlEncodedFormEntity(parameters, "utf-8"));
			// 第四步，使用execute方法发送HTTP Post请求，并返回HttpResponse对象
			HttpResponse httpResponse;
			httpResponse = httpClient.execute(httpRequest);
			resultcode = httpResponse.getStatusLine().getStatusCode();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return resultcode;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_SCAN_CODE && resultCode == RESULT_OK) {
			// ScanActivity hands back the scanned code in the "result" extra.
			String result = data.getExtras().getString("result");
			// An empty scan result does nothing, and the previous display stays unchanged.
			if (!"".equals(result)) {
				String queryXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><XML><PARAMS><ORDER_ID>"
						+ result + "</ORDER_ID></PARAMS></XML>";
				new Thread(new Runnable() { public void run() {
				getresult = queryOrder(queryXml);
				runOnUiThread(new Runnable() { public void run() {
				stms_transport_do.setText(result);
				System.out.println(getresult);
				// This is the same found check as the Enter path, but it compares against the
				// scanned value, which was also written into the field above.
				if (result.equals(order_back_id) && getresult == HttpStatus.SC_OK) {
					transport_notice.setText("订单信息如下，请确认是否提货");
					transport_notice.setTextColor(getResources().getColor(
							R.color.green));
					transport_order.setText("订单号:" + order_no);
					transport_city.setText("目的地城市:" + city);
					transport_sender.setText("发货方:" + sender);
					transport_receiver.setText("收货方:" + receiver);
					stms_transport_confirm.setVisibility(View.VISIBLE);
					stms_transport_confirm.setActivated(true);
					stms_transport_do.setText(result);
					stms_transport_cancel.setVisibility(View.VISIBLE);
					stms_transport_cancel.setActivated(true);
				} else {
					transport_notice.setText("您输入的订单号不存在，请重新输入");
					transport_notice.setTextColor(getResources().getColor(
							R.color.red));
					transport_order.setText("");
					transport_city.setText("");
					transport_sender.setText("");
					transport_receiver.setText("");
					stms_transport_confirm.setVisibility(View.INVISIBLE);
				}
				}}); }}).start();
			}
		}
	}

}
