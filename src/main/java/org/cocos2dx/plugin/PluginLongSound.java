/*
 * Exposes LongSoundMusic to the plugin layer, routing play, pause, resume and stop through a
 * Handler so those commands reach the player on the main thread. initSdk must run first: it builds
 * the player from the cpInfo volume and creates the Handler on the UI thread. Each control method
 * posts a runnable to the UI thread that wraps a command code in a Message and sends it to the
 * Handler, which calls the matching LongSoundMusic method. Activity pause and resume are forwarded
 * as pause and resume commands.
 */
package org.cocos2dx.plugin;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Hashtable;

import org.cocos2dx.plugin.extend.PluginUserBase;

public class PluginLongSound extends PluginUserBase implements PluginListener{
    private LongSoundMusic lsMgr = null;
    private String SOUND_TAG = "PluginLongSound";

    public PluginLongSound(Context context) {
        super(context);
        PluginWrapper.addListener(this);
    }
    /**
     * Static, so one Handler serves every instance; it is made once, and its callbacks use the
     * lsMgr of the instance that created it.
     */
    private static Handler handler = null;
    @Override
    public void initSdk(Hashtable<String, String> cpInfo) {
        // cpInfo must hold a "volume" entry that parses as a float; a missing or malformed value
        // throws before the player is created.
        float volume = Float.parseFloat(cpInfo.get("volume"));
        this.lsMgr = new LongSoundMusic(mContext, volume);

        // Handler's no-argument constructor binds to the calling thread's Looper, so creating it
        // inside runOnUiThread ties message handling to the main thread.
        this.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PluginLongSound.this.createHandler();
            }
        });
    }
    public void createHandler(){
        if (handler != null) {
            return;
        }
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                // The codes are LoginSoundDefine's, as the senders below use them. Play always
                // stops first and never loops. A message that comes before initSdk has made the
                // player, such as an activity pause, is dropped.
                if (PluginLongSound.this.lsMgr == null) {
                    return;
                }
                if (msg.what == LoginSoundDefine.PLAY_GUIDE_MUSIC_HANDLER) {//play
                    PluginLongSound.this.lsMgr.stopBackgroundMusic();
                    PluginLongSound.this.lsMgr.playBackgroundMusic(msg.obj.toString(), false);
                } else if (msg.what == LoginSoundDefine.PAUSE_GUIDE_MUSIC_HANDLER) {//pause
                    PluginLongSound.this.lsMgr.pauseBackgroundMusic();
                } else if (msg.what == LoginSoundDefine.STOP_GUIDE_MUSIC_HANDLER) {//stop
                    PluginLongSound.this.lsMgr.stopBackgroundMusic();
                } else if (msg.what == LoginSoundDefine.RESUME_GUIDE_MUSIC_HANDLER) {//resume
                    PluginLongSound.this.lsMgr.resumeBackgroundMusic();
                }
            }

        };
    }
    public void setLongSoundVolume(float value) {
        // Runs on the caller's thread rather than through the Handler, and needs initSdk to have
        // set lsMgr first.
        this.lsMgr.setBackgroundVolume(value);
    }
    public void playLongSound(final String path) {

        this.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = LoginSoundDefine.PLAY_GUIDE_MUSIC_HANDLER;
                msg.obj = path;
                // The path travels as msg.obj and is turned back into a string by the Handler.
                PluginLongSound.this.pushMsg(msg);
            }
        });
    }

    public void pauseLongSound() {
        this.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = LoginSoundDefine.PAUSE_GUIDE_MUSIC_HANDLER;
                PluginLongSound.this.pushMsg(msg);
            }
        });
    }

    public void resumeLongSound() {
        this.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = LoginSoundDefine.RESUME_GUIDE_MUSIC_HANDLER;
                PluginLongSound.this.pushMsg(msg);
            }
        });
    }

    public void stopLongSound() {
        this.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = LoginSoundDefine.STOP_GUIDE_MUSIC_HANDLER;
                PluginLongSound.this.pushMsg(msg);
            }
        });
    }

    public void pushMsg(Message msg) {
        // Creating the Handler here covers a command sent before initSdk's UI-thread task has run;
        // pushMsg is only called from UI-thread runnables, so the Handler still binds to the main
        // Looper.
        this.createHandler();
        handler.sendMessage(msg);
    }
    @Override
    public void onResume() {
        // Resume only acts if the track was paused by this class, so music stopped before the
        // activity paused stays stopped.
        this.resumeLongSound();
    }

    @Override
    public void onPause() {
        Log.w(SOUND_TAG, "onPause");
        this.pauseLongSound();
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {

    }
    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] strings, int[] grantResults) {

    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
