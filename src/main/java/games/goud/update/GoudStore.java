/*
 * Godot-facing wrapper around StoreFlow for store-driven updates. The flow is built lazily on the
 * first ask and then reused. Any RuntimeException or LinkageError sets without, which is never
 * cleared; after that every call is ignored and the getters report "none" and 0. offer and put do
 * nothing until ask has created the flow.
 */
package games.goud.update;

import android.app.Activity;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;

// A store update is the store's business, so it asks the store instead of
// downloading anything.
public class GoudStore extends GodotPlugin
{
	public GoudStore(Godot godot)
	{
		super(godot);
	}

	@Override
	public String getPluginName()
	{
		return "GoudStore";
	}

	private StoreFlow flow;
	private boolean without;

	@UsedByGodot
	public void ask()
	{
		final Activity activity = getActivity();
		if (activity == null || without) return;

		try
		{
			if (flow == null) flow = new StoreFlow(activity);

			flow.ask();
		}
		catch (RuntimeException | LinkageError stop)
		{
			without = true;
		}
	}

	@UsedByGodot
	public String state()
	{
		return flow == null || without ? "none" : flow.state;
	}

	@UsedByGodot
	public int number()
	{
		return flow == null || without ? 0 : flow.number;
	}

	@UsedByGodot
	public int percent()
	{
		return flow == null || without ? 0 : flow.percent;
	}

	@UsedByGodot
	public void offer()
	{
		final Activity activity = getActivity();
		if (activity == null || flow == null || without) return;

		// Written before posting, so a poll made right away reads "offered" even before flow.offer
		// runs on the UI thread.
		flow.state = "offered";

		activity.runOnUiThread(() -> {
			try { flow.offer(activity); }
			catch (RuntimeException | LinkageError stop) { flow.state = "wrong"; }
		});
	}

	@UsedByGodot
	public void put()
	{
		if (flow == null || without) return;

		try { flow.put(); }
		catch (RuntimeException | LinkageError stop) { flow.state = "wrong"; }
	}
}
