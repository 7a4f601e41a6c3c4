/*
 * Holds one pending ACL grant (a user, a concept's ID and the permissions) so that grants can be
 * batched into one combined event.
 */
package com.caltavel.util;

import com.caltavel.concept.Concept;
import com.caltavel.security.acl.Permissions;
import com.caltavel.user.User;

import java.io.Serializable;

public class AclToAdd implements Serializable {
	private User who;
	private String what;
	private Permissions how;
	
	public AclToAdd(User who, Concept what, Permissions how) {
		this.who = who;
		// Only the concept's ID is kept; a null concept throws here.
		this.what = what.getID();
		this.how = how;
	}
	
	public User getWho() {
		return who;
	}
	
	public String getWhat() {
		return what;
	}
	
	public Permissions getHow() {
		return how;
	}
}
