package com.ibm.avatar.api;

/**
 * Stand-in (replacement written for this project, see OperatorGraph): the contents of external
 * dictionaries, named "module.dictionary", handed to OperatorGraph.createOG.
 */
public interface ExternalTypeInfo
{
	/**
	 * @param name "module.dictionary"
	 * @param uri file URI of a dictionary file (one entry a line)
	 */
	public void addDictionary (String name, String uri);
}
