package com.valbevan.fusionreactor.guard.internal;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;

/**
 * The crash protection mail settings, read once from configuration. They are valid when the
 * recipients, the sender and the mail server are all set.
 */
public class MailSettingsHelper {
	private final String toList;
	private final String from;
	private final String server;

	public MailSettingsHelper(IConfiguration config) {
		this.toList = config.getStringValue("crashprotection.email.address.to");
		this.from = config.getStringValue("crashprotection.email.address.from");
		this.server = config.getStringValue("crashprotection.email.server");
	}

	public boolean isValid() {
		return toList != null && from != null && server != null;
	}

	public String getToList() {
		return toList;
	}

	public String getFrom() {
		return from;
	}

	public String getServer() {
		return server;
	}

	/**
	 * Mail goes out through the configured server, not a relay of the agent's.
	 */
	public boolean isUsingFR() {
		return false;
	}
}
