/*
 * Drives timed replay of recorded packets. startPlay starts a thread running run, which reads
 * packets from the reader and waits the recorded gap between packet times divided by the current
 * speed. It then hands each packet to processData, which feeds screen data to rdp and input events
 * to listeners. The UI thread changes speed, pauses, jumps and stops through volatile fields that
 * the play thread polls. Registered listeners are notified of play, pause, speed, progress, jump
 * and end events in registration order.
 */
package com.qualevo.basic;

import com.jaldetra.playback.Options;
import com.jaldetra.playback.OrderException;
import com.jaldetra.playback.Rdp;
import com.jaldetra.playback.RplaybackException;

import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JOptionPane;

public class DefaultPlayControl implements Runnable {

	public Options opt = null;
	protected Rdp rdp = null;
	protected DefaultPlayReader reader = null;
	/**
	 * A speed of 0 means paused; run waits while speed is 0 or less.
	 */
	protected volatile float speed = 1;
	/**
	 * The speed that play() restores. pause only stores a nonzero speed here.
	 */
	protected float lastSpeed = 1;
	/**
	 * Starts true, is cleared by startPlay and is set again when run ends. Together with started,
	 * jump uses it to detect a finished thread.
	 */
	protected volatile boolean stop = true;
	protected volatile boolean started = false;
	protected volatile long pktTime = 0;

	/**
	 * msec[0] holds the current packet time and msec[1] the previous one.
	 */
	protected long msec[] = new long[2];

	/**
	 * Set by jump. While isJumping is set, packets earlier than this are processed with no delay.
	 */
	protected long jumpTime = 0;

	protected Vector<DefaultPlayListener> repository = new Vector<DefaultPlayListener>();

	public DefaultPlayControl(Options opt, DefaultPlayReader reader, Rdp rdp) {
		this.opt = opt;
		this.reader = reader;
		this.rdp = rdp;
	}

	/**
	 * start play
	 */
	public void startPlay() {
		started = true;
		stop = false;
		Thread t = new Thread(this);
		t.start();
		
		// trigger event
		Enumeration<DefaultPlayListener> enume = repository.elements();
		while (enume.hasMoreElements()) {
			DefaultPlayListener o = enume.nextElement();
			o.onPlay();
		}
	}

	/**
	 * stop play
	 */
	public void stopPlay() {
		stop = true;
	}

	/**
	 * simulate play
	 */
	public void run() {

		long interval = 0;
		DefaultPlayPacket packet = null;
		
		try {
			while (!stop) {
				// read packet
				packet = reader.readPacket();

				pktTime = packet.getPktTime();
				msec[1] = msec[0];
				msec[0] = pktTime;

				// The first packet gets no wait, because msec[1] is still 0.
				if (msec[1] != 0) {
					interval = msec[0] - msec[1];
				}

				// During a jump, earlier packets get no delay. The first packet at or after
				// jumpTime ends the jump and fires onJumpEnd instead of a progress event.
				if (opt.isJumping) {
					if (pktTime < jumpTime) {
						interval = 0;
					} else {
						opt.isJumping = false;
						// trigger event
						jumpEnd();
					}
				} else {
					// trigger event
					processChange(pktTime);
				}

				// while paused, wait; stopping here ends the thread without a play-over event
				while (speed <= 0) {
					Thread.sleep(200);
					if (stop) {
						return;
					}
				}

				// For example, packets 1500 ms apart wait 750 ms at speed 2. At 0.2 they would
				// wait 7500 ms, which is cut to 3000 below.
				interval = (long) (interval / speed);
				if (interval <= 0) {
					processData(packet.getType(), packet.getData(), true);
					continue;
				}
				if (interval > 3000) {
					interval = 3000;
				}

				Thread.sleep(interval);
				// process packet
				processData(packet.getType(), packet.getData(), true);

			}
		} catch (EndException | EOFException e) {
			
		} catch (Exception e) {
			// Any other error is shown in a dialog. Both this case and a quiet end of stream fall
			// through to set stop and fire onPlayOver.
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, e.getMessage(), opt.getString("ERROR"), JOptionPane.ERROR_MESSAGE);
		}

		stop = true;

