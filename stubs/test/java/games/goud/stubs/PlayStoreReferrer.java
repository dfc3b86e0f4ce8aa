// Stand-in for the Play Store's install referrer service on the device (Robolectric only): its
// caller installs it with the referrer of this install; the install referrer client then binds to
// it and reads that referrer. Without it the client finds no Play Store.
package games.goud.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

public final class PlayStoreReferrer extends IGetInstallReferrerService.Stub
{
	private static final String STORE = "com.android.vending";
	private static final String SERVICE = "com.google.android.finsky.externalreferrer.GetInstallReferrerService";

	private final String referrer;

	private PlayStoreReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	public static void install(Application app, String referrer)
	{
		var store = new PackageInfo();
		store.packageName = STORE;
		store.setLongVersionCode(80837300);
		store.applicationInfo = new ApplicationInfo();
		store.applicationInfo.packageName = STORE;

		var service = new ServiceInfo();
		service.name = SERVICE;
		service.packageName = STORE;
		service.applicationInfo = store.applicationInfo;
		store.services = new ServiceInfo[] {service};

		shadowOf(app.getPackageManager()).installPackage(store);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(STORE, SERVICE),
			new PlayStoreReferrer(referrer));
	}

	/**
	 * The asked bundle is ignored, and the answer holds only install_referrer; the Play Store's
	 * own answer also carries the click and install times.
	 */
	@Override
	public Bundle c(Bundle asked)
	{
		var answer = new Bundle();
		answer.putString("install_referrer", referrer);
		return answer;
	}
}
