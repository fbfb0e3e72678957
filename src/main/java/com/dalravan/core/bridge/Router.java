/*
 * Dispatches a Router.Event, whether from Bridge or from the application, to the first matching
 * case in order: quit the application, show a long toast, evaluate script in the web view and
 * return its result through the application's callback, or otherwise emit the event into the
 * panel's script. Events carry a pack, a name and string params that are never null.
 */
package com.dalravan.core.bridge;

import android.util.Log;
import android.webkit.ValueCallback;
import android.widget.Toast;

import com.dalravan.core.SmvApplication;
import com.dalravan.core.components.SmvWebView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Routes the events of the application: those with native code waiting for them are handled here,
 * every other one is handed to the panel's script in the web view as Manifest.emit(pack, name, params).
 */
public class Router
{
	private SmvApplication app = null;
	private SmvWebView webView = null;

	public Router(SmvApplication app, SmvWebView webView)
	{
		this.app = app;
		this.webView = webView;
	}

	public void route(Event event)
	{
		if (this.app.debug)
			Log.i("Router", event.pack + " " + event.name);
		// Quit and toast match on name alone, whatever the pack, so Event("app", "/app/quit") and
		// Event("toast", "/toast") both match.
		if ("/app/quit".equals(event.name))
			this.app.terminate();
		else if ("/toast".equals(event.name))
			Toast.makeText(this.app, event.get("message"), Toast.LENGTH_LONG).show();
		else if ("view".equals(event.pack) && "evaluate".equals(event.name))
		{
			final String callback = event.get("callback");
			this.webView.evaluateJavascript(event.get("code"), new ValueCallback<String>()
			{
				public void onReceiveValue(String value)
				{
					JSONObject result = new JSONObject();
					try
					{
						// The value comes JSON-encoded, so wrapping it gives {"result":42} for
						// "42". If it does not parse, the callback receives the empty object.
						result = new JSONObject("{\"result\":" + value + "}");
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
					Router.this.app.callback(callback, result);
				}
			});
		}
		else
			this.webView.evaluateJavascript("Manifest.emit(" + JSONObject.quote(event.pack) + ", "
				+ JSONObject.quote(event.name) + ", " + event.paramsJson() + ");", null);
	}

	public static class Event
	{
		public final String pack;
		public final String name;
		public final HashMap<String,String> params;

		public Event(String pack, String name)
		{
			this(pack, name, null);
		}

		public Event(String pack, String name, HashMap<String,String> params)
		{
			this.pack = pack;
			this.name = name;
			// A null map becomes an empty one, so get and paramsJson never meet null, and
			// paramsJson of no params is {}.
			this.params = (params != null ? params : new HashMap<String,String>());
		}

		public String get(String key)
		{
			return(this.params.get(key));
		}

		public String paramsJson()
		{
			return(new JSONObject(this.params).toString());
		}
	}
}
