// Stand-in for the Play Games v2 client (play-services-games-v2 is not served): the SDK's start.
package com.google.android.gms.games;

import android.content.Context;
import android.content.pm.PackageManager;

public final class PlayGamesSdk
{
	static final String APP_ID = "com.google.android.gms.games.APP_ID";

	private PlayGamesSdk() { }

	// The SDK needs the game's APP_ID in the manifest.
	public static void initialize(Context context)
	{
		try
		{
			var meta = context.getPackageManager().getApplicationInfo(
				context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			if (meta == null || !meta.containsKey(APP_ID))
				throw new IllegalStateException("no " + APP_ID + " in the manifest");
		}
		catch (PackageManager.NameNotFoundException missing)
		{
			throw new IllegalStateException(missing);
		}
	}
}
