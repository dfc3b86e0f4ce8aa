// Stand-in for the device's package installer answering a commit (Robolectric only; Robolectric's
// installs at once and answers with no status): commit keeps the session's status receiver, and a
// test's call answers it as the system does, with the status, its message and, for a pending user
// action, the intent of the system's confirm screen.
package games.goud.stubs;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowPackageInstaller;

/**
 * Keeps only the latest commit's receiver, from any session, in one static field, whereas the
 * device answers each committed session's own receiver.
 */
@Implements(PackageInstaller.Session.class)
public class ShadowInstallerSession extends ShadowPackageInstaller.ShadowSession
{
	private static IntentSender committed;

	@Implementation
	@Override
	protected void commit(IntentSender statusReceiver)
	{
		committed = statusReceiver;
	}

	public static void answer(int status, String message, Intent confirm) throws IntentSender.SendIntentException
	{
		Intent said = new Intent()
			.putExtra(PackageInstaller.EXTRA_STATUS, status)
			.putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message)
			.putExtra(Intent.EXTRA_INTENT, confirm);
		committed.sendIntent(RuntimeEnvironment.getApplication(), 0, said, null, null);
	}

	@Resetter
	public static void reset()
	{
		committed = null;
	}
}
