/*
 * Checks that the manifest has exactly one launcher activity and that its four buttons open the
 * pick-up, transport, on-road and sign screens in that order. It also checks that the main,
 * on-road and sign screens add the settings item to their options menu.
 */
package com.raldevio.stms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.PopupMenu;

import com.raldevio.samsung.activity.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StmsMainActivityTest {
	@Test
	public void launcherOpensTheFourScreens() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launch, 0);
		assertEquals(1, found.size());
		Class<? extends Activity> launcher = Class.forName(found.get(0).activityInfo.name)
				.asSubclass(Activity.class);
		Activity main = Robolectric.buildActivity(launcher, launch).setup().get();

		int[] buttons = { R.id.stmstihuo, R.id.stmsfayun, R.id.stmszaitu, R.id.stmsqianshou };
		Class<?>[] screens = { StmsPickUpActivity.class, StmsTransportActivity.class,
				StmsOnRoadActivity.class, StmsSignActivity.class };
		Activity[] opened = new Activity[buttons.length];
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			// Each read takes the next started intent off the queue, so it belongs to the click
			// just made.
			Intent started = shadowOf(main).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			// These screens are really created because the menu check below needs two of them.
			opened[i] = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), started).setup().get();
		}

		for (Activity withMenu : new Activity[] { main, opened[2], opened[3] }) {
			// The PopupMenu only supplies an empty Menu to pass to onCreateOptionsMenu, and it is
			// never shown.
			PopupMenu popup = new PopupMenu(withMenu, withMenu.getWindow().getDecorView());
			withMenu.onCreateOptionsMenu(popup.getMenu());
			assertNotNull(popup.getMenu().findItem(R.id.action_settings));
		}
	}
}
