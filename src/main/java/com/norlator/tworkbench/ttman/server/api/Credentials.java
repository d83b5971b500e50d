package com.norlator.tworkbench.ttman.server.api;

import java.nio.charset.StandardCharsets;

/**
 * Login and password sent when authenticating to the execution server.
 */
public class Credentials {
	private final String login;
	private final String password;

	public Credentials(String login, String password) {
		this.login = login;
		this.password = password;
	}

	public String getLogin() {
		return login;
	}

	/** The password as UTF-8 bytes. */
	public byte[] getPassword() {
		return password.getBytes(StandardCharsets.UTF_8);
	}
}
