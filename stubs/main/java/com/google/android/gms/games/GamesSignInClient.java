// Stand-in for the Play Games v2 client (play-services-games-v2 is not served): the player's sign-in,
// kept per install; a fresh install is not signed in.
package com.google.android.gms.games;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GamesSignInClient
{
	private final SharedPreferences kept;

	GamesSignInClient(Context context)
	{
		kept = kept(context);
	}

	static SharedPreferences kept(Context context)
	{
		return context.getSharedPreferences("play_games", Context.MODE_PRIVATE);
	}

	public Task<AuthenticationResult> isAuthenticated()
	{
		return Tasks.forResult(new AuthenticationResult(kept.getBoolean("signed_in", false)));
	}

	/**
	 * Always succeeds at once, with no screen, unlike Play Games, whose sign-in can fail.
	 */
	public Task<AuthenticationResult> signIn()
	{
		kept.edit().putBoolean("signed_in", true).apply();
		return isAuthenticated();
	}
}
