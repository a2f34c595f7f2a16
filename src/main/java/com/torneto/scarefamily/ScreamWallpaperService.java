/*
 * Draws one face image as a live wallpaper, scaled to the surface size and redrawn each time it
 * becomes visible. The engine watches the SCAREDATA preferences and, when WALLPAPER_INDEX changes,
 * reloads and redraws the chosen face. bitmapLock keeps a load and a draw from touching bitmap at
 * the same time.
 */
package com.torneto.scarefamily;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public class ScreamWallpaperService extends WallpaperService {

	/**
	 * Indexed by the stored wallpaper index, 0 to 9.
	 */
	public static final int[] faceResIds = {R.drawable.face0, R.drawable.face1, R.drawable.face2, R.drawable.face3,
			R.drawable.face4, R.drawable.face5, R.drawable.face6, R.drawable.face7, R.drawable.face8, R.drawable.face9};

	@Override
	public Engine onCreateEngine() {
		return new WallpaperEngine();
	}
	
	private final class WallpaperEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {
		private int viewWidth;
		private int viewHeight;
		private Paint paint;
		private Object bitmapLock;
		private Bitmap bitmap;
		private int wallpaperIndex;
		private SharedPreferences preferences;
		
		public WallpaperEngine() {
			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setColor(Color.WHITE);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeWidth(10f);
			bitmapLock = new Object();
			wallpaperIndex = PreferenceStore.getWallpaperIndex(ScreamWallpaperService.this);
			// Same file name as PreferenceStore uses, so the index written there reaches
			// onSharedPreferenceChanged.
			preferences = getSharedPreferences("SCAREDATA", Context.MODE_PRIVATE);
		}

		public final void onVisibilityChanged(boolean visible) {
			if(visible) drawFrame();
			// Registered on each visibility change and removed in onSurfaceDestroyed.
			preferences.registerOnSharedPreferenceChangeListener(this);
		}

		public final void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			bitmap = null;
			preferences.unregisterOnSharedPreferenceChangeListener(this);
			System.gc();
		}

		public final void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			viewWidth = width;
			viewHeight = height;
			// Loads only when no bitmap is held, so a later size change keeps the bitmap scaled
			// for the earlier size.
			if(bitmap == null) {
				loadBitmap(wallpaperIndex);
			}
			
			super.onSurfaceChanged(holder, format, width, height);
		}

		private void drawFrame() {
			final SurfaceHolder holder = getSurfaceHolder();
			Canvas canvas = null;
			try {
				// lockCanvas can return null when the surface is not ready; then nothing is drawn
				// or posted.
				canvas = holder.lockCanvas();
				synchronized (bitmapLock) {
					if (canvas != null) {
						// Draw the bitmap if there is one
						if (bitmap != null) {
							canvas.drawBitmap(bitmap, 0, 0, paint);
						}
					}
				}
			} finally {
				if (canvas != null) {
					holder.unlockCanvasAndPost(canvas);
				}
			}	
		}
		
		private void loadBitmap(int index) {
			synchronized(bitmapLock) {
				TraceLog.trace();
				bitmap = BitmapLoader.decodeScaledBitmap(getResources(), faceResIds[index], viewWidth, viewHeight);
			}
			drawFrame();
		}
		
		public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// Any other key in the file is ignored.
			if(key.compareTo("WALLPAPER_INDEX")==0) {
				wallpaperIndex = PreferenceStore.getWallpaperIndex(ScreamWallpaperService.this);
				loadBitmap(wallpaperIndex);
			}
		}
	}
}
