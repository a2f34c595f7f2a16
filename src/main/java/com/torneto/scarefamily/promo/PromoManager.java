package com.torneto.scarefamily.promo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

public final class PromoManager
{
	static PromoLauncher launcher;
	static int[] viewIds;
	
	/**
	 * Must run before showPromos, which reads viewIds and whose click handlers use launcher.
	 */
	public static void init (Context context, int[] viewIds)
	{
		PromoManager.viewIds = viewIds;
		PromoManager.launcher = PromoLauncher.create(context);
	}
	
	static ArrayList<PromoApp> shownApps;
	
	/**
	 * Order sets the rotation sequence, and each appId also names its drawable "apps_<appId>".
	 */
	public static final PromoApp[] apps = new PromoApp[] {
		new PromoApp(5),
		new PromoApp(11),
		new PromoApp(6),
		new PromoApp(4),
		new PromoApp(0),
		new PromoApp(18),
		new PromoApp(10),
		new PromoApp(13),
		new PromoApp(15),
		new PromoApp(1),
		new PromoApp(22),
		new PromoApp(12),
		new PromoApp(3),
		new PromoApp(19),
		new PromoApp(17),
		new PromoApp(201), };
	
	public static void showPromos (Activity activity)
	{
		//Algorithm:
		
		//1. check if it's time to rotate apps from the apps list (basing on memoized value from storage)
		long promoTime = activity.getSharedPreferences("addghosttophoto.shared.name", Context.MODE_PRIVATE).getLong("addghosttophoto.othergamesrotationtime", Long.MIN_VALUE);
		// First run stores the current time, so the first rotation comes two minutes later.
		if (promoTime == Long.MIN_VALUE)
		{
			promoTime = System.currentTimeMillis();
			saveRotationTime(activity);
		}
		int promoIndex = activity.getSharedPreferences("addghosttophoto.shared.name", Context.MODE_PRIVATE).getInt("addghosttophoto.othergamesrotationindex", 0);
		// 1000*60*2 = 120000 ms; the saved offset changes at most once per two minutes of calls.
		if (System.currentTimeMillis() - promoTime > 1000*60*2) //2 min
		{
			//2. advance the saved offset by the quantity of promo views minus one
			promoIndex = promoIndex + viewIds.length - 1;
			if (promoIndex > apps.length - 1)
				promoIndex = 0;
			
			//3. if array end reached -- start again from the first app
			//4. save offset value for next search to storage
			{
				SharedPreferences.Editor editor = activity.getSharedPreferences("addghosttophoto.shared.name", Context.MODE_PRIVATE).edit();
				editor.putInt("addghosttophoto.othergamesrotationindex", promoIndex);
				editor.commit();
			}
			
			saveRotationTime(activity);			
		}

		{
			//5. on every promo view -- for every app not installed -- show app promo and memoize app/view relation
			for (int i = 0; i < apps.length; i++)
			{
				// Refreshed on every call because apps is a shared static array.
				apps[i].installed = PromoLauncher.isInstalled(getPrimaryPackage(apps[i].appId), activity);
				if (!apps[i].installed)
					apps[i].installed = PromoLauncher.isInstalled(getAlternatePackage(apps[i].appId), activity); //check also with old package for internal packages
			}
			
			// Rebuilt per call, so it holds only the apps placed by the latest call.
			shownApps = new ArrayList<PromoApp>();
			//clean up
			for (int i = 0; i < viewIds.length; i++)
			{
				ImageView view = activity.findViewById(viewIds[i]);
				view.setVisibility(View.INVISIBLE);
			}
			
			int viewNum = 0;
			// Each app is tried at most once per call. If too many are installed, the remaining
			// views stay invisible from the clean-up above.
			for (int i = 0; i < apps.length; i++)
			{
				if (viewNum >= viewIds.length)
					break;
				
				// Wraps the working offset, so the scan can continue past the array end from app
				// 0.
				if (promoIndex > apps.length -1)
					promoIndex = 0;
				final PromoApp app = apps[promoIndex];
				promoIndex++;
				
				if (app.installed)
					continue;
				
				ImageView view = activity.findViewById(viewIds[viewNum]);
				// A missing view still uses up its slot in viewNum.
				if (view != null) 
				{
					shownApps.add(app);
					// getIdentifier gives 0 when no such drawable exists.
					view.setImageResource(activity.getResources().getIdentifier("apps_" + app.appId, "drawable", activity.getPackageName()));
					view.setVisibility(View.VISIBLE);
					view.setOnClickListener(new View.OnClickListener()
					{				
						@Override
						public void onClick(View v)
						{
							launcher.launch(activity, getPrimaryPackage(app.appId), getAlternatePackage(app.appId));				
						}
					});
					app.viewId = viewIds[viewNum];
				}
				
				viewNum++;
			}	
		}
	}

