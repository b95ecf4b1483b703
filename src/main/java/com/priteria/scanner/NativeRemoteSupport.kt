/*
 * Lets a remote operator view and drive the WebView during a support session. start checks that
 * this instance is the relay service's active remote and adds a red stop button, then a runnable
 * on the main looper sends a downscaled JPEG of the WebView every 500 ms through
 * NativeRelayService. input replays scroll, text, tap and swipe events only for the current
 * session and viewport. stop clears the session, cancels the frame loop, removes the button and
 * reports the reason.
 */
package com.priteria.scanner

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlin.math.max
import org.json.JSONObject

class NativeRemoteSupport(private val activity: Activity,private val web:()->WebView?,private val reload:()->Unit,private val update:()->Unit){
 /**
  * viewport gets a new id whenever the WebView size changes, so input tied to an older size is
  * dropped; framePendingUntil allows one frame in flight, for at most 2 s.
  */
 private val handler=Handler(Looper.getMainLooper());private var session:String?=null;private var viewport="";private var dimensions="";private var lastInput=0L;private var framePendingUntil=0L;private var stopButton:Button?=null
 /**
  * stop("replaced") ends any earlier session and emits its stop event first; a blank sessionId
  * then returns with no session started. dimensions is cleared so the first frame creates a fresh
  * viewport id.
  */
 fun start(data:JSONObject){if(NativeRelayService.remote!==this||web()==null){NativeRelayService.current?.emit("remote:stop",JSONObject().put("sessionId",data.optString("sessionId")).put("reason","screen unavailable"));return};stop("replaced");session=data.optString("sessionId").ifBlank{return};lastInput=SystemClock.elapsedRealtime();dimensions="";val root=activity.findViewById<ViewGroup>(android.R.id.content);stopButton=Button(activity).apply{text="Stop Remote Access";setBackgroundColor(0xFFB91C1C.toInt());setTextColor(Color.WHITE);setOnClickListener{stop("operator")}};root.addView(stopButton,FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.END or Gravity.TOP));handler.post(frames)}
 /**
  * With no active session this only clears state; the stop event is sent only when a session
  * existed.
  */
 fun stop(reason:String){val old=session;session=null;handler.removeCallbacks(frames);(stopButton?.parent as? ViewGroup)?.removeView(stopButton);stopButton=null;if(old!=null)NativeRelayService.current?.emit("remote:stop",JSONObject().put("sessionId",old).put("reason",reason))}

 /**
  * Each tick ends the session after 300 000 ms (5 min) without input and stops the loop if the
  * WebView is gone. Scale caps the longer side at 1280 px: a 1080x2400 view gives scale 0.533 and
  * a 576x1280 bitmap. A frame whose Base64 exceeds 350 000 chars is dropped; otherwise later
  * frames wait until the relay callback clears framePendingUntil or 2 s pass. The loop reposts
  * itself every 500 ms whether or not a frame was sent.
  */
 private val frames=object:Runnable{override fun run(){val id=session?:return;if(SystemClock.elapsedRealtime()-lastInput>300000){stop("idle");return};val view=web()?:return stop("screen unavailable");if(view.width>0&&view.height>0&&SystemClock.elapsedRealtime()>=framePendingUntil){val shape="${view.width}:${view.height}";if(shape!=dimensions){dimensions=shape;viewport=UUID.randomUUID().toString()};val scale=minOf(1f,1280f/max(view.width,view.height));val bitmap=Bitmap.createBitmap((view.width*scale).toInt().coerceAtLeast(1),(view.height*scale).toInt().coerceAtLeast(1),Bitmap.Config.RGB_565);Canvas(bitmap).also{it.scale(scale,scale);view.draw(it)};val output=ByteArrayOutputStream();bitmap.compress(Bitmap.CompressFormat.JPEG,60,output);bitmap.recycle();val encoded=Base64.encodeToString(output.toByteArray(),Base64.NO_WRAP);if(encoded.length<=350000){framePendingUntil=SystemClock.elapsedRealtime()+2000;NativeRelayService.current?.frame(JSONObject().put("sessionId",id).put("viewportId",viewport).put("width",(view.width*scale).toInt()).put("height",(view.height*scale).toInt()).put("jpeg",encoded)){handler.post{framePendingUntil=0}}}};handler.postDelayed(this,500)}}

 /**
  * Input applies only when session id, viewport id and current size all match, so coordinates from
  * an old frame are discarded. x and y are fractions of the view size, defaulting to the centre: x
  * 0.25 on a 1080-wide view is 270 px.
  */
 fun input(data:JSONObject){if(session==null||data.optString("sessionId")!=session||data.optString("viewportId")!=viewport)return;val view=web()?:return;if(dimensions!="${view.width}:${view.height}")return;lastInput=SystemClock.elapsedRealtime();val x=data.optDouble("x",.5).coerceIn(0.0,1.0).toFloat()*view.width;val y=data.optDouble("y",.5).coerceIn(0.0,1.0).toFloat()*view.height
  // Scroll deltas are fractions of the view size clamped to ±1. Text is committed through a new
  // input connection, capped at 2000 chars. A tap is down then up 180 ms later at one point; a
  // swipe adds 8 interpolated moves 20 ms apart, the last at 160 ms.
  when(data.optString("type")){"scroll"->view.scrollBy((data.optDouble("deltaX",0.0).coerceIn(-1.0,1.0)*view.width).toInt(),(data.optDouble("deltaY",0.0).coerceIn(-1.0,1.0)*view.height).toInt());"text"->{val connection=view.onCreateInputConnection(android.view.inputmethod.EditorInfo());connection?.commitText(data.optString("text").take(2000),1)};"tap","swipe"->{val start=SystemClock.uptimeMillis();fun dispatch(action:Int,px:Float,py:Float,at:Long){android.view.MotionEvent.obtain(start,at,action,px,py,0).also{view.dispatchTouchEvent(it);it.recycle()}};dispatch(android.view.MotionEvent.ACTION_DOWN,x,y,start);val endX=if(data.optString("type")=="swipe")data.optDouble("endX",.5).coerceIn(0.0,1.0).toFloat()*view.width else x;val endY=if(data.optString("type")=="swipe")data.optDouble("endY",.5).coerceIn(0.0,1.0).toFloat()*view.height else y;if(data.optString("type")=="swipe")for(step in 1..8)dispatch(android.view.MotionEvent.ACTION_MOVE,x+(endX-x)*step/8,y+(endY-y)*step/8,start+step*20);dispatch(android.view.MotionEvent.ACTION_UP,endX,endY,start+180)}}}
 /**
  * Returns ok true once the callback returns; any other name gives ok false and an error.
  */
 fun command(name:String)=when(name){"reload"->{reload();JSONObject().put("ok",true)};"update.check"->{update();JSONObject().put("ok",true)};else->JSONObject().put("ok",false).put("error","Unsupported Command")}
}
