/*
 * Main screen of the scare setup. It shows the chosen face, the start mode and a sound picker, and
 * sends the user to ImageSelectionActivity (request 1) and InitTypeActivity (request 2), saving
 * their results in the SCAREDATA preferences. Start goes through the overlay-permission check on
 * API 23 and above, then the information dialog, whose button starts ScreamService with the image,
 * mode, time and sound and closes this screen. A SoundPool preloads every ScreamService sound so
 * the picked one can be previewed. Dialogs use the activity's managed showDialog mechanism with
 * fixed ids.
 */
package com.torneto.scarefamily;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import com.torneto.scarefamily.promo.PromoLauncher;
import com.torneto.scarefamily.promo.PromoManager;

public class MainActivity extends Activity implements AdapterView.OnItemSelectedListener {
	
	private ImageView 		imageView;
	Context 		context;
	Button			initButton;
	Spinner 		soundSpinner;
	/**
	 * Set when this screen was opened by EmptyActivity's back action; it allows one rating prompt
	 * on the next resume.
	 */
	boolean			breakDone;	
	
	private int 	imageIndex = 0;
	private int 	initType = 0;
	
	boolean resumed = false;
	
	
	private static final int[] promoViewIds = new int[] { R.id.og_0, R.id.og_1, R.id.og_2, R.id.og_3, R.id.og_4, R.id.og_5, R.id.og_6, R.id.og_7, R.id.og_8, R.id.og_9, R.id.og_10, R.id.og_11 };
	private SoundPool soundPool;
	/**
	 * soundIds[i] is the SoundPool id for ScreamService.soundResIds[i]; spinner position p plays
	 * soundIds[p - 1], because position 0 means no sound.
	 */
	private int[] soundIds;
	
