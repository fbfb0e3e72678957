/*
 * WebView built on the application's context that keeps a reference to the application object.
 */
package com.dalravan.core.components;

import android.webkit.WebView;

import com.dalravan.core.SmvApplication;

public class SmvWebView extends WebView
{
private SmvApplication app=null;

public SmvWebView(SmvApplication context)
{
super(context.getApplicationContext());
app=context;
}
}
