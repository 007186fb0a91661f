/*
 * Runs the player end to end through Start.main. recording() writes a small file with Recording;
 * start() opens it by path or as a Base64 JSON request from launch(), and dialog() does the same
 * for arguments that end in an error dialog. all() walks the Swing tree to reach the buttons,
 * labels, table and canvas, and waitFor polls because playback runs off the test thread.
 * closeWindows disposes every window after each test, which start() relies on since it returns the
 * first showing Frame.
 */
package com.qualevo;

import static com.qualevo.Recording.orders;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.jaldetra.playback.RdesktopCanvas;
import com.qualevo.basic.ImageButton;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

public class StartTest {

	/**
	 * Depth first; a match that is itself a Container is searched too, so nested matches of the
	 * type are all returned.
	 */
	public static <T> List<T> all(Container root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof Container)
				found.addAll(all((Container) c, type));
		}
		return found;
	}

	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls at most 1000 times 20 ms apart, about 20 seconds, then asserts once more so a
		// timeout fails the test.
		for (int i = 0; i < 1000 && !condition.call(); i++)
			Thread.sleep(20);
		assertTrue(condition.call());
	}

	public static Frame start(String arg) throws Exception {
		Start.main(new String[] { arg });
		for (Frame f : Frame.getFrames())
			if (f.isShowing())
				return f;
		throw new AssertionError("no window");
	}

	public static String launch(String json) {
		return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The message of the dialog that Start shows for arg, closed again.
	 */
	static String dialog(final String... args) throws Exception {
		// Start.main gets its own thread because the modal dialog it shows blocks until closed;
		// after dispose the join waits up to five seconds for it.
		Thread main = new Thread(() -> Start.main(args));
		main.start();
		JDialog[] shown = new JDialog[1];
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					shown[0] = (JDialog) w;
			return shown[0] != null;
		});
		// Only the first JOptionPane in the dialog is read.
		String message = String.valueOf(all(shown[0], JOptionPane.class).get(0).getMessage());
		SwingUtilities.invokeAndWait(() -> shown[0].dispose());
		main.join(5000);
		return message;
	}

	static ImageButton button(Frame frame, String tip) {
		for (ImageButton b : all(frame, ImageButton.class))
			if (tip.equals(b.getToolTipText()))
				return b;
		throw new AssertionError(tip);
	}

	static JLabel label(Frame frame, String start) {
		for (JLabel l : all(frame, JLabel.class))
			if (l.getText() != null && l.getText().startsWith(start))
				return l;
		throw new AssertionError(start);
	}

	static void click(Component c) throws Exception {
		// invokeAndWait returns after the click's listeners have run, so a label can be checked
		// straight after.
		SwingUtilities.invokeAndWait(() -> ((ImageButton) c).doClick());
	}

	/**
	 * Two seconds: red screen, a left click and keys a and b after a second, then the left half turns
	 * green.
	 */
	static File recording() throws Exception {
		// 64x48 at 24 bpp over two seconds: red fill at 0 ms, left click (byte 102) at 900, keys a
		// and b at 1000 and 1100, left 32 columns green at 1500, stored uncompressed; commands at
		// 100 and 1500 give two table rows.
		Recording r = new Recording(Recording.info("alice"), 64, 48, 24, 2);
		r.command(100, "ls -l").command(1500, "cat /etc/hosts");
		r.screen(0, orders(1).u8(0x09, 0x0A, 0x7F).u16(0, 0, 64, 48).u24(0xFF0000).share(2), true);
		r.record(6, 900, new byte[] { 102 });
		r.record(7, 1000, "a".getBytes()).record(7, 1100, "b".getBytes());
		r.screen(1500, orders(1).u8(0x09, 0x0A, 0x7F).u16(0, 0, 32, 48).u24(0x00FF00).share(2), false);
		r.screen(2000, new Recording.Pdu().u16(3, 0).share(2), false);
		return r.write(File.createTempFile("rec", ".bhr"));
	}

	@After
	public void closeWindows() {
		for (Window w : Window.getWindows())
			w.dispose();
	}

	@Test
	public void playsARecordingFile() throws Exception {
		String path = recording().getPath();
		final Frame frame = start(path);
		assertEquals(path, frame.getTitle());
		Container buttons = button(frame, "Play").getParent();
		// The speed label is taken by position, as the sixth child of the Play button's parent.
		JLabel speed = (JLabel) buttons.getComponent(5);
		String[][] steps = { { "Faster", "[2X]" }, { "Slower", "[1X]" }, { "Slower", "[0.8X]" }, { "Pause", "[Pause]" },
				{ "Play", "[0.8X]" } };
		for (String[] step : steps) {
			// Play after Pause restores the 0.8X rate set before it rather than resetting it.
			click(button(frame, step[0]));
			assertEquals(step[1], speed.getText());
		}
		final ImageButton play = button(frame, "Play");
		// Play shows again when playback stops, so the canvas then holds the final frame: left
		// half green, right half red.
		waitFor(() -> play.isVisible());
		RdesktopCanvas canvas = all(frame, RdesktopCanvas.class).get(0);
		assertEquals(0x00FF00, canvas.getRGB(10, 10));
		assertEquals(0xFF0000, canvas.getRGB(40, 10));
		final JLabel keys = label(frame, "ab");
		assertEquals(Color.red, label(frame, "Left").getForeground());
		label(frame, "User: alice");
		label(frame, "Duration: 0 d 0 h 0 min 2 s");

		// the search filters the command list; a double-click jumps there, past the keys
		JTable table = all(frame, JTable.class).get(0);
		SwingUtilities.invokeAndWait(() -> all(frame, JTextField.class).get(0).setText("cat"));
		assertEquals(1, table.getRowCount());
		SwingUtilities.invokeAndWait(() -> {
			table.setRowSelectionInterval(0, 0);
			// A double-click (click count 2) on the one remaining row, the cat command at 1500 ms,
			// seeks there and plays on.
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false));
		});
		waitFor(() -> !play.isVisible());
		waitFor(() -> play.isVisible());
		// The keys at 1000 and 1100 ms come before the seek target yet still show.
		assertEquals("ab", keys.getText());

		// Play after the end plays again from the start
		click(play);
		assertEquals("", keys.getText());
		waitFor(() -> play.isVisible() && keys.getText().equals("ab"));
	}

	@Test
	public void launchStartsAtItsBeginTime() throws Exception {
		// playback starts two seconds before the begin time: the click and keys before it are not shown
		String begin = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date((Recording.BEGIN + 4) * 1000));
		Frame frame = start(launch("{\"launch\":\"bhr_replay\",\"replayfile\":\"" + recording().getPath()
				+ "\",\"begintime\":\"" + begin + "\"}"));
		ImageButton play = button(frame, "Play");
		waitFor(() -> play.isVisible());
		for (JLabel l : all(frame, JLabel.class))
			if (l.getFont().getName().equals("Monospaced"))
				assertEquals("", l.getText());
		assertNotEquals(Color.red, label(frame, "Left").getForeground());
		assertEquals(0x00FF00, all(frame, RdesktopCanvas.class).get(0).getRGB(10, 10));
		assertEquals(0xFF0000, all(frame, RdesktopCanvas.class).get(0).getRGB(40, 10));
	}

	@Test
	public void argumentAndFileErrorsInEitherLanguage() throws Exception {
		ResourceBundle en = ResourceBundle.getBundle("language.info", Locale.US);
		File bad = File.createTempFile("bad", ".bhr");
		Files.write(bad.toPath(), new byte[] { 'b', 'h', 'r', 2 });
		String monitor = "{\"launch\":\"monitor\",\"replayfile\":\"x\",\"server_addresses\":\"localhost:1\",\"session_guid\":\"g\",\"user_id\":";
		assertEquals(en.getString("PARAMETER_ERROR"), dialog());
		assertEquals(en.getString("URL_PARAMETER_MISSING"), dialog(launch("{\"launch\":\"bhr_replay\"}")));
		assertEquals(en.getString("SERVER_PARAMETER_MISSING"), dialog(launch("{\"launch\":\"monitor\",\"replayfile\":\"x\"}")));
		// A user_id of 0 counts as missing even with an auth_key present.
		assertEquals(en.getString("UID_PARAMETER_MISSING"), dialog(launch(monitor + "0,\"auth_key\":\"k\"}")));
		assertEquals(en.getString("AK_PARAMETER_MISSING"), dialog(launch(monitor + "7}")));
		assertEquals(en.getString("PLAYBACK_FILE_NOT_EXIST"), dialog("/nonexistent/file.bhr"));
		assertEquals("The version of this file is not supported!", dialog(bad.getPath()));
		Locale locale = Locale.getDefault();
		// Under a Chinese default locale the message stays English, so the language does not
		// follow the default locale.
		Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
		try {
			assertEquals(en.getString("PLAYBACK_FILE_NOT_EXIST"), dialog("/nonexistent/file.bhr"));
		} finally {
			Locale.setDefault(locale);
		}

		String home = System.getProperty("user.home");
		File dir = Files.createTempDirectory("home").toFile();
		new File(dir, ".Bastion").mkdir();
		// An i18n.ini under user.home with lang=zh_CN switches the same error to Chinese.
		Files.write(new File(dir, ".Bastion/i18n.ini").toPath(), "[common]\nlang=zh_CN\n".getBytes());
		System.setProperty("user.home", dir.getPath());
		try {
			assertEquals(ResourceBundle.getBundle("language.info", Locale.SIMPLIFIED_CHINESE).getString("PLAYBACK_FILE_NOT_EXIST"),
					dialog("/nonexistent/file.bhr"));
		} finally {
			System.setProperty("user.home", home);
		}
	}
}
