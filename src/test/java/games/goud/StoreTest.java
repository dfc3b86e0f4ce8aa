/*
 * Checks GoudStore's flexible update flow against the FakeAppUpdateManager that
 * AppUpdateManagerFactory hands out for the Application. ask moves the state to asking, then to
 * nothing or there. After an offer, the test drives the fake's download and the user's choices to
 * reach coming, ready, putting or no. settled drains the main looper before reading the state. The
 * fake is kept per Application, so calling start again keeps its download, and the new plugin's
 * ask can find an update already coming or ready.
 */
package games.goud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;

import games.goud.update.GoudStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StoreTest
{
	private GoudStore store;
	private FakeAppUpdateManager playStore;

	private void start()
	{
		GameStart game = GameStart.start(null);
		store = game.plugin("GoudStore");
		playStore = (FakeAppUpdateManager) AppUpdateManagerFactory.create(game.activity);
	}

	@Test
	public void askFindsAnUpdateOrNothing()
	{
		start();
		store.ask();
		assertEquals("asking", store.state());
		assertEquals("nothing", settled());

		playStore.setUpdateAvailable(668, AppUpdateType.FLEXIBLE);
		store.ask();
		assertEquals("there", settled());
		// number reports the available version code that was set on the fake.
		assertEquals(668, store.number());
	}

	@Test
	public void offerComesThenIsPut()
	{
		start();
		offered();
		assertEquals("coming", store.state());

		download(100);
		assertEquals("coming", settled());
		// download(100) reports 100 of 400 bytes, so the percent is 25.
		assertEquals(25, store.percent());

		playStore.downloadCompletes();
		assertEquals("ready", settled());
		store.put();
		assertEquals("putting", settled());
		assertTrue(playStore.isInstallSplashScreenVisible());
	}

	@Test
	public void askSeesAnUpdateAlreadyComingOrReady()
	{
		start();
		offered();
		download(300);

		start();
		store.ask();
		assertEquals("coming", settled());
		// The download left at 300 of 400 bytes is read by the new plugin's ask: 75 percent.
		assertEquals(75, store.percent());

		playStore.downloadCompletes();
		start();
		store.ask();
		assertEquals("ready", settled());
	}

	@Test
	public void offerDeclinedOrNothingToUpdate()
	{
		start();
		store.ask();
		settled();
		store.offer();
		assertEquals("nothing", settled());

		offered();
		playStore.userCancelsDownload();
		assertEquals("no", settled());
		// put after the user cancelled is expected to leave the state at no.
		store.put();
		assertEquals("no", settled());
	}

	// An update there, offered and accepted.
	private void offered()
	{
		playStore.setUpdateAvailable(668, AppUpdateType.FLEXIBLE);
		store.ask();
		settled();
		store.offer();
		settled();
		playStore.userAcceptsUpdate();
	}

	private void download(long bytes)
	{
		playStore.downloadStarts();
		playStore.setTotalBytesToDownload(400);
		playStore.setBytesDownloaded(bytes);
	}

	private String settled()
	{
		ShadowLooper.idleMainLooper();
		return store.state();
	}
}
