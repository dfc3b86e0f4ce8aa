// Stand-in for the Play Games v2 client (play-services-games-v2 is not served): a sign-in answer.
package com.google.android.gms.games;

public final class AuthenticationResult
{
	private final boolean authenticated;

	AuthenticationResult(boolean authenticated)
	{
		this.authenticated = authenticated;
	}

	public boolean isAuthenticated()
	{
		return authenticated;
	}
}
