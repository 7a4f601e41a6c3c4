/*
 * Stand-in for com.cluck.jxta.presence.PresenceData of a JXTA presence library that is not
 * served; written from its callers (LoginService, presence/PresenceManager, Messaging).
 */
package com.cluck.jxta.presence;

import java.io.Serializable;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * What a peer announces: its user's name, e-mail (the public id), internal id and status
 * ("Online" or "Offline"). toString gives the form that parse reads back:
 * name=...&email=...&id=...&status=..., each value URL-encoded.
 */
public class PresenceData implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String email;
	private String id;
	private String status;


	public PresenceData(String name, String email, String id, String status) {
		this.name = name;
		this.email = email;
		this.id = id;
		this.status = status;
	}


	public String getName() {
		return name;
	}

	public String getEmail() {
		return email;
	}

	public String getID() {
		return id;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}


	public String toString() {
		return "name=" + encode(name) + "&email=" + encode(email) + "&id=" + encode(id) + "&status=" + encode(status);
	}


	/**
	 * @return the PresenceData that toString wrote, or null when the text names no e-mail
	 */
	public static PresenceData parse(String text) {
		Map values = new HashMap();
		String[] pairs = text.trim().split("&");
		for (int i = 0; i < pairs.length; i++) {
			int eq = pairs[i].indexOf('=');
			if (eq > 0) {
				values.put(pairs[i].substring(0, eq), URLDecoder.decode(pairs[i].substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		String email = (String)values.get("email");
		if (email == null || email.length() == 0) {
			return null;
		}
		return new PresenceData((String)values.get("name"), email, (String)values.get("id"), (String)values.get("status"));
	}


	private static String encode(String value) {
		return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

}
