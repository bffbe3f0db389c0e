package com.raldevio.stms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.raldevio.samsung.activity.GetLogNameActivity;
import com.raldevio.samsung.activity.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StmsServer;

@RunWith(RobolectricTestRunner.class)
public class StmsOrderScreensTest extends WithStandIn {
	@Before
	public void signIn() {
		((GetLogNameActivity) RuntimeEnvironment.getApplication()).setUsername("driver7");
		server.operations.clear();
	}

	/** Types the order and presses Enter in the screen's order field; the notice changes once the look-up is back. */
	static void enterOrder(Activity screen, int orderField, int notice, String order) throws Exception {
		EditText field = screen.findViewById(orderField);
		// Read before typing, so the wait can tell when the look-up answer has arrived.
		String before = text(screen, notice);
		field.setText(order);
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("looked up off the main thread", before, text(screen, notice));
		// If the new notice reads the same as the old one, this waits the full 3 s and returns
		// without failing.
		idleUntil(() -> !before.equals(text(screen, notice)));
	}

	/** Taps confirm; the toast shows once the server has answered. */
	static void confirm(Activity screen, int confirm) throws Exception {
		screen.findViewById(confirm).performClick();
		// Holds only while no toast has appeared earlier in the same test, so each test confirms
		// at most once.
		assertNull("sent off the main thread", ShadowToast.getTextOfLatestToast());
		idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
	}

