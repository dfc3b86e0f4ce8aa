/*
 * Checks GoudPlay's sign-in state and achievements against the PlayGames client, whose sign-in and
 * unlocked ids live in the play_games shared preferences. The states read here are out, asking, in
 * and none. signIn settles only once the main looper is drained, and because the preferences
 * outlive a new start, a signed-in player is still in after starting again.
 */
package games.goud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;

import games.goud.play.GoudPlay;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PlayTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	// What the Play Games stand-in keeps for this install.
	private final SharedPreferences games = app.getSharedPreferences("play_games", 0);

	@Test
	public void freshInstallIsOutUntilSignedIn()
	{
		GoudPlay play = GameStart.start(null).plugin("GoudPlay");
		assertEquals("out", play.state());

		play.signIn();
		assertEquals("asking", play.state());
		ShadowLooper.idleMainLooper();
		assertEquals("in", play.state());

		play = GameStart.start(null).plugin("GoudPlay");
		assertEquals("in", play.state());
	}

	@Test
	public void withoutAppIdPlayGamesStaysOff()
	{
		// Without APP_ID in the manifest, PlayGamesSdk.initialize throws, and signIn is expected
		// to leave the state at none rather than asking.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
			.applicationInfo.metaData.remove("com.google.android.gms.games.APP_ID");
		GoudPlay play = GameStart.start(null).plugin("GoudPlay");

		play.signIn();
		ShadowLooper.idleMainLooper();
		assertEquals("none", play.state());
	}

	@Test
	public void achievementsWhenSignedIn()
	{
		GameStart game = GameStart.start(null);
		GoudPlay play = game.plugin("GoudPlay");
		play.signIn();
		ShadowLooper.idleMainLooper();

		play.unlock("first_win");
		play.show();
		ShadowLooper.idleMainLooper();

		// The unlock is stored in play_games' unlocked set, and show starts the achievements
		// intent for a result with code 7402.
		assertEquals(Set.of("first_win"), games.getStringSet("unlocked", null));
		ShadowActivity.IntentForResult shown = shadowOf(game.activity).getNextStartedActivityForResult();
		assertEquals(7402, shown.requestCode);
		assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", shown.intent.getAction());
	}

	@Test
	public void achievementsNeedSignInAndAnId()
	{
		GameStart game = GameStart.start(null);
		GoudPlay play = game.plugin("GoudPlay");
		// Before sign-in, neither unlock nor show reaches the client. After sign-in, null and
		// empty ids are expected to be dropped, so the unlocked set stays absent.
		play.unlock("first_win");
		play.show();
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(game.activity).getNextStartedActivityForResult());

		play.signIn();
		ShadowLooper.idleMainLooper();
		play.unlock(null);
		play.unlock("");
		assertNull(games.getStringSet("unlocked", null));
	}
}
