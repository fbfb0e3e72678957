/*
 * Runs an Android MediaPlayer on its own looper thread and reports what it does to the application
 * as Router events. run() builds the player and wires its listeners. It then sets the data source
 * and prepares asynchronously, at once for audio or a ready surface, or later on a "ready"
 * message. onPrepared starts playback and a second thread running PlayerProgression, which polls
 * the position every second, emits time events, and asks for a reload or a stop when a live stream
 * stalls. The player_* methods act from other threads and share isPlaying, readStarted and
 * startedAt with that poller. force_video must be called before start(), because run() unboxes
 * withVideo.
 */
package com.dalravan.core.components;

import android.annotation.SuppressLint;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.MediaController.MediaPlayerControl;

import com.dalravan.core.SmvApplication;
import com.dalravan.core.bridge.Router;
import com.dalravan.padrepio.tv.R;

import java.util.HashMap;

import org.json.JSONException;

@SuppressLint("NewApi")
public class MediaPlayerAsync extends Thread {
/**
 * Both groups need at least one character, so "vod" must have a non-alphanumeric character on each
 * side: ".../vod/x" matches, but a URI ending in "/vod" does not.
 */
private static final String VOD_PATTERN="^(.*[^a-zA-Z0-9])vod([^a-zA-Z0-9].*)$";
private SmvApplication app=null;

private MediaPlayerAsync.PlayerProgression progress=null;
private Uri uri=null;
private MediaPlayer mPlayer=null;
private String callback=null;
/**
 * Null means unset; run() and the onReady step unbox it, so it must be set through force_video
 * before the thread starts.
 */
private Boolean withVideo=null;
private OnCompletionListener onCompleteListener=null;
/**
 * Null leaves the vod decision to the URI pattern in isVod().
 */
private Boolean withMediaController=null;
/**
 * Deferred setDataSource and prepare step, run directly or from the "ready" message; cleared once
 * playback starts.
 */
private OnReady onReady=null;
private boolean isPlaying=false;
private MediaController control=null;
/**
 * Wall-clock time at which position 0 would have played, so now-startedAt estimates where a live
 * stream should be; 0 until the first non-zero position is seen.
 */
private long startedAt=0;
/**
 * -1 means no maximum box; setMaxSize sets both values.
 */
private int max_width=-1;
private int max_height=-1;
private boolean emit_disabled=false;
/**
 * Shared by the poller and PlayerControl; false forces the poller to re-anchor startedAt on the
 * next non-zero position.
 */
private boolean readStarted=false;
/**
 * Created on this thread inside run(), so it stays null until the thread has started.
 */
public Handler handler=null;

/**
 * Only stores state; the MediaPlayer itself is created in run(). Setting app.playing here is what
 * lets onPrepared start playback.
 */
public MediaPlayerAsync(SmvApplication ap, Uri u, OnCompletionListener completionListener, String c)
{
super();
app=ap;
uri=u;
onCompleteListener=completionListener;
callback=c;
if(app.debug) Log.i("MediaPlayer","url:"+uri.toString());
app.playing=true;
}

/**
 * Each event goes to "view-player" under its own name and, when a callback id exists, also to
 * "callback:<id>" with a "player-" prefix, e.g. "pause" becomes "player-pause".
 */
private void emit(String what, HashMap<String,String> params)
{
if(!emit_disabled)
    {
    app.emit(new Router.Event("view-player",what,params));
    if(callback!=null) app.emit(new Router.Event("callback:"+callback,"player-"+what,params));
    }
}

public void force_video(boolean what) { withVideo=what; }
public void force_media_controller(boolean what) { withMediaController=what; }

/**
 * reset() returns the same player to idle, so the display and data source must be given again
 * before prepareAsync. Playback then restarts through onPrepared. An optional "video" value of
 * "true" or "false" overrides withVideo first.
 */
public void player_reset(HashMap<String,String> params)
{
if(app.debug) Log.i("MediaPlayer","reset required");
if(mPlayer!=null)
  {
  if(params!=null && params.get("video")!=null) force_video(Boolean.parseBoolean(params.get("video")));
   try { mPlayer.reset();
    isPlaying=false;
    // A video gets its surface again; audio has none.
    mPlayer.setDisplay(withVideo!=null && withVideo ? app.surfaceView.getHolder() : null);
    mPlayer.setDataSource(app.activity,this.uri);
    mPlayer.prepareAsync();
    emit("reset",null);
    }
   catch(Exception e) { e.printStackTrace(); }
  }
}

public void player_pause()
{
   if(app.debug) Log.i("MediaPlayer","pause required");
   try { 
         if(mPlayer!=null && isPlaying) 
           { // record stop position
            // Stored as a decimal string in the activity options before pausing, so the position
            // survives the pause.
            app.activity.options.put("position",""+mPlayer.getCurrentPosition());
            mPlayer.pause();
            isPlaying=false;
            emit("pause",null);
            }
       }
   catch(Exception e) { e.printStackTrace(); }
   // Emitted even when nothing was playing or the pause failed.
   app.emit(new Router.Event("callback:player","stop"));
}

public void player_play()
{ if(app.debug) Log.i("MediaPlayer","play required");
   // start() is called whatever the player's state; the start callback is emitted even without a
   // player.
   try { if(mPlayer!=null)
            { mPlayer.start();
              isPlaying=true;
              emit("play",null);
             }
       }
   catch(Exception e) { e.printStackTrace(); }
   app.emit(new Router.Event("callback:player","start"));
}

public void player_stop()
{
// Clearing app.playing makes a prepare that is still pending release the player instead of
// starting it.
app.playing=false;
app.currentActivity=null;
 // A paused player is stopped and released too.
 if(mPlayer!=null && (isPlaying || progress!=null))
     {
     if(app.debug) Log.i("MediaPlayerAsync","player stop requested");
     // With mp nulled, the poller's loop breaks at its next check instead of polling the released
     // player.
     if(progress!=null) progress.mp=null;
     try { mPlayer.stop(); } catch(Exception e) { e.printStackTrace(); }
     isPlaying=false;
     mPlayer.release();
     // From here on, play, pause, seek and reload find no player and do nothing.
     mPlayer=null;
     emit("stop",null);
     if(callback!=null) app.emit(new Router.Event("callback:"+callback,"end"));
     }
  // The activity is finished only when it reports the name "VideoActivity" and is not already
  // finishing.
  if("VideoActivity".equals(app.activity.getName()) && !app.activity.isFinishing())
    {
    if(app.debug) Log.i("MediaPlayerAsync","activity finish requested");
    app.activity.finish();
    }
  else if(app.debug) Log.i("MediaPlayer","Bad Activity to finish: "+app.activity.getName());
 app.emit(new Router.Event("callback:player","stop"));
}

public void player_reload(int position)
{
	 // Resynchronises a stalled stream at the estimated position; without a player there is nothing to reload.
	 if(mPlayer==null) return;
	 mPlayer.pause();
	 mPlayer.seekTo(position);
	 mPlayer.start();
}

/**
 * Leaves the player untouched; only the flag and the "next" event change.
 */
public void player_next()
{
isPlaying=false;
emit("next",null);
}

public void player_seekTo(int position)
{
  // A position of 0 or less is ignored, so this path cannot seek back to the very start.
  if(position>0 && mPlayer!=null) 
     { mPlayer.seekTo(position);
       HashMap<String,String> params=new HashMap<String,String>();
       params.put("from", ""+mPlayer.getCurrentPosition());
       params.put("to", ""+position);
       emit("seek",params);
      }
}

public void player_control_toggle()
{
 if(this.control!=null)
   {
   if(control.isShown())
      { control.hide();
        emit("control-hide",null);
       }
   else
      { control.show(0);
        emit("control-show",null);
       }
    }
}

public void player_control_attach()
{
 // Attaches once, for a vod.
 if(control==null && isVod())
       {
         try
           { control=new MediaController(app.activity);
             control.setMediaPlayer(new PlayerControl(mPlayer));
             control.setAnchorView(app.activity.findViewById(R.id.view_group));
             control.show(1500);
             emit("control-attach",null);
             control.requestFocus();
             }
         catch(Exception e) { e.printStackTrace(); }
         }
}

/**
 * A vod when the controller was forced on, or, with nothing forced, when the URI holds "vod"
 * between non-alphanumeric characters, e.g. ".../vod/film".
 */
private boolean isVod()
{
return(withMediaController!=null ? withMediaController : uri.toString().matches(VOD_PATTERN));
}

/** Fonction qui retourne la plus grande image de ratio "ratio" qui tienne dans le container **/
private HashMap<String, Float> get2DCenter(float container_width, float container_height, float init_item_width, float init_item_height)
{
HashMap<String, Float> return_value=new HashMap<String,Float>();

// Ratios are height over width. ri>rc means the item is relatively taller, so height limits it.
// Example: container 1000x500 (rc 0.5), item 400x300 (ri 0.75) gives height 500, width 666.7 and
// horizontal 166.7.
float rc=container_height/container_width;
float ri=init_item_height/init_item_width;

// Both branches scale the item until its limiting side touches the container, whether that means
// shrinking or enlarging it.
if(init_item_width>container_width || init_item_height>container_height)
   {
   if(ri>rc) // taille verticale en premier
      { float r=container_height/init_item_height;
        return_value.put("width",  init_item_width*r);
        return_value.put("height", container_height);
        return_value.put("horizontal", (container_width-(init_item_width*r))/2);
        return_value.put("vertival",0F);
        }
   else // taille horizontale en premier
        { float r=container_width/init_item_width;
          return_value.put("width", container_width); // taille en width
          return_value.put("height", init_item_height*r); // taille en height
          return_value.put("horizontal", 0F);
          return_value.put("vertival",(container_height-(init_item_height*r))/2);
         }
    }
else
{if(ri>rc)  // taille verticale en premier
    { return_value.put("width",  container_height/ri);
      return_value.put("height", container_height);
      return_value.put("horizontal", (container_width-(container_height/ri))/2);
      return_value.put("vertival",0F);
      }// fin de la taille verticale
 else    // taille horizontale en premier
    { return_value.put("width", container_width);
      return_value.put("height", container_width*ri);
      return_value.put("horizontal", 0F);
      return_value.put("vertival",(container_height-(container_width*ri))/2); }
 }
return(return_value);
}

/**
 * Adapter given to MediaController. isPlaying reports the outer flag, not the player. pause and
 * start go through player_pause and player_play, so their events fire and readStarted resets for
 * the poller.
 */
private class PlayerControl implements MediaPlayerControl
{
private MediaPlayer player=null;

public PlayerControl(MediaPlayer m)
{
player=m;
}

public boolean canPause() { return(true); }

public boolean canSeekBackward() { return(true); }

public boolean canSeekForward() { return(true); }

public int getAudioSessionId() { return(player.getAudioSessionId()); }

public int getBufferPercentage() { return(0); }

public int getCurrentPosition()
{
int value=0;
// Any failure reads as position 0.
try { value=player.getCurrentPosition(); } catch(Exception e) {}
return(value);
}

public int getDuration()
{
// -1 is returned when the duration cannot be read.
int value=-1;
try { value=player.getDuration(); }
 catch(Exception e) { e.printStackTrace(); }
return(value);
}

public boolean isPlaying() { return(isPlaying); }

public void pause()
{
readStarted=false;
player_pause();
}

/**
 * Goes straight to the player, so no "seek" event is emitted and position 0 is allowed.
 */
public void seekTo(int pos) { player.seekTo(pos); }

public void start()
{
readStarted=false;
player_play();
}
} // Fin Player Control

private void player_video_max_size(int x, int y)
{
// Equal margins centre the maximum box: screen 1920x1080 with max 1280x720 gives mx 320 and my
// 180.
int mx=(x-max_width)/2;
int my=(y-max_height)/2;
FrameLayout parent=(FrameLayout)app.surfaceView.getParent();
LinearLayout.LayoutParams params=(LinearLayout.LayoutParams)parent.getLayoutParams();
params.setMargins(mx,my,mx,my);
parent.setLayoutParams(params);
}

public void player_video_size(float init_item_width, float init_item_height)
{
try { int x=app.parameters.getInt("device_screen_width");
      int y=app.parameters.getInt("device_screen_height");
      // The maximum box is used only when both limits are set and smaller than the screen; this
      // path keeps the screen orientation as read.
      if(max_width>0 && max_height>0 && max_width<x && max_height<y) player_video_max_size(x,y);
      else
          { if(y>x) { int tmp=x; x=y; y=tmp; }
            FrameLayout parent=(FrameLayout)app.surfaceView.getParent();
            if(parent!=null && parent instanceof FrameLayout)
              { // taille de reference fixe, les dimensions recues ne sont pas utilisees
                HashMap<String, Float> sizes=get2DCenter(x,y,718F,404F);
                LinearLayout.LayoutParams params=(LinearLayout.LayoutParams)parent.getLayoutParams();
                if(params!=null)
                  { int my=Math.round(sizes.get("vertival"));
                    int mx=Math.round(sizes.get("horizontal"));
                    params.setMargins( mx, my, mx, my);
                    parent.setLayoutParams(params);
                   }
                }
             else {Log.e("SurfaceView","No parent");}
             }
     }
catch(JSONException e) { e.printStackTrace(); }
 }

