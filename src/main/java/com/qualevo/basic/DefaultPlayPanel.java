/*
 * Shows the playback view and its controls, and reacts to playback events. Buttons and the slider
 * forward user actions to a DefaultPlayControl. The DefaultPlayListener callbacks update the same
 * widgets: button visibility, the speed and time labels, mouse-button colours, a rolling keystroke
 * line, and a card layout that switches between the canvas and a wait message. The constructor
 * creates only the buttons; addCanvasPanel and addControlPanel must then be called to build the
 * widgets that the callbacks use.
 */
package com.qualevo.basic;

import com.jaldetra.playback.Options;
import com.jaldetra.playback.RdesktopCanvas;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.ScrollPane;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class DefaultPlayPanel extends JPanel implements DefaultPlayListener {

	private static final long serialVersionUID = 1L;
	
	protected Options opt = null;
	protected RdesktopCanvas canvas = null;
	
	protected DefaultPlayControl control = null;
	
	protected ScrollPane scrollPane = null;
	protected CardLayout playCardLayout = null;

	protected JPanel playPanel = null;
	
	protected JPanel controlPanel = null;
	protected JPanel panelUp = null;
	protected JPanel panelButtons = null;
	protected JSlider playSlider = null;

	protected DefaultWaitPanel waitPanel = null;
	
	protected JLabel labLButton = null;
	protected JLabel labMButton = null;
	protected JLabel labRButton = null;
	protected JLabel labKey = null;
	/**
	 * Width in pixels of one monospaced character, set in addPanelUp and used to fit keystrokes
	 * into labKey.
	 */
	protected int charWidth = 0;
	
	protected ImageButton playBtn = null;
	protected ImageButton pauseBtn = null;
	protected ImageButton slowBtn = null;
	protected ImageButton fastBtn = null;
	protected ImageButton blockBtn = null;
	
	protected JLabel speedLabel = null;
	protected JLabel timeLabel = null;
	
	protected SimpleDateFormat dateFormat = new SimpleDateFormat("[HH:mm:ss]");
	protected SimpleDateFormat fullDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Set when playback reaches its end, so the next play press calls control.replay instead of
	 * control.play.
	 */
	protected boolean isPlayOver = false; 
	
	public DefaultPlayPanel(Options opt, RdesktopCanvas canvas, final DefaultPlayControl control)
	{
		this.opt = opt;
		this.canvas = canvas;
		this.control = control;
		
		// Buttons are created here, before any layout, because addPanelButtons places these
		// existing instances.
		initPanelButtons();
		
		this.setLayout(new BorderLayout());
	}
	
	public void addCanvasPanel()
	{
		createCanvasPanel(opt, canvas);
		this.add(playPanel, BorderLayout.CENTER);
	}
	
	public void addControlPanel()
	{
		createControlPanel();
		this.add(controlPanel, BorderLayout.SOUTH);
	}
	
	private void createCanvasPanel(Options opt, RdesktopCanvas canvas)
	{
		// Two cards share one area: "Wait" for messages during jumps and session blocks, and
		// "Canvas" for the scrolled recording. The names must match every show call.
		playCardLayout = new CardLayout(0, 0);
        playPanel = new JPanel(playCardLayout);
        playPanel.setPreferredSize(new Dimension(opt.width + 5, opt.height + 5));

        waitPanel = new DefaultWaitPanel(opt);
        playPanel.add(waitPanel, "Wait");
        
        scrollPane = new ScrollPane(ScrollPane.SCROLLBARS_AS_NEEDED);
        scrollPane.add(canvas);
        scrollPane.setPreferredSize(new Dimension(opt.width, opt.height));
        
        playPanel.add(scrollPane, "Canvas");
        
        playCardLayout.show(playPanel, "Canvas");
	}
	
	private void createControlPanel()
	{
		controlPanel = new JPanel(new BorderLayout());
		
		/** up **/
		this.addPanelUp();
		controlPanel.add(panelUp, BorderLayout.NORTH);
		
		/** buttons **/
		this.addPanelButtons();
		controlPanel.add(panelButtons, BorderLayout.WEST);
		
		/** slider **/
		this.addPlaySlider();
		controlPanel.add(new JToolBar.Separator());
		controlPanel.add(playSlider, BorderLayout.CENTER);
	}
	
	public void addPanelUp()
	{
		panelUp = new JPanel(new BorderLayout());
		// mouse
		labLButton = new JLabel(opt.getString("LEFT"));
		labMButton = new JLabel(opt.getString("MIDDLE"));
		labRButton = new JLabel(opt.getString("RIGHT"));
		JPanel panelMouse = new JPanel(new FlowLayout());
		panelUp.add(panelMouse, BorderLayout.EAST);
		panelMouse.add(labLButton);
		panelMouse.add(labMButton);
		panelMouse.add(labRButton);

		// keyboard
		labKey = new JLabel();
		labKey.setHorizontalAlignment(JLabel.RIGHT);
		labKey.setFont(new Font("Monospaced", Font.PLAIN, 12));
		// In a monospaced font every character has the same width, so charWidth times a count
		// gives the label width that count needs.
		FontMetrics fm = labKey.getFontMetrics(labKey.getFont());
		charWidth = fm.charWidth('@');
		panelUp.add(labKey, BorderLayout.CENTER);
	}
	
	public void addPanelButtons()
	{
		panelButtons = new JPanel(new FlowLayout());

		panelButtons.add(slowBtn);
		panelButtons.add(playBtn);
		panelButtons.add(pauseBtn);
		panelButtons.add(fastBtn);
		panelButtons.add(blockBtn);
		panelButtons.add(speedLabel);
		panelButtons.add(timeLabel);
		
		initPanelButtonsVisible();
	}
	
	public void initPanelButtonsVisible()
	{
		// Only the pause button shows at first; onPlay and onPause swap the two.
		playBtn.setVisible(false);
	}
	
	public void addPlaySlider()
	{
		playSlider = new JSlider();
		playSlider.setValue(0);
		// The slider works only when the header supplied both times. Its range is their difference
		// in milliseconds, so begin 1000 and end 61000 give 0 to 60000.
		if(opt.beginmillisecond>0 && opt.endmillisecond>0)
		{
			int millisecondCount = (int)(opt.endmillisecond-opt.beginmillisecond);
			playSlider.setMaximum(millisecondCount);
			playSlider.setEnabled(true);
			playSlider.setPaintTrack(true);
			playSlider.addChangeListener(new ChangeListener(){
				@Override
				public void stateChanged(ChangeEvent e) {
					// Fired both by dragging and by onProcessChanged, so the time label and its
					// full-date tooltip follow every slider change.
					long curtime = opt.beginmillisecond + playSlider.getValue();
					Date d = new Date(curtime);
					timeLabel.setText(dateFormat.format(d));
					timeLabel.setToolTipText(fullDateFormat.format(d));
				}});
			playSlider.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					// Playback stays paused for the whole press; the release jumps and resumes.
					control.pause();
				}
				@Override
				public void mouseReleased(MouseEvent e) {
					// Maps the pointer x to milliseconds by proportion: maximum 60000, width 600
					// and x 150 give offset 15000, so the jump goes to begin plus 15 seconds.
					long offset = Math.round((double)playSlider.getMaximum() / playSlider.getWidth() * e.getX());
					long jmptime = offset + opt.beginmillisecond;
					
					// A backward jump clears the keystroke line, since the keys shown there are
					// from after the new position.
					if(jmptime < control.getPktTime()) {
						labKey.setText("");
					}
					
					playSlider.setValue((int)offset);
					control.jump(jmptime);
					control.play();					
				}
			});
		}
		else
		{
			playSlider.setEnabled(false);
		}
	}
	
	private void initPanelButtons()
	{
		//slow
		this.slowBtn = new ImageButton(opt.getString("SLOW"), "/images/slowE.png", "/images/slowP.png", "/images/slowD.png");
		this.slowBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				slow();
			}
		});
		//play
		playBtn = new ImageButton(opt.getString("PLAY"), "/images/playE.png", "/images/playP.png", "/images/playD.png");
		playBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				play();
			}
		});
		//pause
		pauseBtn = new ImageButton(opt.getString("PAUSE"), "/images/pauseE.png", "/images/pauseP.png", "/images/pauseD.png");
		pauseBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				pause();
			}
		});
		//fast
		fastBtn = new ImageButton(opt.getString("FAST"), "/images/fastE.png", "/images/fastP.png", "/images/fastD.png");
		fastBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				fast();
			}
		});
		//block
		blockBtn = new ImageButton(opt.getString("BLOCK"), "/images/stopE.png", "/images/stopP.png", "/images/stopD.png");
		blockBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Blocking needs confirmation. Only OK calls control.sessionBlock; cancelling or
				// closing the dialog does nothing.
				int ret = JOptionPane.showConfirmDialog(null, opt.getString("BLOCK_SESSION_TIPS"), opt.getString("BLOCK_SESSION"), JOptionPane.OK_CANCEL_OPTION);
				if(ret == JOptionPane.OK_OPTION) {
					control.sessionBlock();
				}
			}
		});
		//speed
		speedLabel = new JLabel("[1X]");
		//time
		timeLabel = new JLabel("[00:00:00]");
	}
	
	//播放事件
	public void play()
	{
		// Clears the keystroke line, and afterwards shows the canvas card again, which a jump or
		// session block may have replaced with the wait card.
		labKey.setText("");
		
		if(isPlayOver) {
			replay();
		} else {
			control.play();
		}
		
		playCardLayout.show(playPanel, "Canvas");
	}
	
	//暂停事件
	public void pause()
	{
		control.pause();
	}
	
	//快进事件
	public void fast()
	{		
		control.fast();
	}
	
	//慢放事件
	public void slow()
	{
		control.slow();
	}

	//重新播放事件
	private void replay()
	{
		this.isPlayOver = false;
		control.replay();
	}
	
	//进度改变事件
	@Override
	public void onProcessChanged(long time) {
		// Setting the slider also fires its change listener. The label is set again below so the
		// time still updates when the slider is disabled.
		if(playSlider.isEnabled()) {
			long val = time - opt.beginmillisecond;
			playSlider.setValue((int)val);
		}
		
		timeLabel.setText(dateFormat.format(new Date(time)));
	}

	//速度改变事件
	@Override
	public void onSpeedChanged(float speed) {
		String s;
		// Zero shows the pause text. Speeds of 1 or more are truncated to whole numbers, so 2.5
		// shows [2X]. Slower speeds keep one decimal, so 0.5 shows [0.5X].
		if (speed == 0)
			s = String.format("[%s]", opt.getString("PAUSE"));
		else if (speed >= 1.0)
			s = String.format("[%dX]", (int) speed);
		else
			s = String.format("[%.1fX]", speed);
		speedLabel.setText(s);	
	}

	//跳转开始事件
	@Override
	public void onJumpStart() {
		playCardLayout.show(playPanel, "Wait");
        waitPanel.showMsg(opt.getString("JUMP_WAIT"));
	}

	//跳转结束事件
	@Override
	public void onJumpEnd() {
		playCardLayout.show(playPanel, "Canvas");
	}
	
	//播放事件
	@Override
	public void onPlay() {		
		// The check keeps repeated onPlay calls harmless. Slow and fast are enabled only while
		// playing and are disabled again in onPause.
		if(playBtn.isVisible()) {
			playBtn.setVisible(false);
			pauseBtn.setVisible(true);
		}
		
		slowBtn.setEnabled(true);
		fastBtn.setEnabled(true);
	}

	//暂停事件
	@Override
	public void onPause() {
		playBtn.setVisible(true);
		pauseBtn.setVisible(false);
		
		slowBtn.setEnabled(false);
		fastBtn.setEnabled(false);
	}

	//播放结束事件
	@Override
	public void onPlayOver() {
		if(playSlider.isEnabled()) {
			playSlider.setValue(playSlider.getMaximum());
		}
		
		// Marks the end so that play() calls replay; onPause then shows the play button.
		isPlayOver = true;
		
		onPause();
	}
	
	//鼠标事件
	@Override
	public void onPlayMouseDown(int upType, boolean display) {
		if(!display) {
			return;
		}
		
		// Even codes from 102 to 110 colour a label red, and odd codes from 101 to 109 set it back
		// to black. Codes 101 and 102 drive the left label, 103 and 104 the right, and 105 to 110
		// the middle. Other codes change nothing.
		switch (upType) {
		case 101:
			labLButton.setForeground(Color.black);
			break;
		case 102:
			labLButton.setForeground(Color.red);
			break;
		case 103:
			labRButton.setForeground(Color.black);
			break;
		case 104:
			labRButton.setForeground(Color.red);
			break;
		case 105:
			labMButton.setForeground(Color.black);
			break;
		case 106:
			labMButton.setForeground(Color.red);
			break;
		case 107:
			labMButton.setForeground(Color.black);
			break;
		case 108:
			labMButton.setForeground(Color.red);
			break;
		case 109:
			labMButton.setForeground(Color.black);
			break;
		case 110:
			labMButton.setForeground(Color.red);
			break;
		}
	}

	//键盘事件
	@Override
	public void onPlayKeyDown(String keyName, boolean display) {
		if(!display) {
			return;
		}
		
		// Appends the key and keeps only the last characters that fit. A label 120 pixels wide
		// with charWidth 8 holds 15 characters, so 14 shown characters plus "ab" drops the first
		// one.
		int maxChars = labKey.getWidth() / charWidth;
		String key = labKey.getText();
		key += keyName;
		int len = key.length();
		if(len > maxChars) {
			key = key.substring(len - maxChars);
		}
		labKey.setText(key);		
	}

	//会话阻断事件
	@Override
	public void onSessionBlock() {
		playCardLayout.show(playPanel, "Wait");
        waitPanel.showMsg(opt.getString("SESSION_BLOCK"));
		
		// Pausing after switching to the wait card leaves the message up until play is pressed.
		pause();		
	}

}
