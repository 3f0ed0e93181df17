package com.ibm.avatar.api;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in (replacement written for this project, see OperatorGraph).
 */
public class ExternalTypeInfoFactory
{
	public static ExternalTypeInfo createInstance ()
	{
		return new DictionaryUris ();
	}

	/**
	 * Keeps the dictionary name to URI bindings in the order they were given.
	 */
	static class DictionaryUris implements ExternalTypeInfo
	{
		final Map<String, String> uris = new LinkedHashMap<String, String> ();

		@Override
		public void addDictionary (String name, String uri)
		{
			uris.put (name, uri);
		}
	}
}
