/*
 * Edits how the scare starts: a radio group picks touch, shake or timer, and a text field holds
 * the timer length in seconds. Both start from the INITTYPE_SELECTED and INITTYPE_TIME_AMOUNT
 * extras. clicked_OK, also reached through the back action, returns them validated as a RESULT_OK
 * result under the same keys.
 */
package com.torneto.scarefamily;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

public class InitTypeActivity extends Activity {

	RadioGroup radioGroup;
	EditText timeEditText;
	private int timeAmount;
	
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_init_type );
		

		Bundle extras = getIntent().getExtras();
		timeAmount = extras.getInt( "INITTYPE_TIME_AMOUNT" );
		
		int selected = extras.getInt("INITTYPE_SELECTED");
		

		// A selected value outside 0 to 2 leaves no button checked.
		radioGroup = findViewById(R.id.radioGroup1);
		
		// 0 = on touch, 1 = on shake, 2 = on time
		switch ( selected ) {
		case 0 :
			radioGroup.check(R.id.radio_ontouch);
			break;
		case 1 :
			radioGroup.check(R.id.radio_onshake);
			break;
		case 2 :
			radioGroup.check(R.id.radio_ontime);
			break;
		}
		
		timeEditText = findViewById( R.id.et_inittype_time_amount );
		timeEditText.setText( "" + timeAmount );
		
		
		RadioButton radioOnShake = findViewById( R.id.radio_onshake );
		final float scale = getResources().getDisplayMetrics().density;
		// Ten density-independent pixels rounded to whole pixels: on a density-2.0 screen 10 × 2.0
		// + 0.5 = 20.5 truncates to 20. The amount is added to each button's left padding.
		int pixels = (int) (10 * scale + 0.5f);
		
		radioOnShake.setPadding( radioOnShake.getPaddingLeft() + pixels, radioOnShake.getPaddingTop(), radioOnShake.getPaddingRight(), radioOnShake.getPaddingBottom() );
		
		RadioButton radioOnTime = findViewById( R.id.radio_ontime );
		radioOnTime.setPadding( radioOnTime.getPaddingLeft() + pixels, radioOnTime.getPaddingTop(), radioOnTime.getPaddingRight(), radioOnTime.getPaddingBottom() );
		
		RadioButton radioOnTouch = findViewById( R.id.radio_ontouch );
		radioOnTouch.setPadding( radioOnTouch.getPaddingLeft() + pixels, radioOnTouch.getPaddingTop(), radioOnTouch.getPaddingRight(), radioOnTouch.getPaddingBottom() );
		
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		
	}
	
	
	/**
	 * Empty or non-numeric text yields -1, which the range check in clicked_OK then replaces.
	 */
	private static int parseTimeAmount( String amount ) {
		int seconds;
		try {
			seconds = Integer.parseInt( amount );
		} catch ( NumberFormatException e ) {
			seconds = -1;
		}
		return seconds;
	}
	
	
	@Override
	public void onBackPressed() {
		clicked_OK( null );
	}
	
	
	public void clicked_OK( View view ) {
		
		int time = parseTimeAmount( timeEditText.getText().toString() );
		
		
		// Any value outside 3 to 120, including the -1 from unparsable text, becomes 10 with a
		// warning toast; for example, both "200" and "abc" return 10.
		if ( time < 3 || time > 120 ) {
			time = 10;
			Toast.makeText( this, getResources().getString( R.string.incorrectTime_1 ) + " 3 - 120 s.", Toast.LENGTH_LONG ).show();
		}
		
		// 0 = on touch, 1 = on shake, 2 = on time
		int type = 1;
		
		// If no button is checked, type keeps its default of 1 (shake).
		Intent intent = new Intent();
		switch ( radioGroup.getCheckedRadioButtonId() ) {
		case R.id.radio_ontouch :
			type = 0;
			break;
		case R.id.radio_onshake :
			type = 1;
			break;
		case R.id.radio_ontime :
			type = 2;
			break;
		}
	    
		
		intent.putExtra( "INITTYPE_SELECTED", type );
		intent.putExtra( "INITTYPE_TIME_AMOUNT", time );
		
		
		setResult( Activity.RESULT_OK, intent );
		
		finish();
	}
	
}
