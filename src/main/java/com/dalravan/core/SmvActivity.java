/*
 * Base activity that reports its lifecycle steps and the back and menu keys to the application's
 * event router, and keeps the application's current-activity reference up to date. Most callbacks
 * send two events: a general "view-activity" or "view-button" event that carries the activity
 * name, and a second event on a "callback:<extra>" channel, sent only when the launching intent
 * carried a "callback" extra. The last lifecycle step is kept in a static field shared by every
 * instance, so onCreate can tell whether it follows a destroy.
 */
package com.dalravan.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;

import com.dalravan.core.bridge.Router.Event;
import com.dalravan.padrepio.tv.R;

import java.util.HashMap;

public class SmvActivity extends Activity
{
	/**
	 * Reported in every event's params through getEventParams and in log lines; subclasses may
	 * assign their own value.
	 */
	protected String         name     = "SmvActivity";
	/**
	 * Copied from the launching intent in onCreate; while it is null, emit() sends nothing.
	 */
	protected String         callback = null;
	protected SmvApplication app      = null;
	protected boolean        hasRestarted = false;
	/**
	 * Static, so it is shared by all SmvActivity instances and lasts for the life of the process;
	 * it holds the last lifecycle step recorded.
	 */
	static String            lastEvent = "undefined";

	public HashMap<String,String> options = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// A create that directly follows a destroy of any SmvActivity marks this instance as
		// restarted.
		if ("destroy".equals(lastEvent))
			this.hasRestarted = true;
		else
			this.hasRestarted = false;
		lastEvent = "create";
		// Must come first, because every later step here and in the other callbacks dereferences
		// app.
		this.app = (SmvApplication) this.getApplication();
		this.app.activity = this;
		if (this.app.debug)
			Log.i(SmvActivity.class.getSimpleName(), this.name+": on-create");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		this.options = new HashMap<>();
		this.callback = this.getIntent().getStringExtra("callback");
		// SmvApplication.emit drops events until its init has finished, so on the very first
		// launch these create events never reach the router.
		this.app.emit(new Event("view-activity", "create", this.getEventParams()));
		this.emit("activity-create");
	}

	@Override
	protected void onResume()
	{
		// onStart, onRestart and onResume all reassign this, so the activity that reached the
		// foreground last is the one the application uses as its context.
		this.app.activity = this;
		lastEvent = "resume";
		if (this.app.debug)
			Log.i(SmvActivity.class.getSimpleName(), this.name+": on-resume");
		super.onResume();
		this.app.emit(new Event("view-activity", "resume", this.getEventParams()));
		this.emit("activity-resume");
		// Runs any start callback left by SmvApplication.startActivity and then clears it, so that
		// callback fires once, on the first resume after the launch.
		this.app.updateActivity(this);
	}

	@Override
	protected void onStart()
	{
		this.app.activity = this;
		lastEvent = "start";
		if (this.app.debug)
			Log.i(SmvActivity.class.getSimpleName(), this.name+": on-start");
		super.onStart();
		this.app.emit(new Event("view-activity", "start", this.getEventParams()));
		this.emit("activity-start");
	}

	@Override
	protected void onRestart()
	{
		this.app.activity = this;
		if (this.app.debug)
			Log.i(SmvActivity.class.getSimpleName(), this.name+": on-restart");
		super.onRestart();
		this.app.emit(new Event("view-activity", "restart", this.getEventParams()));
		this.emit("activity-restart");
	}

	@Override
	protected void onPause()
	{
		lastEvent = "pause";
		if (this.app.debug)
			Log.i(SmvActivity.class.getSimpleName(), this.name+": on-pause");
		this.app.emit(new Event("view-activity", "pause", this.getEventParams()));
		this.emit("activity-pause");
		// Dismisses the application's progress dialog before the activity leaves the foreground;
		// super.onPause is deliberately called last.
		this.app.stopProgress();
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		lastEvent = "stop";
		if (this.app.debug)
			Log.i(SmvActivity.class.getSimpleName(), this.name+": on-stop");
		this.app.emit(new Event("view-activity", "stop", this.getEventParams()));
		this.emit("activity-stop");
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		lastEvent = "destroy";
		if (this.app.debug)
			Log.i(SmvActivity.class.getSimpleName(), this.name+": on-destroy");
		this.app.emit(new Event("view-activity", "destroy", this.getEventParams()));
		this.emit("activity-destroy");
		// "end" follows "activity-destroy" and goes only to the callback channel.
		this.emit("end");
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		if (this.app.debug)
			Log.i(SmvActivity.class.getSimpleName(), this.name+": on-back");
		// Until the app is ready, back ends the whole process through terminate(). After that the
		// press is only forwarded as events; super is never called, so the default back handling
		// never finishes the activity.
		if (!this.app.ready)
		{
			this.app.terminate();
		}
		else
		{
			this.app.emit(new Event("view-button", "back", this.getEventParams()));
			this.emit("button-back");
		}
		return;
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (this.app.debug)
			Log.i(SmvActivity.class.getSimpleName(), this.name+": on-menu");
		this.app.emit(new Event("view-button", "menu", this.getEventParams()));
		this.emit("button-menu");
		// Returning false keeps the options menu hidden, so the menu key only produces events.
		return(false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (this.app.debug)
			Log.i(SmvActivity.class.getSimpleName(), "Request: " + requestCode + ", result: " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
	}

	public String getName()
	{
		return(this.name);
	}

	/**
	 * A new map is built on each call, so no listener can alter the params of a later event.
	 */
	protected HashMap<String,String> getEventParams()
	{
		HashMap<String,String> params = new HashMap<String, String>();
		params.put("name", this.name);
		return(params);
	}
	/**
	 * Goes through the callback channel, so without a callback extra the error is dropped.
	 */
	protected void emit_error(String errstr)
	{
		HashMap<String,String> params = new HashMap<String, String>();
		params.put("errstr", errstr);
		this.emit("error", params);
	}
	protected void emit(String pack)
	{
		this.emit(pack, null);
	}
	/**
	 * For example, a callback extra of "player" and pack "activity-pause" produce an Event aimed
	 * at "callback:player" with "activity-pause" as its action.
	 */
	protected void emit(String pack, HashMap<String,String> params)
	{
		if (this.callback != null)
			this.app.emit(new Event("callback:"+this.callback, pack, params));
		return;
	}
}
