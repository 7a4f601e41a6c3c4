package com.caltavel.controllers;

/**
 * Common base for alert controllers; it adds no members of its own.
 */
public class NotificationController extends AbstractController
{
	/*
	 * an alert results in a notification being sent when an event occurs
	 * an alarm results in a notification being sent at a particular time
	 */
}
