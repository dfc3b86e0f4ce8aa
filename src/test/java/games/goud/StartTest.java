/*
 * Checks that Godot's onCreate, through GameStart, loaded all five plugins from the manifest under
 * their own names, each attached to the activity GameStart made. getActivity is not public on
 * GodotPlugin, so it is called through ReflectionHelpers.
 */
package games.goud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.godotengine.godot.plugin.GodotPlugin;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void godotLoadsTheFivePluginsFromTheManifest()
	{
		GameStart game = GameStart.start(null);

		for (String name : new String[] {"GoudInvite", "GoudPlay", "GoudSignIn", "GoudStore", "GoudUpdate"})
		{
			GodotPlugin plugin = game.plugin(name);
			assertEquals(name, plugin.getPluginName());
			assertSame(game.activity, ReflectionHelpers.callInstanceMethod(GodotPlugin.class, plugin, "getActivity"));
		}
	}
}
