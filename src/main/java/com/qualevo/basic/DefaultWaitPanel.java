/*
 * Shows a single large white message on a coloured background and serves as the wait card; showMsg
 * replaces the text.
 */
package com.qualevo.basic;

import com.jaldetra.playback.Options;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class DefaultWaitPanel extends JPanel {

	private static final long serialVersionUID = 1L;
	
	protected JLabel labMsg = new JLabel();
	
	public DefaultWaitPanel(Options opt) {
		Font f;
		// A font for Chinese text is chosen for the zh_CN locale, and Arial for any other locale.
		if(opt.langRes.getLocale().toString().equals("zh_CN")) {
			f = new Font("宋体", Font.BOLD, 30);
		} else {
			f = new Font("Arial", Font.BOLD, 30);
		}
		
		this.setBackground(new Color(24, 93, 123));
		labMsg.setFont(f);
		labMsg.setForeground(Color.WHITE);
		this.add(labMsg);
	}
	
	public void showMsg(String strMsg) {
		labMsg.setText(strMsg);
	}
	
}
