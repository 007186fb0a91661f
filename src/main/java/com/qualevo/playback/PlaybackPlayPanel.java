/*
 * Playback panel that builds on the default play panel and hides two of its buttons.
 */
package com.qualevo.playback;

import com.qualevo.basic.DefaultPlayControl;
import com.qualevo.basic.DefaultPlayPanel;
import com.jaldetra.playback.Options;
import com.jaldetra.playback.RdesktopCanvas;

public class PlaybackPlayPanel extends DefaultPlayPanel {

	public PlaybackPlayPanel(Options opt, RdesktopCanvas canvas, DefaultPlayControl control) {
		super(opt, canvas, control);
	}

	/**
	 * The play button is hidden; the block button is both disabled and hidden.
	 */
	public void initPanelButtonsVisible() {
		playBtn.setVisible(false);
		blockBtn.setEnabled(false);
		blockBtn.setVisible(false);
	}
}
