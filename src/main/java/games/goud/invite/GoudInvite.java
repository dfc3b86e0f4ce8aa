/*
 * Records incoming deep links, a marked Play install referrer and the Firebase push token by
 * writing each to its own small text file in the app's files directory, and lets Godot check or
 * request notification permission. When the main activity is created, the plugin reads the launch
 * link, starts Firebase and asks for the referrer, in that order, and on every resume it reads the
 * link again. The handled field stops the same link from being rewritten, and pushStarted lets
 * push setup run only once per plugin instance. Flags in the "goud_invite" preferences stop the
 * referrer lookup and the first permission prompt from repeating across launches.
 */
package games.goud.invite;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.Settings;
import android.view.View;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;

public class GoudInvite extends GodotPlugin {
    private static final String POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";
    private String handled;
    /**
     * Set before any setup work, so a run that fails does not retry on this instance.
     */
    private boolean pushStarted;

    public GoudInvite(Godot godot) {
        super(godot);
    }

    @Override
    public String getPluginName() {
        return "GoudInvite";
    }

    @Override
    public View onMainCreate(Activity activity) {
        take(activity);
        startPush(activity);
        askReferrer(activity);
        // Returning null means the plugin adds no view of its own.
        return null;
    }

    @Override
    public void onMainResume() {
        Activity activity = getActivity();
        if (activity != null) {
            take(activity);
        }
    }

    private void take(Activity activity) {
        Intent intent = activity.getIntent();
        // A missing intent or an intent without data is a normal launch with no link to record.
        Uri uri = intent == null ? null : intent.getData();
        if (uri == null) {
            return;
        }
        // The same link is only handled once.
        String url = uri.toString();
        if (url.equals(handled)) {
            return;
        }
        // Set before the name is checked, so a link with no last segment is also skipped when the
        // activity resumes.
        handled = url;
        // The last path segment carries the name; an optional "from" query
        // parameter is appended as "name:tag".
        String name = uri.getLastPathSegment();
        if (name == null || name.isEmpty()) {
            return;
        }
        // Links with host "f" or a "/f/" path are friend links, all others invites.
        if ("f".equals(uri.getHost()) || url.contains("/f/")) {
            leave(activity, "friend.txt", name);
            return;
        }
        // getQueryParameter throws on opaque URIs, so those never get a tag. For example, a path
        // ending in "abc" with from=menu writes "abc:menu" to invite.txt, while the same link
        // without "from" writes just "abc".
        String tag = uri.isHierarchical() ? uri.getQueryParameter("from") : null;
        leave(activity, "invite.txt", tag == null || tag.isEmpty() ? name : name + ":" + tag);
    }

