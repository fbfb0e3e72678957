/*
 * Process-wide hub that owns the one web view, the local bridge, the router, the database and the
 * progress dialog, and sends every event through a main-looper Handler to the router. onCreate
 * starts the bridge and a connectivity receiver; init, called with the main activity, builds the
 * web view stack once, and later calls only reload the page. The page is a raw resource whose
 * bytes are XORed with a key taken from its first 32 bytes, followed by scripts that set Manifest
 * fields: base URL, bridge port, token, version, secret and device details. terminate runs the
 * registered stop callbacks and then kills the process. javascript() stores a result callback
 * under a random key, and callback() later delivers and removes it.
 */
package com.dalravan.core;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.dalravan.core.activities.MainActivity;
import com.dalravan.core.bridge.Bridge;
import com.dalravan.core.bridge.Router;
import com.dalravan.core.bridge.Router.Event;
import com.dalravan.core.components.DatabaseSQLite;
import com.dalravan.core.components.IncomingCallReciever;
import com.dalravan.core.components.SmvSurfaceView;
import com.dalravan.core.components.SmvWebView;
import com.dalravan.core.utils.DeviceDetail;
import com.dalravan.padrepio.tv.R;
import com.ashokvarma.gander.Gander;
import com.ashokvarma.gander.persistence.HttpTransactionDao;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SmvApplication extends Application
{
	/**
	 * Gates both the one-time setup in init and emit(): events emitted before init finishes are
	 * dropped.
	 */
	private boolean        initialized     = false;
	/**
	 * Holds one pending callback; each startActivity call replaces it, and updateActivity clears
	 * it after it fires.
	 */
	private OnStartCallback onStartCallback = null;
	private String         token           = null;
	/**
	 * Returned by bridge.start(); stays 0 if the bridge failed to start, and is passed to the page
	 * as Manifest.port.
	 */
	private int            port            = 0;
	private final HashMap<String,OnStopCallback> onStopCallbacks = new HashMap<String,OnStopCallback>();
	private final HashMap<String,OnResultCallback> onResultCallbacks = new HashMap<String,OnResultCallback>();
	private Bridge                 bridge   = null;
	private IncomingCallReciever callListener= null;
    private BroadcastReceiver      broadcastReceiver = null;
	public  DeviceDetail           details  = null;
	public  Handler                handler  = null;
	private ProgressDialog         progress = null;

	public  String                 baseUrl  = null;
	public  boolean                ready    = false;
	public  SharedPreferences      settings = null;
	public  SmvWebView             webView  = null;
	public  SmvSurfaceView         surfaceView = null;
	public  Router                 router   = null;
	/**
	 * The foreground activity; startActivity, the progress dialog and JS alerts all use it as
	 * their context.
	 */
	public  SmvActivity            activity = null;
	public  String                 currentActivity = null;
	public  DatabaseSQLite         database = null;
	public  String                 rsaB64Token = null;
	public  JSONObject             parameters = null;
	public  String                 userAgent = null;
	public  JSONObject             messages = null;
	public  boolean                playing  = false;
	/**
	 * New random value for each process, passed to the page as Manifest.app.secret.
	 */
	public  String                 secret   = null;

	public  boolean                debug    = false;

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Every emitted event reaches the router through this handler, so routing always runs on
		// the main thread, whatever thread emitted it.
		this.handler = new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				SmvApplication.this.router.route((Event) msg.obj);
			}
		};
		this.rsaB64Token = this.getString(R.string.iab_token);
		Gander.setGanderStorage(HttpTransactionDao.storage(this));
		try
		{
			// If construction throws, bridge stays null, start() below fails as well, and port
			// stays 0.
			this.bridge = new Bridge(this);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		this.broadcastReceiver = this.createBroadcastReceiver();
		try
		{
			this.port = this.bridge.start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Keeps device_connection_type in parameters current by way of createBroadcastReceiver.
		this.registerReceiver(this.broadcastReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
	}

	@SuppressLint("TrulyRandom")
	public void init(MainActivity activity, String baseUrl)
	{
		// Registered on every init call, so repeated inits add more stop callbacks, each of which
		// blanks the web view when terminate runs.
		this.registerOnStopCallback(new OnStopCallback() {
			public void onStop(SmvApplication app) {
				String content = "<html><head></head><body></body></html>";
				SmvApplication.this.webView.loadDataWithBaseURL(baseUrl + "/", content, "text/html", "UTF-8", "");
			}
		});

		this.baseUrl = baseUrl;
		this.activity = activity;
		// On later calls the existing web view, router and database are reused, and only the page
		// is loaded again.
		if (this.initialized)
		{
			this.loadWebViewPanel();
		}
		else
		{
			Context context = activity.getApplicationContext();
			this.settings = this.getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE);
			// Stays "unknown" until the page reports a token through a "device-token:" URL.
			this.token = this.settings.getString("device_token", "unknown");
			this.details = new DeviceDetail(context, activity);
			this.parameters = this.details.getDetails();
			this.webView = new SmvWebView(this);
			this.userAgent = this.webView.getSettings().getUserAgentString();
			this.router = new Router(this, this.webView);
			this.callListener = new IncomingCallReciever(this);
			this.callListener.onReceive(this.getApplicationContext(), new Intent());
			// 130 random bits in base 32 give a string of at most 26 characters (130 / 5).
			this.secret = new BigInteger(130, new SecureRandom()).toString(32);

			this.database = new DatabaseSQLite(context, this.getPackageName(), 6, this);

			// Settings and clients must be in place before the first page load, or the page's
			// first URLs and alerts would miss these handlers.
			this.setWebviewListener(this.webView);
			this.loadWebViewPanel();

			this.instanciateSurfaceView();
			// Set last, so any event emitted during setup is dropped by emit().
			this.initialized = true;
			if (this.debug)
				Toast.makeText(this, "debug enabled", Toast.LENGTH_SHORT).show();
		}
	}
	public void updateActivity(SmvActivity activity)
	{
		this.activity = activity;
		if (this.onStartCallback != null)
			this.onStartCallback.onStart(this);
		this.onStartCallback = null;
	}
	public void emit(Event event)
	{
		// Posted with a 1 ms delay, so routing always happens on a later loop pass and never
		// inside the caller's own stack.
		Message msg = new Message();
		msg.obj = event;
		if (this.initialized)
			this.handler.sendMessageDelayed(msg, 1);
	}

	public void startActivity(Class<?> activity, OnStartCallback callback, String event)
	{
		if (this.debug)
			Log.i("SmvApplication", "Starting Activity: " + activity.getCanonicalName());
		this.currentActivity = activity.getCanonicalName();
		// this.activity must already be set (by init or an activity callback), because it is the
		// context for the launch.
		Intent intent = new Intent(this.activity, activity);
		intent.setFlags(
			Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
		);
		this.startActivity(intent, callback, event);
	}
    public void startActivity(Intent intent, OnStartCallback callback, String event) {
		if (this.debug)
			Log.i("Application", "start Activity");
		// The event string becomes the new SmvActivity's callback channel name, e.g. "player"
		// makes it emit on "callback:player".
		intent.putExtra("callback", event);
		this.activity.startActivity(intent);
		// Stored after launching; it fires when the new activity calls updateActivity from
		// onResume.
		this.onStartCallback = callback;
    }

	public String registerOnStopCallback(OnStopCallback callback)
	{
		String token = null;
		if (callback == null)
			return(null);
		token = "";
		// Each character is Math.random()*26 + 65, truncated to a code between 65 and 90, so the
		// token is 16 letters from A to Z; a repeated token would replace the earlier callback.
		for (int i = 0; i < 16; i ++)
		{
			token += "" + (char) (Math.random()*26.0 + (int) 'A');
		}
		this.onStopCallbacks.put(token, callback);
		return(token);
	}
	public boolean deregisterOnStopCallback(String token)
	{
		boolean done = false;
		// A null or unknown token is simply absent from the map, so the call returns false.
		if (this.onStopCallbacks.containsKey(token))
		{
			this.onStopCallbacks.remove(token);
			done = true;
		}
		return(done);
	}
	public void startProgress(String message)
	{
		// A dialog already on screen is reused and only its message changes.
		if (this.progress != null)
		{
			this.progress.setMessage(message);
			return;
		}
		try
		{
			final SmvApplication application = this;
			// Non-indeterminate and cancelable, so the user can dismiss it, and that triggers the
			// listener below.
			this.progress = ProgressDialog.show(this.activity, "", message, false, true);
			this.progress.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					if (application.activity.getName() == "VideoActivity")
						application.emit(new Event("app-player", "/player/stop"));
					else if (application.activity.getName() == "MainActivity")
						application.terminate();
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	public void startProgress()
	{
		// The key is looked up in messages as written; "Loading ..." is used when it is missing.
		this.startProgress(this._t("app-lauching", "Loading ..."));
	}
	public void stopProgress()
	{
		if (this.progress != null)
		{
			try
			{
				this.progress.dismiss();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// Cleared even when dismiss throws, so the next startProgress always builds a new
			// dialog.
			this.progress = null;
		}
	}
	private BroadcastReceiver createBroadcastReceiver()
	{
		return new BroadcastReceiver()
        {
           	 @Override
            public void onReceive(Context context, Intent intent)
            {
				if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE"))
				{
					// details only exists after init, so connectivity changes before then are
					// ignored.
					if (SmvApplication.this.details != null)
						SmvApplication.this.updateParameter("device_connection_type",
							SmvApplication.this.details.getDeviceConnectionType()
						);
				}
			}
		};
	}
	public String _t(String code, String otherwise)
	{
		String message = code;
		try
		{
			// If messages is null or lacks the key, getString throws; the result is then
			// otherwise, or code itself when otherwise is null, e.g. _t("x", null) returns "x".
			message = this.messages.getString(code);
		}
		catch (Throwable e)
		{
			if (otherwise != null)
				message = otherwise;
		}
		return(message);
	}
	private void setToken(String token)
	{
		this.token = token;
		SharedPreferences.Editor editor = this.settings.edit();
		editor.putString("device_token", token);
		// commit writes synchronously, so the token is stored before this returns and is read by
		// init in the next process.
		editor.commit();
	}

	private void instanciateSurfaceView()
	{
		this.surfaceView = new SmvSurfaceView(this);
		SurfaceHolder sh = this.surfaceView.getHolder();
		sh.addCallback(this.surfaceView);
	}
	@SuppressLint("SetJavaScriptEnabled")
	private void setWebviewListener(WebView webview)
	{
		WebSettings webviewsettings = webview.getSettings();

		webviewsettings.setJavaScriptEnabled(true);
		webviewsettings.setDomStorageEnabled(true);
		webviewsettings.setDatabaseEnabled(true);
		webviewsettings.setBuiltInZoomControls(true);
		webviewsettings.setSupportZoom(true);
		String ua = "Android/" + Build.VERSION.RELEASE;
		webviewsettings.setUserAgentString(ua+" DALRAVAN HybridApp/1.1.0");
        webviewsettings.setAllowContentAccess(true);
        webviewsettings.setAllowFileAccess(true);

		webview.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageFinished(WebView view, String url)
			{
				view.setBackgroundColor(Color.WHITE);
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String data)
			{
				if (data.equals("app-quit:") || data.equals("quit:"))
					SmvApplication.this.emit(new Event("app", "/app/quit"));
				else if (data.startsWith("device-token:"))
				{
					SmvApplication.this.setToken(data.substring("device-token:".length()));
				}
				else
				{
					HashMap<String,String> params = new HashMap<String,String>();
					params.put("url", data);
					SmvApplication.this.emit(new Event("callback:location", "change", params));
				}
				return(true);
			}
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				Log.e("WEBVIEW Error", description);
				return;
			}
		});
		webView.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
			{
				boolean done = false;

				// Null is turned into "" so that the prefix checks below cannot throw.
				if (message == null)
					message = "";
				if ("development version".equals(message) || message.startsWith("debug mode:"))
				{
					Toast.makeText(SmvApplication.this.activity, message, Toast.LENGTH_SHORT).show();
				}
				else if (message.startsWith("debug:"))
				{
					// substring(6) and substring(7) strip "debug:" and "notify:", which are 6 and
					// 7 characters long.
					Log.e("Manifest", message.substring(6));
				}
				else if (message.startsWith("notify:"))
				{
					Toast.makeText(SmvApplication.this.activity, message.substring(7), Toast.LENGTH_SHORT).show();
				}
				else
				{
					// Shared by the OK handler and the stop callback; only the presence of the
					// keys matters: "show" means the dialog was displayed and "dismiss" means
					// termination closed it first.
					final HashMap<String,String> state = new HashMap<String,String>();
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SmvApplication.this.activity);
					alertDialogBuilder.setTitle(R.string.app_name);
					alertDialogBuilder.setMessage(message);
					alertDialogBuilder.setCancelable(false);

					alertDialogBuilder.setPositiveButton(
						"OK",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								result.cancel();
								// Removes the stop callback, so a later terminate leaves the
								// closed dialog alone.
								SmvApplication.this.deregisterOnStopCallback(state.get("token"));
								SmvApplication.this.emit(new Event("alert", "ok"));
							}
						}
					);
					final AlertDialog alertDialog = alertDialogBuilder.create();
					state.put("token",  SmvApplication.this.registerOnStopCallback(new OnStopCallback() {
						public void onStop(SmvApplication app) {
							// Dismisses only if the dialog has not been marked shown yet.
							if (!state.containsKey("show"))
							{
								state.put("dismiss", null);
								alertDialog.dismiss();
								result.cancel();
							}
						}
					}));

					// Skips showing the dialog if the stop callback already ran between its
					// registration and this point.
					if (!state.containsKey("dismiss"))
					{
						state.put("show", null);
						alertDialog.show();
					}
					// done is true only when this method shows its own dialog for the alert.
					done = true;
				}
				return(done);
			}
		});
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			if (this.debug)
			{
				// Remote debugging of web content is turned on only with debug set and on API 19
				// or later.
				WebView.setWebContentsDebuggingEnabled(true);
			}
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			// API 11 and later render the web view in software; older versions only change the
			// scrollbar style.
			webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		}
	}
	private void loadWebViewPanel()
	{
		String version = "unknown";
		try
		{
			version = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		}
		catch (Throwable e)
		{
			version = "unknown";
		}
		// The first 32 bytes of the resource are the key and the rest is the page content.
		byte[] raw = this.getContentFile(R.raw.sample);
		String content = this.deoffuscate(
			Arrays.copyOfRange(raw, 0, 32),
			Arrays.copyOfRange(raw, 32, raw.length)
		);
		// Values are quoted with JSONObject.quote to form JS string literals; the secret is only
		// base-32 digits and is single-quoted directly; extras is written as an object literal.
		// These scripts come after the content, which must define Manifest before they run.
		String append = "<script>Manifest.url = " + JSONObject.quote(this.baseUrl) + ";</script>";
		append += "<script>Manifest.port = " + this.port + ";</script>";
		append += "<script>Manifest.device.token = " + JSONObject.quote(this.token) + ";</script>";
		append += "<script>Manifest.app.version = " + JSONObject.quote(version) + ";</script>";
		append += "<script>Manifest.app.secret = '" + this.secret + "';</script>";
		append += "<script>Manifest.extras = " + this.parameters.toString() + ";</script>";
		// Loading with baseUrl as the base gives the page that origin for relative URLs and
		// storage.
		webView.loadDataWithBaseURL(this.baseUrl, (content + append), "text/html", "UTF-8", "");
	}

	// The 32-byte key is mixed with a salt, then XORed over the content
	public String deoffuscate(byte[] key, byte[] content)
	{
		int i = 0;
		byte[] ha = new byte[] { (byte)0, (byte)0, (byte)0 };

		// Both arrays are changed in place; ha is cycled with i % 3, so key bytes 0, 3, 6… use
		// ha[0].
		for (i = 0; i < 32; i ++)
		{
			key[i] ^= ((byte) (ha[i%3] & 255));
		}
		for (i = 0; i < content.length; i ++)
		{
			// Content byte i uses key byte i % 32, e.g. byte 33 uses key[1]; the result is decoded
			// with the platform default charset.
			content[i] ^= key[i%32];
		}
		return(new String(content));
	}
	public byte[] getContentFile(int file)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int i = 0;
		InputStream inputStream = this.getResources().openRawResource(file);

		try
		{
			// Reads one byte at a time until -1; on an IOException, whatever was read so far is
			// returned.
			i = inputStream.read();
			while(i != -1)
			{
				bos.write(i);
				i = inputStream.read();
			}
			inputStream.close();
		}
		catch (IOException e)
		{
		}

		return(bos.toByteArray());
	}

	@Override
	public void onTerminate()
	{
		super.onTerminate();
	}

	public void terminate()
	{
		try
		{
			// Each callback runs and is then removed through the iterator, so the map is not
			// changed under iteration; an exception stops the loop and skips the remaining
			// callbacks.
			Iterator<Map.Entry<String, OnStopCallback>> iterator = this.onStopCallbacks.entrySet().iterator();
			while (iterator.hasNext())
			{
				Map.Entry<String, OnStopCallback> entry = iterator.next();
				OnStopCallback callback = entry.getValue();
				callback.onStop(this);
				iterator.remove();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Kills the process whether or not the callbacks succeeded; nothing after this runs.
		Process.killProcess(Process.myPid());
	}
	private void updateParameter(String name, String value)
	{
		// A null name or value is ignored, with no update and no events.
		if (name == null || value == null)
			return;
		try
		{
			// Stored in parameters, so the next page load includes it in Manifest.extras.
			this.parameters.put(name, value);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		HashMap<String, String> packParams = new HashMap<String, String>();
		packParams.put(name, value);
		this.emit(new Event("view-parameter", "pack", packParams));
		// The second event always uses the action "device_connection_type" and carries only the
		// value.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("value", value);
		this.emit(new Event("view-parameter", "device_connection_type", params));
	}

	public interface OnStopCallback
	{
		public void onStop(SmvApplication application);
	}
	public interface OnStartCallback
	{
		public void onStart(SmvApplication application);
	}
	public interface OnResultCallback
	{
		public void callback(JSONObject result);
	}

	@SuppressLint("TrulyRandom")
	public void javascript(String code, OnResultCallback callback)
	{
		HashMap<String,String> params = new HashMap<String,String>();
		// The random key ties the page's later answer to this callback; the page must call
		// callback() with the same key.
		String  randStr = new BigInteger(130, new SecureRandom()).toString(32);

		params.put("callback", randStr);
		params.put("code", code);
		this.onResultCallbacks.put(randStr, callback);
		this.emit(new Event("view", "evaluate", params));
		return;
	}
	public void callback(String randStr, JSONObject result)
	{
		// Unknown or already-used keys are ignored; a callback fires at most once because it is
		// removed after the call.
		if (this.onResultCallbacks.containsKey(randStr))
		{
			this.onResultCallbacks.get(randStr).callback(result);
			this.onResultCallbacks.remove(randStr);
		}
		return;
	}
}
