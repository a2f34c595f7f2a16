package com.torneto.scarefamily.promo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Opens store listings. One launcher serves the promos and the rate prompt alike.
 */
public final class PromoLauncher
{
	static PromoLauncher instance;
	
	public static PromoLauncher create (Context context)
	{
		instance = new PromoLauncher();
		return instance;
	}
	
	public static PromoLauncher getInstance (Context context)
	{
		if (instance == null)
			create(context);
		return instance;
	}
	
	/**
	 * Opens the store listing of primaryPackage.
	 */
	public void launch (Activity activity, String primaryPackage, String alternatePackage)
	{
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + primaryPackage)));
	}
	
	public static boolean isInstalled (String packageName, Context context)
	{
		try
		{
			// getPackageInfo throws NameNotFoundException for an absent package, so reaching the
			// next line means the package is installed.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}
}