    /**
     * Asks the Play install referrer once and keeps it if it names an invite.
     */
    private void askReferrer(Activity activity) {
        // The same preferences file also holds the flag used by askNotifications.
        SharedPreferences kept = activity.getSharedPreferences("goud_invite", Activity.MODE_PRIVATE);
        if (kept.getBoolean("referrer_asked", false)) {
            return;
        }
        try {
            InstallReferrerClient client = InstallReferrerClient.newBuilder(activity).build();
            client.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int code) {
                    if (code == InstallReferrerClient.InstallReferrerResponse.OK) {
                        try {
                            String referrer = client.getInstallReferrer().getInstallReferrer();
                            // Only referrers containing the marker are kept, and the whole
                            // referrer string is written unchanged.
                            if (referrer != null && referrer.contains("goud-invite")) {
                                leave(activity, "referrer.txt", referrer);
                            }
                        } catch (RemoteException | RuntimeException ignored) {}
                    }
                    // The referrer is asked for only once, whatever the answer.
                    kept.edit().putBoolean("referrer_asked", true).apply();
                    client.endConnection();
                }

                // The asked flag is written only in the setup-finished callback, so if that
                // callback never runs, the next launch asks again.
                @Override
                public void onInstallReferrerServiceDisconnected() {}
            });
        } catch (RuntimeException | LinkageError ignored) {}
    }

    /**
     * Starts Firebase from the manifest meta-data and stores the push token;
     * failures are written to a note file instead.
     */
    private void startPush(Activity activity) {
        if (pushStarted) {
            return;
        }
        pushStarted = true;
        Bundle meta;
        try {
            // metaData is null when the manifest declares no meta-data, which the checks below
            // treat like missing keys.
            meta = activity.getPackageManager()
                    .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData;
        } catch (PackageManager.NameNotFoundException error) {
            return;
        }
        String project = meta == null ? null : meta.getString("goud.firebase.project");
        String app = meta == null ? null : meta.getString("goud.firebase.app");
        String key = meta == null ? null : meta.getString("goud.firebase.key");
        String sender = meta == null ? null : meta.getString("goud.firebase.sender");
        // All four values are needed to build the options; if any one is missing, the push token
        // is not requested at all.
        if (project == null || app == null || key == null || sender == null) {
            leave(activity, "push-error.txt", "no firebase in this build");
            return;
        }
        try {
            // FirebaseApp.initializeApp throws if a default app already exists, so an app set up
            // elsewhere is reused.
            if (FirebaseApp.getApps(activity).isEmpty()) {
                FirebaseApp.initializeApp(activity, new FirebaseOptions.Builder()
                        .setProjectId(project).setApplicationId(app).setApiKey(key)
                        .setGcmSenderId(sender).build());
            }
            // Both listeners run asynchronously after startPush returns, and each new token
            // overwrites push.txt.
            FirebaseMessaging.getInstance().getToken()
                    .addOnSuccessListener(token -> {
                        if (token != null && !token.isEmpty()) {
                            leave(activity, "push.txt", token);
                            // Deletes any error note left by an earlier failed attempt.
                            new File(activity.getFilesDir(), "push-error.txt").delete();
                        } else {
                            leave(activity, "push-error.txt", "firebase gave an empty token");
                        }
                    })
                    .addOnFailureListener(error ->
                            leave(activity, "push-error.txt", "token: " + error.getMessage()));
        } catch (RuntimeException error) {
            leave(activity, "push-error.txt", "start: " + error.getMessage());
        }
    }

    /** Whether notifications are enabled for this app. */
    @UsedByGodot
    public boolean notificationsAllowed() {
        Activity activity = getActivity();
        if (activity == null) {
            // Without an activity, notifications are reported as allowed, so askNotifications does
            // nothing.
            return true;
        }
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        return manager == null || manager.areNotificationsEnabled();
    }

    /**
     * Requests the notification permission when Android still allows asking,
     * otherwise opens the app's notification settings.
     */
    @UsedByGodot
    public void askNotifications() {
        Activity activity = getActivity();
        if (activity == null || notificationsAllowed()) {
            return;
        }
        SharedPreferences kept = activity.getSharedPreferences("goud_invite", Activity.MODE_PRIVATE);
        boolean asked = kept.getBoolean("notifications_asked", false);
        // On Android 13 and later, the system prompt is shown the first time and again while the
        // system still offers a rationale. On older versions, or after the user has refused in a
        // way that stops the rationale, the settings screen opens instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && (!asked || activity.shouldShowRequestPermissionRationale(POST_NOTIFICATIONS))) {
            kept.edit().putBoolean("notifications_asked", true).apply();
            // Both branches post their work to the UI thread.
            activity.runOnUiThread(() -> activity.requestPermissions(new String[]{POST_NOTIFICATIONS}, 7401));
        } else {
            Intent settings = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.runOnUiThread(() -> {
                try {
                    // Any runtime error from starting the settings screen is dropped, so the call
                    // simply does nothing.
                    activity.startActivity(settings);
                } catch (RuntimeException ignored) {}
            });
        }
    }

    /** Writes the text to a file in the app's files directory. */
    private static void leave(Activity activity, String name, String text) {
        // Each write replaces the file's earlier contents, and I/O errors are dropped without any
        // note.
        try (FileOutputStream out = new FileOutputStream(new File(activity.getFilesDir(), name))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {}
    }
}
