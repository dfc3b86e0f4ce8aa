/*
 * Checks, through GameStart, what the GoudInvite plugin records: invite and friend links, the Play
 * Store install referrer, the push token and the notification permission flow. Results are read
 * back from files in the app's files directory and from the goud_invite shared preferences, so a
 * check deletes a file before the step whose writing it wants to see. A link reaches the plugin
 * either as start's launch intent or, through resume, as a new intent followed by onMainResume.
 */
package games.goud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.google.firebase.FirebaseApp;

import games.goud.invite.GoudInvite;
import games.goud.stubs.PlayStoreReferrer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class InviteTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void inviteLinkLeavesTheNameAndTag() throws IOException
	{
		assertEquals("ali:sara", GameStart.start("hokm://i/ali?from=sara").file("invite.txt"));
	}

	@Test
	public void friendLinksRepeatsAndLinksWithoutName() throws IOException
	{
		GameStart game = GameStart.start("hokm://f/reza");
		GoudInvite invite = game.plugin("GoudInvite");
		assertEquals("reza", game.file("friend.txt"));
		assertNull(game.file("invite.txt"));

		// The same link again, on resume: handled once.
		new File(game.activity.getFilesDir(), "friend.txt").delete();
		invite.onMainResume();
		assertNull(game.file("friend.txt"));

		// An https link with the same /f/ path is expected to be read like the hokm scheme.
		resume(game, "https://example.com/f/mina");
		assertEquals("mina", game.file("friend.txt"));

		// An empty from parameter leaves just the name, with no colon.
		resume(game, "hokm://i/ali?from=");
		assertEquals("ali", game.file("invite.txt"));

		new File(game.activity.getFilesDir(), "invite.txt").delete();
		resume(game, "hokm://i/");
		assertNull(game.file("invite.txt"));
	}

	@Test
	public void installReferrerNamingAnInviteIsKeptAndAskedOnce() throws IOException
	{
		// Registered before start, because the plugin asks for the referrer while it starts.
		PlayStoreReferrer.install(app, "utm_source=goud-invite&utm_content=sara");
		GameStart game = GameStart.start(null);
		assertEquals("utm_source=goud-invite&utm_content=sara", game.file("referrer.txt"));

		// With the file gone, a second start writes no new file: the ask is made once per install
		// and is marked by referrer_asked in shared preferences.
		new File(game.activity.getFilesDir(), "referrer.txt").delete();
		assertNull(GameStart.start(null).file("referrer.txt"));
	}

	@Test
	public void anotherReferrerIsNotKeptButAsked() throws IOException
	{
		PlayStoreReferrer.install(app, "utm_source=google-play");
		// A referrer whose utm_source is not goud-invite is not written, yet the ask is still
		// marked as made.
		assertNull(GameStart.start(null).file("referrer.txt"));
		assertTrue(app.getSharedPreferences("goud_invite", 0).getBoolean("referrer_asked", false));
	}

	@Test
	public void withoutPlayStoreTheReferrerIsAskedToo() throws IOException
	{
		// No PlayStoreReferrer is installed here, and the ask is still marked as made.
		assertNull(GameStart.start(null).file("referrer.txt"));
		assertTrue(app.getSharedPreferences("goud_invite", 0).getBoolean("referrer_asked", false));
	}

	@Test
	public void pushTokenReplacesAnOldError() throws IOException
	{
		// An error left in the files directory before start; getting a token at start is expected
		// to remove it.
		Files.writeString(new File(app.getFilesDir(), "push-error.txt").toPath(), "token: offline");
		GameStart game = GameStart.start(null);

		// The token ends with a colon and the default FirebaseApp's sender id, as
		// FirebaseMessaging.getToken builds it.
		assertTrue(game.file("push.txt").endsWith(":667000000001"));
		assertNull(game.file("push-error.txt"));

		// Opened again in the same process, the started FirebaseApp is reused.
		new File(game.activity.getFilesDir(), "push.txt").delete();
		// open, unlike start, keeps FirebaseApp's static instances, so this checks that the plugin
		// works with an app that is already initialized.
		game = GameStart.open(null);
		assertFalse(FirebaseApp.getApps(app).isEmpty());
		assertTrue(game.file("push.txt").endsWith(":667000000001"));
		assertNull(game.file("push-error.txt"));
	}

	@Test
	public void pushWithoutFirebaseSettings() throws IOException
	{
		// Removing goud.firebase.key from the manifest metadata before start is expected to leave
		// the plugin without Firebase.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
			.applicationInfo.metaData.remove("goud.firebase.key");
		GameStart game = GameStart.start(null);

		assertEquals("no firebase in this build", game.file("push-error.txt"));
		assertNull(game.file("push.txt"));
	}

	@Test
	public void notificationsAskedOnceThenTheirSettings()
	{
		GameStart game = GameStart.start(null);
		GoudInvite invite = game.plugin("GoudInvite");
		shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
		assertFalse(invite.notificationsAllowed());

		// With notifications off and never asked, the first ask is a runtime permission request
		// with code 7401, and the second opens the app's notification settings.
		invite.askNotifications();
		ShadowActivity.PermissionsRequest asked = shadowOf(game.activity).getLastRequestedPermission();
		assertEquals(7401, asked.requestCode);
		assertArrayEquals(new String[] {"android.permission.POST_NOTIFICATIONS"}, asked.requestedPermissions);

		invite.askNotifications();
		Intent settings = shadowOf(game.activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
		assertEquals("com.goudgames.hokm", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
	}

	@Test
	public void notificationsAskedAgainOnlyWithRationaleAndNeverWhenAllowed()
	{
		GameStart game = GameStart.start(null);
		GoudInvite invite = game.plugin("GoudInvite");
		invite.askNotifications();
		// Notifications are enabled until the test turns them off, so this ask requests nothing.
		assertNull(shadowOf(game.activity).getLastRequestedPermission());

		shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
		invite.askNotifications();
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
			"android.permission.POST_NOTIFICATIONS", true);
		invite.askNotifications();
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
			shadowOf(game.activity).getNextStartedActivity().getAction());
	}

	private static void resume(GameStart game, String link)
	{
		// Replaces the activity's intent as a new link would, then resumes only GoudInvite, so no
		// other plugin sees this resume.
		game.activity.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		((GoudInvite) game.plugin("GoudInvite")).onMainResume();
		ShadowLooper.idleMainLooper();
	}
}
