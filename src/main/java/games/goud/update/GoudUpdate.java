/*
 * Updates the app outside the store. stage copies a downloaded APK into a PackageInstaller session
 * on a worker thread; install commits that session with a broadcast to GoudUpdateReceiver; state
 * reports progress. All progress lives in private preferences shared with the receiver, so it
 * survives restarts. SUM, ID and FROM identify the staged build, STAGED and HANDED mark the copy
 * and the commit, ASK records that the system wanted confirmation, and WRONG holds the last error.
 * Callers poll state and call heard once they have acted on a result.
 */
package games.goud.update;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;

public class GoudUpdate extends GodotPlugin
{
	/**
	 * Action of the commit callback; the receiver ignores broadcasts that carry any other action.
	 */
	static final String SAID = "games.goud.update.SAID";

	// Keys of the kept preferences.
	static final String ASK = "ask";
	static final String HANDED = "handed";
	static final String STAGED = "staged";
	static final String WRONG = "wrong";
	static final String FROM = "from";
	static final String SUM = "sum";
	static final String ID = "id";
	static final String KEPT = "goud_update";

	public GoudUpdate(Godot godot)
	{
		super(godot);
	}

	/**
	 * True while the worker thread copies the APK. stage and install refuse to start meanwhile,
	 * and state reports "staging".
	 */
	private volatile boolean staging;

	@Override
	public String getPluginName()
	{
		return "GoudUpdate";
	}

	// Forget a staging made by another version of the app.
	@Override
	public View onMainCreate(Activity activity)
	{
		try
		{
			SharedPreferences note = kept(activity);
			long from = note.getLong(FROM, -1);

			// -1 means nothing was staged. Example: a staging recorded with FROM 41 while the app
			// now runs 42 is wiped, preferences and open sessions alike.
			if (from >= 0 && from != number(activity))
			{
				note.edit().clear().apply();
				abandonAll(activity);
			}
		}
		catch (RuntimeException stop)
		{
		}

		return null;
	}

