/*
 * Builds a WebView that shows a slideshow from a bundled HTML page and drives it through
 * javascript: URLs. Calls to add and commit made before the page has finished loading are queued
 * in onload and replayed in order from onPageFinished; after that they load at once. Clicks come
 * back as onclick: links, handed to the listener given to commit.
 */
package com.dalravan.core.components;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalravan.padrepio.tv.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class SmvSlideShow
{
private WebView webview=null;
private int delay=0;
private EventListener callback=null;
private Activity activity=null;
/**
 * Non-null until the first page finish, which switches add and commit to direct loading.
 */
private ArrayList<StringBuffer> onload=null;

public SmvSlideShow(Activity a, int ms)
{
// A delay of 0 or less falls back to 1500 ms.
delay=(ms>0 ? ms : 1500);

webview=new WebView(a.getApplicationContext());
activity=a;
onload=new ArrayList<StringBuffer>();
final WebSettings settings=webview.getSettings();
settings.setJavaScriptEnabled(true);
settings.setBuiltInZoomControls(true);
settings.setSupportZoom(true);
settings.setAllowContentAccess(true);
settings.setAllowFileAccess(true);
webview.setWebViewClient(new WebViewClient()
{
public void onPageFinished(WebView mw, String url)
{ mw.setBackgroundColor(0x00FFFFFF);
  // Runs the script URLs queued before the page loaded, in the order they were added; a later
  // finish finds none.
  while(onload!=null && onload.size()>0) { mw.loadUrl(new String(onload.remove(0))); }
  onload=null;
  Log.e("LOADED","!!!!!!!!!!!!!!!!!");
 }
public boolean shouldOverrideUrlLoading(WebView mw, String url)
  { if(url.startsWith("onclick:")) { if(callback!=null) callback.onclick(url.substring("onclick:".length())); }
    return(true);
    }
});

webview.setWebChromeClient(new WebChromeClient());

if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null); // rendu logiciel, sans accélération materielle
if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB) webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

String content=getContentFile(R.raw.smv_slideshow);
webview.loadDataWithBaseURL("http://localhost/",content,"text/html","UTF-8",null);
}

public void clear()
{
// Sent directly, never queued, even before the page has loaded.
webview.loadUrl("javascript:SmvSlideShow.clear();");
}

/**
 * The strings are JSON-encoded and read back through .url and .payload so that quotes are escaped
 * in the script, e.g. add("a.jpg",null) yields
 * javascript:SmvSlideShow.add(({"url":"a.jpg"}).url);void(0);
 */
public void add(String url, String payload)
{
try {
StringBuffer tmp=new StringBuffer();
JSONObject data=new JSONObject();
data.put("url",url);
tmp.append("javascript:SmvSlideShow.add((");
tmp.append(data.toString());
tmp.append(").url");

if(payload!=null)
  { JSONObject json=new JSONObject();
    tmp.append(", (");
    json.put("payload",payload);
    tmp.append(json.toString());
    tmp.append(").payload");
   }
// void(0) keeps the script's result from replacing the page.
tmp.append(");void(0);");
if(onload!=null) onload.add(tmp);
else webview.loadUrl(new String(tmp));
}
  catch(Exception e) { e.printStackTrace(); }
}

/**
 * Passes the delay to start and returns the view for the caller to place in a layout.
 */
public WebView commit(EventListener l)
{
callback=l;
StringBuffer tmp=new StringBuffer("javascript:SmvSlideShow.start(");
tmp.append(delay);
tmp.append(");void(0);");
if(onload!=null) onload.add(tmp);
else webview.loadUrl(new String(tmp));
return(webview);
}

/**
 * Reads one byte at a time; an I/O error ends the read and keeps the bytes read so far. The text
 * is decoded with the platform default charset.
 */
private String getContentFile(int ressource)
{
ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
InputStream inputStream = activity.getResources().openRawResource(ressource);
try
{ int i = inputStream.read();
  while(i != -1)
     { byteArrayOutputStream.write(i);
       i = inputStream.read();
       }
}
catch(IOException e) {}
finally { try { inputStream.close(); } catch(IOException e) {} }
return(byteArrayOutputStream.toString());
}

public static interface EventListener { public void onclick(String url); } // fin classe interne
} // fin de l'objet
