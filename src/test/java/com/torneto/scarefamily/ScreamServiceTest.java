/*
 * Robolectric tests of the scare itself: MainActivity's start path through the overlay permission,
 * then ScreamService run directly for each trigger type. The service does its work on its own
 * looper, which is read by reflection and idled by hand. The face is found among the window
 * manager's views, the sound in the service's static pool, and shakes are fed in as accelerometer
 * events. Every scare ends the same way: a shake after the cooldown reopens MainActivity and stops
 * the service.
 */
package com.torneto.scarefamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.torneto.scarefamily") // the shake cooldown then reads Robolectric's clock
public class ScreamServiceTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private ServiceController<ScreamService> controller;
	private ScreamService service;

	@Before
	public void storedChoices() {
		context.getSharedPreferences("SCAREDATA", Context.MODE_PRIVATE).edit()
				.putBoolean("scareyourfirends.firstTime", false).putInt("IMAGE_INDEX", 3).putInt("INIT_SOUNDTYPE", 5)
				.putInt("INIT_TYPE_TIME", 20).commit();
	}

	@Test
	public void startAsksForOverlayPermissionThenStartsServiceAndCloses() {
		// Trigger 2 is the timed one, whose message below names the stored 20 seconds.
		context.getSharedPreferences("SCAREDATA", Context.MODE_PRIVATE).edit().putInt("INIT_TYPE", 2).commit();
		ShadowSettings.setCanDrawOverlays(false);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		main.clicked_Start(null);
		// Without overlay permission, starting asks the settings screen about this app's package
		// instead of starting the service.
		Intent ask = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());
		assertEquals("package:com.torneto.scarefamily", ask.getDataString());
		// Returning while permission is still refused shows Permission needed, whose positive
		// button asks again.
		shadowOf(main).receiveResult(ask, 0, null);
		AlertDialog permission = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Permission needed", shadowOf(permission).getTitle().toString());
		permission.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(main).getNextStartedActivityForResult().intent.getAction());

		ShadowSettings.setCanDrawOverlays(true);
		// The same result after granting leads to the Information dialog; confirming it starts the
		// service with every stored choice and finishes main.
		shadowOf(main).receiveResult(ask, 0, null);
		AlertDialog information = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Information", shadowOf(information).getTitle().toString());
		assertTrue(shadowOf(information).getMessage().toString().contains("After 20 sec."));
		information.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Intent start = shadowOf(main).getNextStartedService();
		assertEquals(ScreamService.class.getName(), start.getComponent().getClassName());
		assertEquals(2, start.getIntExtra("INIT_TYPE", -1));
		assertEquals(3, start.getIntExtra("IMAGE_SELECTED", -1));
		assertEquals(20, start.getIntExtra("INITTYPE_TIME_AMOUNT", -1));
		assertEquals(5, start.getIntExtra("SOUND_INDEX", -1));
		assertTrue(main.isFinishing());
	}

	private void start(int initType) {
		// Only the trigger type varies; face 3, 10 seconds and sound 5, which is R.raw.dog, are
		// fixed.
		Intent intent = new Intent(context, ScreamService.class).putExtra("INIT_TYPE", initType).putExtra("IMAGE_SELECTED", 3)
				.putExtra("INITTYPE_TIME_AMOUNT", 10).putExtra("SOUND_INDEX", 5);
		controller = Robolectric.buildService(ScreamService.class, intent).create();
		service = controller.get();
		// The accelerometer is added after create but before the start command, so it exists when
		// the command is handled.
		shadowOf((SensorManager) service.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		controller.startCommand(0, 1);
		// The service's work runs on its own looper, which stays paused until it is idled here.
		worker().idle();
		// The service must have gone to the foreground with notification id 512.
		assertEquals(512, shadowOf(service).getLastForegroundNotificationId());
	}

	private Intent nextStarted(Class<?> activity) {
		Intent intent = shadowOf(service).getNextStartedActivity();
		assertEquals(activity.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private void assertHomeStarted() {
		// Each trigger type first sends the user to the home screen.
		assertTrue(shadowOf(service).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}

	private ShadowLooper worker() {
		return shadowOf((Looper) ReflectionHelpers.getField(service, "looper"));
	}

	private List<View> overlays() {
		List<View> views = new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews());
		// The window manager lists every added view; only those holding iv_break are face
		// overlays.
		views.removeIf(view -> view.findViewById(R.id.iv_break) == null);
		return views;
	}

	private ImageView face() {
		assertEquals(1, overlays().size());
		ImageView face = overlays().get(0).findViewById(R.id.iv_break);
		// IMAGE_SELECTED 3 shows the full-size face3, not the small preview.
		assertEquals(R.drawable.face3, shadowOf(face.getDrawable()).getCreatedFromResId());
		return face;
	}

	private boolean dogPlayed() {
		// The service's pool is a static field, unlike the instance field MainActivityTest reads
		// from MainActivity.
		SoundPool pool = ReflectionHelpers.getStaticField(ScreamService.class, "soundPool");
		return shadowOf(pool).wasResourcePlayed(R.raw.dog);
	}

	private void sense(float x, float y, float z) {
		SensorManager sensors = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {x, y, z}).build());
	}

	private void shake() {
		sense(0, 9.8f, 0);
		// The second reading moves x by 6 and z by 8 from the first, which is enough to count as a
		// shake.
		sense(6, 9.8f, 8);
	}

	private void assertShakeEnds() {
		// SystemClock.sleep advances Robolectric's clock past the 1500 ms cooldown that follows a
		// handled shake.
		SystemClock.sleep(1600);
		shake();
		// The ending shake reopens MainActivity with BREAK_DONE, removes the face and stops the
		// service.
		assertTrue(nextStarted(MainActivity.class).getBooleanExtra("BREAK_DONE", false));
		assertTrue(overlays().isEmpty());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void onTimeShowsFaceAfterDelayAndShakeEnds() {
		start(2);
		assertHomeStarted();
		// Ten seconds were requested: after 9 nothing is shown, and the tenth second brings the
		// face.
		worker().idleFor(Duration.ofSeconds(9));
		assertTrue(overlays().isEmpty());

		worker().idleFor(Duration.ofSeconds(1));
		// In timed mode EmptyActivity gets SHOW_IMAGE false; the default of true makes a missing
		// extra fail.
		assertFalse(nextStarted(EmptyActivity.class).getBooleanExtra("SHOW_IMAGE", true));
		assertEquals(View.VISIBLE, face().getVisibility());
		assertTrue(dogPlayed());

		assertShakeEnds();
	}

	@Test
	public void onTouchShowsHiddenFaceOnFirstTouchAndShakeEnds() {
		start(0);
		Intent empty = nextStarted(EmptyActivity.class);
		assertHomeStarted();
		assertTrue(empty.getBooleanExtra("SHOW_IMAGE", false));
		// In touch mode the face is added hidden and silent until EmptyActivity reports a touch.
		assertEquals(View.INVISIBLE, face().getVisibility());
		assertFalse(dogPlayed());

		EmptyActivity activity = Robolectric.buildActivity(EmptyActivity.class, empty).setup().get();
		// A touch down on the empty screen makes it start the service again with SHOW_and_shake,
		// which is delivered below as start id 2.
		activity.findViewById(R.id.layout_emptyactivity).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		Intent show = shadowOf(activity).getNextStartedService();
		assertTrue(show.getBooleanExtra("SHOW_and_shake", false));
		controller.withIntent(show).startCommand(0, 2);
		worker().idle();
		assertEquals(View.VISIBLE, face().getVisibility());
		assertTrue(dogPlayed());

		assertShakeEnds();
	}

	@Test
	public void onShakeShowsFaceOnFirstShakeAndNextShakeEnds() {
		start(1);
		assertHomeStarted();
		// In shake mode nothing is shown before the first shake.
		assertTrue(overlays().isEmpty());

		shake();
		nextStarted(EmptyActivity.class);
		assertEquals(View.VISIBLE, face().getVisibility());
		assertTrue(dogPlayed());

		assertShakeEnds();
	}

	@Test
	public void backOrNotificationOpensMainWhichStopsServiceAndRemovesOverlay() {
		start(0);
		Intent empty = nextStarted(EmptyActivity.class);
		face();

		EmptyActivity activity = Robolectric.buildActivity(EmptyActivity.class, empty).setup().get();
		// Back on the empty screen finishes it and opens MainActivity with BREAK_DONE, just as
		// tapping the notification does.
		activity.onBackPressed();
		Intent back = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		assertTrue(activity.isFinishing());
		assertTrue(back.getBooleanExtra("BREAK_DONE", false));

		Notification notification = shadowOf(service).getLastForegroundNotification();
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		assertTrue(tap.getBooleanExtra("BREAK_DONE", false));

		MainActivity main = Robolectric.buildActivity(MainActivity.class, back).setup().get();
		// A MainActivity opened with BREAK_DONE stops the service; destroying the service and
		// running its looper then removes the overlay.
		assertEquals(ScreamService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
		controller.destroy();
		worker().idle();
		assertTrue(overlays().isEmpty());
	}

	@Test
	public void shakeRulesBaselineThresholdAndCooldown() {
		start(1);
		sense(30, 0, 0); // the first reading only sets the baseline
		sense(39, 0, 0); // changes of at most 9 only move it
		sense(48, 0, 0);
		assertTrue(overlays().isEmpty());
		sense(60, 0, 0);
		// The step of 12 from 48 to 60 exceeds 9 and counts as the shake that shows the face.
		face();

		shake(); // within 1500 ms of the handled shake
		// A shake inside the cooldown is ignored: the service keeps running with its one overlay.
		assertFalse(shadowOf(service).isStoppedBySelf());
		assertEquals(1, overlays().size());
		assertShakeEnds();
	}
}
