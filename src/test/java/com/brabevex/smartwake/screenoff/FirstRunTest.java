/*
 * Follows first launch end to end: the launcher activity, the tutorial, the terms dialog, the
 * features screen and the started service. Each next screen is built from the intent the previous
 * one recorded, and results are delivered back by hand.
 */
package com.brabevex.smartwake.screenoff;

import static com.brabevex.smartwake.screenoff.Ui.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

	/**
	 * Asserts that exactly one launcher activity is in this package and returns an explicit intent
	 * for it.
	 */
	static Intent launcherIntent() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("com.brabevex.smartwake.screenoff");
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(main, 0);
		assertEquals(1, found.size());
		return main.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
	}

	@Test
	public void firstRunGoesFromTutorialThroughTermsToFeaturesAndStartsTheService() {
		Intent launch = launcherIntent();
		assertEquals(SettingsHome.class.getName(), launch.getComponent().getClassName());
		SettingsHome home = Robolectric.buildActivity(SettingsHome.class, launch).setup().get();

		// Home starts the tutorial for a result; that same intent is used later to deliver
		// RESULT_OK back.
		Intent tutorialIntent = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(Tutorial.class.getName(), tutorialIntent.getComponent().getClassName());
		Tutorial tutorial = Robolectric.buildActivity(Tutorial.class, tutorialIntent).setup().get();
		Button button = tutorial.findViewById(R.id.button2);
		// Until the terms are accepted, button 2 carries the terms label.
		assertEquals(tutorial.getString(R.string.tut_terms), button.getText().toString());

		tap(button);
		AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(terms.isShowing());
		terms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Ui.idle();
		// After the terms are accepted, the same button changes to "next".
		assertEquals(tutorial.getString(R.string.tut_next), button.getText().toString());

		tap(button);
		SharedPreferences prefs = Ui.prefs();
		// The second tap stores tut_3, opens FeaturesActivity and finishes the tutorial.
		assertTrue(prefs.getBoolean("tut_3", false));
		assertEquals(FeaturesActivity.class.getName(),
				shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
		assertTrue(tutorial.isFinishing());

		shadowOf(home).receiveResult(tutorialIntent, Activity.RESULT_OK, null);
		// An OK result from the tutorial sets prefRunning and starts GestureDetector.
		assertTrue(prefs.getBoolean("prefRunning", false));
		assertEquals(GestureDetector.class.getName(),
				shadowOf(home).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void decliningTheTermsFinishesTheScreenThatShowedThem() {
		Tutorial tutorial = Robolectric.buildActivity(Tutorial.class).setup().get();
		tap((Button) tutorial.findViewById(R.id.button2));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Ui.idle();
		assertTrue(tutorial.isFinishing());
		// Declining finishes the tutorial and leaves the eula flag unset.
		assertFalse(Ui.prefs().getBoolean("eula", false));
	}
}