	private static void saveRotationTime (Context context)
	{
		SharedPreferences.Editor editor = context.getSharedPreferences("addghosttophoto.shared.name", Context.MODE_PRIVATE).edit();
		editor.putLong("addghosttophoto.othergamesrotationtime", System.currentTimeMillis());			
		editor.commit();
	}

	public static final String getPrimaryPackage(int appId) // to return primary only
	{
		switch (appId)
		{
		case 0: return "com.torneto.mouseonscreen";
		case 1: return "com.torneto.snakeonscreen";
		case 3: return "com.torneto.antsonscreen";
		case 4: return "com.torneto.spiderinphone";
		case 5: return "com.usefullapps.megazoomcamera";
		case 6: return "com.torneto.firephonescreen";
		case 7: return "com.jut4fun.geckoinphone";
		case 8: return "com.torneto.virtualcola";
		case 9: return "com.torneto.simplevoicechanger";
		case 10: return "com.torneto.buginphone";
		case 11: return "com.torneto.lizardinphone";
		case 12: return "com.torneto.butterflyinphone";
		case 13: return "com.torneto.earthworminphone";
		case 14: return "com.torneto.frogwalkingonscreen";
		case 15: return "com.torneto.ladybuginphone";
		case 16: return "com.torneto.snailinphone";
		case 17: return "com.torneto.flyinphone";
		case 18: return "com.torneto.crackscreen";
		case 19: return "com.torneto.addghost";
		case 22: return "com.torneto.electricthunderscreen";
		case 23: return "com.torneto.scarefamily";
		case 26: return "com.torneto.ufoinphoto";
		case 200: return "com.just4funmobile.bunnyinphone";
		case 201: return "com.just4funmobile.catwalksinphone";
		case 202: return "com.torneto.fishinphone";
		case 203: return "com.just4funmobile.crocodileinphone";
		}
		
		// Unlisted ids give the four-letter string "null", not a null reference.
		return "null";
	}

	public static final String getAlternatePackage(int appId) //to test both primary and substitute packages
	{
		// Several ids return the same package as getPrimaryPackage, so the second install check
		// repeats the first.
		switch (appId)
		{
		case 0: return "com.sam.mouseonscreen";
		case 1: return "com.torneto.snakeonscreen";
		case 3: return "com.torneto.earthworminphone";
		case 4: return "com.sam.spiderinphone";
		case 5: return "com.sam.megazoomcamera";
		case 6: return "com.sam.firephonescreen";
		case 7: return "com.jut4fun.geckoinphone";
		case 8: return "com.sam.virtualcola";
		case 9: return "com.sam.simplevoicechanger";
		case 10: return "com.sam.buginphone";
		case 11: return "com.sam.lizardinphone";
		case 12: return "com.torneto.butterflyinphone";
		case 13: return "com.torneto.earthworminphone";
		case 14: return "com.torneto.frogwalkingonscreen";
		case 15: return "com.torneto.ladybuginphone";
		case 16: return "com.torneto.snailinphone";
		case 17: return "com.sam.flyinphone";
		case 18: return "com.sam.crackscreen";
		case 19: return "com.sam.addghost";
		case 22: return "com.sam.electricthunderscreen";
		case 23: return "com.torneto.scarefamily";
		case 26: return "com.sam.ufoinphoto";
		case 200: return "com.just4funmobile.bunnyinphone";
		case 201: return "com.just4funmobile.catwalksinphone";
		case 202: return "com.torneto.fishinphone";
		case 203: return "com.just4funmobile.crocodileinphone";
		}
		
		return "null";
	}
}
