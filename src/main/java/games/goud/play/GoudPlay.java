/*
 * Bridges Play Games sign-in and achievements to Godot through a state string that the caller
 * polls. onMainCreate starts the SDK only when the manifest declares the app id, sets "asking",
 * and lets ask settle on "in" or "out" once the silent check completes. signIn retries
 * interactively only from "in" or "out", while unlock and show act only when the state is "in".
 * Every SDK call is wrapped, so a missing or broken library leaves the plugin inert instead of
 * crashing.
 */
package games.goud.play;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.View;

import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.tasks.Task;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;

public class GoudPlay extends GodotPlugin
{
	private static final String APP_ID = "com.google.android.gms.games.APP_ID";
	private static final int ACHIEVEMENTS_SHOWN = 7402;

	public GoudPlay(Godot godot)
	{
		super(godot);
	}

	@Override
	public String getPluginName()
	{
		return "GoudPlay";
	}

	/**
	 * Volatile because ask's completion listener writes it on the task's thread while Godot reads
	 * it through state(). "none" also acts as the switch that keeps signIn from ever running.
	 */
	private volatile String state = "none";

	// Starts the SDK and checks for an existing sign-in.
	@Override
	public View onMainCreate(Activity activity)
	{
		if (!named(activity)) return null;

		try
		{
			PlayGamesSdk.initialize(activity);
			state = "asking";
			ask(activity, PlayGames.getGamesSignInClient(activity).isAuthenticated());
		}
		catch (RuntimeException | LinkageError stop)
		{
			// Back to "none", so signIn, unlock and show all stay disabled for the rest of the
			// session.
			state = "none";
		}

		return null;
	}

	@UsedByGodot
	public String state()
	{
		return state;
	}

	// Skipped while the SDK is off or a sign-in is already being asked.
	@UsedByGodot
	public void signIn()
	{
		final Activity activity = getActivity();
		if (activity == null || "none".equals(state) || "asking".equals(state)) return;

		activity.runOnUiThread(() -> {
			try
			{
				state = "asking";
				ask(activity, PlayGames.getGamesSignInClient(activity).signIn());
			}
			catch (RuntimeException | LinkageError stop)
			{
				state = "out";
			}
		});
	}

	@UsedByGodot
	public void unlock(String id)
	{
		final Activity activity = getActivity();
		if (activity == null || !"in".equals(state) || id == null || id.isEmpty()) return;

		// The unlock is fired and forgotten; its task is not watched, so a failed unlock is not
		// reported.
		try { PlayGames.getAchievementsClient(activity).unlock(id); }
		catch (RuntimeException | LinkageError stop) { }
	}

	// Opens the achievements screen; nothing is reported back.
	@UsedByGodot
	public void show()
	{
		final Activity activity = getActivity();
		if (activity == null || !"in".equals(state)) return;

		try
		{
			PlayGames.getAchievementsClient(activity).getAchievementsIntent()
				.addOnSuccessListener(intent -> {
					try { activity.startActivityForResult(intent, ACHIEVEMENTS_SHOWN); }
					catch (RuntimeException stop) { }
				});
		}
		catch (RuntimeException | LinkageError stop) { }
	}

	private void ask(Activity activity, Task<AuthenticationResult> task)
	{
		// A failed task and a successful one that reports not authenticated both end at "out",
		// which lets signIn be tried again.
		task.addOnCompleteListener(t ->
			state = t.isSuccessful() && t.getResult().isAuthenticated() ? "in" : "out");
	}

	// Play Games is on only when the manifest carries an APP_ID.
	private static boolean named(Activity activity)
	{
		try
		{
			ApplicationInfo info = activity.getPackageManager().getApplicationInfo(
				activity.getPackageName(), PackageManager.GET_META_DATA);

			return info.metaData != null && info.metaData.containsKey(APP_ID);
		}
		catch (PackageManager.NameNotFoundException stop)
		{
			return false;
		}
	}
}
