/*
 * Lets the user pick one of the face images: a Gallery strip shows thumbnails, and the selected or
 * tapped item is shown large in an ImageSwitcher with a fade. selectedIndex starts from the
 * IMAGE_SELECTED extra and follows every selection or tap. It is handed back as the IMAGE_SELECTED
 * result when selectedClicked or the back action ends the screen.
 */
package com.torneto.scarefamily;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

public class ImageSelectionActivity extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, ViewSwitcher.ViewFactory {

	/**
	 * The two arrays are parallel: index i is the same face in large and thumbnail form, and their
	 * length of 10 bounds every valid image index, including the one MainActivity stores.
	 */
	public static final int[] smallFaceIds = { R.drawable.face0_small, R.drawable.face1_small, R.drawable.face2_small, R.drawable.face3_small, R.drawable.face4_small, R.drawable.face5_small, R.drawable.face6_small,  R.drawable.face7_small, R.drawable.face8_small, R.drawable.face9_small, };
	public static final int[] thumbnailFaceIds = { R.drawable.face0_thb,   R.drawable.face1_thb,   R.drawable.face2_thb,   R.drawable.face3_thb,   R.drawable.face4_thb,   R.drawable.face5_thb,   R.drawable.face6_thb,    R.drawable.face7_thb,   R.drawable.face8_thb,   R.drawable.face9_thb, };
	
	ImageSwitcher 	imageSwitcher;
	Gallery			gallery;
	int selectedIndex;
	Context context;
	
	
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_image_selection );
		context = this;
		
		Bundle extras = getIntent().getExtras();
		// The caller must supply IMAGE_SELECTED as a gallery position from 0 to 9.
		selectedIndex = extras.getInt( "IMAGE_SELECTED" );
		
		imageSwitcher = findViewById( R.id.imageswitcher );
		// The factory must be set before any image is set, because the switcher builds its child
		// ImageViews through makeView.
		imageSwitcher.setFactory( this );
		imageSwitcher.setInAnimation( AnimationUtils.loadAnimation( this, android.R.anim.fade_in ) ); 
		imageSwitcher.setOutAnimation( AnimationUtils.loadAnimation( this, android.R.anim.fade_out ) ); 

		
		gallery = findViewById( R.id.gallery1 );
		gallery.setAdapter( new GalleryAdapter() );
		gallery.setSelection( selectedIndex );
		
		gallery.setOnItemClickListener( this );
		gallery.setOnItemSelectedListener( this );
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	

	@Override
	public void onItemSelected( AdapterView<?> parent, View view, int position, long id ) {
		// Selection and click do the same thing, so both scrolling the strip and tapping an item
		// change the pick.
		selectedIndex = position;
		imageSwitcher.setImageResource( smallFaceIds[ position ] );
	}	

	@Override
	public void onNothingSelected( AdapterView<?> parent ) {}

	
	@Override
    public void onItemClick( AdapterView<?> parent, View v, int position, long id ) {
		selectedIndex = position;
		imageSwitcher.setImageResource( smallFaceIds[ position ] );
	}
	
	/**
	 * Also used as the layout's button handler; the view argument is ignored, so onBackPressed can
	 * pass null. The result is always RESULT_OK, so leaving with back keeps whatever was last
	 * selected.
	 */
	public void selectedClicked( View view ) {
		Intent intent = new Intent();
		intent.putExtra( "IMAGE_SELECTED", selectedIndex );
		setResult( Activity.RESULT_OK, intent );
		finish();
	}
	
	@Override
	public void onBackPressed() {
		selectedClicked( null );
	}
	

	@Override
	public View makeView() {
		ImageView i = new ImageView( this );
		i.setBackgroundColor(Color.BLACK);
		i.setScaleType( ImageView.ScaleType.FIT_CENTER );
		i.setLayoutParams( new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT ) );
		return i;
	}

	
	/**
	 * Items and ids are just positions, so position n maps to thumbnailFaceIds[n] in the strip and
	 * to smallFaceIds[n] in the preview.
	 */
	public final class GalleryAdapter extends BaseAdapter {
	    int backgroundResId;

	    public GalleryAdapter() {
	         // The themed gallery item background is read once and applied to every thumbnail; the
	         // TypedArray is recycled right after reading.
	         TypedArray typedArray = obtainStyledAttributes( R.styleable.Gallery1 );
	         backgroundResId = typedArray.getResourceId( R.styleable.Gallery1_android_galleryItemBackground, 1 );
	         typedArray.recycle();
	    }

	    @Override
	    public final int getCount() {
	         return smallFaceIds.length;
	    }

	    @Override
	    public final Object getItem( int position ) {
	         return position;
	    }

	    @Override
	    public final long getItemId( int position ) {
	         return position;
	    }

	    @Override
	    public final View getView( int position, View convertView, ViewGroup parent ) {
	         // A recycled view is reused and only gets its image and background reset; a new one
	         // is created only when none is offered.
	         ImageView imageView = ( ImageView ) convertView;

	         if (imageView == null) {
	              imageView = new ImageView( context );
	              Gallery.LayoutParams layoutParams = new Gallery.LayoutParams( Gallery.LayoutParams.WRAP_CONTENT, Gallery.LayoutParams.WRAP_CONTENT );
	              imageView.setLayoutParams( layoutParams );
	         }

	         imageView.setImageResource( thumbnailFaceIds[ position ] );
	         imageView.setAdjustViewBounds( true );
	         imageView.setBackgroundResource( backgroundResId);
	         return imageView;
	    }
	}


}
