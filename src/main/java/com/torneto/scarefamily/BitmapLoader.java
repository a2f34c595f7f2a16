package com.torneto.scarefamily;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapLoader {

	  /**
	   * Returns exactly width x height and does not keep the aspect ratio. width and height must
	   * be positive.
	   */
	  public static Bitmap decodeScaledBitmap(Resources resources, int resId, int width, int height) {
		    // First decode with inJustDecodeBounds=true to check dimensions
		    final BitmapFactory.Options options = new BitmapFactory.Options();
		    // A bounds-only pass fills outWidth and outHeight without allocating pixels.
		    options.inJustDecodeBounds = true;
		    
		    BitmapFactory.decodeResource(resources, resId, options);
		    
		    // Calculate inSampleSize
		    
		    int imageHeight = options.outHeight;
		    int imageWidth = options.outWidth;
		    int inSampleSize = 1;
		    
		    if (imageHeight > height || imageWidth > width) {	        
		        // Calculate ratios of height and width to requested height and width
		        final int heightRatio = Math.round((float) imageHeight / (float) height);
		        final int widthRatio = Math.round((float) imageWidth / (float) width);	        
		        // Use the ratio of the shorter image side as inSampleSize value
		        inSampleSize = imageWidth > imageHeight ? heightRatio : widthRatio;
		    }

		    options.inSampleSize = inSampleSize;
		    options.inJustDecodeBounds = false;
		    Bitmap bitmap = BitmapFactory.decodeResource(resources, resId, options);
		    
		    // A final stretch to the exact target size after the coarse subsampling.
		    return Bitmap.createScaledBitmap(bitmap, width, height, true);
	  }
}
