package com.qualevo.basic;

import java.util.EventListener;

/**
 * Playback events sent to the UI. onProcessChanged carries an absolute time in milliseconds.
 */
public interface DefaultPlayListener extends EventListener {

	//进度改变事件
	public void onProcessChanged(long time); //毫秒数

	//速度改变事件
	public void onSpeedChanged(float speed);

	//跳转开始事件
	public void onJumpStart();

	//跳转结束事件
	public void onJumpEnd();
	
	//播放事件
	public void onPlay();
	
	//暂停事件
	public void onPause();
	
	//播放结束事件
	public void onPlayOver();
	
	//鼠标事件
	public void onPlayMouseDown(int upType, boolean display);
	
	//键盘事件
	public void onPlayKeyDown(String keyName, boolean display);
	
	//会话阻断事件 
	public void onSessionBlock();
	
}
