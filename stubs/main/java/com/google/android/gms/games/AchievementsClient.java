// Stand-in for the Play Games v2 client (play-services-games-v2 is not served): achievements,
// unlocked ids kept per install under "unlocked".
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;

public final class AchievementsClient
{
	private final SharedPreferences kept;

	AchievementsClient(Context context)
	{
		kept = GamesSignInClient.kept(context);
	}

	/**
	 * The id is only stored in this install's preferences, while the real client reports unlocks
	 * to Play Games.
	 */
	public void unlock(String id)
	{
		var unlocked = new HashSet<>(kept.getStringSet("unlocked", new HashSet<>()));
		unlocked.add(id);
		kept.edit().putStringSet("unlocked", unlocked).apply();
	}

	// The achievements screen of the Play Games app.
	public Task<Intent> getAchievementsIntent()
	{
		return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS")
			.setPackage("com.google.android.play.games"));
	}
}
