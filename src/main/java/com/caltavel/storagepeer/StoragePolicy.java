/*
 * Id, name and description text common to every storage policy.
 */
package com.caltavel.storagepeer;

public interface StoragePolicy
{
	public String getID();
	public String getName();
	public String getDescription();
}
