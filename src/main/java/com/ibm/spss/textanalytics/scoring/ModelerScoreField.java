package com.ibm.spss.textanalytics.scoring;

/** 
 * Dumb holder class holding information to express a score field
 */
public class ModelerScoreField
{
/**
 * Enables the storage to be expressed 
 */
	public enum Storage
	{
		STRING, BOOL, INT;
	}
	
	private String name;
	
	private Storage storage;
	private String type;
	
	/**
	 * Constructor with all attributes
	 */
	public ModelerScoreField(String name, Storage storage, String type)
	{
		// Values are set only here and have no setters. None are checked, so null name, storage or
		// type pass through unchanged.
		this.name = name;
		this.storage = storage;
		this.type = type;
	}
	
	/**
	 * Gets name
	 * @return  the name
	 */
	public  String getName()
	{
		return name;
	}

	/**
	 * Gets type
	 * @return  the type
	 */
	public String getType()
	{
		return type;
	}

	/**
	 * Gets storage
	 * @return  the storage
	 */
	public  Storage getStorage()
	{
		return storage;
	}
	
}
