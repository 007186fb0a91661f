package com.jaldetra.playback;

import com.qualevo.basic.Argument;
import com.qualevo.basic.Const;

import java.awt.image.DirectColorModel;
import java.util.ResourceBundle;

/**
 * Settings shared by one playback session; most fields are public and read directly.
 */
public class Options {

	public ResourceBundle langRes = null;

	public Argument argument = null;

	public long beginmillisecond = 0;
	public long endmillisecond = 0;

	public short width = 0;
	public short height = 0;
	public byte bpp = 0;
	public String Info = null;

	public int servicetype = 0;

	// bitmap decompression constants
	public final static int DIRECT_BITMAP_DECOMPRESSION = 0;
	public final static int BUFFEREDIMAGE_BITMAP_DECOMPRESSION = 1;
	public final static int INTEGER_BITMAP_DECOMPRESSION = 2;
	/**
	 * Static, so every Options instance shares this one choice.
	 */
	public static int bitmap_decompression_store = INTEGER_BITMAP_DECOMPRESSION;

	public final static int RDP_DELAY_TIME = 9;

	/* Store a maximum of 64k bytes in a rdp packet buffer */
	public final static int BUFFER_LENGTH = 64 * 1024;

	/* Layout of the keyboard */
	public int keylayout = 0x809;

	public boolean low_latency = true;

	public boolean built_in_licence = false;

	/* Should we load a licence? */
	public boolean load_licence = false;

	/* Should we save the licence? */
	public boolean save_licence = false;

	/* Path to where the license file will be saved */
	public String licence_path = "./";

	/* Should we show keyboard debug messages? */
	public boolean debug_keyboard = false;

	/* Should we print hex dumps of packets? */
	public boolean debug_hexdump = false;

	public boolean enable_menu = false;

	public boolean altkey_quiet = false;

	public boolean caps_sends_up_and_down = true;

	public boolean remap_hash = true;

	public boolean useLockingKeyState = true;

	public boolean use_rdp5 = true;

	public int server_bpp = 16;
	
	/**
	 * Bytes per pixel, rounded up: the default of 16 bits gives (16 + 7) / 8 = 2. Field
	 * initializers run in order, so this uses the default server_bpp, and set_bpp recomputes it.
	 */
	public int  Bpp = (server_bpp + 7) / 8;

	/* assumes Bpp<4 */
	public int  bpp_mask = 0xFFFFFF >> 8 * (3 - Bpp);

	public int  imgCount = 0;

	public DirectColorModel colour_model = new DirectColorModel(24,
			0xff << 16, 0xff << 8, 0xff);

	/* for RDP version returned by Server Version */
	public int  server_rdp_version;

	/* Window manager button size */
	public int  win_button_size = 0;

	/* compression flag */
	public boolean bitmap_compression = true;

	/* Persistent bitmap caching flag */
	public boolean persistent_bitmap_caching = false;

	/* Bitmap caching flag */
	public boolean bitmap_caching = false;

	/* offscreen bitmap caching flag */
	public boolean desktop_save=true;

	/* precache bitmaps if bitmap caching is enabled. */
	public boolean precache_bitmaps = false;

	/* polygon ellipse orders */
	public boolean polygon_ellipse_orders = false;

	/* Support for sending mouse motions */
	public boolean sendmotion = true;

	/* use orders for X11 drawing ops */
	public boolean orders = true;

	/* encryption */
	public boolean encryption = true;
	public boolean packet_encryption = true;

	/* grab the keyboard when in full-screen mode */
	public boolean grab_keyboard = true;

	/* hide window manager decorations */
	public boolean hide_decorations = false;

	/* Terminal server console session */
	public boolean console_session = false;

	/* do we want to claim a private colour map? */
	public boolean owncolmap;

	/* do we want to use ssl encryption for protocol? */
	public boolean use_ssl = false;

	/* Map clipboard? */
	public boolean map_clipboard = true;

	public boolean save_graphics = false;

	/**
	 * Volatile, so a change made on one thread is seen by other threads without locking.
	 */
	public volatile boolean isJumping = false;

	/**
	 * 获取属性中的字符串，并用来做国际化?
	 */
	public String getString(String key) {
		// A null bundle or a missing key both end here, and the key itself is returned as the
		// text.
		try {
			return langRes.getString(key);
		} catch (Exception exception) {
			return key;
		}
	}
		
	/**
	 * 根据服务类型获取服务名字
	 */
	public String getServiceName(int service_type) {
		switch (service_type) {
		case Const.SERVICE_TYPE_FTP:
			return "FTP";
		case Const.SERVICE_TYPE_TELNET:
			return "TELNET";
		case Const.SERVICE_TYPE_MSSQL:
			return "MSSQL";
		case Const.SERVICE_TYPE_ORACLE:
			return "ORACLE";
		case Const.SERVICE_TYPE_SYBASE:
			return "Sybase";
		case Const.SERVICE_TYPE_INFORMIX:
			return "INOFRMIX";
		case Const.SERVICE_TYPE_DB2:
			return "DB2";
		case Const.SERVICE_TYPE_MYSQL:
			return "MYSQL";
		case Const.SERVICE_TYPE_HTTP:
			return "HTTP(S)";
		case Const.SERVICE_TYPE_RLOGIN:
			return "RLOGIN";
		case Const.SERVICE_TYPE_TERADATA:
			return "TERADATA";
		case Const.SERVICE_TYPE_RDP:
			return "RDP";
		case Const.SERVICE_TYPE_SSH:
			return "SSH";
		case Const.SERVICE_TYPE_VNC:
			return "VNC";
		case Const.SERVICE_TYPE_X11:
			return "X11";
		case Const.SERVICE_TYPE_X11_XDMCP:
			return "X11_XDMCP";
		case Const.SERVICE_TYPE_POSTGRESQL:
			return "POSTGRESQL";
		default:
			// Unlisted codes get the localized text for this key, or the key itself if there is
			// none.
			return this.getString("UNKOWN");
		}
	}

	/**
	 * Unlike the initializer formula, every depth except 8 gets the full 24-bit mask: 16 bits
	 * gives Bpp 2 and mask 0xFFFFFF. The colour model is always rebuilt as 24-bit RGB.
	 */
	public void set_bpp(int setserver_bpp) {
		server_bpp = setserver_bpp;
		Bpp = (server_bpp + 7) / 8;
		if(server_bpp==8) {
			bpp_mask=0xFF;
		} else {
			bpp_mask = 0xFFFFFF;
		}
		colour_model = new DirectColorModel(24, 0xff << 16, 0xff << 8, 0xff);
	}
}
