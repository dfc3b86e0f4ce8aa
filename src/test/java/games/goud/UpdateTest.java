/*
 * Checks GoudUpdate, which installs an APK through Android's PackageInstaller. stage copies a file
 * into an installer session on a worker thread and keeps the session id under id in the
 * goud_update preferences. install hands that session to the installer, and
 * ShadowInstallerSession's answers then move the state to none, ask or wrong. Staging runs off the
 * main thread, so settled polls the state instead of draining the looper.
 */
package games.goud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Build;

import games.goud.stubs.ShadowInstallerSession;
import games.goud.update.GoudUpdate;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final PackageInstaller installer = app.getPackageManager().getPackageInstaller();
	private final SharedPreferences kept = app.getSharedPreferences("goud_update", 0);

	@Test
	public void installFacts()
	{
		GoudUpdate update = GameStart.start(null).plugin("GoudUpdate");
		ShadowPackageManager device = shadowOf(app.getPackageManager());

		assertEquals("", update.installedBy());
		assertFalse(update.fromTheSite());
		assertTrue(update.madeForTheSite());
		// Being installed by the system package installer counts as from the site; the Play Store,
		// set below, does not.
		device.setInstallSourceInfo(app.getPackageName(), "com.android.packageinstaller", "com.android.packageinstaller");
		assertEquals("com.android.packageinstaller", update.installedBy());
		assertTrue(update.fromTheSite());
		assertEquals(Build.MANUFACTURER, update.maker());
		assertEquals(35, update.sdk());
		assertFalse(update.quiet());

		// quiet is expected to be true only while the app may request installs and goud_update
		// holds no ask flag.
		device.setCanRequestPackageInstalls(true);
		assertTrue(update.quiet());
		kept.edit().putBoolean("ask", true).commit();
		assertFalse(update.quiet());

		device.setInstallSourceInfo(app.getPackageName(), "com.android.vending", "com.android.vending");
		assertEquals("com.android.vending", update.installedBy());
		assertFalse(update.fromTheSite());
	}

	@Test
	public void stageCopiesTheApkOnItsWorkerAndKeepsALiveSameSum() throws Exception
	{
		GoudUpdate update = GameStart.start(null).plugin("GoudUpdate");
		String apk = apk();

		update.stage(apk, "sum-668");
		assertEquals("staging", update.state());
		assertEquals("staged", settled(update));
		int id = kept.getInt("id", -1);
		assertEquals(id, installer.getMySessions().get(0).getSessionId());

		// The same sum again, while its session is alive, is expected to reuse that session: the
		// state is staged at once and the id is unchanged.
		update.stage(apk, "sum-668");
		assertEquals("staged", update.state());
		assertEquals(id, kept.getInt("id", -1));

		// A new sum replaces the session, so there is still one session, under a new id.
		update.stage(apk, "sum-669");
		assertEquals("staged", settled(update));
		assertEquals(1, installer.getMySessions().size());
		assertTrue(id != kept.getInt("id", -1));
	}

	@Test
	public void stagingAMissingFileGoesWrong() throws Exception
	{
		GoudUpdate update = GameStart.start(null).plugin("GoudUpdate");
		// The path names a file that does not exist, and the worker's failure shows as a state
		// that starts with wrong:stage:.
		update.stage(new File(app.getCacheDir(), "gone.apk").getPath(), "sum-668");
		String state = settled(update);
		assertTrue(state, state.startsWith("wrong:stage:"));
	}

	@Test
	public void installHandsTheStagingAndSuccessClearsIt() throws Exception
	{
		GoudUpdate update = staged();

		assertTrue(update.install());
		assertEquals("handed", update.state());
		// STATUS_SUCCESS, delivered through the looper, is expected to clear the state and every
		// kept key.
		ShadowInstallerSession.answer(PackageInstaller.STATUS_SUCCESS, "INSTALL_SUCCEEDED", null);
		ShadowLooper.idleMainLooper();
		assertEquals("none", update.state());
		assertTrue(kept.getAll().isEmpty());
	}

	@Test
	public void installerAsksTheUserOrFails() throws Exception
	{
		GoudUpdate update = staged();
		update.install();

		Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
		// A pending user action is expected to start the installer's confirm intent from the
		// application and set the state to ask.
		ShadowInstallerSession.answer(PackageInstaller.STATUS_PENDING_USER_ACTION, null, confirm);
		ShadowLooper.idleMainLooper();
		assertEquals("ask", update.state());
		assertEquals(confirm.getAction(), shadowOf(app).getNextStartedActivity().getAction());

		ShadowInstallerSession.answer(PackageInstaller.STATUS_FAILURE_ABORTED, "user said no", null);
		ShadowLooper.idleMainLooper();
		// The state reads wrong:, the status (3 for STATUS_FAILURE_ABORTED), a colon, then the
		// message. heard clears it, and with no staging left install returns false.
		assertEquals("wrong:3:user said no", update.state());
		update.heard();
		assertEquals("none", update.state());
		assertFalse(update.install());
	}

	@Test
	public void installNeedsALiveStaging() throws Exception
	{
		GoudUpdate update = GameStart.start(null).plugin("GoudUpdate");
		assertFalse(update.install());

		update.stage(apk(), "sum-668");
		settled(update);
		// When the kept session is abandoned outside the plugin, install is expected to refuse and
		// reset the state to none.
		installer.abandonSession(kept.getInt("id", -1));
		assertFalse(update.install());
		assertEquals("none", update.state());
	}

	@Test
	public void startForgetsAStagingOfAnotherVersion() throws Exception
	{
		staged();
		assertEquals("staged", ((GoudUpdate) GameStart.start(null).plugin("GoudUpdate")).state());

		// A different value under from makes the next start drop the staging and abandon its
		// session.
		kept.edit().putLong("from", 666).commit();
		GoudUpdate update = GameStart.start(null).plugin("GoudUpdate");
		assertEquals("none", update.state());
		assertTrue(installer.getMySessions().isEmpty());
	}

	private GoudUpdate staged() throws Exception
	{
		GoudUpdate update = GameStart.start(null).plugin("GoudUpdate");
		update.stage(apk(), "sum-668");
		settled(update);
		return update;
	}

	private String apk() throws Exception
	{
		File apk = new File(app.getCacheDir(), "hokm.apk");
		Files.write(apk.toPath(), new byte[] {1, 2, 3});
		return apk.getPath();
	}

	// The state once the worker thread is done.
	private static String settled(GoudUpdate update) throws InterruptedException
	{
		// Polls at most 100 times, 50 ms apart, so for about five seconds, then returns whatever
		// state holds at that point.
		for (int wait = 0; wait < 100 && "staging".equals(update.state()); wait++)
			Thread.sleep(50);
		return update.state();
	}
}