	static String text(Activity screen, int id) {
		// Casting to TextView covers both text and edit field ids.
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Looks up a known order, confirms it and checks what the stand-in recorded. */
	private void confirmOrder(Activity screen, int orderField, int notice, int orderCode, int city,
			int confirm, String order, String operation, String operator) throws Exception {
		enterOrder(screen, orderField, notice, order);
		String[] known = server.order(order);
		// A found order turns the notice green.
		assertEquals(screen.getColor(R.color.green), ((TextView) screen.findViewById(notice)).getCurrentTextColor());
		assertEquals("订单号:" + known[1], text(screen, orderCode));
		assertEquals("目的地城市:" + known[3], text(screen, city));
		assertEquals(View.VISIBLE, screen.findViewById(confirm).getVisibility());

		confirm(screen, confirm);
		// Exactly one operation, because signIn cleared the list.
		assertEquals(1, server.operations.size());
		StmsServer.Operation done = server.operations.get(0);
		assertEquals(operation, done.operation);
		assertEquals(order, done.orderId);
		assertEquals(operator, done.operator);
		assertEquals("数据保存成功", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
		// Every screen, whatever its kind, opens the pick-up screen after a successful save.
		assertEquals(StmsPickUpActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	static Activity open(Class<? extends Activity> screen) {
		// setup runs create, start and resume, so the screen is ready for input.
		return Robolectric.buildActivity(screen).setup().get();
	}

	@Test
	public void pickUpRecordsPickUpGoods() throws Exception {
		confirmOrder(open(StmsPickUpActivity.class), R.id.stms_pick_order, R.id.pick_notice,
				R.id.stms_pick_order_no, R.id.stms_pick_city, R.id.stms_pick_confirm,
				"DO20240001", "PICK_UP_GOODS", "driver7");
	}

	@Test
	public void transportRecordsExtendField5() throws Exception {
		confirmOrder(open(StmsTransportActivity.class), R.id.stms_transport_edittext_do,
				R.id.stms_transport_textview_notice, R.id.stms_transport_textview_order_number,
				R.id.stms_transport_textview_order_city, R.id.stms_transport_button_submit,
				"DO20240002", "EXTEND_FIELD5", "driver7");
	}

	@Test
	public void onRoadRecordsArrivalAtTheCurrentCity() throws Exception {
		Activity screen = open(StmsOnRoadActivity.class);
		((EditText) screen.findViewById(R.id.stms_on_road_nowcity)).setText("南京");
		confirmOrder(screen, R.id.stms_on_road_editText_order_no, R.id.stms_on_road_textView_notice,
				R.id.stms_on_road_textView_order_code, R.id.stms_on_road_textView_tocity,
				R.id.stms_on_road_button_confirm, "DO20240003", "ARRIVE_DISTRIBUT_STATION", "南京@driver7");
	}

	@Test
	public void signRecordsArriveDestination() throws Exception {
		confirmOrder(open(StmsSignActivity.class), R.id.stms_sign_editText_do_id,
				R.id.stms_sign_textView_notice, R.id.stms_sign_textView_do_code, R.id.stms_sign_textView_city,
				R.id.stms_sign_button_confirm, "DO20240002", "ARRIVE_DESTINATION", "driver7");
	}

	@Test
	public void unknownOrderShowsRedNoticeAndClearsDetails() throws Exception {
		Activity screen = open(StmsPickUpActivity.class);
		enterOrder(screen, R.id.stms_pick_order, R.id.pick_notice, "DO20240001");
		// The known order fills in the details first, so the checks below show that an unknown one
		// clears them.
		enterOrder(screen, R.id.stms_pick_order, R.id.pick_notice, "DO99999999");
		assertEquals("订单号不存在，请重新输入!", text(screen, R.id.pick_notice));
		assertEquals(screen.getColor(R.color.red), ((TextView) screen.findViewById(R.id.pick_notice)).getCurrentTextColor());
		assertEquals("", text(screen, R.id.stms_pick_order_no));
		assertEquals("", text(screen, R.id.stms_pick_city));
		assertEquals("", text(screen, R.id.stms_pick_sender));
		assertEquals("", text(screen, R.id.stms_pick_receiver));
		// INVISIBLE rather than GONE, so the button keeps its place in the layout.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.stms_pick_confirm).getVisibility());
	}

	@Test
	public void unknownOrderAfterAKnownOneHidesConfirm() throws Exception {
		// Each row holds the screen class, then the ids of the order field, the notice and the
		// confirm button.
		Object[][] screens = {
				{ StmsTransportActivity.class, R.id.stms_transport_edittext_do,
						R.id.stms_transport_textview_notice, R.id.stms_transport_button_submit },
				{ StmsOnRoadActivity.class, R.id.stms_on_road_editText_order_no,
						R.id.stms_on_road_textView_notice, R.id.stms_on_road_button_confirm },
				{ StmsSignActivity.class, R.id.stms_sign_editText_do_id,
						R.id.stms_sign_textView_notice, R.id.stms_sign_button_confirm } };
		for (Object[] row : screens) {
			Activity screen = open(((Class<?>) row[0]).asSubclass(Activity.class));
			enterOrder(screen, (int) row[1], (int) row[2], "DO20240001");
			enterOrder(screen, (int) row[1], (int) row[2], "DO99999999");
			assertEquals(row[0].toString(), View.INVISIBLE, screen.findViewById((int) row[3]).getVisibility());
		}
	}

	@Test
	public void confirmSendsTheOrderLookedUpNotOneTypedAfter() throws Exception {
		Activity screen = open(StmsTransportActivity.class);
		enterOrder(screen, R.id.stms_transport_edittext_do, R.id.stms_transport_textview_notice, "DO20240002");
		((EditText) screen.findViewById(R.id.stms_transport_edittext_do)).setText("DO20240001");
		confirm(screen, R.id.stms_transport_button_submit);
		assertEquals("DO20240002", server.operations.get(0).orderId);
	}

	@Test
	public void confirmRefusedByTheServerToastsFailure() throws Exception {
		Activity screen = open(StmsPickUpActivity.class);
		enterOrder(screen, R.id.stms_pick_order, R.id.pick_notice, "DO20240001");
		// setProperty returns the old value, which the finally block restores. The connection to
		// port 1 is expected to be refused, so the save fails.
		String stms = System.setProperty("stms.server", "http://localhost:1");
		try {
			confirm(screen, R.id.stms_pick_confirm);
		} finally {
			System.setProperty("stms.server", stms);
		}
		assertEquals("数据保存失败，请重新保存", ShadowToast.getTextOfLatestToast());
		assertTrue(server.operations.isEmpty());
		// A failed save starts no other screen.
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void cancelReopensTheScreen() throws Exception {
		Activity screen = open(StmsPickUpActivity.class);
		enterOrder(screen, R.id.stms_pick_order, R.id.pick_notice, "DO20240001");
		screen.findViewById(R.id.stms_pick_cancel).performClick();
		assertTrue(screen.isFinishing());
		assertEquals(StmsPickUpActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(server.operations.isEmpty());
	}
}
