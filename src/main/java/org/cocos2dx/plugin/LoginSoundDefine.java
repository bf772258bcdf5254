/*
 * Four distinct int constants, 1 to 4, for playing, pausing, resuming and stopping the login
 * screen's background music; being final, they can serve as switch case labels.
 */
package org.cocos2dx.plugin;

public class LoginSoundDefine {
    // 播放登录界面背景音乐
	public final static int PLAY_GUIDE_MUSIC_HANDLER = 1;
	
    // 暂停登录界面背景音乐
	public final static int PAUSE_GUIDE_MUSIC_HANDLER = 2;
	
	public final static int RESUME_GUIDE_MUSIC_HANDLER = 3;
	
	public final static int STOP_GUIDE_MUSIC_HANDLER = 4;
	
	
}