		// trigger event
		playOver();
	}

	/**
	 * pause
	 */
	public void pause() {
		if (speed != 0) {
			lastSpeed = speed;
			speed = 0;
			// trigger event
			speedChange(speed);
		}

		// trigger event
		Enumeration<DefaultPlayListener> enume = repository.elements();
		while (enume.hasMoreElements()) {
			DefaultPlayListener o = enume.nextElement();
			o.onPause();
		}
	}

	/**
	 * play
	 */
	public void play() {
		if (lastSpeed != 0) {
			speed = lastSpeed;
			// trigger event
			speedChange(speed);
		}

		// trigger event
		Enumeration<DefaultPlayListener> enume = repository.elements();
		while (enume.hasMoreElements()) {
			DefaultPlayListener o = enume.nextElement();
			o.onPlay();
		}
	}

	/**
	 * replay
	 */
	public void replay() {
		// Resets speed, screen and reader, then starts a new play thread from the beginning.
		speed = 1;
		rdp.Reset();
		reader.reset();

		// trigger event
		speedChange(speed);
		startPlay();
	}

	/**
	 * fast
	 */
	public void fast() {
		// At 1x or more, adds 1 up to MAX_SPEED: 7 becomes 8, and 8 stays 8. Below 1x it adds 0.2,
		// so a paused speed of 0 becomes 0.2 and the wait loop in run resumes without an onPlay
		// event.
		if (speed >= 1) {
			if (speed < Const.MAX_SPEED) {
				speed += 1;
			} else {
				speed = Const.MAX_SPEED;
			}
		} else {
			speed += Const.MIN_SPEED;
		}
		
		// trigger event
		speedChange(speed);
	}

	/**
	 * slow
	 */
	public void slow() {
		// Above 1x, subtracts 1. At 1x or below, steps down by 0.2 to a floor of MIN_SPEED: 1.0,
		// 0.8 and so on to 0.2, which then stays 0.2. A paused speed of 0 also becomes 0.2.
		if (speed > 1) {
			speed -= 1;
		} else {
			// compare rounded tenths to avoid float precision issues
			if ((Math.round(speed * 10)) > (Math.round(Const.MIN_SPEED * 10))) {
				speed -= Const.MIN_SPEED;
			} else {
				speed = Const.MIN_SPEED;
			}
		}
		// trigger event
		speedChange(speed);
	}

	/**
	 * A forward jump keeps reading from the current position. A target earlier than the current
	 * packet time resets the reader first. If a play thread has already run and finished, a new
	 * one is started; before the first startPlay, the jump only takes effect once playing starts.
	 */
	public void jump(long jumpTime) {
		this.jumpTime = jumpTime;
		opt.isJumping = true;
		if (jumpTime < pktTime) {
			reader.reset();
		}
		// trigger event
		jumpStart();

		if (started && stop) {
			startPlay();
		}
	}

	public long getPktTime() {
		return pktTime;
	}

	/*
	 * Process packet
	 */
	public void processData(int type, byte[] data, boolean display) throws RplaybackException, IOException,
			OrderException {
		// Screen data is always applied, even during a jump. Pointer, mouse-button and key events
		// are dropped while jumping. A mouse move reads x from bytes 0 to 1 and y from bytes 2 to
		// 3. A mouse down uses data[0] as a signed byte. A key down decodes the bytes with the
		// platform default charset.
		int x_coord, y_coord;

		switch (type) {
		case Const.DATA_TYPE_PLAYBACK_UNZIP:
		case Const.DATA_TYPE_PLAYBACK:
			rdp.ProcessDataPDU(data);
			break;

		case Const.DATA_TYPE_MOUSE_MOVE:
			if (opt.isJumping == false) {
				x_coord = Utils.getBigEndianint(data, 0, 2);
				y_coord = Utils.getBigEndianint(data, 2, 2);
				rdp.movePointer(x_coord, y_coord);
			}
			break;
		case Const.DATA_TYPE_MOUSE_DOWN:
			if (opt.isJumping == false) {
				int up_type = data[0];
				playMouseDown(up_type, display);
			}
			break;
		case Const.DATA_TYPE_KEY_DOWN:
			if (opt.isJumping == false) {
				String keyname = new String(data);
				playKeyDown(keyname, display);
			}
			break;
		}

	}

	public void addPlaylistener(DefaultPlayListener listener) {
		repository.addElement(listener);
	}

	//////////////////////// trigger event
	
	public void processChange(long time) {

		Enumeration<DefaultPlayListener> enume = repository.elements();
		while (enume.hasMoreElements()) {
			DefaultPlayListener o = enume.nextElement();
			o.onProcessChanged(time);
		}
	}

	public void speedChange(float newSpeed) {

		Enumeration<DefaultPlayListener> enume = repository.elements();
		while (enume.hasMoreElements()) {
			DefaultPlayListener o = enume.nextElement();
			o.onSpeedChanged(newSpeed);
		}
	}
	
	/**
	 * display is passed through unchanged; run always passes true.
	 */
	public void playMouseDown(int up_type, boolean display) {

		Enumeration<DefaultPlayListener> enume = repository.elements();
		while (enume.hasMoreElements()) {
			DefaultPlayListener o = enume.nextElement();
			o.onPlayMouseDown(up_type, display);
		}
	}

	public void playKeyDown(String keyname, boolean display) {

		Enumeration<DefaultPlayListener> enume = repository.elements();
		while (enume.hasMoreElements()) {
			DefaultPlayListener o = enume.nextElement();
			o.onPlayKeyDown(keyname, display);
		}
	}
	
	public void jumpStart() {
		Enumeration<DefaultPlayListener> enume = repository.elements();
		while (enume.hasMoreElements()) {
			DefaultPlayListener o = enume.nextElement();
			o.onJumpStart();
		}
	}

	public void jumpEnd() {
		Enumeration<DefaultPlayListener> enume = repository.elements();
		while (enume.hasMoreElements()) {
			DefaultPlayListener o = enume.nextElement();
			o.onJumpEnd();
		}
	}
	
	public void playOver() {
		Enumeration<DefaultPlayListener> enume = repository.elements();
		while (enume.hasMoreElements()) {
			DefaultPlayListener o = enume.nextElement();
			o.onPlayOver();
		}
	}
	
	public void sessionBlock() {
		Enumeration<DefaultPlayListener> enume = repository.elements();
		while (enume.hasMoreElements()) {
			DefaultPlayListener o = enume.nextElement();
			o.onSessionBlock();
		}
	}

}
