/*
 * Checks GoudSignIn's ask, state and take against ShadowCredentialManager, which answers through
 * the executor it is given, so each ask is followed by draining the main looper. Its default
 * answer is a Google ID token made from the server client id and nonce passed to ask, so the
 * decoded middle part of the token shows both. take hands the token over once, then gives an empty
 * string with the state back at none. A cancelled sheet reads closed, while other errors or a
 * credential of another type read failed.
 */
package games.goud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.credentials.Credential;
import android.credentials.GetCredentialException;
import android.os.Bundle;
import android.util.Base64;

import games.goud.signin.GoudSignIn;
import games.goud.stubs.ShadowCredentialManager;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SignInTest
{
	@Test
	public void askGivesTheTokenOnce()
	{
		GoudSignIn signIn = GameStart.start(null).plugin("GoudSignIn");

		signIn.ask("hokm-server.apps.example.com", "n-1");
		ShadowLooper.idleMainLooper();
		assertEquals("ready", signIn.state());

		String claims = new String(Base64.decode(signIn.take().split("\\.")[1], Base64.URL_SAFE),
			StandardCharsets.UTF_8);
		assertTrue(claims, claims.contains("\"aud\":\"hokm-server.apps.example.com\""));
		assertTrue(claims, claims.contains("\"nonce\":\"n-1\""));
		assertEquals("", signIn.take());
		assertEquals("none", signIn.state());
	}

	@Test
	public void closedFailedAndOtherCredentials()
	{
		GoudSignIn signIn = GameStart.start(null).plugin("GoudSignIn");

		ShadowCredentialManager.answer(new GetCredentialException(GetCredentialException.TYPE_USER_CANCELED));
		assertEquals("closed", ask(signIn));

		ShadowCredentialManager.answer(new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL));
		assertEquals("failed", ask(signIn));

		// The error is cleared first, because a set error is answered ahead of any set credential.
		ShadowCredentialManager.answer((GetCredentialException) null);
		ShadowCredentialManager.answer(new Credential("com.example.OTHER", new Bundle()));
		assertEquals("failed", ask(signIn));
	}

	private static String ask(GoudSignIn signIn)
	{
		signIn.ask("hokm-server.apps.example.com", "n-2");
		ShadowLooper.idleMainLooper();
		return signIn.state();
	}
}
