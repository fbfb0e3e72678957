/*
 * Fragment that shows the application's shared SmvWebView inside a freshly inflated layout and is
 * kept when its activity is recreated. setWebView must be called before the view is created;
 * onCreateView then moves the web view from its old LinearLayout parent into the new root, sized
 * to fill it.
 */
package com.dalravan.core;

import android.app.Activity;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dalravan.core.components.SmvWebView;
import com.dalravan.padrepio.tv.R;

public class SmvFragment extends Fragment
{   
	private SmvWebView webview = null;

	public void setWebView(SmvWebView webview)
	{
		this.webview = webview;
	}

	@Override 
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}
   
	@Override 
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The retained instance keeps its web view reference when the activity is recreated.
		this.setRetainInstance(true);
		return;
	}
   
	@Override 
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
	{
		Log.e("mukmuk", "plikmuk");
		View view = inflater.inflate(R.layout.activity_main, container, false);
		// A view can have only one parent, so the old parent is emptied first; removeAllViews also
		// removes any other children, and the cast expects a LinearLayout parent.
		if (this.webview != null && this.webview.getParent() != null)
			((LinearLayout)this.webview.getParent()).removeAllViews();
		if (this.webview != null)
		{
			((LinearLayout)view).addView(this.webview);
			this.webview.setLayoutParams(
				new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 
					LinearLayout.LayoutParams.MATCH_PARENT, 
					1.0f
				)
			);
		}
		return(view);
	}

	@Override 
	public void onDetach()
	{
		super.onDetach();
		return;
	}

}