  private class PlayerProgression implements Runnable
  {
  public MediaPlayer mp=null;
  private SmvApplication app=null;
  /**
   * Position seen on the previous tick; the same value again counts as a stall.
   */
  private int lastPosition=0;
  /**
   * Earliest time for the next resynchronisation: set on the first non-zero position, and 10 s
   * after each reload.
   */
  private long nextAllowedSync=0;
  /**
   * Number of reloads within a window that opens at the first reload and clears 35 s later.
   */
  private int resynchroCount=0;
  private long lastResynchro=0;
  /**
   * Counts ticks spent at position 0 before reading started; it is never reset, so it adds up over
   * the whole session.
   */
  private int startingCount=0;
  private boolean isVod=false;

  public PlayerProgression(SmvApplication ap, MediaPlayer m, Boolean v)
  {
  mp=m;
  app=ap;
  // A null flag counts as a live stream, so stall checks run.
  this.isVod=(v!=null ? v : false);
  }

   /**
    * The loop ends when mp is nulled by player_stop, after a give-up, or when the position falls
    * back to 0 after reading started.
    */
   public void run()
   { while(true)
        {try { if(mp==null) break;
             int total = mp.getDuration();
             int currentPosition = mp.getCurrentPosition();
             long now=System.currentTimeMillis();
             // Example: position 4000 seen at now=96000 sets startedAt to 92000. At now=126000 the
             // estimate is 34000, even if the player is stuck at 20000.
             long realPosition = (startedAt>0 ? now-startedAt : currentPosition);
             
               // Si on a pas encore positionner le nouveau startedAt, on le fait à chaque fois que la position se réinitialise
             if(readStarted && !mp.isPlaying()) { readStarted=false; }
             // Re-anchoring here also delays the first stall check until after this tick.
             if(!readStarted)
                { if(currentPosition>0) { readStarted=true; startedAt=System.currentTimeMillis()-currentPosition; nextAllowedSync=System.currentTimeMillis(); }
                   else
                    { if(startingCount==10)
                        { HashMap<String,String> params=new HashMap<String,String>();
                          params.put("message", app._t("stream-connection-too-low", null));
                          app.emit(new Router.Event("toast", "/toast", params));
                          app.emit(new Router.Event("app-player", "/player/stop"));
                         break; // Sortie de secours
                          }
                       else { startingCount++; }
                        } }
              
             // Keeps polling while the position moves or reading has not started; once started, a
             // position of 0 ends the tracking.
             if(currentPosition!=0 || !readStarted)
                { if(!isVod)
                     { if(now>(lastResynchro+(35000))) { resynchroCount=0; lastResynchro=0; }
                       // Example: reloads at t, t+10 s and t+20 s bring the count to 3, so a
                       // fourth stall before t+35 s stops playback; after that the window clears.
                       if(readStarted && currentPosition==lastPosition && now>nextAllowedSync) // Resynchro du flux
                         {
                         if(resynchroCount>=3)
                            { HashMap<String,String> params=new HashMap<String,String>();
                              params.put("message", app._t("stream-connection-too-low", null));
                              app.emit(new Router.Event("toast", "/toast", params));
                              app.emit(new Router.Event("app-player", "/player/stop"));
                              break; // Sortie de secours
                              }
                            else 
                              { HashMap<String,String> params=new HashMap<String,String>();
                                params.put("message", app._t("connection-is-low", null));
                                app.emit(new Router.Event("toast", "/toast", params));
                                HashMap<String,String> reloadParams=new HashMap<String,String>();
                                // Sends the wall-clock estimate rather than the stuck position, so
                                // the reload jumps to where the live stream should be.
                                reloadParams.put("position", ""+realPosition);
                                app.emit(new Router.Event("app-player", "/player/reload",reloadParams));
                                nextAllowedSync=now+10000; // Nouvelle resynchronisation pour le flux dans 10s au min
                                resynchroCount++;
                                if(lastResynchro==0) lastResynchro=now;
                               }
                         }              
                         }
                  HashMap<String,String> params=new HashMap<String,String>();
                  params.put("currentPosition", ""+currentPosition);
                  params.put("total", ""+total);
                  // A time event is sent on every tick that keeps polling, stalled or not.
                  app.emit(new Router.Event("callback:player","time",params));
                  lastPosition=currentPosition;
                  Thread.sleep(1000);
                  continue;
                  }
             break; // position revenue à zéro en cours de lecture : fin du suivi
            }
      catch(Throwable t) { t.printStackTrace(); try { Thread.sleep(1000); } catch(Throwable tt) { break; } }
       }
    } // fin du run
  } // Fin de la classe

public void run()  // S'execute dans le Looper
{
// The looper must exist before the MediaPlayer is created, so the player's callbacks and the
// handler's messages run on this thread.
Looper.prepare();
handler=new Handler()
   { public void handleMessage(Message msg)
     { if(msg.obj!=null && "ready".equals(msg.obj) && onReady!=null) onReady.action(); } 
      };
      
mPlayer = new MediaPlayer();

mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() 
{
public void onPrepared(MediaPlayer mp) 
{
app.activity.runOnUiThread(new Runnable()
   { public void run() { player_control_attach(); }
   });
// False means player_stop came during preparation, so the prepared player is released instead of
// started.
if(app.playing)
  { mPlayer.start();
    app.stopProgress();
    onReady=null;
    isPlaying=true;
    emit("start",null);
    app.emit(new Router.Event("callback:player", "start"));
    // Vod playback skips the live-stream stall checks in the poller.
    progress=new MediaPlayerAsync.PlayerProgression(app,mPlayer,isVod());
    new Thread(progress).start();
  }
else mp.release();
}
});

mPlayer.setOnVideoSizeChangedListener(new OnVideoSizeChangedListener()
{
public void onVideoSizeChanged(MediaPlayer player, int width, int height)
  { HashMap<String,String> params=new HashMap<String,String>();
    params.put("width", ""+width);
    params.put("height", ""+height);
    // Sent straight to "app-player", so no callback copy is made.
    app.emit(new Router.Event("app-player","video-size",params));
  }
});

mPlayer.setOnCompletionListener(onCompleteListener);

mPlayer.setOnErrorListener(new OnErrorListener()
{
public boolean onError(MediaPlayer player, int what, int extra)
    {
	 HashMap<String,String> params=new HashMap<String,String>();
	 params.put("errno",""+what);	 
	 params.put("extra",""+extra);
	 // Every error emits "warning"; an unknown error with an I/O extra also emits "denied".
	 // Returning true means the completion listener is not called for errors.
	 emit("warning",params);
	 if(what==MediaPlayer.MEDIA_ERROR_UNKNOWN  && extra==MediaPlayer.MEDIA_ERROR_IO)
	     { emit("denied",params);
	      }
     return(true); // Toutes les erreurs sont considerees comme traitees
    }
});

mPlayer.setOnInfoListener(new OnInfoListener()
{
public boolean onInfo(MediaPlayer mPlayer, int what, int extra)
   {
       return(false);
    }
});

mPlayer.setOnBufferingUpdateListener(new OnBufferingUpdateListener()
{
public void onBufferingUpdate(MediaPlayer mp, int percent) {}
});

this.onReady=new OnReady() { public void action()
{
// Both paths set the URI and music stream. Video also binds the surface and keeps the screen on.
// Any failure emits "warning" with no parameters.
try { if(withVideo)
         { mPlayer.setDataSource(app.getApplicationContext(), uri,null);
           mPlayer.setDisplay(app.surfaceView.getHolder());
           mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
           mPlayer.setScreenOnWhilePlaying(true);
           mPlayer.prepareAsync();
         }
      else
        { mPlayer.setDataSource(app.getApplicationContext(),uri,null);
         mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
         mPlayer.prepareAsync();
         }
       }
    
catch(Exception e) { e.printStackTrace(); emit("warning",null); }
}};

// Without a ready surface for video, setup waits for the "ready" message on the handler.
if(app.surfaceView.isReady() || !withVideo) onReady.action();
// Blocks for the life of the thread to deliver player callbacks and messages.
Looper.loop(); // Debut de la boucle message.send(ready) pour le setDataSource
}

/**
 * Read by player_video_size; values of 0 or less disable the box.
 */
public void setMaxSize(int x, int y) { max_width=x; max_height=y; }

private interface OnReady { public void action(); }
} // Fin de la classe
