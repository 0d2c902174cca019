/*
 * Bridges a Unity game to Android audio: the activity tracks whether a wired headset is unplugged
 * and reports plug changes and volume-key presses to the Unity object "SoundEnvInterface" through
 * UnitySendMessage. It also offers methods the game can call for audio focus, unmuting music and a
 * three-button dialog. onCreate reads the starting headset state and registers a headset-plug
 * receiver, onResume reads the state again, and onDestroy unregisters the receiver. The
 * isHeadPhonePluggedOut flag is shared by the receiver, the lifecycle callbacks and the key
 * handler, and changes are sent to Unity only while the window has focus.
 */
package jp.co.cyroRia.FPTsukuren1413;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class AndroidInterface1413 extends UnityPlayerActivity
{
    // インスタンス
    private static AndroidInterface1413 mInstans = null;
    
    // Audioマネージャ
	private AudioManager mAudioManager;
	
	// ヘッドフォンを差したかどうか
	private boolean isHeadPhonePluggedOut = false;
	
	// 応答時間間隔を調整するやつ
	private long oldTime = System.currentTimeMillis();
    
	/**
	 * Created and registered in onCreate and unregistered in onDestroy, which needs it to be
	 * non-null by then.
	 */
	public BroadcastReceiver mReceiver;
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // インスタンスの生成
        mInstans = this;
        
        // 親クラスの関数を呼び出す
        super.onCreate(savedInstanceState);
        
        // Audioマネージャ
        mAudioManager = (AudioManager)super.getSystemService(Context.AUDIO_SERVICE);
        
        // レシーバーの初期化
        initializeBroadCastReceiver();
        
        // Registered receivers run on the main thread after onCreate returns, so the first
        // broadcast is compared against this value, and one that matches it changes nothing.
        isHeadPhonePluggedOut = !mAudioManager.isWiredHeadsetOn();
        if(isHeadPhonePluggedOut) {
        	Log.d("AndroidInterface","first true");
        }else{
        	Log.d("AndroidInterface","first false");
        }
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Resync on every resume, because broadcasts received while the window lacks focus only
    	// set the flag and tell Unity nothing.
    	this.initHeadPhonePluggedOut();
    }
    
    @Override
    protected void onDestroy() {
    	// The receiver registered in onCreate is released with the activity.
    	super.unregisterReceiver(mReceiver);
    	super.onDestroy();
    }
    
    // 他の音を消すようにする
    public void setAudioFocus()
    {
    	// With a null listener the activity gets no callback when another app takes focus;
    	// AUDIOFOCUS_GAIN asks for focus with no set end.
    	mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }
    
    // BGMを消さないようにする
    public void restoreAudioFocus()
    {
    	// The null argument matches the null listener passed in setAudioFocus, so this releases
    	// that same request.
    	mAudioManager.abandonAudioFocus(null);
    }
    
    // isHeadPhonePluggedOutを初期化するメソッド
    public void initHeadPhonePluggedOut()
    {
    	// Same check as onCreate; onResume uses it to discard any state set silently by the
    	// receiver.
    	isHeadPhonePluggedOut = !mAudioManager.isWiredHeadsetOn();
    	if(isHeadPhonePluggedOut){
        	Log.d("AndroidInterface","first true");
        }else{
        	Log.d("AndroidInterface","first false");
        }
    }
    
    // イヤホンをassociateする
    private void initializeBroadCastReceiver()
    {
    	// The plug state is read from the broadcast's "state" extra (0 = unplugged), so a broadcast
    	// with no real change, such as the sticky one right after registering, changes nothing.
    	mReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
            	// oldTime moves forward even for dropped broadcasts, so the 50 ms gap is measured
            	// from the latest broadcast. Example: after one handled at -100 ms, a broadcast at
            	// 0 is handled, but ones at 30 and 70 are both dropped because each is under 50 ms
            	// after the one before.
            	long newTime = System.currentTimeMillis();
            	// oldTimeから50ミリ秒しか経っていないときは、
            	// oldTimeだけ更新して何もしない
            	if ( (newTime - oldTime) < 50 ){
            		oldTime = newTime;
            	} else {    // oldTimeから50ミリ秒以上経過しているときはこれ
            		oldTime = newTime;
            		// A broadcast with no "state" extra reads as 0 and so counts as unplugged.
            		boolean pluggedOut = intent.getIntExtra("state", 0) == 0;

            		// Logs the flag's value before this broadcast updates it.
            		if(isHeadPhonePluggedOut) {
            			Log.d("AndroidInterface","isHeadPhonePluggedOut true");
            		}else{
            			Log.d("AndroidInterface","isHeadPhonePluggedOut false");
            		}

            		// ウィンドウがフォーカスされていて、isHeadPhone...がFALSEのとき
            		// = つまりヘッドフォンが抜かれたとき
            		if (UnityPlayer.currentActivity.hasWindowFocus() && !isHeadPhonePluggedOut && pluggedOut) {
            			isHeadPhonePluggedOut = true;
            			UnityPlayer.UnitySendMessage("SoundEnvInterface", "OnHeadPhonePluggedOut", "");
            		}
            		// ウィンドウがフォーカスされていて、isHeadPhone...がTRUEのとき
            		// ヘッドフォンが差されたとき
            		else if (UnityPlayer.currentActivity.hasWindowFocus() && isHeadPhonePluggedOut && !pluggedOut) {
            			isHeadPhonePluggedOut = false;
            			UnityPlayer.UnitySendMessage("SoundEnvInterface", "OnHeadPhonePluggedIn", "");
            		}
            		// hasWindowFocus()がFALSE？ = 他のアプリが前面のときとか、状態が変わっていないとき
            		// 状態だけ放送に合わせる
            		else {
            			// Set silently; onResume later overwrites this from the real headset
            			// status.
            			isHeadPhonePluggedOut = pluggedOut;
            		}
            	}
            }
    	};
    	
    	IntentFilter filter = new IntentFilter();
    	filter.addAction(Intent.ACTION_HEADSET_PLUG);
    	super.registerReceiver(mReceiver, filter);
    	
    }
    
    // ミュートオフにする
    public void SetMuteOFF()
    {
    	mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
    }
    
    @Override
    // 音量キーが押されたときの処理
    public boolean onKeyDown(int keyCode, KeyEvent event){
    	if(isHeadPhonePluggedOut) {
			Log.d("AndroidInterface","Button isHeadPhonePluggedOut true");
		}else{
			Log.d("AndroidInterface","Button isHeadPhonePluggedOut false");
		}
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            int nowVolIndex = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC); // 現在の音量を取得
            int maxVolIndex = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC); // 最大音量を取得
            // Example: with max 15 and current 15, the index drops to 14, so 15 is written; with
            // current 7, 8 is written.
            if ((nowVolIndex + 1) > maxVolIndex) { // 現在の音量＋1が最大音量より大きければ最大音量-1に
                nowVolIndex = maxVolIndex - 1;
            }
            // Writes the alarm stream one step above the music stream's current index, capped at
            // the music stream's maximum.
            mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, nowVolIndex + 1, 0);
            UnityPlayer.UnitySendMessage("SoundEnvInterface", "OnVolumeButtonPressed", "");
            // The key is passed on rather than consumed, so the default handling still runs after
            // Unity is told.
            return super.onKeyDown(keyCode, event);
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
    
    
    // ダイアログを出現させる
    public void GeneratePop(String title, String mess, String yes, String no, final String nextNo) {
    	// Uses Unity's current activity as the dialog's owner; the dialog must be built and shown
    	// on the UI thread, so the work is posted there.
    	final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable()
        {
            // Button results sent to Unity: positive ("yes") sends "0", neutral ("no") sends "1",
            // negative (nextNo) sends "2".
            DialogInterface.OnClickListener posListener = new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which){
                    UnityPlayer.UnitySendMessage("SoundEnvInterface", "SetResult", "0");
                }
            };
            DialogInterface.OnClickListener negListener = new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    UnityPlayer.UnitySendMessage("SoundEnvInterface", "SetResult", "1");
                }
            };
            DialogInterface.OnClickListener nextListener = new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    UnityPlayer.UnitySendMessage("SoundEnvInterface", "SetResult", "2");
                }
            };
            @Override
            public void run() {
	            AlertDialog dialog = new AlertDialog.Builder(activity)
	            .setTitle(title) // setting title
	            .setMessage(mess)
	            .setPositiveButton(
	            		yes,posListener)
	            .setNeutralButton(no, negListener)
	            .setNegativeButton(nextNo, nextListener)
	            .show();
	            // With both cancel paths off, the dialog closes only through a button, so Unity
	            // always receives one SetResult.
	            dialog.setCanceledOnTouchOutside(false);
	            dialog.setCancelable(false);
            }
        });
    }
    
}