	@Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            breakDone = extras.getBoolean( "BREAK_DONE", false );
            // Removing the flag from the activity's intent stops a later read of getIntent() from
            // seeing it again.
            getIntent().removeExtra( "BREAK_DONE" );
        }
        
        setContentView( R.layout.activity_main );
        context = this;
        
        imageView = findViewById( R.id.imageView1 );
        initButton = findViewById( R.id.button2 );
        
        imageIndex = PreferenceStore.getImageIndex( this );
        // The stored index is used directly as an index into smallFaceIds, so it must lie in 0 to
        // 9.
        imageView.setImageResource( ImageSelectionActivity.smallFaceIds[ imageIndex ] );
        
        SharedPreferences prefs = getSharedPreferences("SCAREDATA", Context.MODE_PRIVATE );
		// 2 = start after a time
		initType = prefs.getInt( "INIT_TYPE", 2 );
        
		soundSpinner = findViewById( R.id.spinner1 );
		
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource( this, R.array.sounds_array, android.R.layout.simple_spinner_item );
		// specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
		// apply the adapter to the spinner
		soundSpinner.setAdapter( adapter );
		

		// The saved sound type doubles as the spinner position.
		soundSpinner.setSelection( PreferenceStore.getSoundType( this ) );
		soundSpinner.setOnItemSelectedListener( this );
		

        // Needs initType and initButton, both assigned above.
        updateInitLabel();
        
        
        // Up to three streams can play at once on the music stream; each load returns an id that
        // play() uses later.
        soundPool = new SoundPool( 3, AudioManager.STREAM_MUSIC, 0 );
        
        soundIds = new int[ ScreamService.soundResIds.length ];
        
		for ( int i=0; i < ScreamService.soundResIds.length; i++) {
			soundIds[ i ] = soundPool.load( this, ScreamService.soundResIds[ i ], 1 ); 
		}
		
		// The hardware volume keys then adjust the music stream that previews play on.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );
        
        PromoManager.init( this, promoViewIds );

		// Opening this screen stops any ScreamService still running.
		stopService( new Intent( this, ScreamService.class  ) );


	}
	
	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;

		PromoManager.showPromos( this );


		// The rating prompt appears at most once per return from EmptyActivity, and never after
		// the Rate now button has saved APPRATE.
		if ( breakDone && !context.getSharedPreferences("SCAREDATA", Context.MODE_PRIVATE ).getBoolean( "APPRATE", false ) ) {
			showDialog( DIALOG_APP_RATE );
		}
		
		breakDone = false;

		final String FIRST_TIME = "scareyourfirends.firstTime";
		// The welcome dialog shows on the first resume only; the flag is committed as false right
		// after.
		boolean firstTime = getSharedPreferences("SCAREDATA", Context.MODE_PRIVATE ).getBoolean( FIRST_TIME, true );
		if ( firstTime ) {
			showDialog( DIALOG_INFO_WELCOME );
			SharedPreferences.Editor prefs = getSharedPreferences("SCAREDATA", Context.MODE_PRIVATE ).edit();
			prefs.putBoolean( FIRST_TIME, false );
			prefs.commit();
		}
	}

	
	@Override
	protected void onPause() {
		resumed = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Releasing the pool frees every loaded sound, so clicked_PlaySound must not run after
		// this.
		soundPool.release();
		super.onDestroy();
	}
	
	
	private static final int DIALOG_INFORMATION = 0;
	private static final int DIALOG_APP_RATE = 1;
	private static final int DIALOG_PERMISSION = 33;
	private static final int DIALOG_INFO_WELCOME = 34;



	@Override
	protected Dialog onCreateDialog( int id ) {

        // onCreateDialog runs once per id, and the built dialog is reused on later showDialog
        // calls; an unknown id returns null.
        Dialog dialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder( this );
        
    switch( id ) {
        case DIALOG_INFORMATION:
            builder.setTitle(R.string.info_title);
            // An empty message is set here so the dialog has a message area that onPrepareDialog
            // can fill each time it is shown.
            builder.setMessage( "" );
            builder.setPositiveButton( getResources().getString( R.string.info_button ), new DialogInterface.OnClickListener(){
            @Override
            public final void onClick( DialogInterface dialog, int which) {				
            // Values are read when the button is pressed: initType comes from the field, and
            // image, time and sound come from PreferenceStore.
            Intent intent =  new Intent( MainActivity.this, ScreamService.class );
            intent.putExtra( "INIT_TYPE", initType );
        	intent.putExtra( "IMAGE_SELECTED", PreferenceStore.getImageIndex( MainActivity.this ) );
        	intent.putExtra( "INITTYPE_TIME_AMOUNT", PreferenceStore.getInitTypeTime(  MainActivity.this ) );
			intent.putExtra( "SOUND_INDEX", PreferenceStore.getSoundType( MainActivity.this  ) );
			startService( intent );
        	finish();
        	dialog.dismiss();
            }});
            
            dialog = builder.create();
            break;
            
        case DIALOG_APP_RATE:
			LayoutInflater layoutInflater = LayoutInflater.from( this );
			View rateLayout = layoutInflater.inflate( R.layout.rate_layout, null );
			
            builder.setTitle( R.string.rate_title );
            builder.setIcon( R.mipmap.ic_launcher_round );
            builder.setView (rateLayout);

			// Not cancelable, so the dialog closes only through Rate now or the later button.
			builder.setCancelable( false );
            builder.setPositiveButton( R.string.ratenow, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick( DialogInterface dialog, int which) {				
            	// APPRATE true suppresses the rating prompt in every later onResume.
            	SharedPreferences.Editor prefs = context.getSharedPreferences( "SCAREDATA", Context.MODE_PRIVATE ).edit();
    			prefs.putBoolean( "APPRATE", true );
    			prefs.commit();	
            	PromoLauncher.getInstance( MainActivity.this ).launch( MainActivity.this, PromoManager.getPrimaryPackage( 23 ), PromoManager.getAlternatePackage( 23 ) );
            }});
            builder.setNegativeButton( R.string.ratelater, null);
            
            dialog = builder.create();
            break;

        case DIALOG_INFO_WELCOME:
			builder.setTitle( R.string.welcome );
			builder.setIcon( R.mipmap.ic_launcher_round );
			builder.setMessage( R.string.info_txt );
			builder.setPositiveButton( R.string.OK, null );

			dialog = builder.create();
			break;

        case DIALOG_PERMISSION:
			builder.setTitle( R.string.permission_title );
			builder.setIcon( android.R.drawable.ic_dialog_alert );
			builder.setMessage( R.string.permission_msg );
			builder.setPositiveButton( R.string.permission_again, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick( DialogInterface dialog, int which ) {
					// Goes back through the permission flow, reopening the system overlay settings
					// if the permission is still missing.
					requestOverlayPermission();
				}
			} );
			builder.setNegativeButton( R.string.permission_cancel, null );
			dialog = builder.create();
			break;
		}
        return dialog;
    }
    
    
    // initType: 0 = on touch, 1 = on shake, 2 = on time
    @Override
    protected void onPrepareDialog( int id, Dialog dialog ) {
    	// Runs on every show, so the text reflects the current initType and saved time; for
    	// example, initType 2 with a saved time of 15 gives the step "After 15 sec. scary image
    	// will be displayed."
    	if ( id == DIALOG_INFORMATION ) {
    		// If Html.fromHtml throws IndexOutOfBoundsException, the same steps are set as plain
    		// text.
    		try {
    			((AlertDialog) dialog).setMessage( Html.fromHtml( "1. This app will close.<br><br>"
    			+ ( initType==0 ? "2. Scary image will be displayed after you touch the screen.<br><br>" : "" )
    			+ ( initType==1 ? "2. Scary image will be displayed after you shake your phone.<br><br>" : "" )
    			+ ( initType==2 ? ( "2. After " + PreferenceStore.getInitTypeTime( this ) + " sec. scary image will be displayed.<br><br>" ) : "" )
    			+ "3. You can remove scary image by pressing <font color=\"#FF0000\"><b>BACK BUTTON</b></font>"
    			+ ", <font color=\"#FF0000\"><b>SHAKING YOUR PHONE</b></font>"
    			+ ( " or <font color=\"#FF0000\"><b>PRESSING REMOVE BUTTON IN TOP NOTIFICATION</b></font>" )
    			+ ".<br><br>Press start to begin..." ) );
    		}catch ( IndexOutOfBoundsException e ) {    	
    			((AlertDialog) dialog).setMessage( "1. This app will close.\n\n"
    			+ ( initType==0 ? "2. Scary image will be displayed after you touch the screen.\n\n" : "" )
    			+ ( initType==1 ? "2. Scary image will be displayed after you shake your phone.\n\n" : "" )
    			+ ( initType==2 ? ( "2. After " + PreferenceStore.getInitTypeTime( this ) + " sec. scary image will be displayed.\n\n" ) : "" )
    			+ "3. You can remove scary image by pressing BACK BUTTON"
    			+ ", SHAKING YOUR PHONE"
    			+ ( " or PRESSING REMOVE BUTTON IN TOP NOTIFICATION" )
    			+ ".\n\nPress start to begin..." );
    		}
    		
		}
    }
    
    
    private void updateInitLabel() {
    	// Mode 2 shows the saved seconds on a second line, 0 shows the touch label, and any other
    	// value falls through to the shake label.
    	if ( initType == 2 ) {
    		initButton.setText( getResources().getString( R.string.init_time ) + "\n(" + PreferenceStore.getInitTypeTime( this ) + " " + getResources().getString( R.string.sec ) + ")" );
    	}
    	else if ( initType == 0 ) {
    		initButton.setText( getResources().getString( R.string.init_touch ) );
    	}
    	else  {
    		initButton.setText( R.string.init_onshake );
    	}
    }
    
	
	public void selectImage( View view ) {
        Intent intent =  new Intent( this, ImageSelectionActivity.class );
        intent.putExtra( "IMAGE_SELECTED", imageIndex );
        startActivityForResult( intent, 1 );
	}

	private static final int REQUEST_CODE_PERMISSION = 675;
	@TargetApi(Build.VERSION_CODES.M)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is not checked; a result is applied whenever it carries extras, and both
		// picker screens always return RESULT_OK.
		if ( requestCode == 1 ) {
			if ( data != null ) {
			Bundle extras = data.getExtras();
			if ( extras != null ) {
				imageIndex = extras.getInt( "IMAGE_SELECTED" );
				// The new index is shown at once and committed under IMAGE_INDEX.
				imageView.setImageResource( ImageSelectionActivity.smallFaceIds[ imageIndex ] );
				SharedPreferences.Editor prefs = getSharedPreferences( "SCAREDATA", Context.MODE_PRIVATE ).edit();
				prefs.putInt( "IMAGE_INDEX", imageIndex );
				prefs.commit();
				}
			}
		}
		else if ( requestCode == 2 ) {
			if ( data != null ) {
			Bundle extras = data.getExtras();
			if ( extras != null ) {
				// Mode and time are committed as INIT_TYPE and INIT_TYPE_TIME, then the button
				// label is refreshed to show them.
				initType = extras.getInt( "INITTYPE_SELECTED" );
				SharedPreferences.Editor prefs = getSharedPreferences( "SCAREDATA", Context.MODE_PRIVATE ).edit();
				prefs.putInt( "INIT_TYPE", initType );
				prefs.commit();
				
				int timeAmount = extras.getInt( "INITTYPE_TIME_AMOUNT" );
				SharedPreferences.Editor timePrefs = getSharedPreferences( "SCAREDATA", Context.MODE_PRIVATE ).edit();
				timePrefs.putInt( "INIT_TYPE_TIME", timeAmount );
				timePrefs.commit();
				
				updateInitLabel();
				}
			}
		}else if (requestCode == REQUEST_CODE_PERMISSION) {
			// Reached on return from the overlay settings screen: if the permission is still
			// missing the retry dialog opens, otherwise the information dialog does.
			if (!Settings.canDrawOverlays(this)) { // Android M Permission check
				showDialog( DIALOG_PERMISSION );
			} else show_scare();

		}
	}
	
	public void clicked_ChangeInit( View view ) {
        Intent intent =  new Intent( this, InitTypeActivity.class );
        intent.putExtra( "INITTYPE_SELECTED", initType );
        intent.putExtra( "INITTYPE_TIME_AMOUNT", PreferenceStore.getInitTypeTime( this ) );

        startActivityForResult( intent, 2 );
	}
	
	
	public void clicked_Start( View view ) {
		// Below API 23 the runtime overlay check is skipped.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) { //request permissions for M
			requestOverlayPermission();
		} else show_scare();
	}

	@TargetApi(Build.VERSION_CODES.M)
	private void requestOverlayPermission() {
		// If the permission is already granted, the information dialog opens at once; otherwise
		// the system settings page for this package opens and the answer arrives in
		// onActivityResult with REQUEST_CODE_PERMISSION.
		if (!Settings.canDrawOverlays(this)) {
			startActivityForResult(
					new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
							Uri.parse("package:" + getPackageName())),
					REQUEST_CODE_PERMISSION);
		} else show_scare();
	}


	private void show_scare(){
		showDialog( DIALOG_INFORMATION );
	}

	public void clicked_PlaySound( View view ) {
		
		// Sound type 0 means no sound, so nothing plays.
		if ( PreferenceStore.getSoundType( this ) != 0 ) {
		    AudioManager audioManager = (AudioManager) getSystemService( Context.AUDIO_SERVICE );
		    float actualVolume = audioManager.getStreamVolume( AudioManager.STREAM_MUSIC );
		    float maxVolume = audioManager.getStreamMaxVolume( AudioManager.STREAM_MUSIC );
		    // Volume is the current stream level as a fraction of its maximum, used for both
		    // channels; for example, 6 of 15 gives 0.4.
		    float volume = actualVolume / maxVolume;

		    soundPool.play( soundIds[ PreferenceStore.getSoundType( this ) - 1 ], volume, volume, 1, 0, 1f );
		}
		
	}
	
	public void clickInfo( View view ) {
		showDialog( DIALOG_INFO_WELCOME );
	}
	
	
	// soundSelect listener
	@Override
	public void onItemSelected( AdapterView<?> parent, View view, int position, long id ) {
		SharedPreferences.Editor prefs = getSharedPreferences("SCAREDATA", Context.MODE_PRIVATE ).edit();
		prefs.putInt( "INIT_SOUNDTYPE", position ); // selection index, 0 = no sound
		prefs.commit();		
	}
	
	
	@Override
	public void onNothingSelected( AdapterView<?> parent ) {}
		
}
