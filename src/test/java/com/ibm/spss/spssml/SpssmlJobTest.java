/*
 * Tests that SPSSML text becomes a tree of beans through SPSSMLUtils.loadSPSSML and is written
 * back through write. Every document is an inline string that utf8 turns into a stream, so no
 * files are read. The first test checks parsed attributes, the values given to absent attributes,
 * and references resolved into beans. The second checks that broken XML ends in
 * SPSSMLHelperException. The third merges extractor parameters into another document and checks
 * two things: the written text is stable under a read and write, and ExtractionSettingsHelper can
 * read it.
 */
package com.ibm.spss.spssml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.qualara.rosetta.spssml.SPSSMLCategoryBean;
import com.qualara.rosetta.spssml.SPSSMLDefGroupBean;
import com.qualara.rosetta.spssml.SPSSMLDescriptorsBean;
import com.qualara.rosetta.spssml.SPSSMLHelperException;
import com.qualara.rosetta.spssml.SPSSMLLexGroupBean;
import com.qualara.rosetta.spssml.SPSSMLParametersBean;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLTermBean;
import com.qualara.rosetta.spssml.SPSSMLTermDescriptorBean;
import com.qualara.rosetta.spssml.SPSSMLTextServiceBean;
import com.qualara.rosetta.spssml.SPSSMLTypeBean;
import com.qualara.rosetta.spssml.SPSSMLTypeDescriptorBean;
import com.qualara.rosetta.spssml.SPSSMLUtils;
import com.qualara.rosetta.spssml.SPSSMLXercesReader;

/**
 * Reads SPSSML into beans and writes it back, as the converters and the category import do.
 */
public class SpssmlJobTest {

	/**
	 * Encodes as UTF-8 explicitly so the bytes do not depend on the platform default charset.
	 */
	private static InputStream utf8(String xml) throws UnsupportedEncodingException {
		return new ByteArrayInputStream(xml.getBytes("UTF-8"));
	}

	/** The taxonomy comes first, so its term references point forward. */
	private static final String RESOURCES = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<spssml lang=\"en\">\n"
			+ "<types><type id=\"y1\" name=\"Food\" poses=\"n\" keyWordAnchor=\"ENT\"/><type id=\"y2\" name=\"Positive\"/></types>\n"
			+ "<textService name=\"EXTRACTOR\">\n"
			+ "<lexGroup role=\"TYPE_TERM\" type=\"y1\"><tm f=\"pizza\" inflected=\"1\"/><tm f=\"pasta\" keyWordAnchor=\"S\"/></lexGroup>\n"
			+ "</textService>\n"
			+ "<textModel>\n"
			+ "<lexGroup role=\"TAXONOMY\" elem=\"category\">\n"
			+ "<category id=\"cat1\" name=\"Food\" iCode=\"7\" creationTime=\"100\">\n"
			+ "<descriptors id=\"desc1\" op=\"OR\"><td t=\"x1\"/>"
			+ "<descriptors id=\"desc2\" op=\"TL\"><descriptors id=\"desc3\" op=\"AND\"><yd y=\"y1\"/><yd y=\"y2\"/></descriptors></descriptors>"
			+ "</descriptors>\n"
			+ "</category>\n"
			+ "<category id=\"cat2\" name=\"Cheap food\">\n"
			+ "<descriptors id=\"desc4\" op=\"OR\">"
			+ "<descriptors id=\"desc5\" op=\"TL\"><descriptors id=\"desc6\" op=\"SEQUENCE\"><td t=\"x2\"/></descriptors></descriptors>"
			+ "<sd s=\"pizz\" aStar=\"END\"/>"
			+ "</descriptors>\n"
			+ "</category>\n"
			+ "</lexGroup>\n"
			+ "<lexGroup role=\"XT_LEAD_TERMS\" type=\"y1\"><tm id=\"x1\" f=\"pizza\" gOcc=\"3\" gNbD=\"2\"/></lexGroup>\n"
			+ "<lexGroup role=\"XT_FOLLOW_TERMS\" type=\"y1\"><tm id=\"x2\" f=\"pizzas\" l=\"x1\"/></lexGroup>\n"
			+ "</textModel>\n"
			+ "</spssml>\n";

