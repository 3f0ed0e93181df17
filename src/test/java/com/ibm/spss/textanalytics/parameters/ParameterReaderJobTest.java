/*
 * Loads text-service parameters into one ParameterReader, first from an SPSSML file and then from
 * a properties file, and checks how the two merge. A properties key with more than one dot is
 * refused with ParameterException.
 */
package com.ibm.spss.textanalytics.parameters;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reads text-service parameters from an SPSSML file and from a properties file.
 */
public class ParameterReaderJobTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * folder.newFile fails on an existing name, so each file name can be written only once per
	 * test.
	 */
	private String write(String name, String content) throws Exception {
		File file = folder.newFile(name);
		OutputStream out = new FileOutputStream(file);
		out.write(content.getBytes("UTF-8"));
		out.close();
		return file.getPath();
	}

	@Test
	public void readsServicesFromSpssmlThenFromProperties() throws Exception {
		ParameterReader reader = new ParameterReader();
		reader.loadFromSPSSML(write("p.xml", "<spssml><textService name=\"CLASSIFIER\"><parameters name=\"s\">"
				+ "<param name=\"eKindOfDescriptor\"><val v=\"1\"/></param>"
				+ "<param name=\"eCreateLinksBy\"><val v=\"Inclusion\"/><val v=\"Semantics\"/></param>"
				+ "</parameters></textService></spssml>"));
		Parameters classifier = reader.getParametersForTextService("CLASSIFIER");
		assertEquals("1", classifier.getValue("eKindOfDescriptor"));
		// The parameter has two values, and getValue returns the first.
		assertEquals("Inclusion", classifier.getValue("eCreateLinksBy"));

		// A "SERVICE.param" key adds to that service's parameters, while a key without a dot goes
		// to the default text service.
		reader.loadFromProperties(write("p.properties", "CLASSIFIER.iMinNbD=2\nbVerbose=0\n"));
		// Two services result, CLASSIFIER and the default one: the properties file adds to the
		// existing CLASSIFIER rather than creating a second one.
		assertEquals(2, reader.getTextServiceNames().size());
		assertEquals("2", reader.getParametersForTextService("CLASSIFIER").getValue("iMinNbD"));
		assertEquals("0", reader.getParametersForTextService(reader.DEFAULT_TEXT_SERVICE_NAME).getValue("bVerbose"));
	}

	@Test(expected = ParameterException.class)
	public void keyWithTwoDotsIsRefused() throws Exception {
		new ParameterReader().loadFromProperties(write("bad.properties", "A.b.c=1\n"));
	}
}
