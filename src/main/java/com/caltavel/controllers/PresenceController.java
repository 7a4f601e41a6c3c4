/*
 * Controller exposing one operation that takes a presence type string.
 */
package com.caltavel.controllers;

public class PresenceController extends AbstractController {
	public void setLocalPresence(String presenceType) {
	}
}
