/*
 * Keeps one instance of each of three storage policies in a map keyed by their id constants;
 * getPolicy returns the instance for "open", "closed" or "restricted" and null for any other id.
 * The open policy authorizes any user, the closed one none, and the restricted one checks the
 * storage service's accept and reject lists. The policy classes are inner, not static, so their
 * instances belong to an enclosing BasicStoragePolicies.
 */
package com.caltavel.storagepeer;

import com.caltavel.StorageService;

import java.util.HashMap;
import java.util.List;

public class BasicStoragePolicies
{
	public static final String STORAGE_POLICY_OPEN = "open";
	public static final String STORAGE_POLICY_CLOSED = "closed";
	public static final String STORAGE_POLICY_RESTRICTED = "restricted";

	private HashMap policies;

	public BasicStoragePolicies()
	{
		createBasicPolicies();
	}

	private void createBasicPolicies()
	{
		policies = new HashMap(3);
		policies.put(STORAGE_POLICY_OPEN, new OpenStoragePolicy());
		policies.put(STORAGE_POLICY_CLOSED, new ClosedStoragePolicy());
		policies.put(STORAGE_POLICY_RESTRICTED, new RestrictedStoragePolicy());
	}

	public StoragePolicy getPolicy(String id)
	{
		return (StoragePolicy)policies.get(id);
	}

	/**
	 * Holds the id and display name passed up by each concrete policy.
	 */
	abstract class BasicStoragePolicy implements StoragePolicy
	{
		protected String id;
		protected String name;

		public BasicStoragePolicy(String id, String name)
		{
			this.id = id;
			this.name = name;
		}

		public String getID()
		{
			return id;
		}

		public String getName()
		{
			return name;
		}
	}

	class OpenStoragePolicy extends BasicStoragePolicy
	{
		public OpenStoragePolicy()
		{
			super(STORAGE_POLICY_OPEN, "Open");
		}

		public boolean isAuthorized(String userId)
		{
			return true;
		}

		public String getDescription()
		{
			return "Open";
		}

		public String toString()
		{
			return getDescription();
		}
	}

	class ClosedStoragePolicy extends BasicStoragePolicy
	{
		public ClosedStoragePolicy()
		{
			super(STORAGE_POLICY_CLOSED, "Closed");
		}

		public boolean isAuthorized(String userId)
		{
			return false;
		}

		public String getDescription()
		{
			return "Closed";
		}

		public String toString()
		{
			return getDescription();
		}
	}

	class RestrictedStoragePolicy extends BasicStoragePolicy
	{
		public RestrictedStoragePolicy()
		{
			super(STORAGE_POLICY_RESTRICTED, "Restricted");
		}

		/**
		 * The storage service's lists decide: accepted ("*", the id's domain or the id) and not
		 * rejected (the domain or the id).
		 */
		public boolean isAuthorized(String userId)
		{
			// A new StorageService is built on every call.
			StorageService service = new StorageService();
			List accepted = service.getAcceptUsers();
			List rejected = service.getRejectUsers();
			// userId must not be null. Example: "user@host" gives domain "host"; with accepted
			// ["host"] and rejected ["user@host"] the result is false, since a rejection wins. An
			// id without "@" has a null domain, so only "*" or the exact id can accept it.
			String[] parts = userId.split("@");
			String domain = parts.length > 1 ? parts[1] : null;
			return (accepted.contains("*") || accepted.contains(domain) || accepted.contains(userId))
				&& !rejected.contains(domain) && !rejected.contains(userId);
		}

		public String getDescription()
		{
			return "Restricted";
		}

		public String toString()
		{
			return getDescription();
		}
	}
}
