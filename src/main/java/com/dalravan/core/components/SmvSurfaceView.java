/*
 * SurfaceView that tracks whether its surface exists, announces creation as an "app-surface"
 * "ready" event, and can size itself to fit the screen at a given aspect ratio.
 */
package com.dalravan.core.components;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dalravan.core.SmvApplication;
import com.dalravan.core.bridge.Router;

public class SmvSurfaceView extends SurfaceView implements SurfaceHolder.Callback
{
private SmvApplication app=null;
private boolean ready=false;
private int viewHeight=0;
private int viewWidth=0;

public SmvSurfaceView(Context context)
{
super(context);
}

public SmvSurfaceView(SmvApplication ap)
{
super(ap.activity.getApplicationContext());
app=ap;
}

public void surfaceDestroyed(SurfaceHolder holder) { ready=false; }

public void surfaceCreated(SurfaceHolder holder)
{
ready=true;
// Uses app, which only the SmvApplication constructor sets.
app.emit(new Router.Event("app-surface","ready",null));
}

public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

public void onLayout (boolean changed, int left, int top, int right, int bottom)
{ if(changed && viewHeight>0 && viewWidth>0)
       {
        }
}

public boolean isReady() { return(ready); }

/**
 * Example: screen 1920x1080 (ra 1.78) and a 4:3 source (rb 1.33) give ra>rb, so the height stays
 * 1080 and the width becomes 1440, laid out from 0,0.
 */
public void fitToScreen(float initWidth, float initHeight)
{  try { viewWidth=app.parameters.getInt("device_screen_width");
         viewHeight=app.parameters.getInt("device_screen_height");
         }
   catch(Exception e) { e.printStackTrace(); }

float ra=(float)viewWidth/viewHeight;
float rb=initWidth/initHeight;

if(ra>rb) // taille verticale en premier
    { viewWidth=(int)(viewHeight*rb); }
else // taille horizontale en premier
    { viewHeight=(int)(viewWidth/rb); }

layout(0,0,viewWidth,viewHeight);
}
}
