/*
 * Shows a blank full-screen portrait screen whose touch behaviour is set by the launching intent.
 * The SHOW_IMAGE extra makes the first touch start ScreamService with SHOW_and_shake, and
 * FINISH_ON_TOUCH closes the screen on touch. Key presses are reported as handled. The back action
 * returns to MainActivity with BREAK_DONE set, which that screen reads when deciding whether to
 * offer the rating dialog.
 */
package com.torneto.scarefamily;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Blank full-screen activity that swallows key presses and reacts to touches.
 */
public class EmptyActivity extends Activity implements View.OnTouchListener {

    /**
     * Both flags are read once in onCreate and stay fixed for the life of the activity.
     */
    private boolean showImageOnTouch;
    private boolean finishOnTouch;


    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.empty_activity );


        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {

            getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN );
        }
        // Portrait lock is requested on every API level except 26.
        if ( Build.VERSION.SDK_INT != Build.VERSION_CODES.O)
        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );


        Bundle extras = getIntent().getExtras();
        // Missing extras leave both flags false, so touches are consumed and do nothing.
        if ( extras != null ) {
            showImageOnTouch = extras.getBoolean( "SHOW_IMAGE", false );
            finishOnTouch = extras.getBoolean( "FINISH_ON_TOUCH", false );
        } else {
            showImageOnTouch = false;
            finishOnTouch = false;

        }

        TraceLog.trace();

        LinearLayout layout = findViewById( R.id.layout_emptyactivity );
        layout.setOnTouchListener( this );

        TraceLog.trace();
    }


    @Override
    public void onBackPressed() {
        // BREAK_DONE true lets MainActivity offer its rating prompt, and finish() removes this
        // screen so it is not returned to.
        Intent intent = new Intent( this, MainActivity.class );
        intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        intent.putExtra( "BREAK_DONE", true );
        startActivity( intent );
        finish();
    }

    @SuppressLint ( "ClickableViewAccessibility" )
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event ) {
        // The super call still runs, but true is returned whatever it reports, so the key counts
        // as handled here.
        super.onKeyDown( keyCode, event );
        return true;
    }

    @SuppressLint ( "ClickableViewAccessibility" )
    @Override
    public boolean onKeyLongPress( int keyCode, KeyEvent event ) {
        super.onKeyLongPress( keyCode, event );
        return true;
    }


    @SuppressLint ( "ClickableViewAccessibility" )
    @Override
    public boolean onTouch( View v, MotionEvent event ) {
        // Only ACTION_DOWN triggers anything; every other event of the gesture falls through to
        // return true.
        if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
            if ( showImageOnTouch ) {
                TraceLog.trace();
                Intent mServiceIntent = new Intent( this, ScreamService.class );
                mServiceIntent.putExtra( "SHOW_and_shake", true );
                startService( mServiceIntent );
                if ( finishOnTouch ) {
                    TraceLog.trace();
                    finish();
                }

                // Returning false after starting the service or finishing leaves the down event to
                // the layout's own touch handling.
                return false;
            } else if ( finishOnTouch ) {
                finish();
                return false;
            }

            return true;
        }

        return true;
    }
}