	@UsedByGodot
	public boolean fromTheSite()
	{
		final Activity activity = getActivity();
		if (activity == null) return false;

		try
		{
			PackageManager manager = activity.getPackageManager();
			PackageInfo info = manager.getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);

			boolean asks = info.requestedPermissions != null &&
					Arrays.asList(info.requestedPermissions).contains(Manifest.permission.REQUEST_INSTALL_PACKAGES);
			if (!asks) return false;

			// getInstallSourceInfo exists only from Android 11 (R); older releases fall back to
			// getInstallerPackageName.
			String by = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
					? manager.getInstallSourceInfo(activity.getPackageName()).getInstallingPackageName()
					: manager.getInstallerPackageName(activity.getPackageName());

			// True when the build declares REQUEST_INSTALL_PACKAGES and the installer is anything
			// but com.android.vending, including a null installer.
			return !"com.android.vending".equals(by);
		}
		catch (PackageManager.NameNotFoundException | RuntimeException stop)
		{
			return false;
		}
	}

	// The package that installed this app, or empty.
	@UsedByGodot
	public String installedBy()
	{
		final Activity activity = getActivity();
		if (activity == null) return "";

		try
		{
			PackageManager manager = activity.getPackageManager();
			String by = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
					? manager.getInstallSourceInfo(activity.getPackageName()).getInstallingPackageName()
					: manager.getInstallerPackageName(activity.getPackageName());

			return by == null ? "" : by;
		}
		catch (PackageManager.NameNotFoundException | RuntimeException stop)
		{
			return "";
		}
	}

	// Whether this build declares REQUEST_INSTALL_PACKAGES.
	@UsedByGodot
	public boolean madeForTheSite()
	{
		final Activity activity = getActivity();
		if (activity == null) return false;

		try
		{
			PackageInfo info = activity.getPackageManager()
				.getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);

			return info.requestedPermissions != null &&
				Arrays.asList(info.requestedPermissions).contains(Manifest.permission.REQUEST_INSTALL_PACKAGES);
		}
		catch (PackageManager.NameNotFoundException | RuntimeException stop)
		{
			return false;
		}
	}

	@UsedByGodot
	public String maker()
	{
		return Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
	}

	@UsedByGodot
	public int sdk()
	{
		return Build.VERSION.SDK_INT;
	}

	// Whether a same-site update would install without raising a screen.
	@UsedByGodot
	public boolean quiet()
	{
		final Activity activity = getActivity();
		// Below Android 12 (S) a session cannot waive the prompt, so the answer is false. From
		// Android 12 on, it is quiet only if no confirmation has been demanded yet and the user
		// lets this app install packages.
		if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false;

		try
		{
			return !kept(activity).getBoolean(ASK, false) &&
				activity.getPackageManager().canRequestPackageInstalls();
		}
		catch (RuntimeException stop)
		{
			return false;
		}
	}

	// Copies the APK into an installer session on a worker thread.
	@UsedByGodot
	public void stage(String path, String expect)
	{
		final Activity activity = getActivity();
		if (activity == null || staging) return;

		var note = kept(activity);
		var installer = activity.getPackageManager().getPackageInstaller();

		// Same build, already staged and not yet handed over, with the session
		// still alive: keep it.
		if (expect.equals(note.getString(SUM, "")) && note.getBoolean(STAGED, false) && !note.getBoolean(HANDED, false))
			if (installer.getSessionInfo(note.getInt(ID, -1)) != null) return;

		// Set on the calling thread before the worker starts, so a second stage or an install
		// arriving before the thread runs is turned away.
		staging = true;

		// Clear everything but whether the user was already asked.
		boolean asked = note.getBoolean(ASK, false);

		// Keeping ASK lets quiet go on reporting false after the system once demanded
		// confirmation. Everything tied to the previous staging, FROM included, goes.
		note.edit().clear().putBoolean(ASK, asked).apply();

		Context context = activity.getApplicationContext();
		long number = number(activity);

		new Thread(() -> {
			try
			{
				// A crash between creating a session and finishing one leaves
				// it open, so every start cleans up first.
				abandonAll(context);

				File file = new File(path);
				var params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);

				params.setAppPackageName(context.getPackageName());
				params.setSize(file.length());

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					params.setInstallReason(PackageManager.INSTALL_REASON_USER);

				// Install without a prompt where the system allows it.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
					params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);

				int id = installer.createSession(params);

				try (var session = installer.openSession(id); var from = new FileInputStream(file))
				{
					try (OutputStream to = session.openWrite("hokm.apk", 0, file.length()))
					{
						// The buffer is 1 MiB. read returns -1 at end of file, which the > 0 test
						// stops on.
						byte[] buffer = new byte[1 << 20];
						int read;
						while ((read = from.read(buffer)) > 0)
							to.write(buffer, 0, read);

						session.fsync(to);
					}
				}

				// Recorded only after a full copy and fsync, so an interrupted copy leaves STAGED
				// unset and install refuses it. ID and SUM let a later stage of the same build
				// reuse the session, and FROM lets onMainCreate drop it after an app update.
				note.edit()
						.putInt(ID, id)
						.putString(SUM, expect)
						.putLong(FROM, number)
						.putBoolean(STAGED, true)
						.apply();
			}
			catch (IOException | RuntimeException broke)
			{
				// state then reads "wrong:stage:<message>". The partly written session stays open
				// until the next stage abandons it.
				note.edit().putString(WRONG, "stage:" + broke.getMessage()).apply();
			}
			finally
			{
				staging = false;
			}
		}, "goud-update").start();
	}

	@UsedByGodot
	public boolean install()
	{
		final Activity activity = getActivity();
		if (activity == null || staging) return false;

		var note = kept(activity);
		int id = note.getInt(ID, -1);

		// There is nothing to commit unless a session id was saved and the copy finished.
		if (id < 0 || !note.getBoolean(STAGED, false)) return false;

		try
		{
			var installer = activity.getPackageManager().getPackageInstaller();

			// The system dropped the session.
			if (installer.getSessionInfo(id) == null)
			{
				note.edit().remove(STAGED).apply();
				return false;
			}

			// From Android 12 a PendingIntent must declare its mutability, and it has to be
			// mutable so the installer can add its status extras.
			int flags = PendingIntent.FLAG_UPDATE_CURRENT;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
				flags |= PendingIntent.FLAG_MUTABLE;

			var intent = new Intent(activity, GoudUpdateReceiver.class).setAction(SAID);
			var reply = PendingIntent.getBroadcast(activity, id, intent, flags);

			try (var session = installer.openSession(id))
			{
				// HANDED is written before commit because the receiver's broadcast may arrive any
				// time after it. ASK and WRONG from an earlier attempt are dropped so that state
				// starts fresh.
				note.edit().putBoolean(HANDED, true).remove(WRONG).remove(ASK).apply();
				session.commit(reply.getIntentSender());
			}

			return true;
		}
		catch (IOException | RuntimeException broke)
		{
			// Not handed after all; record why.
			note.edit().remove(HANDED).putString(WRONG, "install:" + broke.getMessage()).apply();
			return false;
		}
	}

	@UsedByGodot
	public String state()
	{
		final Activity activity = getActivity();
		if (activity == null) return "none";
		if (staging) return "staging";

		SharedPreferences note = kept(activity);
		String problem = note.getString(WRONG, "");

		// Errors win over every other flag, for example "wrong:install:<message>" or, from the
		// receiver, "wrong:<status>:<message>".
		if (!problem.isEmpty()) return WRONG + ":" + problem;

		// The question is a step on the way to handed, so it wins over it.
		if (note.getBoolean(HANDED, false)) return note.getBoolean(ASK, false) ? ASK : HANDED;
		if (note.getBoolean(STAGED, false)) return STAGED;

		return "none";
	}

	/**
	 * After this call state reads "none". ASK is left in place, so quiet still remembers a
	 * demanded confirmation.
	 */
	@UsedByGodot
	public void heard()
	{
		final Activity activity = getActivity();
		if (activity == null) return;

		// The staged flag goes with the hand: a hand with nothing behind it
		// would read next as "the file is here" while the file is gone.
		kept(activity).edit().remove(WRONG).remove(STAGED).remove(HANDED).apply();
	}

	/**
	 * Works the same with an activity or a receiver context, so the plugin and GoudUpdateReceiver
	 * share one store.
	 */
	static SharedPreferences kept(Context context)
	{
		return context.getSharedPreferences(KEPT, Context.MODE_PRIVATE);
	}

	private static long number(Context context)
	{
		try
		{
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

			// getLongVersionCode exists from Android 9 (P); older releases only have the int
			// versionCode.
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
					? info.getLongVersionCode()
					: info.versionCode;
		}
		catch (PackageManager.NameNotFoundException stop)
		{
			return -1;
		}
	}

	// Drops every installer session this app left open.
	private static void abandonAll(Context context)
	{
		var installer = context.getPackageManager().getPackageInstaller();

		for (var left : installer.getMySessions())
		{
			// Each abandon is tried on its own, so one failing session does not stop the rest.
			try { installer.abandonSession(left.getSessionId()); }
			catch (RuntimeException never) { }
		}
	}
}
