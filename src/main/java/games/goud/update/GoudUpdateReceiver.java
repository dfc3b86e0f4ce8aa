/*
 * Takes the installer's result for the session committed by GoudUpdate.install and records it in
 * the shared preferences that GoudUpdate.state reads. A demand for confirmation sets ASK and opens
 * the system's screen. Success clears everything. Any other status drops STAGED and HANDED and
 * stores the status in WRONG.
 */
package games.goud.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Build;

public class GoudUpdateReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (!GoudUpdate.SAID.equals(intent.getAction())) return;

		SharedPreferences note = GoudUpdate.kept(context);

		// A missing status is read as a failure, so it ends in WRONG instead of being ignored.
		int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
				PackageInstaller.STATUS_FAILURE);

		if (status == PackageInstaller.STATUS_PENDING_USER_ACTION)
		{
			// The system wants the user to confirm: remember that and show
			// its screen.
			note.edit().putBoolean(GoudUpdate.ASK, true).apply();

			Intent confirm = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
					? intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
					: intent.getParcelableExtra(Intent.EXTRA_INTENT);

			if (confirm == null) return;

			// Started from a receiver, so it needs a new task.
			try { context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
			catch (RuntimeException cant) { }

			return;
		}

		if (status == PackageInstaller.STATUS_SUCCESS)
		{
			// Installed: nothing left to track.
			note.edit().clear().apply();

			return;
		}

		String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);

		// Clearing STAGED means install will not retry this session; a new stage is needed.
		note.edit()
				.remove(GoudUpdate.HANDED)
				.remove(GoudUpdate.STAGED)
				.putString(GoudUpdate.WRONG, status + ":" + (message == null ? "" : message))
				.apply();
	}
}
