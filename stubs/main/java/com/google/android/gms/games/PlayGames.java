// Stand-in for the Play Games v2 client (play-services-games-v2 is not served): the clients' entry.
package com.google.android.gms.games;

import android.app.Activity;

public final class PlayGames
{
	private PlayGames() { }

	public static GamesSignInClient getGamesSignInClient(Activity activity)
	{
		return new GamesSignInClient(activity);
	}

	public static AchievementsClient getAchievementsClient(Activity activity)
	{
		return new AchievementsClient(activity);
	}
}
