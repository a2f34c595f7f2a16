/*
 * Robolectric tests of the live wallpaper and its settings screen. The engine draws the face whose
 * index PreferenceStore holds and redraws when that index changes, while the settings screen
 * writes each gallery pick straight to the store.
 */
package com.torneto.scarefamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private static String drawn(WallpaperService.Engine engine) {
		// The shadow canvas logs each draw as one line of its description, so the last line is the
		// newest frame.
		Object surface = Shadow.extract(engine.getSurfaceHolder().getSurface());
		String frames = shadowOf((Canvas) ReflectionHelpers.getField(surface, "canvas")).getDescription();
		return frames.substring(frames.lastIndexOf('\n') + 1); // the latest frame
	}

	@Test
	public void engineDrawsChosenFaceScaledToSurfaceAndReloadsOnChange() {
		PreferenceStore.setWallpaperIndex(context, 2);
		WallpaperService.Engine engine = Robolectric.setupService(ScreamWallpaperService.class).onCreateEngine();
		ReflectionHelpers.setField(engine, "mDrawingAllowed", true); // as once Android has attached the engine

		// A 300 by 500 surface, once visible, must get face 2 scaled to exactly that size.
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 300, 500);
		engine.onVisibilityChanged(true);
		assertEquals("Bitmap for resource:com.torneto.scarefamily:drawable/face2 scaled to 300 x 500 with filter true", drawn(engine));

		PreferenceStore.setWallpaperIndex(context, 7);
		// Running the main looper lets the engine react to the stored change and redraw with face
		// 7.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Bitmap for resource:com.torneto.scarefamily:drawable/face7 scaled to 300 x 500 with filter true", drawn(engine));
	}

	private static boolean shows(View view, int resId) {
		Drawable drawable = ((ImageView) view).getDrawable();
		return drawable != null && shadowOf(drawable).getCreatedFromResId() == resId;
	}

	@Test
	public void settingsScreenStoresEachSelectionAtOnceAndCloses() {
		PreferenceStore.setWallpaperIndex(context, 4);
		WallpaperPreferencesActivity settings = Robolectric.buildActivity(WallpaperPreferencesActivity.class).setup().get();
		// The gallery opens on the stored index.
		assertEquals(4, settings.gallery.getSelectedItemPosition());

		settings.gallery.performItemClick(null, 6, 6);
		// A click stores the pick at once, before any confirmation.
		assertEquals(6, PreferenceStore.getWallpaperIndex(context));
		// Robolectric's ViewAnimator shadow does not move ViewSwitcher's next view, so look at both.
		ImageSwitcher preview = settings.imageSwitcher;
		assertTrue(shows(preview.getChildAt(0), R.drawable.face6_small) || shows(preview.getChildAt(1), R.drawable.face6_small));

		settings.selectedClicked(null);
		// With the pick already stored, confirming closes the screen.
		assertTrue(settings.isFinishing());
	}
}
