/*
 * Adapts the default play panel for live monitoring: play, pause, fast and slow buttons are hidden
 * and disabled, the slider is disabled, and both jump start and session block switch to the wait
 * card with a message, the latter also asking the control to block the session.
 */
package com.qualevo.monitor;

import com.qualevo.basic.DefaultPlayPanel;
import com.jaldetra.playback.Options;
import com.jaldetra.playback.RdesktopCanvas;

import javax.swing.JSlider;

/**
 * 实时监控面板类
 */
public class MonitorPlayPanel extends DefaultPlayPanel {
	private MonitorPlayControl monitorPlayControl = null;

	public MonitorPlayPanel(Options opt, RdesktopCanvas canvas, MonitorPlayControl playControl) {
		super(opt, canvas, playControl);
		this.monitorPlayControl = playControl;
	}

	@Override
	public void onJumpStart() {
		playCardLayout.show(playPanel, "Wait");
		waitPanel.showMsg(opt.getString("MONITOR_WAIT")); // 等待监控数据
	}

	/**
	 * 实时监控播放隐藏暂停、播放、快进、慢放按钮
	 */
	@Override
	public void initPanelButtonsVisible() {
		// Of the buttons set here, only block stays enabled.
		blockBtn.setEnabled(true);
		playBtn.setEnabled(false);
		playBtn.setVisible(false);
		pauseBtn.setEnabled(false);
		pauseBtn.setVisible(false);
		fastBtn.setEnabled(false);
		fastBtn.setVisible(false);
		slowBtn.setEnabled(false);
		slowBtn.setVisible(false);
	}

	/**
	 * 禁用实时监控播放进度条
	 */
	@Override
	public void addPlaySlider() {
		playSlider = new JSlider();
		playSlider.setValue(0);
		// Fixed at zero and disabled because live data has no position to seek to.
		playSlider.setEnabled(false);
	}

	/**
	 * 会话阻断时
	 */
	@Override
	public void onSessionBlock() {
		playCardLayout.show(playPanel, "Wait");
		waitPanel.showMsg(opt.getString("SESSION_BLOCK")); // 正在阻断会话
		// On success this sets the control's stop flag, ending its read loop.
		monitorPlayControl.blockSession(); // 发送会话阻断请求
	}
}
