package com.torneto.scarefamily.promo;

/**
 * Promo entry; viewId and installed are rewritten by every showPromos call.
 */
public final class PromoApp
{
	int appId;
	int viewId;
	boolean installed;
	
	public PromoApp (int appId)
	{
		this.appId = appId;
	}
}
