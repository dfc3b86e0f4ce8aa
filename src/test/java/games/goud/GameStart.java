/*
 * Starts the game's Godot side under Robolectric and gives tests its activity, the files its
 * plugins write and the plugins themselves. open builds an activity from a launch intent, MAIN or
 * VIEW on the link, makes it the GodotHost, and lets Godot's onCreate fill the plugin registry. It
 * then gives every plugin onMainCreate and onMainResume before draining the main looper. start
 * clears FirebaseApp's static instances first, while open clears only the registry, so a later
 * open in the same test keeps the FirebaseApp that an earlier start made.
 */
package games.goud;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.godotengine.godot.Godot;
import org.godotengine.godot.GodotHost;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.GodotPluginRegistry;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

// Godot's part of the game's start, as its Android build does it: the activity with its launch
// intent, Godot and its host, whose onCreate loads the plugins named in the manifest, then each
// plugin's onMainCreate and onMainResume.
public final class GameStart implements GodotHost
{
	public final Activity activity;
	private final Godot godot;

	private GameStart(Activity activity)
	{
		this.activity = activity;
		godot = new Godot(activity);
	}

	@Override
	public Activity getActivity()
	{
		return activity;
	}

	@Override
	public Godot getGodot()
	{
		return godot;
	}

	// Starts the game in a new process, opened by the link when there is one.
	public static GameStart start(String link)
	{
		// FirebaseApp is kept statically, across Robolectric's tests.
		FirebaseApp.clearInstancesForTest();
		return open(link);
	}

	// Opens the game again in this process.
	public static GameStart open(String link)
	{
		// So is Godot's registry, which would hand out the plugins of an earlier Godot.
		ReflectionHelpers.setStaticField(GodotPluginRegistry.class, "instance", null);

		Intent launch = link == null
			? new Intent(Intent.ACTION_MAIN)
			: new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		GameStart game = new GameStart(Robolectric.buildActivity(Activity.class, launch).setup().get());

		game.godot.onCreate(game);
		for (GodotPlugin plugin : GodotPluginRegistry.getPluginRegistry().getAllPlugins())
		{
			plugin.onMainCreate(game.activity);
			plugin.onMainResume();
		}
		// Runs what the plugins posted to the main thread while being created and resumed, so
		// their files are already written when open returns.
		ShadowLooper.idleMainLooper();

		return game;
	}

	// What the plugins left in the file of the app's files directory, or null.
	public String file(String name) throws IOException
	{
		Path file = activity.getFilesDir().toPath().resolve(name);
		return Files.exists(file) ? Files.readString(file) : null;
	}

	@SuppressWarnings("unchecked")
	public <T extends GodotPlugin> T plugin(String name)
	{
		// The cast is unchecked, so a T that does not match the plugin fails only where the caller
		// assigns the result.
		return (T) GodotPluginRegistry.getPluginRegistry().getPlugin(name);
	}
}
