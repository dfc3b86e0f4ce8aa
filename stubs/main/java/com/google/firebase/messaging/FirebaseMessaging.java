// Stand-in for Firebase Cloud Messaging (the real one needs Google Play services and Google's
// servers): a push token made for this install and the default FirebaseApp's sender id.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public final class FirebaseMessaging
{
	private final FirebaseApp app;

	private FirebaseMessaging(FirebaseApp app)
	{
		this.app = app;
	}

	// Throws IllegalStateException while no default FirebaseApp is started.
	public static FirebaseMessaging getInstance()
	{
		return new FirebaseMessaging(FirebaseApp.getInstance());
	}

	/**
	 * Made locally and given at once, unlike Firebase Cloud Messaging, whose token comes from its
	 * servers and can fail.
	 */
	public Task<String> getToken()
	{
		SharedPreferences kept = app.getApplicationContext()
			.getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE);
		String install = kept.getString("install", null);
		if (install == null)
		{
			install = UUID.randomUUID().toString();
			kept.edit().putString("install", install).apply();
		}
		String sender = app.getOptions().getGcmSenderId();
		return Tasks.forResult(install + ":" + sender);
	}
}
