package com.caltavel.message;

import java.io.Serializable;

/**
 * The file attached to a message, by its path. "" means no attachment. An "EMAIL" message
 * joins several paths with ';'.
 */
public class Attachment implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private String path;


	public Attachment(String path) {
		this.path = path;
	}


	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}


	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}

}
