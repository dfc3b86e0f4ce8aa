/*
 * Runs the whole launch once and prints what the game's scripts would see, with no assertions. The
 * Play Store holds an invite referrer for sara, and the game opens on an invite link. The test
 * then lists the plugins Godot loaded, signs in to Play Games, asks GoudSignIn for a token and
 * asks GoudStore for an update. Finally it reads GoudUpdate's state and prints the files the
 * plugins wrote. Each call that answers later is followed by draining the main looper, so the
 * printed state is the settled one.
 */
package games.goud;

import games.goud.invite.GoudInvite;
import games.goud.play.GoudPlay;
import games.goud.signin.GoudSignIn;
import games.goud.stubs.PlayStoreReferrer;
import games.goud.update.GoudStore;
import games.goud.update.GoudUpdate;

import java.io.IOException;

import org.godotengine.godot.plugin.GodotPluginRegistry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

// The start: the game opened by an invite link on a device whose Play Store holds an invite
// referrer, then the calls that the game's scripts make, printed. Run: mvn test -Dtest=Start
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void start() throws IOException
	{
		PlayStoreReferrer.install(RuntimeEnvironment.getApplication(), "utm_source=goud-invite&utm_content=sara");
		GameStart game = GameStart.start("hokm://i/ali?from=sara");

		GodotPluginRegistry.getPluginRegistry().getAllPlugins()
			.forEach(plugin -> System.out.println("loaded " + plugin.getPluginName()));

		GoudInvite invite = game.plugin("GoudInvite");
		GoudPlay play = game.plugin("GoudPlay");
		GoudSignIn signIn = game.plugin("GoudSignIn");
		GoudStore store = game.plugin("GoudStore");
		GoudUpdate update = game.plugin("GoudUpdate");

		System.out.println("GoudInvite.notificationsAllowed() = " + invite.notificationsAllowed());
		System.out.println("GoudPlay.state() = " + play.state());
		play.signIn();
		ShadowLooper.idleMainLooper();
		System.out.println("GoudPlay.signIn(), state() = " + play.state());

		signIn.ask("hokm-server.apps.example.com", "n-667");
		ShadowLooper.idleMainLooper();
		System.out.println("GoudSignIn.ask(), state() = " + signIn.state());
		System.out.println("GoudSignIn.take() = " + signIn.take());

		store.ask();
		ShadowLooper.idleMainLooper();
		// No update is set on the FakeAppUpdateManager here, so this prints the state for nothing
		// found.
		System.out.println("GoudStore.ask(), state() = " + store.state());

		System.out.println("GoudUpdate.state() = " + update.state() + ", sdk() = " + update.sdk());

		for (String name : new String[] {"invite.txt", "referrer.txt", "push.txt"})
			System.out.println(name + ": " + game.file(name));
	}
}
