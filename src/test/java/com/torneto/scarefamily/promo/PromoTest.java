package com.torneto.scarefamily.promo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.ImageView;
import com.torneto.scarefamily.MainActivity;
import com.torneto.scarefamily.R;
import java.util.HashSet;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PromoTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = context.getSharedPreferences("SCAREDATA", Context.MODE_PRIVATE);
	private final SharedPreferences promoPrefs = context.getSharedPreferences("addghosttophoto.shared.name", Context.MODE_PRIVATE);

	@Before
	public void notFirstStart() {
		// Keeps the first-start welcome dialog away so the latest dialog is the one under test.
		prefs.edit().putBoolean("scareyourfirends.firstTime", false).commit();
	}

	private static MainActivity startMain(boolean breakDone) {
		// BREAK_DONE true marks a return from a scare, which is when the rate prompt appears.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("BREAK_DONE", breakDone);
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	@Test
	public void ratePromptAfterScareUntilRated() {
		MainActivity main = startMain(true);
		AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Rate this app", shadowOf(rate).getTitle().toString());
		// Declining only closes the prompt: nothing is stored or opened, so the next scare asks
		// again.
		rate.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(rate.isShowing());
		assertFalse(prefs.getBoolean("APPRATE", false));
		assertNull(shadowOf(main).getNextStartedActivity());

		main = startMain(true);
		rate = (AlertDialog) ShadowDialog.getLatestDialog();
		// Accepting stores APPRATE and opens this app's own listing.
		rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(prefs.getBoolean("APPRATE", false));
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.torneto.scarefamily", store.getDataString());

		int shown = ShadowDialog.getShownDialogs().size();
		// Once the app is rated, a further scare shows no new dialog.
		startMain(true);
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	private void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(context.getPackageManager()).installPackage(info);
	}

	@Test
	public void otherAppsShowNotInstalledOnesAndOpenTheirListing() {
		install("com.usefullapps.megazoomcamera"); // app 5, by its primary package
		install("com.sam.firephonescreen"); // app 6, by its alternate package

		MainActivity main = startMain(false);

		Set<Integer> icons = new HashSet<>();
		// All twelve slots, og_0 to og_11, are visible with distinct icons even though two apps
		// are installed, so the pool holds more apps than slots and the installed ones are left
		// out.
		for (int i = 0; i < 12; i++) {
			ImageView view = main.findViewById(main.getResources().getIdentifier("og_" + i, "id", main.getPackageName()));
			assertTrue(view.isShown());
			icons.add(shadowOf(view.getDrawable()).getCreatedFromResId());
		}
		assertEquals(12, icons.size());
		assertFalse(icons.contains(R.drawable.apps_5));
		assertFalse(icons.contains(R.drawable.apps_6));
		assertTrue(icons.contains(R.drawable.apps_11));

		main.findViewById(R.id.og_0).performClick();
		assertEquals("market://details?id=com.torneto.lizardinphone", shadowOf(main).getNextStartedActivity().getDataString());
	}

	@Test
	public void savedOffsetMovesOnlyAfterTwoMinutes() {
		// 110 seconds since the last rotation is under two minutes, so the offset stays 0.
		promoPrefs.edit().putLong("addghosttophoto.othergamesrotationtime", System.currentTimeMillis() - 110_000).commit();
		startMain(false);
		assertEquals(0, promoPrefs.getInt("addghosttophoto.othergamesrotationindex", 0));

		// At 130 seconds the rotation is due, and the stored offset becomes 11.
		promoPrefs.edit().putLong("addghosttophoto.othergamesrotationtime", System.currentTimeMillis() - 130_000).commit();
		startMain(false);
		assertEquals(11, promoPrefs.getInt("addghosttophoto.othergamesrotationindex", 0));
	}
}
