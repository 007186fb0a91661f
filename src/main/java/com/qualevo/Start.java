/*
 * Launches the replay viewer. main loads a locale-specific resource bundle into a new Options,
 * fills opt.argument from the first command-line argument, and then builds one of two player
 * setups depending on opt.argument.launch. Both setups open the replay source as an HTTPS stream,
 * with an optional session cookie, or as a local file, and read its header. They then wire
 * together a reader, a canvas, an Rdp, a play control, a side panel, a play panel and a frame,
 * register the play panel as a listener and start playback. The launch value "bhr_replay" selects
 * the playback classes, which add a command list and an optional start time; any other value
 * selects the monitor classes.
 */
package com.qualevo;

import com.alibaba.fastjson.JSON;
import com.qualevo.basic.Argument;
import com.qualevo.basic.ArgumentException;
import com.qualevo.basic.Base64;
import com.qualevo.basic.DefaultEastPanel;
import com.qualevo.basic.DefaultPlayControl;
import com.qualevo.basic.DefaultPlayReader;
import com.qualevo.basic.Operation;
import com.qualevo.monitor.MonitorPlayControl;
import com.qualevo.monitor.MonitorPlayFrame;
import com.qualevo.monitor.MonitorPlayPanel;
import com.qualevo.monitor.MonitorPlayReader;
import com.qualevo.playback.PlaybackEastPanel;
import com.qualevo.playback.PlaybackPlayFrame;
import com.qualevo.playback.PlaybackPlayPanel;
import com.jaldetra.playback.Options;
import com.jaldetra.playback.RdesktopCanvas;
import com.jaldetra.playback.RdesktopCanvas_Localised;
import com.jaldetra.playback.Rdp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.swing.JOptionPane;

import org.ini4j.Ini;
import org.ini4j.InvalidFileFormatException;

public class Start {
	/**
	 * Set once at the top of main and handed to every component that main builds.
	 */
	private static Options opt = null;

