/*
 * Robolectric tests of the main screen: each starts MainActivity against the SCAREDATA
 * preferences, drives it or the activities it launches, hands their results back by hand and
 * checks both the views and the stored values. The pattern throughout is seed preferences, start,
 * act, return the child's result, then read preferences and widgets again.
 */
package com.torneto.scarefamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Robolectric gives every test a fresh application, so this file is empty unless the test
	 * itself writes to it.
	 */
	private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("SCAREDATA", Context.MODE_PRIVATE);

	private static MainActivity startMain() {
		// setup() carries the activity through its creation and resume steps, so it has read the
		// preferences before any assertion.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static int shownResId(ImageView view) {
		// Compares the resource id the drawable was loaded from rather than its pixels.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void mainScreenShowsSavedFaceSoundAndTrigger() {
		// Stores face 4, sound entry 3, trigger 2 and 42 seconds; the assertions below show that 2
		// is the timed trigger and that entry 3 reads man 1.
		prefs.edit().putInt("IMAGE_INDEX", 4).putInt("INIT_SOUNDTYPE", 3).putInt("INIT_TYPE", 2).putInt("INIT_TYPE_TIME", 42).commit();

		MainActivity main = startMain();

		assertEquals(R.drawable.face4_small, shownResId(main.findViewById(R.id.imageView1)));
		Spinner sounds = main.findViewById(R.id.spinner1);
		// One entry more than there are sounds: position 0 plays nothing, as the last test shows.
		assertEquals(1 + ScreamService.soundResIds.length, sounds.getCount());
		assertEquals("man 1", sounds.getSelectedItem().toString());
		assertEquals("After a time\n(42 sec.)", ((Button) main.findViewById(R.id.button2)).getText().toString());
	}

	@Test
	public void welcomeShowsOnFirstStartOnlyAndInfoShowsItAgain() {
		startMain();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertEquals("Welcome", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
		ShadowDialog.getLatestDialog().dismiss();

		MainActivity again = startMain();
		// Shown dialogs accumulate within a test, so a count still at 1 means the second start
		// showed no welcome.
		assertEquals(1, ShadowDialog.getShownDialogs().size());

		again.clickInfo(null);
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		assertEquals("Welcome", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
	}

	private static void returnResult(MainActivity main, Activity child) {
		// Delivers the child's result code and intent to main's onActivityResult, which
		// Robolectric does not do by itself when the child finishes.
		shadowOf(main).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	@Test
	public void chosenFaceComesBackIsStoredAndShownOnNextStart() {
		prefs.edit().putInt("IMAGE_INDEX", 2).commit();
		MainActivity main = startMain();

		main.selectImage(null);
		// The selection screen is built from the very intent main started, so it sees the current
		// index, 2, which the gallery must preselect.
		ImageSelectionActivity selection = Robolectric.buildActivity(ImageSelectionActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals(2, selection.gallery.getSelectedItemPosition());
		selection.gallery.performItemClick(null, 7, 7);
		selection.selectedClicked(null);
		returnResult(main, selection);
		assertEquals(R.drawable.face7_small, shownResId(main.findViewById(R.id.imageView1)));
		assertEquals(7, prefs.getInt("IMAGE_INDEX", -1));

		main.selectImage(null);
		selection = Robolectric.buildActivity(ImageSelectionActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		selection.gallery.performItemClick(null, 9, 9);
		// Pressing back also hands face 9 back and stores it, so leaving the screen keeps the last
		// pick rather than cancelling it.
		selection.onBackPressed();
		returnResult(main, selection);
		assertEquals(9, prefs.getInt("IMAGE_INDEX", -1));

		assertEquals(R.drawable.face9_small, shownResId(startMain().findViewById(R.id.imageView1)));
	}

	private static InitTypeActivity openInitType(MainActivity main) {
		main.clicked_ChangeInit(null);
		return Robolectric.buildActivity(InitTypeActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	@Test
	public void chosenTriggerComesBackIsStoredAndLabelled() {
		MainActivity main = startMain();
		Button trigger = main.findViewById(R.id.button2);

		InitTypeActivity init = openInitType(main);
		// With nothing stored, the trigger screen opens on the timed choice with 5 seconds.
		assertEquals(R.id.radio_ontime, init.radioGroup.getCheckedRadioButtonId());
		assertEquals("5", init.timeEditText.getText().toString());
		init.timeEditText.setText("30");
		init.clicked_OK(null);
		returnResult(main, init);
		assertEquals(30, prefs.getInt("INIT_TYPE_TIME", -1));
		assertEquals("After a time\n(30 sec.)", trigger.getText().toString());

		init = openInitType(main);
		assertEquals("30", init.timeEditText.getText().toString());
		init.radioGroup.check(R.id.radio_ontouch);
		init.clicked_OK(null);
		returnResult(main, init);
		// Touch is stored as 0 and, below, shake as 1; pressing back again returns the checked
		// choice instead of discarding it.
		assertEquals(0, prefs.getInt("INIT_TYPE", -1));
		assertEquals("On touch", trigger.getText().toString());

		init = openInitType(main);
		assertEquals(R.id.radio_ontouch, init.radioGroup.getCheckedRadioButtonId());
		init.radioGroup.check(R.id.radio_onshake);
		init.onBackPressed();
		returnResult(main, init);
		assertEquals(1, prefs.getInt("INIT_TYPE", -1));
		assertEquals("On shake", trigger.getText().toString());
	}

	@Test
	public void timeOutsideThreeToHundredTwentyOrNotANumberBecomesTenWithToast() {
		MainActivity main = startMain();
		// 2 and 121 fall just outside the accepted 3 to 120 seconds, and the empty text is not a
		// number; each must come back as 10.
		for (String time : new String[] {"2", "121", ""}) {
			// Cleared each round so that the latest toast and the toast count belong to this pass
			// only.
			ShadowToast.reset();
			InitTypeActivity init = openInitType(main);
			init.timeEditText.setText(time);
			init.clicked_OK(null);
			assertEquals(time, 10, shadowOf(init).getResultIntent().getIntExtra("INITTYPE_TIME_AMOUNT", -1));
			assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Incorrect time"));
		}
		// Both bounds are accepted unchanged and without a toast.
		for (String time : new String[] {"3", "120"}) {
			ShadowToast.reset();
			InitTypeActivity init = openInitType(main);
			init.timeEditText.setText(time);
			init.clicked_OK(null);
			assertEquals(Integer.parseInt(time), shadowOf(init).getResultIntent().getIntExtra("INITTYPE_TIME_AMOUNT", -1));
			assertEquals(0, ShadowToast.shownToastCount());
		}
	}

	@Test
	public void chosenSoundIsStoredAndPlayedNothingForNoSound() {
		MainActivity main = startMain();
		// The pool is a private field, read by reflection so that its shadow can report which
		// sounds were played.
		SoundPool pool = ReflectionHelpers.getField(main, "soundPool");
		Spinner sounds = main.findViewById(R.id.spinner1);

		sounds.setSelection(5);
		// The Spinner reports a new selection through the main looper, so the looper must run
		// before the choice is stored; position 5 plays R.raw.dog.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5, prefs.getInt("INIT_SOUNDTYPE", -1));
		main.clicked_PlaySound(null);
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.dog));

		// Forgets earlier plays so the check below only sees what happens after choosing position
		// 0.
		shadowOf(pool).clearPlayed();
		sounds.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, prefs.getInt("INIT_SOUNDTYPE", -1));
		main.clicked_PlaySound(null);
		for (int resId : ScreamService.soundResIds) {
			assertFalse(shadowOf(pool).wasResourcePlayed(resId));
		}
	}
}
