package games.goud;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.FirebaseApp;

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

	// Starts the game, opened by the link when there is one.
	public static GameStart start(String link)
	{
		// The registry and FirebaseApp are kept statically, across Robolectric's tests.
		ReflectionHelpers.setStaticField(GodotPluginRegistry.class, "instance", null);
		FirebaseApp.clearInstancesForTest();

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
		ShadowLooper.idleMainLooper();

		return game;
	}

	@SuppressWarnings("unchecked")
	public <T extends GodotPlugin> T plugin(String name)
	{
		return (T) GodotPluginRegistry.getPluginRegistry().getPlugin(name);
	}
}
