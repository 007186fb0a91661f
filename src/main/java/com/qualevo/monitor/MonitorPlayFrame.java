/*
 * Session-monitor window that reuses the default play frame and only changes the title to the
 * localized SESSION_MONITOR text.
 */
package com.qualevo.monitor;

import com.qualevo.basic.DefaultPlayFrame;
import com.jaldetra.playback.Options;

import javax.swing.JPanel;

public class MonitorPlayFrame extends DefaultPlayFrame {

	public MonitorPlayFrame(Options opt, JPanel playPanel, JPanel cmdPanel) {
		super(opt, playPanel, cmdPanel);
	}

	@Override
	public void setFrameTitle() {
		setTitle(opt.getString("SESSION_MONITOR"));
	}

}
