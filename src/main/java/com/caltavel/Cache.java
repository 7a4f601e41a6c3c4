package com.caltavel;

import java.util.HashMap;
import java.util.Map;

/**
 * A read-through cache: get answers from cacheMap, or asks getActualResource and keeps a non-null
 * answer.
 */
public abstract class Cache {
	protected Map cacheMap = new HashMap();

	public synchronized Object get(Object key) {
		Object value = cacheMap.get(key);
		if (value == null) {
			value = getActualResource(key);
			if (value != null) {
				cacheMap.put(key, value);
			}
		}
		return value;
	}

	public abstract Object getActualResource(Object key);
}
