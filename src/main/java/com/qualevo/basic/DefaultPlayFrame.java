/*
 * Builds the top-level playback window. The playback panel fills the centre and a second panel
 * sits to the east, then the frame gets an icon, a title and exit-on-close behaviour. The
 * constructor only assembles the frame; showFrame must be called afterwards to size, centre and
 * display it.
 */
package com.qualevo.basic;

import com.jaldetra.playback.Options;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class DefaultPlayFrame extends JFrame {

	private static final long serialVersionUID = 1L;
	
	protected Options opt = null;
	protected JPanel playPanel = null;
	protected JPanel eastPanel = null;
		
	public DefaultPlayFrame(Options opt, JPanel playPanel, JPanel eastPanel)
	{
		this.opt = opt;
		this.playPanel = playPanel;
		this.eastPanel = eastPanel;
		
		initFrame();
	}
	
	private void initFrame()
	{
		this.setLayout(new BorderLayout());
		this.add(playPanel, BorderLayout.CENTER);
		this.add(eastPanel, BorderLayout.EAST);
		
		try {
			// A missing or unreadable icon only prints the stack trace, and the frame is still
			// built without an icon.
			this.setIconImage(ImageIO.read(DefaultPlayFrame.class.getResource("/images/icon.png")));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		this.setFrameTitle();
		this.setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
		this.addFrameWindowListener();
	}
	
	/**
	 * Called from the constructor through initFrame, so an override runs before the subclass's own
	 * fields are initialized.
	 */
	public void setFrameTitle()
	{
		this.setTitle("");
	}
	
	public void addFrameWindowListener()
	{
		this.addWindowListener(new WindowAdapter(){
			@Override
			public void windowClosed(WindowEvent e) {
			}
		});
	}
	
	public void showFrame()
	{
		// pack must come first so that getSize in centreWindow returns the laid-out size.
		pack();
		centreWindow();
		this.setVisible(true);
	}
	
	private void centreWindow()
	{
		// Centres the window in the usable screen area, which is the screen minus insets such as a
		// taskbar, and shrinks the window if it is larger. Example: a 1920x1080 screen with a
		// 40-pixel bottom inset gives 1920x1040, so a 1000x800 window lands at x=460, y=120 before
		// the top and left insets are added.
		Dimension screen_size = Toolkit.getDefaultToolkit().getScreenSize();
		Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(getGraphicsConfiguration());
		Dimension workArea = new Dimension();
		workArea.height = screen_size.height - screenInsets.top - screenInsets.bottom;
		workArea.width = screen_size.width - screenInsets.left - screenInsets.right;

		Dimension window_size = getSize();
		if (window_size.width > workArea.width)
			window_size.width = workArea.width;
		if (window_size.height > workArea.height)
			window_size.height = workArea.height;

		int x = (workArea.width - window_size.width) / 2;
		if (x < 0)
			x = 0;
		int y = (workArea.height - window_size.height) / 2;
		if (y < 0)
			y = 0;

		Point point = new Point(x, y);
		point.x += screenInsets.left;
		point.y += screenInsets.top;
		setSize(window_size);
		setLocation(point);
	}
	
}
