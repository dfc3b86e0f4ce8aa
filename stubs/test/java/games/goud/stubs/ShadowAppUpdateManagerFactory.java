// Stand-in for the Play Store's update service on the device (Robolectric only): every
// AppUpdateManagerFactory.create hands out the library's own FakeAppUpdateManager, one per
// Application. It offers no update until a test's own call on it sets one.
package games.goud.stubs;

import android.content.Context;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(AppUpdateManagerFactory.class)
public class ShadowAppUpdateManagerFactory
{
	private static final Map<Context, FakeAppUpdateManager> stores = new HashMap<>();

	@Implementation
	protected static AppUpdateManager create(Context context)
	{
		return stores.computeIfAbsent(context.getApplicationContext(), FakeAppUpdateManager::new);
	}

	@Resetter
	public static void reset()
	{
		stores.clear();
	}
}