	@Test
	public void readTermsTypesCategoriesAndReferences() throws Exception {
		// In IDREF mode, attributes such as t="x1", y="y1" and l="x1" come back as the referenced
		// beans themselves, which the assertSame checks below depend on. x1 is declared after the
		// category that points to it.
		SPSSMLRawBean bean = SPSSMLUtils.loadSPSSML(utf8(RESOURCES), SPSSMLXercesReader.DescriptorRefMode.IDREF);
		assertEquals("en", bean.getLang());

		// getTypess lists the types elements; the document has one, holding y1 and y2 in document
		// order.
		List<SPSSMLTypeBean> types = bean.getTypess().get(0).getTypes();
		assertEquals(2, types.size());
		SPSSMLTypeBean food = types.get(0);
		assertEquals("Food", food.getName());
		assertEquals("n", food.getPoses());
		assertEquals("ENT", food.getKeyWordAnchor());

		SPSSMLLexGroupBean typeTerms = SPSSMLUtils.getServiceExtractor(bean).getLexGroups().get(0);
		assertEquals("TYPE_TERM", typeTerms.getRole());
		assertEquals("y1", typeTerms.getType());
		// An absent lang attribute reads as an empty string, while the absent keyWordAnchor on the
		// first tm reads as null, so absent values differ by attribute.
		assertEquals("", typeTerms.getLang());
		assertEquals("pasta", typeTerms.getTms().get(1).getF());
		assertEquals("1", typeTerms.getTms().get(0).getInflected());
		assertNull(typeTerms.getTms().get(0).getKeyWordAnchor());
		assertEquals("S", typeTerms.getTms().get(1).getKeyWordAnchor());

		List<SPSSMLLexGroupBean> model = bean.getTextModels().get(0).getLexGroups();
		// Index 0 of the text model is the TAXONOMY group, so the lead and follow term groups sit
		// at 1 and 2.
		SPSSMLTermBean lead = model.get(1).getTms().get(0);
		SPSSMLTermBean follow = model.get(2).getTms().get(0);
		assertSame(lead, follow.getL());

		List<SPSSMLCategoryBean> categories = SPSSMLUtils.getCategories(bean).getCategories();
		assertEquals(2, categories.size());
		SPSSMLCategoryBean cat1 = categories.get(0);
		assertEquals("7", cat1.getCode());
		assertEquals("100", cat1.getCreationTime());
		assertEquals("", cat1.getModificationTime());
		// getRuleOrder keeps all children of desc1 in document order, the term descriptor x1 then
		// desc2, while getDescriptors holds only the nested descriptors.
		SPSSMLDescriptorsBean or = cat1.getDescriptorss().get(0);
		assertEquals(2, or.getRuleOrder().size());
		assertSame(lead, ((SPSSMLTermDescriptorBean) or.getRuleOrder().get(0)).getT());
		SPSSMLDescriptorsBean and = or.getDescriptors().get(0).getDescriptors().get(0);
		assertSame(food, ((SPSSMLTypeDescriptorBean) and.getDescripts().get(0)).getY());
		// toUserForms renders each rule: the term x1 as its form and the TL-wrapped AND as
		// bracketed type names joined by &. For cat2, the SEQUENCE of x2 gives [pizzas+.] and the
		// sd with aStar END gives pizz*.
		assertEquals(Arrays.asList("pizza", "[<Food> & <Positive>]"), or.toUserForms());
		assertEquals(Arrays.asList("[pizzas+.]", "pizz*"), categories.get(1).getDescriptorss().get(0).toUserForms());
	}

	@Test(expected = SPSSMLHelperException.class)
	public void malformedXmlEndsInHelperException() throws Exception {
		// textService is never closed before spssml ends, so parsing fails; this uses the
		// one-argument load.
		SPSSMLUtils.loadSPSSML(utf8("<spssml><textService name=\"EXTRACTOR\"></spssml>"));
	}

