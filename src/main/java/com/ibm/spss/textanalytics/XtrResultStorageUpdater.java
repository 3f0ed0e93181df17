/*
 * Keeps entity and TLA record lists handed in by the caller and serves them through the XtrResult
 * interface. Each setter must run before its matching getter, since the fields start null and
 * calling iterator() on null throws NullPointerException. The lists are held by reference, so
 * later changes by the caller show up in new iterators.
 */
package com.ibm.spss.textanalytics;

import com.ibm.spss.textanalytics.extractor.NonLingRecord;
import com.ibm.spss.textanalytics.extractor.XtrRecordApi;
import com.ibm.spss.textanalytics.tla.TLARecord;

import java.util.Iterator;
import java.util.List;

public class XtrResultStorageUpdater implements XtrResult
{
	List<XtrRecordApi> xtrRecords = null;
	List<TLARecord> tlaRecords = null;
	
	public XtrResultStorageUpdater()
	{
	}


	public void setTLARecord(List<TLARecord> records) 
	{
		this.tlaRecords = records;
	}


	public void setXtrRecord(List<XtrRecordApi> records) 
	{
		this.xtrRecords = records;		
	}

	@Override
	public Iterator<XtrRecordApi> getXtrRecords() 
	{
		return xtrRecords.iterator();
	}

	@Override
	public Iterator<TLARecord> getTLARecords() 
	{
		return tlaRecords.iterator();
	}


	/**
	 * This and the remaining accessors always throw UnsupportedOperationException, so only the two
	 * stored record lists can be read.
	 */
	@Override
	public Iterator<String> getTokenRecords() 
	{
		throw new UnsupportedOperationException("Not implemented");
	}


	@Override
	public Iterator<NonLingRecord> getNonLingRecords() 
	{
		throw new UnsupportedOperationException("Not implemented");
	}


	@Override
	public Iterator<String> getSentenceRecords() 
	{
		throw new UnsupportedOperationException("Not implemented");
	}


	@Override
	public DocSummary getDocSummary() 
	{
		throw new UnsupportedOperationException("Not implemented");
	}


	@Override
	public Iterator<XtrRecordApi> getTLAConcepts() 
	{
		throw new UnsupportedOperationException("Not implemented");
	}
}
