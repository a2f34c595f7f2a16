/*
 * Lets the user pick the wallpaper face from a horizontal gallery of thumbnails, with a larger
 * preview in an ImageSwitcher that fades between images. Each selection or click writes the index
 * straight to preferences, so the choice is saved before the activity closes, and a wallpaper
 * engine listening to that file reloads at once. ThumbnailAdapter builds one new ImageView per
 * position, and makeView supplies the views that the switcher alternates between.
 */
package com.torneto.scarefamily;

import android.app.Activity;
import android.content.Context;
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

public class WallpaperPreferencesActivity extends Activity
    implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, ViewSwitcher.ViewFactory {

    ImageSwitcher imageSwitcher;
    Context context;
    Gallery gallery;
    int savedIndex;

    /**
     * Preview images, indexed by gallery position.
     */
    public static final int[] smallFaceResIds = {R.drawable.face0_small, R.drawable.face1_small, R.drawable.face2_small,
            R.drawable.face3_small, R.drawable.face4_small, R.drawable.face5_small, R.drawable.face6_small,
            R.drawable.face7_small, R.drawable.face8_small, R.drawable.face9_small};
    /**
     * Gallery thumbnails, in the same order as smallFaceResIds and the wallpaper's face list.
     */
    public static final int[] thumbnailResIds = {R.drawable.face0_thb, R.drawable.face1_thb, R.drawable.face2_thb,
            R.drawable.face3_thb, R.drawable.face4_thb, R.drawable.face5_thb, R.drawable.face6_thb,
            R.drawable.face7_thb, R.drawable.face8_thb, R.drawable.face9_thb};

    /**
     * Called with the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_selection);
        context = this;

        // The stored index is used to start the gallery on the current choice.
        savedIndex = PreferenceStore.getWallpaperIndex(this);

        // Set up the ImageSwitcher
        imageSwitcher = findViewById(R.id.imageswitcher);
        imageSwitcher.setFactory(this);
        imageSwitcher.setInAnimation( AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
        imageSwitcher.setOutAnimation( AnimationUtils.loadAnimation(this, android.R.anim.fade_out));

        // Set up the Gallery
        gallery = findViewById(R.id.gallery1);
        gallery.setAdapter(new ThumbnailAdapter());
        gallery.setSelection(savedIndex);
        gallery.setOnItemClickListener(this);
        gallery.setOnItemSelectedListener(this);
    }

    /**
     * Both selection and click save the index, so scrolling through the gallery alone changes the
     * stored wallpaper.
     */
    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
        PreferenceStore.setWallpaperIndex(this, position);
        imageSwitcher.setImageResource(smallFaceResIds[position]);
    }

    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        PreferenceStore.setWallpaperIndex(this, position);
        imageSwitcher.setImageResource(smallFaceResIds[position]);
    }

    /**
     * Only closes the activity; the last selection has already been saved.
     */
    public void selectedClicked(View v) {
        finish();
    }

    /*
     * Creates the views shown by the ImageSwitcher.
     */
    public View makeView() {
        // The black background and FIT_CENTER letterbox the preview inside the full-size view.
        ImageView imageV = new ImageView(this);
        imageV.setBackgroundColor(Color.BLACK);
        imageV.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageV.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return imageV;
    }

    public final class ThumbnailAdapter extends BaseAdapter {
        int backgroundResId;

        public ThumbnailAdapter() {
            // Reads the gallery item background from the Gallery1 styleable, then recycles the
            // array once the value is held.
            TypedArray typedArray = obtainStyledAttributes(R.styleable.Gallery1);
            // The second argument is the default used when the attribute is not set.
            backgroundResId = typedArray.getResourceId(R.styleable.Gallery1_android_galleryItemBackground, 1);
            typedArray.recycle();
        }

        public final int getCount() {
            // The count is the length of ImageSelectionActivity.smallFaceIds, while positions also
            // index thumbnailResIds and smallFaceResIds, which hold ten entries each.
            return ImageSelectionActivity.smallFaceIds.length;
        }

        public final Object getItem(int position) {
            // The position itself serves as both the item and its ID.
            return position;
        }

        public final long getItemId(int position) {
            return position;
        }

        public final View getView(int position, View convertView, ViewGroup parent) {
            // Each call builds a new view and leaves convertView unused.
            ImageView thumbnail = new ImageView(context);

            thumbnail.setImageResource(thumbnailResIds[position]);
            thumbnail.setAdjustViewBounds(true);
            thumbnail.setLayoutParams(new Gallery.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            thumbnail.setBackgroundResource(backgroundResId);

            return thumbnail;
        }

    }

	/**
	 * Nothing changes when the selection clears, so the last saved index stays.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