	/**
	 * The merge of the converter's -xtrsettings: the extractor parameters of a settings document
	 * replace those of an application document, which is written and read again.
	 */
	@Test
	public void mergeWritesTextServiceThatReadsBackTheSame() throws Exception {
		// FuzzyGrouping has two values; the settings reader at the end is expected to report the
		// last one, 2.
		String settings = "<spssml><textService name=\"EXTRACTOR\"><parameters name=\"DocumentSettings\">"
				+ "<param name=\"Language\"><val v=\"german\"/></param>"
				+ "<param name=\"FuzzyGrouping\"><val v=\"1\"/><val v=\"2\"/></param>"
				+ "</parameters></textService></spssml>";
		// The application has its own Language, english, which the merge must replace. It also
		// carries entity-escaped text, nested defGroups and a view element that must survive
		// writing.
		String application = "<spssml lang=\"de\"><textService name=\"EXTRACTOR\">"
				+ "<parameters name=\"DocumentSettings\"><param name=\"Language\"><val v=\"english\"/></param></parameters>"
				+ "<lexGroup role=\"SYNONYM_TERMS\" lang=\"de\"><tm f=\"Auto\"/><tm f=\"Wagen &amp; Co &lt;1&gt; &quot;x&quot;\"/></lexGroup>"
				+ "<defGroup role=\"TLA\"><defGroup role=\"PATTERN_SETS\"><defGroup role=\"PATTERN_SET\" name=\"ps\">"
				+ "<defGroup role=\"PATTERN\" name=\"p1\"><def name=\"value\"><val v=\"$Food\"/></def><def name=\"output\"><val v=\"\\1\"/></def></defGroup>"
				+ "</defGroup></defGroup></defGroup>"
				+ "<view name=\"extra\"/>"
				+ "</textService></spssml>";

		List<SPSSMLParametersBean> xtrParameters = SPSSMLUtils.getExtractorParameters(SPSSMLUtils.loadSPSSML(utf8(settings)));
		SPSSMLRawBean merged = SPSSMLUtils.loadSPSSML(utf8(application));
		// setParameterss replaces the whole parameters list, so every application extractor
		// parameter is dropped, not just Language.
		SPSSMLUtils.getServiceExtractor(merged).setParameterss(xtrParameters);
		String written = merged.write();

		SPSSMLRawBean reread = SPSSMLUtils.loadSPSSML(utf8(written));
		// Comparing two writes, not the input text, allows formatting changes on the first write
		// while proving that the written form is stable.
		assertEquals(written, reread.write());
		SPSSMLTextServiceBean extractor = SPSSMLUtils.getServiceExtractor(reread);
		assertEquals("german", extractor.getParameterss().get(0).getParams().get(0).getVal());
		// The entities decode on read and must be escaped again on write, or the reread would fail
		// or differ.
		assertEquals("Wagen & Co <1> \"x\"", extractor.getLexGroups().get(0).getTms().get(1).getF());
		SPSSMLDefGroupBean pattern = extractor.getDefGroups().get(0).getDefGroups().get(0).getDefGroups().get(0).getDefGroups().get(0);
		assertEquals("p1", pattern.getName());
		// Pattern p1 has no status attribute, so it reads as an empty string.
		assertEquals("", pattern.getStatus());
		// The Java literal is a single backslash followed by 1, and it must come through write and
		// read unchanged.
		assertEquals("\\1", pattern.getDefs().get(1).getVals().get(0).getV());

		// the project's own SAX reader of extractor settings reads the written document
		ExtractionSettingsHelper helper = new ExtractionSettingsHelper();
		helper.loadFromSpssml(utf8(written));
		assertEquals("german", helper.getParam(ExtractionSettingsHelper.ParamName.Language));
		assertEquals("2", helper.getParam(ExtractionSettingsHelper.ParamName.FuzzyGrouping));
	}
}
