/*
 * Shows a menu screen with four image buttons, each of which opens a different activity through an
 * explicit Intent. The view lookups and listener wiring happen once in onCreate. This activity is
 * never finished, so pressing back from any opened screen returns here.
 */
package com.raldevio.stms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;

import com.raldevio.samsung.activity.R;

public class StmsMainActivity extends Activity {
	private ImageButton stms_pickup; // 提货
	private ImageButton stms_fayun; // 发运
	private ImageButton stms_zaitu; // 在途
	private ImageButton stms_qianshou; // 签收

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView; calling it after the content is set
		// throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_oms_main);
		// findViewById returns null if an id is not in the loaded layout, and the
		// setOnClickListener calls below would then fail with a NullPointerException.
		stms_pickup = (ImageButton) findViewById(R.id.stmstihuo);
		stms_fayun = (ImageButton) findViewById(R.id.stmsfayun);
		stms_zaitu = (ImageButton) findViewById(R.id.stmszaitu);
		stms_qianshou = (ImageButton) findViewById(R.id.stmsqianshou);
		
		stms_pickup.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(StmsMainActivity.this, StmsPickUpActivity.class);
				// startActivity is called without finish(), so this menu stays under the new
				// screen on the back stack.
				startActivity(intent);
			}
			
		});
		stms_fayun.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(StmsMainActivity.this, StmsTransportActivity.class);
				startActivity(intent);				
			}
		});
		stms_zaitu.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(StmsMainActivity.this, StmsOnRoadActivity.class);
				startActivity(intent);				
			}
		});
		stms_qianshou.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(StmsMainActivity.this, StmsSignActivity.class);
				startActivity(intent);			
			}
		});
				
	};


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.oms_main, menu);
		// Returning true makes the inflated menu show.
		return true;
	}

}
