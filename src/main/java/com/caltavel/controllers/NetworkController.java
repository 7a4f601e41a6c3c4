/*
 * Controller with start and stop entry points, both with empty bodies.
 */
package com.caltavel.controllers;

public class NetworkController extends AbstractController
{
	public void start()
	{
	}
	
	public void stop()
	{
	}
}
