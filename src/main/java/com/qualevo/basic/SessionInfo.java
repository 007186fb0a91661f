/*
 * Plain holder of six public string fields, each with a getter. Each field starts null, so a
 * getter returns null for any value that was never set.
 */
package com.qualevo.basic;

/**
 * The info JSON of a recording's header.
 */
public class SessionInfo {

	public String username = null;
	public String resource_name = null;
	public String resource_ip = null;
	public String resource_port = null;
	public String account = null;
	public String tool_name = null;

	public String getUsername() {
		return username;
	}

	public String getResource_name() {
		return resource_name;
	}

	public String getResource_ip() {
		return resource_ip;
	}

	public String getResource_port() {
		return resource_port;
	}

	public String getAccount() {
		return account;
	}

	public String getTool_name() {
		return tool_name;
	}
}
