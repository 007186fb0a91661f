/*
 * Builds the side panel of the player window: a tabbed pane whose session-info tab lists times,
 * duration, user, device, service and account taken from opt. The constructor only creates the
 * empty tab pane. addTabPanel must be called to add the info tab and place the pane in this panel.
 * The protected fields let subclasses work with the same options, control and tab pane.
 */
package com.qualevo.basic;

import com.alibaba.fastjson.JSON;
import com.jaldetra.playback.Options;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class DefaultEastPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	
	protected Options opt = null;
	protected DefaultPlayControl control = null;
	protected JTabbedPane tabPanel = null;
	protected JPanel infoPanel = null;
	
	public DefaultEastPanel(Options opt, DefaultPlayControl control) {
		this.opt = opt;
		this.control = control;
		this.tabPanel = new JTabbedPane();
	}
	
	public void addTabPanel() {
		// add session info panel
		this.infoPanel = createSessionInfoPanel(this.opt);
		// The tab title and every label below come from the localized bundle through
		// opt.getString.
		tabPanel.addTab(opt.getString("SESSION_INFO"), infoPanel);
		// add tab panel
		this.setLayout( new BorderLayout() );
		// Added with the default BorderLayout center, so the tab pane fills the whole panel.
		this.add(tabPanel);
	}
	
	private JPanel createSessionInfoPanel(Options opt) {
		
		// Zero rows and one column give one label per row, with as many rows as labels are added.
		JPanel panel = new JPanel(new GridLayout(0, 1));
		
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String begintime = format.format(new Date(opt.beginmillisecond));
		
		// End time and duration show the localized unknown text while endmillisecond is 0 or
		// negative.
		String endtime = opt.getString("UNKOWN");
		if(opt.endmillisecond > 0){
			endtime = format.format(new Date(opt.endmillisecond));
		}
		
		// The remaining fields come from the JSON text in opt.Info. Username, resource name and
		// account must be non-null for the length checks below.
		SessionInfo session = JSON.parseObject(opt.Info, SessionInfo.class); 
		
		panel.add(new JLabel(String.format(opt.getString("BEGINTIME"), begintime)));
		panel.add(new JLabel(String.format(opt.getString("ENDTIME"), endtime)));
		if(opt.endmillisecond > 0){
			panel.add(new JLabel(String.format(opt.getString("DURATION"), dateDiff(opt))));
		}
		else{
			panel.add(new JLabel(String.format(opt.getString("DURATION"), opt.getString("UNKOWN"))));
		}
		
		String username = session.getUsername();
		// A value longer than 15 characters is cut to its first 15 plus "...", with the full text
		// as the tooltip. For example, a 20-character name shows 15 characters and the ellipsis.
		if(username.length() > 15) {
			String name = username.substring(0, 15) + "...";
			JLabel lab_user_name = new JLabel(String.format(opt.getString("USERNAME"), name));
			lab_user_name.setToolTipText(username);
			panel.add(lab_user_name);
		}else {
			panel.add(new JLabel(String.format(opt.getString("USERNAME"), username)));
		}
		
		String res_name = session.getResource_name();
		if(res_name.length() > 15) {
			String dev_name = res_name.substring(0, 15) + "...";
			JLabel lab_res_name = new JLabel(String.format(opt.getString("DEVICE_NAME"), dev_name));
			lab_res_name.setToolTipText(res_name);
			panel.add(lab_res_name);
		}else {
			panel.add(new JLabel(String.format(opt.getString("DEVICE_NAME"), res_name)));
		}
		
		panel.add(new JLabel(String.format(opt.getString("DEVICE_ADDRESS"), session.getResource_ip())));
		panel.add(new JLabel(String.format(opt.getString("SERVICE_TYPE"), opt.getServiceName(opt.servicetype))));
		panel.add(new JLabel(String.format(opt.getString("SERVICE_PORT"), session.getResource_port())));
		
		String account_name = session.getAccount();
		if(account_name.length() > 15) {
			String account = account_name.substring(0, 15) + "...";
			JLabel lab_account = new JLabel(String.format(opt.getString("ACCOUNT"), account));
			lab_account.setToolTipText(account_name);
			panel.add(lab_account);
		}else {
			panel.add(new JLabel(String.format(opt.getString("ACCOUNT"), account_name)));
		}
		
		panel.add(new JLabel(String.format(opt.getString("TOOL_NAME"), session.getTool_name())));

		// Placing the grid at NORTH keeps the labels at their preferred height instead of
		// stretching them to fill the tab.
		JPanel infoPanel = new JPanel(new BorderLayout());
		infoPanel.add(panel, BorderLayout.NORTH);
		return infoPanel;
	}
	
	/**
	 * Splits end minus begin into whole days, hours, minutes and seconds and drops leftover
	 * milliseconds. For example, 90,061,000 ms gives 1 day; the remaining 3,661,000 gives 1 hour;
	 * 61,000 gives 1 minute; and 1,000 gives 1 second.
	 */
	private String dateDiff(Options opt) {
        
		long millisecond = opt.endmillisecond - opt.beginmillisecond;
		int days = (int) (millisecond / (1000 * 60 * 60 * 24));
		// The long literal keeps days times the day length from overflowing int.
		millisecond -= days * (1000L * 60 * 60 * 24);
        int hours = (int) (millisecond / (1000 * 60 * 60));
        millisecond -= hours * (1000 * 60 * 60);
        int minutes = (int) (millisecond / (1000 * 60));
        millisecond -= minutes * (1000 * 60);
        int seconds = (int) (millisecond / 1000);
 
        return String.format(opt.getString("DURATION_FORMAT"), days, hours, minutes, seconds);
    }
}
