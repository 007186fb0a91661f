package com.qualevo.basic;

/**
 * Launch settings, filled by Start from the Base64 JSON argument or from a .bhr path.
 */
public class Argument {

	public String launch = null;
	public String replayfile = null;
	public String sid_key = null;
	public String sid_value = null;
	public String begintime = null;
	public String server_addresses = null;
	public String session_guid = null;
	public long user_id = 0;
	public String auth_key = null;
}
