// Stand-in for the device's system credential service (Robolectric only; Robolectric's never
// answers): getCredential answers through the executor with a Google ID token credential whose
// token is made from the request's server client id and nonce. A test's call can make it answer
// another credential, or an error such as the sheet closed by the user.
package games.goud.stubs;

import android.content.Context;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;
import android.util.Base64;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(value = CredentialManager.class, minSdk = 34)
public class ShadowCredentialManager
{
	private static Credential credential;
	private static GetCredentialException failure;

	public static void answer(Credential other)
	{
		credential = other;
	}

	public static void answer(GetCredentialException error)
	{
		failure = error;
	}

	@Resetter
	public static void reset()
	{
		credential = null;
		failure = null;
	}

	/**
	 * The context and the cancellation signal are ignored, so cancelling never stops the answer,
	 * unlike in the system service.
	 */
	@Implementation
	protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal signal,
		Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback)
	{
		GetCredentialException error = failure;
		if (error != null)
		{
			executor.execute(() -> callback.onError(error));
			return;
		}

		// Only the first option is read, as a Sign in with Google option, and no sheet is shown;
		// the system service weighs every option with the user.
		Credential answer = credential != null ? credential : signedIn(
			GetSignInWithGoogleOption.createFrom(request.getCredentialOptions().get(0).getCredentialRetrievalData()));
		executor.execute(() -> callback.onResult(new GetCredentialResponse(answer)));
	}

	// An unsigned ID token for the player, addressed to the server client with its nonce.
	private static Credential signedIn(GetSignInWithGoogleOption asked)
	{
		String player = "player@example.com";
		String claims;
		try
		{
			claims = new JSONObject().put("aud", asked.getServerClientId()).put("nonce", asked.getNonce())
				.put("sub", player).toString();
		}
		catch (JSONException never)
		{
			throw new IllegalStateException(never);
		}
		int flags = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
		String token = Base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8), flags) + "."
			+ Base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8), flags) + ".";

		var google = new GoogleIdTokenCredential.Builder().setId(player).setIdToken(token).build();
		return new Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, google.getData());
	}
}
