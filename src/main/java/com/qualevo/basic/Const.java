/*
 * Holds the numeric constants shared by the player: speed limits for DefaultPlayControl's fast and
 * slow, service type codes, play modes, and the packet type codes that processData switches on.
 */
package com.qualevo.basic;

public class Const {
	/**
	 * Upper bound for fast(). At 1x and above each step adds 1 and stops at 8.
	 */
	public static final float MAX_SPEED = 8.0f;
	/**
	 * Used both as the step size and as the floor for speeds below 1x in fast() and slow().
	 */
	public static final float MIN_SPEED = 0.2f;
	
	/*service type*/
	public static final int SERVICE_TYPE_FTP		= 1;         /*ftp*/
	public static final int SERVICE_TYPE_TELNET		= 2;         /*telnet*/
	public static final int SERVICE_TYPE_MSSQL		= 3;         /*mssql*/
	public static final int SERVICE_TYPE_ORACLE		= 4;         /*oracle*/
	public static final int SERVICE_TYPE_SYBASE		= 5;         /*sybase*/
	public static final int SERVICE_TYPE_INFORMIX	= 6;         /*informix*/
	public static final int SERVICE_TYPE_DB2		= 7;         /*db2*/
	public static final int SERVICE_TYPE_MYSQL		= 8;         /*mysql*/
	public static final int SERVICE_TYPE_HTTP		= 9;         /*http*/
	public static final int SERVICE_TYPE_RLOGIN		= 10;        /*rlogin*/
	/**
	 * The codes are not contiguous; values such as 11 to 13 are not defined here.
	 */
	public static final int SERVICE_TYPE_TERADATA	= 14;		 /*teradata*/
	public static final int SERVICE_TYPE_RDP		= 15;        /*rdp*/
	public static final int SERVICE_TYPE_SSH		= 16;		 /*ssh*/
	public static final int SERVICE_TYPE_VNC		= 17;		 /*vnc*/
	public static final int SERVICE_TYPE_X11		= 20;		 /*x11*/
	public static final int SERVICE_TYPE_X11_XDMCP	= 21;		 /*x11-xdmcp*/
	public static final int SERVICE_TYPE_POSTGRESQL	= 25;        /*postgresql*/
	
	
	/*play type*/
	public static final int PLAY_TYPE_PLAYBACK		= 0;
	public static final int PLAY_TYPE_MONITOR		= 1;
	
	/*data type*/
	public static final int DATA_TYPE_CMD			= 1;
	/**
	 * Both playback types go to rdp.ProcessDataPDU in processData. DATA_TYPE_CMD has no case there
	 * and is passed over.
	 */
	public static final int DATA_TYPE_PLAYBACK		= 4;
	public static final int DATA_TYPE_PLAYBACK_UNZIP= 14;
	/**
	 * processData ignores this type and the two below it while a jump is in progress.
	 */
	public static final int DATA_TYPE_MOUSE_MOVE	= 5;
	public static final int DATA_TYPE_MOUSE_DOWN	= 6;
	public static final int DATA_TYPE_KEY_DOWN		= 7;
	
}
