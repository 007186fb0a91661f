/*
 * Drives live session monitoring: run asks the reader to start the monitoring stream, then loops
 * until stop is set, passing each packet to processData. getPacket first replays stored data
 * through readPacket and, once that hits EOFException, switches for good to live packets.
 * blockSession sends a block request and sets stop so the loop ends. The reader is closed in the
 * finally block however run exits.
 */
package com.qualevo.monitor;

import com.qualevo.basic.DefaultPlayControl;
import com.qualevo.basic.DefaultPlayPacket;
import com.jaldetra.playback.Options;
import com.jaldetra.playback.Rdp;

import java.io.EOFException;
import java.net.SocketException;

import javax.swing.JOptionPane;

/**
 * 实时监控播放控制类
 */
public class MonitorPlayControl extends DefaultPlayControl {
	/**
	 * Starts false and becomes true on the first EOF, with no path back; it goes to processData
	 * with every packet.
	 */
	private boolean isRealTimeData = false;
	public boolean isFastPlay = true; //是否为快速播放模式
	private MonitorPlayReader monitorPlayReader = null;

	public MonitorPlayControl(Options opt, MonitorPlayReader playReader, Rdp rdp) {
		super(opt, playReader, rdp);
		monitorPlayReader = playReader;
	}

	@Override
	public void run() {
		try {
			monitorPlayReader.startSessionMonitor(); // 请求服务器实时监控数据传输
			DefaultPlayPacket packet = null;
			while (!stop) {
				packet = getPacket();
				if (packet != null) {
					processData(packet.getType(), packet.getData(), isRealTimeData);
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
			// A socket failure counts as the session having ended: a dialog is shown and then the
			// whole JVM exits.
			JOptionPane.showMessageDialog(null, opt.getString("SESSION_ENDED_TIPS"), opt.getString("INFORMATION"), JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, e.getMessage(), opt.getString("ERROR"), JOptionPane.ERROR_MESSAGE);
		} finally {
			monitorPlayReader.close();
		}
	}

	private DefaultPlayPacket getPacket() throws Exception {
		DefaultPlayPacket packet = null;
		if (isRealTimeData) { // 实时状态
			packet = monitorPlayReader.getPacket();
		} else { // 先读取已有数据，读到末尾后转为实时状态
			try {
				packet = monitorPlayReader.readPacket();
			} catch (EOFException e) {
				// This call returns null, which run skips, and the next call reads live data.
				isRealTimeData = true;
			}
		}
		return packet;
	}

	/**
	 * 阻断会话
	 */
	public void blockSession() {
		try {
			monitorPlayReader.sessionBlock();
			// stop is set only when the block request did not throw.
			stop = true;
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, e.getMessage(), opt.getString("ERROR"), JOptionPane.ERROR_MESSAGE);
		}
	}
}
