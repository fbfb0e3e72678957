/*
 * Places the application's shared web view in this activity's layout, starts the streaming library
 * and then runs one live flow. A successful library start fetches the remote preferences. Those
 * store the debug flag and, unless access is cancelled, load ads. Either ads outcome opens
 * ExoPlayerActivity on the live stream URL. The liveFlow flag lets only one flow begin at a time,
 * and a connectivity or preferences error clears it. Resume, pause and activity results are passed
 * on to the library's manager instance.
 */
package com.dalravan.core.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dalravan.core.SmvActivity;
import com.dalravan.padrepio.tv.ExoPlayerActivity;
import com.dalravan.padrepio.tv.R;
import com.dalravan.padrepio.tv.network.models.RemoteData;
import com.dalravan.padrepio.tv.network.models.RemotePreferences;
import com.dalravan.padrepio.tv.presenter.LiveLauncher;
import com.dalravan.padrepio.tv.presenter.RemotePreferencesPresenter;
import com.dalravan.padrepio.tv.view.SmvErrorListener;
import com.dalravan.padrepio.tv.view.SmvEventListener;
import com.midedex.SmvManager;
import com.midedex.interfaces.SmvCallback;
import com.midedex.models.ConfigKey;
import com.midedex.utils.StreamUrlBuilder;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The launcher: shows the web shell's panel and sets the live going (library start, remote
 * preferences, preroll ads, then the player).
 */
public class MainActivity extends SmvActivity implements SmvCallback, SmvErrorListener, SmvEventListener
{
	private static final String TAG = "MainActivity";
	/** One live flow a launcher: set while it is under way or has started the player */
	private final AtomicBoolean liveFlow = new AtomicBoolean();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// name is assigned before super.onCreate so SmvActivity already has it while it runs. It
		// reaches the panel as the name param of activity events, for example view-activity pause
		// {name=MainActivity}.
		this.name = "MainActivity";
		super.onCreate(savedInstanceState);
		this.app.init(this, this.getString(R.string.base_url));
		ViewGroup group = this.findViewById(R.id.view_group);
		// The web view belongs to the application and outlives activities, so it is first detached
		// from a previous parent. addView throws IllegalStateException for a child that still has
		// a parent.
		if (this.app.webView.getParent() != null)
			((ViewGroup) this.app.webView.getParent()).removeView(this.app.webView);
		group.addView(this.app.webView, new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
		// Success or failure of this start comes back through the SmvCallback methods below, and
		// onInitSuccess begins the live flow.
		SmvManager.Companion.getManagerInstance().initialize(this, buildConfig(this, this.app.settings), this);
		SmvManager.Companion.getManagerInstance().startInAppUpdate(this);
	}

	/**
	 * One value a ConfigKey, from the string resource of the same name ("true" and "false" as
	 * booleans); the app's settings may point the library at another base (SMV_ReverseProxyUrl).
	 */
	public static HashMap<ConfigKey, Object> buildConfig(Context context, SharedPreferences settings)
	{
		// Each ConfigKey needs a string resource named exactly like the constant; getIdentifier
		// returns 0 for a missing one and getString(0) then throws Resources.NotFoundException.
		// The comparison is case-sensitive: "true" becomes Boolean.TRUE, while "True" or "yes"
		// stay Strings.
		HashMap<ConfigKey, Object> config = new HashMap<ConfigKey, Object>();
		for (ConfigKey key : ConfigKey.values())
		{
			String value = context.getString(context.getResources().getIdentifier(key.name(), "string", context.getPackageName()));
			config.put(key, ("true".equals(value) || "false".equals(value)) ? (Object) Boolean.valueOf(value) : value);
		}
		// The resource value is only the fallback. A SMV_ReverseProxyUrl entry in settings
		// replaces it; without one it is put back unchanged.
		String proxy = (String) config.get(ConfigKey.SMV_ReverseProxyUrl);
		config.put(ConfigKey.SMV_ReverseProxyUrl, settings.getString(ConfigKey.SMV_ReverseProxyUrl.name(), proxy));
		return(config);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		SmvManager.Companion.getManagerInstance().onResume();
	}

	@Override
	protected void onPause()
	{
		// The library is paused before super.onPause, the reverse of onResume, which resumes it
		// after super.onResume.
		SmvManager.Companion.getManagerInstance().onPause();
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		SmvManager.Companion.getManagerInstance().onActivityResult(requestCode, resultCode);
	}

	public Context getContext()
	{
		return(this);
	}

	public void onInitSuccess()
	{
		// compareAndSet lets only the first success start a flow. Another onInitSuccess while
		// liveFlow is still true returns at once.
		if (!this.liveFlow.compareAndSet(false, true))
			return;
		new RemotePreferencesPresenter(this).fetchRemotePreferences(this.getString(R.string.remote_environment));
	}

	public void onConfigIncomplete()
	{
		Log.e(TAG, "library configuration incomplete");
	}

	public void onNotInitialized()
	{
		Log.e(TAG, "library not initialized");
	}

	public void onInitError(Throwable throwable)
	{
		Log.e(TAG, "library init error: " + throwable.getMessage());
	}

	public void onAccessTokenError(Throwable throwable)
	{
		Log.e(TAG, "access token error: " + throwable.getMessage());
	}

	public void onNoConnectivity()
	{
		// Clearing the flag lets the next onInitSuccess start a fresh flow; onError below does the
		// same.
		this.liveFlow.set(false);
		Log.e(TAG, "no connectivity");
	}

	public void onError(Throwable t)
	{
		this.liveFlow.set(false);
		Log.e(TAG, "remote preferences: " + t.getMessage());
	}

	public void onPreferencesLoaded(RemotePreferences response)
	{
		RemoteData data = response.getData();
		// commit writes synchronously, so debug_mode is stored before ads start loading.
		// DebugCaptureTest sets the same key in the same "remote" file.
		this.getSharedPreferences("remote", MODE_PRIVATE).edit()
			.putBoolean("debug_mode", data.getDebug_mode()).commit();
		// When access is cancelled, neither ads nor the player start and liveFlow stays set, so
		// this activity begins no further flow.
		if (!data.getCancel_access())
			new LiveLauncher().loadAds(this);
	}

	public void onAdsLoaded(HashMap<String, String> videos)
	{
		// With ads, the player gets the playAds action and the map of ad videos under
		// video_playlist. onAdsError sends the same intent without either.
		Intent intent = this.playerIntent();
		intent.setAction("playAds");
		intent.putExtra("video_playlist", videos);
		this.startActivity(intent);
	}

	public void onAdsError()
	{
		this.startActivity(this.playerIntent());
	}

	private Intent playerIntent()
	{
		Intent intent = new Intent(this, ExoPlayerActivity.class);
		// The library builds the stream URL from the live_id resource.
		intent.setData(Uri.parse(StreamUrlBuilder.Companion.buildStreamUrl(this.getString(R.string.live_id), this)));
		return(intent);
	}
}
