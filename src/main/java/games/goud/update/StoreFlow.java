/*
 * Drives a flexible in-app update through the Play Core AppUpdateManager and reports it through
 * the state, number and percent fields that GoudStore reads. ask and offer each fetch fresh update
 * info. The listener registered in the constructor passes download progress to hear, which maps it
 * onto "coming", "ready", "putting", "no" or "wrong". put completes the update only once the state
 * is "ready".
 */
package games.goud.update;

import android.app.Activity;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

// Kept apart from GoudStore so that a missing Play Core library surfaces as
// a LinkageError that GoudStore can catch.
final class StoreFlow
{
	/**
	 * Volatile because task and install listeners write these fields while Godot's thread reads
	 * them.
	 */
	volatile String state;
	volatile int number;
	volatile int percent;

	private final AppUpdateManager manager;

	StoreFlow(Activity activity)
	{
		state = "asking";
		manager = AppUpdateManagerFactory.create(activity.getApplicationContext());
		manager.registerListener(new InstallStateUpdatedListener()
		{
			@Override
			public void onStateUpdate(InstallState told)
			{
				hear(told.installStatus(), told.bytesDownloaded(), told.totalBytesToDownload());
			}
		});
	}

	void ask()
	{
		state = "asking";

		manager.getAppUpdateInfo().addOnCompleteListener(t -> {
			if (!t.isSuccessful())
			{
				state = "none";
				return;
			}

			AppUpdateInfo info = t.getResult();

			// Stored before the branch, so number is set whether an update is already in progress
			// or only available.
			number = info.availableVersionCode();

			// An update the store is already downloading or holding.
			int now = info.installStatus();
			if (now == InstallStatus.DOWNLOADED || now == InstallStatus.DOWNLOADING || now == InstallStatus.PENDING)
			{
				hear(now, info.bytesDownloaded(), info.totalBytesToDownload());
				return;
			}

			// Only a flexible update counts as "there"; an update that allows only the immediate
			// type reads "nothing".
			state = info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
					&& info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)
					? "there"
					: "nothing";
		});
	}

	void offer(Activity activity)
	{
		state = "offered";

		manager.getAppUpdateInfo().addOnCompleteListener(t -> {
			if (!t.isSuccessful())
			{
				state = "wrong";
				return;
			}

			AppUpdateInfo info = t.getResult();

			if (info.installStatus() == InstallStatus.DOWNLOADED)
			{
				// Already downloaded: it waits for put().
				state = "ready";
				return;
			}

			if (info.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE ||
					!info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE))
			{
				state = "nothing";
				return;
			}

			manager.startUpdateFlow(info, activity, AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build())
					.addOnCompleteListener(done -> {
						// A user cancel gives RESULT_CANCELED and so "no"; a failed task or any
						// other result code gives "wrong".
						if (!done.isSuccessful() || done.getResult() != Activity.RESULT_OK)
						{
							state = done.isSuccessful() && done.getResult() == Activity.RESULT_CANCELED
									? "no"
									: "wrong";
							return;
						}

						// Accepted: the listener takes it from here, unless it
						// has already moved the state on.
						if ("offered".equals(state)) state = "coming";
					});
		});
	}

	void put()
	{
		if (!"ready".equals(state)) return;

		state = "putting";

		// Only failure is handled here. Progress arrives through the listener, which moves the
		// state to "putting" on INSTALLING.
		manager.completeUpdate().addOnFailureListener(gone -> state = "wrong");
	}

	private void hear(int now, long got, long all)
	{
		// Statuses not listed here leave state and percent unchanged.
		switch (now)
		{
			case InstallStatus.DOWNLOADED:
			{
				percent = 100;
				state = "ready";
				break;
			}

			case InstallStatus.DOWNLOADING:
			case InstallStatus.PENDING:
			{
				// Example: 512 of 2048 bytes gives 512 * 100 / 2048 = 25. A total of 0 or less
				// shows 0, and the clamp keeps odd byte counts within 0 to 100.
				percent = all > 0 ? (int) Math.max(0, Math.min(100, got * 100 / all)) : 0;
				state = "coming";
				break;
			}

			case InstallStatus.INSTALLING:
			{
				state = "putting";
				break;
			}

			case InstallStatus.CANCELED:
			{
				state = "no";
				break;
			}

			case InstallStatus.FAILED:
			{
				state = "wrong";
				break;
			}
		}
	}
}
