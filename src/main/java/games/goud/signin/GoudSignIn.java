/*
 * Runs a Credential Manager Sign in with Google request for Godot and leaves the result to be
 * polled. ask sets "asking" at once, then builds and sends the request on the UI thread. The
 * callback ends in "ready" with an ID token held, "closed" when the user cancelled, or "failed"
 * otherwise. take hands the token over once and resets both fields, so a second take returns empty
 * with state "none".
 */
package games.goud.signin;

import android.app.Activity;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;

public class GoudSignIn extends GodotPlugin
{
	public GoudSignIn(Godot godot)
	{
		super(godot);
	}

	@Override
	public String getPluginName()
	{
		return "GoudSignIn";
	}

	private volatile String state = "none";
	private volatile String token = "";

	@UsedByGodot
	public String state()
	{
		return state;
	}

	@UsedByGodot
	public String take()
	{
		String result = token;

		token = "";
		state = "none";

		return result;
	}

	@UsedByGodot
	public void ask(String client, String nonce)
	{
		final Activity activity = getActivity();

		if (activity == null)
		{
			state = "failed";
			return;
		}

		// Set before posting, so a poll made right after ask already sees "asking" and not a stale
		// result.
		state = "asking";

		activity.runOnUiThread(() -> {
			try
			{
				var option = new GetSignInWithGoogleOption.Builder(client).setNonce(nonce).build();
				var request = new GetCredentialRequest.Builder().addCredentialOption(option).build();

				var manager = CredentialManager.create(activity);
				var sheet = new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>()
				{
					@Override
					public void onResult(GetCredentialResponse response)
					{
						took(response.getCredential());
					}

					@Override
					public void onError(GetCredentialException failure)
					{
						state = failure instanceof GetCredentialCancellationException
							? "closed"
							: "failed";
					}
				};

				// Runnable::run delivers the callback on whatever thread the manager completes on,
				// so the state and token writes rely on both fields being volatile.
				manager.getCredentialAsync(activity, request, null, Runnable::run, sheet);
			}
			// An unavailable SDK or an unexpected library break must not
			// crash the app.
			catch (Throwable failure)
			{
				state = "failed";
			}
		});
	}

	private void took(Credential credential)
	{
		// Only a custom credential of the Google ID token type is unpacked. Any other credential
		// kind counts as "failed" and leaves the token untouched.
		if (credential instanceof CustomCredential &&
				GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType()))
		{
			token = GoogleIdTokenCredential.createFrom(credential.getData()).getIdToken();
			state = "ready";
		}
		else
		{
			state = "failed";
		}
	}
}