	public static void main(String[] args) {

		// The language bundle is loaded before parsing because ParseCommandLine builds its error
		// messages with opt.getString.
		opt = new Options();
		// 加载语言文件
		opt.langRes = GetLanguageResource();

		// Any parse failure, including bad Base64 or JSON in the argument, shows its message in a
		// dialog and ends main.
		try {
			ParseCommandLine(args, opt);
		}catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, e.getMessage(), opt.getString("ERROR"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		if (opt.argument.launch.equalsIgnoreCase("bhr_replay"))
		{
			try {
				InputStream replayIn = null;
				// Only a source starting with the lowercase prefix "https" is fetched over the
				// network; everything else, including an "http" URL, is opened as a local file
				// path.
				if (opt.argument.replayfile.startsWith("https"))
				{
					HttpsURLConnection rs = getMyHttpsURLConnection(opt.argument.replayfile);
					// The cookie is sent as key=value only when both the key and the value were
					// supplied.
					if (opt.argument.sid_key != null && opt.argument.sid_value != null)
					{
						rs.setRequestProperty("Cookie",opt.argument.sid_key + "=" + opt.argument.sid_value);
					}
					replayIn = rs.getInputStream();
				}
				else
				{
					replayIn = new FileInputStream(opt.argument.replayfile);
				}
				DefaultPlayReader playReader = new DefaultPlayReader(replayIn, opt);
				// The header is read first and the command list after it; the control's play
				// thread reads packets from the same reader later.
				playReader.readHeader();
				RdesktopCanvas canvas = new RdesktopCanvas_Localised(opt);
				Rdp rdp = new Rdp(opt, canvas);
				DefaultPlayControl control = new DefaultPlayControl(opt, playReader, rdp);
				List<Operation> cmdList = playReader.readCmdlist();
				
				PlaybackEastPanel cmdPanel = new PlaybackEastPanel(opt, control);
				cmdPanel.addTabCmdPanel(cmdList);
				cmdPanel.addTabPanel();
	
				PlaybackPlayPanel playPanel = new PlaybackPlayPanel(opt, canvas, control);
				playPanel.addCanvasPanel();
				playPanel.addControlPanel();
				
				// Registering the play panel before startPlay lets it receive the onPlay event
				// that startPlay fires.
				control.addPlaylistener(playPanel);
				
				PlaybackPlayFrame playFrame = new PlaybackPlayFrame(opt, playPanel, cmdPanel);
				playFrame.showFrame();
				
				// begintime is optional. When present it must match yyyy-MM-dd HH:mm:ss in the
				// default time zone, or parse throws and the catch below shows the message.
				if (opt.argument.begintime != null && opt.argument.begintime.equals("") == false)
				{
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			    	Date date = format.parse(opt.argument.begintime);
					// The jump target is the parsed begintime minus 2000 ms. It is set before
					// startPlay, so the play thread fast-forwards from its first packet up to that
					// point.
					control.jump(date.getTime() - 2000); 
				}
				
				control.startPlay();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(null, opt.getString("PLAYBACK_FILE_NOT_EXIST"),opt.getString("ERROR"), JOptionPane.ERROR_MESSAGE);
			} catch (Exception e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(null, e.getMessage(),opt.getString("ERROR"), JOptionPane.ERROR_MESSAGE);
			}
		}
		else
		{
			// This branch uses the same stream setup, but it has no command list or start time,
			// and its side panel holds only the session info tab.
			try {
				InputStream replayIn = null;
				if (opt.argument.replayfile.startsWith("https"))
				{
					HttpsURLConnection rs = getMyHttpsURLConnection(opt.argument.replayfile);
					if (opt.argument.sid_key != null && opt.argument.sid_value != null)
					{
						rs.setRequestProperty("Cookie",opt.argument.sid_key + "=" + opt.argument.sid_value);
					}
					replayIn = rs.getInputStream();
				}
				else
				{
					replayIn = new FileInputStream(opt.argument.replayfile);
				}
				MonitorPlayReader playReader = new MonitorPlayReader(replayIn, opt);
				playReader.readHeader();
				RdesktopCanvas canvas = new RdesktopCanvas_Localised(opt);
				Rdp rdp = new Rdp(opt, canvas);
				MonitorPlayControl control = new MonitorPlayControl(opt, playReader, rdp);
				
				DefaultEastPanel cmdPanel = new DefaultEastPanel(opt, control);
				cmdPanel.addTabPanel();
	
				MonitorPlayPanel playPanel = new MonitorPlayPanel(opt, canvas, control);
				playPanel.addCanvasPanel();
				playPanel.addControlPanel();
				
				control.addPlaylistener(playPanel);
				
				MonitorPlayFrame playFrame = new MonitorPlayFrame(opt, playPanel, cmdPanel);
				playFrame.showFrame();
				
				control.startPlay();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(null, opt.getString("PLAYBACK_FILE_NOT_EXIST"),opt.getString("ERROR"), JOptionPane.ERROR_MESSAGE);
			} catch (Exception e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(null, e.getMessage(),opt.getString("ERROR"), JOptionPane.ERROR_MESSAGE);
			}
		}
		
	}

	/**
	 * Picks English unless the per-user i18n.ini sets lang to zh_CN in section [common]. The
	 * APPDATA location is tried first, then the home-directory one. An unreadable or malformed
	 * file is logged and leaves the locale at US.
	 */
	private static ResourceBundle GetLanguageResource(){
		
		String windowsConfigFilename = System.getenv("APPDATA") + "\\Bastion\\i18n.ini";
		String linuxConfigFilename = System.getProperty("user.home") + "/.Bastion/i18n.ini";
		
		Locale locale = Locale.US;
		File file = new File(windowsConfigFilename);
		if(file.exists() == false) {
			file = new File(linuxConfigFilename);
		}
		if(file.exists()) {
			try {
				Ini ini = new Ini();
				ini.load(file);
				String lang = ini.get("common", "lang");
				if("zh_CN".equals(lang)) {
					locale = Locale.SIMPLIFIED_CHINESE;
				}
			} catch (InvalidFileFormatException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// getBundle throws MissingResourceException if no language.info bundle can be found for
		// the chosen locale or as a fallback.
		return ResourceBundle.getBundle("language.info", locale);
	}
	
	/**
	 * Only args[0] is used. A value ending in .bhr is taken as a local replay file with launch
	 * fixed to bhr_replay. Anything else is treated as Base64 text of UTF-8 JSON and mapped onto
	 * Argument.
	 */
	private static void ParseCommandLine(String[] args, Options opt) throws ArgumentException,
			UnsupportedEncodingException {
		
		if(args.length <= 0){
			throw new ArgumentException(opt.getString("PARAMETER_ERROR"));
		}
		
		if (args[0].endsWith(".bhr"))
		{
			opt.argument = new Argument();
			opt.argument.launch = "bhr_replay";
			opt.argument.replayfile = args[0];
		}
		else
		{
			String strJson = new String(Base64.decode(args[0].getBytes()), "UTF-8");
			opt.argument = JSON.parseObject(strJson, Argument.class);
			
			// Replay mode needs only the replay location. The other mode also needs server
			// addresses, a session guid, a nonzero user id and an auth key; they are checked in
			// that order, so only the first missing one is reported.
			if(opt.argument.launch.equalsIgnoreCase("bhr_replay")){
				if(opt.argument.replayfile == null) {
					throw new ArgumentException(opt.getString("URL_PARAMETER_MISSING"));
				}
			}
			else{
				if(opt.argument.replayfile == null) {
					throw new ArgumentException(opt.getString("URL_PARAMETER_MISSING"));
				}
				if(opt.argument.server_addresses == null) {
					throw new ArgumentException(opt.getString("SERVER_PARAMETER_MISSING"));
				}
				if(opt.argument.session_guid == null) {
					throw new ArgumentException(opt.getString("SID_PARAMETER_MISSING"));
				}
				if(opt.argument.user_id == 0) {
					throw new ArgumentException(opt.getString("UID_PARAMETER_MISSING"));
				}
				if(opt.argument.auth_key == null) {
					throw new ArgumentException(opt.getString("AK_PARAMETER_MISSING"));
				}
			}
		}

	}
	
	/**
	 * Returns null for a null or empty url without opening anything. Otherwise it opens the
	 * trimmed URL, which must be an https URL or the cast fails, and installs a TLSv1.2 socket
	 * factory built around MyX509TrustManager. Any failure comes back wrapped in IOException. The
	 * connection is not yet connected, so the caller can still set request properties.
	 */
	public static HttpsURLConnection getMyHttpsURLConnection(String url) throws IOException {
		HttpsURLConnection rs = null;
		if (null != url && !url.isEmpty()) {
			try {
				rs = (HttpsURLConnection) new URL(url.trim()).openConnection();
				SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
				TrustManager[] trustManagers = new TrustManager[] { new MyX509TrustManager() };
				sslContext.init(null, trustManagers, new SecureRandom());
				rs.setSSLSocketFactory(sslContext.getSocketFactory());

			}catch (Exception e) {
				throw new IOException(e);
			}
		}
		return rs;
	}
	/**
	 * Delegates every check to the first X509TrustManager from the default TrustManagerFactory.
	 * That factory is initialised with a null KeyStore, which makes it use the JVM's default trust
	 * store.
	 */
	static class MyX509TrustManager implements X509TrustManager {
		private final X509TrustManager defaultTrustManager;

		MyX509TrustManager() throws GeneralSecurityException {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			X509TrustManager found = null;
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					found = (X509TrustManager) tm;
					break;
				}
			}
			if (found == null) {
				// A failure here reaches callers of getMyHttpsURLConnection as an IOException.
				throw new KeyStoreException("No X509TrustManager available");
			}
			defaultTrustManager = found;
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			defaultTrustManager.checkClientTrusted(chain, authType);
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			defaultTrustManager.checkServerTrusted(chain, authType);
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return defaultTrustManager.getAcceptedIssuers();
		}
	}
	
}
