/*
 * Runs a prank sequence in the background: it sends the user to the home screen, covers the screen
 * with a full-screen face image in a system overlay window, and plays a chosen sound, either after
 * a shake, at once or after a delay. onStartCommand turns intent extras into messages for a
 * ServiceHandler on its own HandlerThread, and accelerometer events are delivered to that same
 * thread, so overlay, sensor and state changes all run there. The state field moves from disabled
 * to watching and then to STATE_HAPPY, where the next shake opens MainActivity, removes the
 * overlay and stops the service.
 */
package com.torneto.scarefamily;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class ScreamService extends Service implements SensorEventListener {

    /**
     * Held statically; null whenever no overlay window is attached, which showOverlay and
     * startForegroundNotification use as their guard.
     */
    private static RelativeLayout overlayView;
    private static ImageView overlayImage;
    private SensorManager sensorManager;
    /**
     * Bound to the HandlerThread's looper; every message and every sensor callback is processed on
     * that thread.
     */
    private ServiceHandler workerHandler;
    private Looper looper;
    Notification foregroundNotification = null;
    /**
     * Start mode from the INIT_TYPE extra: 0 adds the overlay at once with the image hidden, 1
     * waits for a shake, 2 waits delaySeconds; the default is 2.
     */
    private int initType = 2;
    /**
     * Created on the worker thread in mode 2, so pendingTask runs there too; removeOverlay cancels
     * it if it has not fired.
     */
    static Handler delayHandler;
    static Runnable pendingTask;

    /**
     * Indexed by imageIndex, so the IMAGE_SELECTED extra must be 0 to 9.
     */
    public static final int[] faceImages = {R.drawable.face0, R.drawable.face1, R.drawable.face2, R.drawable.face3,
            R.drawable.face4, R.drawable.face5, R.drawable.face6, R.drawable.face7, R.drawable.face8, R.drawable.face9};

    /**
     * soundIndex 0 means silence and soundIndex n plays entry n-1, so valid values are 0 to 7.
     */
    public static final int[] soundResIds = {R.raw.girl1, R.raw.girl2, R.raw.man1, R.raw.man2, R.raw.dog, R.raw.cat, R.raw.bu};
    private static SoundPool soundPool;
    /**
     * Sample IDs returned by SoundPool.load, in the same order as soundResIds.
     */
    private static int[] soundIds;

    private static final int STATE_DISABLED = -1;
    private static final int STATE_WATCH_SENSOR = 1;
    private static final int STATE_WATCH_TOUCH = 2;
    private static final int STATE_HAPPY = 3;
    /**
     * Decides what a large shake does in onSensorChanged; STATE_DISABLED ignores every event.
     */
    private int state = STATE_DISABLED;

    /**
     * Previous accelerometer reading; all three at zero means there is no baseline yet, so the
     * next event only records one.
     */
    private float lastX, lastY, lastZ;
    /**
     * Minimum change between two readings, in m/s², that counts as a shake.
     */
    private int threshold = 9; // tuning parameter
    /**
     * Time of the last accepted shake; MIN_VALUE means none yet, which turns the 1500 ms guard
     * off.
     */
    private long lastTriggerTime = Long.MIN_VALUE;

    private int imageIndex;
    private int delaySeconds;
    private int soundIndex;
    /**
     * When an extra sets this, onStartCommand sends message 2 and keeps the earlier settings.
     */
    private boolean showAndShake = false;

    public ScreamService() { }

    /**
     * Runs requests on the HandlerThread made in onCreate. what 1 starts the job per initType, 2
     * reveals a hidden image and arms the sensor, and anything else removes the overlay and ends the
     * thread.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            TraceLog.trace();
            if (msg.what == 1) {// start job
                removeOverlay(); // just in case it's running, as a re-initialization
                switch (initType) {
                case 1: // shake
                    beginMonitoring();
                    break;
                case 0: // touch
                    TraceLog.trace();
                    startForegroundNotification();
                    goHome();
                    launchEmptyActivity(true);
                    showOverlay(false);
                    break;
                case 2: // time
                    TraceLog.trace();
                    startForegroundNotification();
                    goHome();
                    // Mode 2: once the delay ends the image appears with its sound and the sensor
                    // is armed in STATE_HAPPY, so the next shake ends the prank.
                    pendingTask = new Runnable() {
                        public void run() {
                            launchEmptyActivity(false);
                            showOverlay(true);
                            armSensor();
                        }
                    };
                    delayHandler = new Handler();
                    // The delay is in seconds, so 10 gives 10000 ms. The task is posted to this
                    // thread's looper because the Handler was created here.
                    delayHandler.postDelayed(pendingTask, delaySeconds * 1000);
                    break;
                }
            } else if (msg.what == 2) { // show and shake
                TraceLog.trace();
                if (overlayImage != null && overlayImage.getVisibility() != View.VISIBLE) {
                    overlayImage.setVisibility(View.VISIBLE);
                    playSound();
                }
                // registerSensor returns early while a manager is held, so for an armed sensor
                // only the state changes.
                armSensor();
            } else { // stop
                removeOverlay();
                // Queued behind the overlay's own removal, so the thread ends once it is gone.
                post(new Runnable() {
                    public void run() {
                        looper.quit();
                    }
                });
            }
        }
    }

    /**
     * Extras replace the settings only on a normal start; a show-and-shake request leaves
     * imageIndex, delaySeconds, initType and soundIndex as they were. A null intent or one without
     * extras, which START_STICKY allows, sends message 1 with whatever the fields hold.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            Bundle bundle = intent.getExtras();
            if(bundle!=null){
                showAndShake = bundle.getBoolean("SHOW_and_shake");
                if (!showAndShake) {
                    imageIndex = bundle.getInt("IMAGE_SELECTED", 0);
                    delaySeconds = bundle.getInt("INITTYPE_TIME_AMOUNT", 10);
                    initType = bundle.getInt("INIT_TYPE", 2);
                    soundIndex = bundle.getInt("SOUND_INDEX",0);
                }
                TraceLog.trace();
            }
        }
        if (showAndShake) {
            // Reset so a later start without extras takes the normal path instead of repeating
            // message 2.
            showAndShake = false;
            workerHandler.sendEmptyMessage(2);
            return Service.START_STICKY;
        }
        // Send a message to start the job
        workerHandler.sendEmptyMessage(1);
        TraceLog.trace();
        return Service.START_STICKY;
    }

    public void onCreate() {
        super.onCreate();
        TraceLog.trace();

        // The thread and workerHandler must exist before onStartCommand, which posts to them.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_DEFAULT);
        thread.start();
        looper = thread.getLooper();
        workerHandler = new ServiceHandler(looper);
        loadSounds();
    }

    private void loadSounds() {
        // Plays up to three sounds at once on the music stream; load returns an ID at once while
        // decoding continues in the background.
        soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
        soundIds = new int[soundResIds.length];
        for (int i = 0; i < soundResIds.length; i++) {
            soundIds[i] = soundPool.load( this, soundResIds[i], 1 );
        }
    }

    public IBinder onBind(Intent intent) {
        // This is not a bound service; no bindings
        return null;
    }

    public void onDestroy() {
        super.onDestroy();
        TraceLog.trace();
        // The stop message runs later on the worker thread, where it removes the overlay and
        // sensor and then quits the looper; the pool is released here at once.
        workerHandler.sendEmptyMessage(0); // stop the job and remove the overlay
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
    }

    private void removeOverlay() {
        // Disabled first so that sensor events still queued on the worker thread are dropped by
        // onSensorChanged.
        state = STATE_DISABLED;
        if(sensorManager != null) {
            sensorManager.unregisterListener(this);
            sensorManager = null;
            System.gc();
        }
        // Cancels a mode 2 timer that has not fired yet.
        if(delayHandler!=null && pendingTask!=null) delayHandler.removeCallbacks(pendingTask);
        if(overlayView != null) {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            try {
                wm.removeView(overlayView);
            }catch(Exception e){}
            overlayView = null;
            overlayImage = null;
        }
    }

    /**
     * Shake mode: once the user is sent home, the first big shake shows the image and the next one
     * ends the prank.
     */
    public final void beginMonitoring() {
        TraceLog.trace();
        startForegroundNotification();
        goHome();
        registerSensor();
        state = STATE_WATCH_TOUCH;
    }

    /**
     * A start from the service context needs FLAG_ACTIVITY_NEW_TASK; the flag passed in says
     * whether EmptyActivity should show the image on touch.
     */
    final void launchEmptyActivity(boolean showImageOnTouch) {
        TraceLog.trace();
        final Intent intent = new Intent(this, EmptyActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("SHOW_IMAGE", showImageOnTouch);
        intent.putExtra("FINISH_ON_TOUCH",false);
        startActivity(intent);
    }

    private void goHome() {
        TraceLog.trace();
        // To start the home activity programmatically:
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Adds at most one overlay, and does nothing while overlayView is set. A hidden image is
     * revealed later by message 2, which also plays the sound.
     */
    final void showOverlay(boolean showImageImmediately) {
        if(overlayView == null) {
            TraceLog.trace();
            int type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
            // TYPE_APPLICATION_OVERLAY is required from Android O on; older releases use
            // TYPE_SYSTEM_OVERLAY.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            // The window is not focusable and not touchable, so input goes to the windows below
            // while the face covers the screen.
            WindowManager.LayoutParams overlayParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    type,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);
            overlayParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_BEHIND;
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            overlayView = (RelativeLayout) inflater.inflate(R.layout.activity_scream_screen, null);
            overlayImage = overlayView.findViewById(R.id.iv_break);
            if (!showImageImmediately) {
                overlayImage.setVisibility(View.INVISIBLE);
            }else{
                playSound();
            }
            overlayImage.setImageResource(faceImages[imageIndex]);
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            wm.addView(overlayView, overlayParams );
        }
    }

    private void playSound(){
        // Index 0 is silent. The volume is the current music volume as a fraction of the maximum:
        // 9 of 15 gives 0.6 for both channels.
        if (soundIndex == 0) return;
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        float actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float volume = actualVolume / maxVolume;
        if (soundPool != null) {
            // soundIndex 3 plays soundIds[2], which was loaded from R.raw.man1, at priority 1 with
            // no loop and normal rate.
            soundPool.play(soundIds[soundIndex -1], volume, volume, 1, 0, 1f);
        }
    }

    /**
     * Moves the service into the state in which the next shake ends the prank.
     */
    public final void armSensor() {
        registerSensor();
        state = STATE_HAPPY;
    }

    private void startForegroundNotification() {
        if(overlayView == null) { // if overlay showing, notification already showing
            String chanId = "miscellaneous";
            // From Android O a notification needs an existing channel, so the channel is created
            // first and its ID is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) chanId = createNotificationChannel();
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, chanId)
                    .setSmallIcon(getNotificationIcon())
                    .setContentText(getString(R.string.remove_screen_not))
                    .setContentTitle(getResources().getString(R.string.app_name));
            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.setAction("fix_scarefamily");
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            notificationIntent.putExtra("BREAK_DONE", true);
            // Tapping opens MainActivity with BREAK_DONE set; FLAG_UPDATE_CURRENT refreshes the
            // extras of an existing PendingIntent with request code 0.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);
            builder.setAutoCancel(true);
            foregroundNotification = builder.build();
            foregroundNotification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
            // Makes this a foreground service under notification ID 512.
            startForeground(512, foregroundNotification);
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private String createNotificationChannel() {
        String CHANNEL_ID = "brokenscreen_channel";
        String CHANNEL_NAME = "Broken Screen";
        NotificationChannel chan = new NotificationChannel(CHANNEL_ID,
                CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        service.createNotificationChannel(chan);
        return chan.getId();
    }

    private static int getNotificationIcon() {
        // From Lollipop the small icon is drawn as a silhouette, so a dedicated icon is used there
        // and the launcher icon before it.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.icon_notification : R.mipmap.ic_launcher;
    }

    /**
     * Registers only once. Passing workerHandler delivers the readings on the worker thread, and
     * zeroing the last reading makes the first event a baseline only.
     */
    private void registerSensor() {
        if(sensorManager==null) {
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME, workerHandler);
            lastX = 0;
            lastY = 0;
            lastZ = 0;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // can be safely ignored
    }

    public void onSensorChanged(SensorEvent event) {
        if(state == STATE_DISABLED) return;

        // ignore sensor events arriving shortly after one that has been processed
        if(lastTriggerTime > Long.MIN_VALUE) {
            // Within 1500 ms of the last accepted shake, events are dropped without updating the
            // baseline.
            if ( (System.currentTimeMillis() - lastTriggerTime) < 1500 ) return;
        }

        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        // A shake is a jump of more than threshold between two readings, measured as Euclidean
        // distance: a change of (6, 6, 3) gives exactly 9 and is ignored, while (6, 6, 4) gives
        // about 9.38 and triggers.
        if( (lastX!=0 || lastY!=0 || lastZ!=0) &&
                ( Math.sqrt( Math.pow( x-lastX, 2 ) + Math.pow( y-lastY, 2 ) + Math.pow( z-lastZ, 2 ) ) > threshold ) ) {
            TraceLog.trace();

            // A watching state falls through to STATE_HAPPY below, so the next shake ends the
            // prank; STATE_HAPPY itself returns early.
            switch (state) {
            case STATE_WATCH_TOUCH:
                launchEmptyActivity(false);
                showOverlay(true);
                break;
            case STATE_WATCH_SENSOR:
                showOverlay(true);
                break;
            case STATE_HAPPY:
                // Opens MainActivity with BREAK_DONE, then tears the overlay down and stops;
                // removeOverlay has already set the disabled state.
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("BREAK_DONE", true);
                startActivity(intent);
                removeOverlay();
                stopSelf();
                state = STATE_DISABLED;
                return;
            }

            // Clearing the baseline makes the next reading a fresh start instead of comparing it
            // with a value from before the shake.
            lastX = 0;
            lastY = 0;
            lastZ = 0;

            state = STATE_HAPPY;
            lastTriggerTime = System.currentTimeMillis();
        } else {
            // Below the threshold the reading becomes the new baseline, so slow tilts never add up
            // to a trigger.
            lastX = x;
            lastY = y;
            lastZ = z;
        }
    }

}
