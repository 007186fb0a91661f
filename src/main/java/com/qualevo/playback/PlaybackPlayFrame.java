/*
 * Playback frame that passes its panels to the default frame and titles the window.
 */
package com.qualevo.playback;

import com.qualevo.basic.DefaultPlayFrame;
import com.jaldetra.playback.Options;

import javax.swing.JPanel;

public class PlaybackPlayFrame extends DefaultPlayFrame {

	public PlaybackPlayFrame(Options opt, JPanel playPanel, JPanel cmdPanel) {
		super(opt, playPanel, cmdPanel);
	}

	/**
	 * Uses the replay file name from the options' argument as the title.
	 */
	public void setFrameTitle() {
		this.setTitle(opt.argument.replayfile);
	}
}
