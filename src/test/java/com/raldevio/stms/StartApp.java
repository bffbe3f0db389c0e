package com.raldevio.stms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.raldevio.samsung.activity.GetLogNameActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.BindException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import standin.StmsServer;

/**
 * The start: runs the app in its host, Robolectric, against the STMS server stand-in (started here
 * unless one already listens on 7786). It launches the activity that the manifest names as launcher
 * and prints each screen it shows, with a picture of it in target/screens. With -Dorder=ID it then
 * taps -Dscreen (stmstihuo, stmsfayun, stmszaitu or stmsqianshou), types the order, presses Enter
 * and confirms. The operator is -Doperator, set as a sign-in would.
 *   mvn -B test -Dtest=StartApp [-Doperator=driver1] [-Dscreen=stmstihuo] [-Dorder=DO20240001]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		StmsServer server = null;
		try {
			server = new StmsServer(7786, "stubs/server/orders.csv");
		} catch (BindException e) {
			System.out.println("using the stand-in already on port 7786");
		}
		// The cast holds only while the manifest names GetLogNameActivity as the application
		// class.
		GetLogNameActivity app = (GetLogNameActivity) RuntimeEnvironment.getApplication();
		app.setUsername(System.getProperty("operator", "driver1"));
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		// get(0) takes the first launcher match and throws if the manifest declares none.
		ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
		Activity main = show(Class.forName(launcher.activityInfo.name), launch);

		String order = System.getProperty("order");
		if (order != null) {
			String button = System.getProperty("screen", "stmstihuo");
			// The -Dscreen value is looked up as a view id name in the launcher's layout, so it
			// must match one.
			main.findViewById(app.getResources().getIdentifier(button, "id", app.getPackageName())).performClick();
			Intent next = shadowOf(main).getNextStartedActivity();
			Activity screen = show(Class.forName(next.getComponent().getClassName()), next);
			// The first EditText found in a depth-first walk is taken as the order field.
			EditText orderField = (EditText) find(screen.getWindow().getDecorView(), EditText.class, null);
			orderField.setText(order);
			orderField.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
			// Matched on the exact text 确认. If no button carries it, find returns null and the
			// wait below fails.
			View confirm = find(screen.getWindow().getDecorView(), Button.class, "确认");
			WithStandIn.idleUntil(() -> confirm.getVisibility() == View.VISIBLE);
			print(screen);
			// Confirm stays hidden for an unknown order, so after the 3 s wait the screen is
			// printed and nothing is sent.
			if (confirm.getVisibility() == View.VISIBLE) {
				confirm.performClick();
				WithStandIn.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
				System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
				Intent after = shadowOf(screen).getNextStartedActivity();
				System.out.println("next screen: " + (after == null ? "none" : after.getComponent().getClassName()));
			}
		}
		if (server != null) {
			server.stop();
		}
	}

	private static Activity show(Class<?> activity, Intent intent) throws Exception {
		// visible() attaches and lays out the window, so the decor view has a size to draw at.
		Activity screen = Robolectric.buildActivity(activity.asSubclass(Activity.class), intent)
				.setup().visible().get();
		print(screen);
		return screen;
	}

	/** Prints the screen's visible texts and saves a picture of it. */
	private static void print(Activity screen) throws Exception {
		View root = screen.getWindow().getDecorView();
		System.out.println("== " + screen.getClass().getSimpleName());
		list(root);
		// createBitmap needs a width and height above 0, which the visible() call in show
		// provides. The NATIVE graphics mode makes draw render real pixels.
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		// There is one file per activity class, so printing the same screen again overwrites its
		// picture.
		File file = new File("target/screens/" + screen.getClass().getSimpleName() + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void list(View view) {
		// The children of a hidden view are skipped as well.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Text views print their text, and other views print their content description.
		CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
		if (text != null && text.length() > 0) {
			System.out.println("  [" + view.getClass().getSimpleName() + "] " + text);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			list(((ViewGroup) view).getChildAt(i));
		}
	}

	private static View find(View view, Class<?> type, String text) {
		// A non-null text assumes type is a TextView kind, or the cast fails. The first match in
		// pre-order wins.
		if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), type, text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
