/*
 * Exercises SPSSML export of categories, and wildcard lead-term lookups, against Lucene extraction
 * repositories at fixed local paths. The export tests wipe the category index of `repository`
 * through the shared `api`, create fresh category trees, and build an ExportCategoriesConfig that
 * picks an SPSSML version and a term model. They then call exportCategoriesToSPSSML and print the
 * result or write it to a file; only testGetSPSSML asserts on the output's content. The lookup
 * tests open a permuterm, Lucene or in-memory reader and print each lead term matching a parsed
 * wildcard descriptor, with the time taken, three passes in a row.
 */
package com.ibm.spss.textanalytics.catbuilder.scoring;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryAPIException;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI_Lucene;
import com.ibm.spss.textanalytics.category.DescriptorExpr;
import com.ibm.spss.textanalytics.category.DescriptorParseException;
import com.ibm.spss.textanalytics.category.DescriptorParser;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderRAM;
import com.ibm.spss.textanalytics.extractor.LeadTermMappingReaderLucene;
import com.ibm.spss.textanalytics.extractor.LeadTermPermuTermReaderLucene;
import com.qualara.rosetta.spssml.SPSSMLTypesBean;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ScorerSPSSMLBuilderTest {
	
	static String SPSSML_PARAMS_DIR="C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/spssml/params";
	/**
	 * Default repository for the export tests; several later tests shadow it with a local variable
	 * or reassign the field, and the file writers below build their output path from this field.
	 */
	String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/foodForStudents_EnglishOpinion";
	
	/**
	 * Shared by the export tests for clearing and creating categories; the builder instances read
	 * the same repository path, so categories created here are what gets exported.
	 */
	CategoryBuilderAPI_Lucene api = new CategoryBuilderAPI_Lucene();
	/**
	 * Receives the CategoryInfo returned by clearStore and keeps its old value, null at first,
	 * when clearing fails.
	 */
	CategoryInfo root= null;
	
	//helper method that clears all categories from the categories Lucene Index
	private void clearStore() {
		// A CategoryAPIException is printed and not rethrown, so the calling test goes on to
		// create categories in whatever state the index is left.
		try {
			this.root = this.api.clearStore(repository);
		} catch (CategoryAPIException e) {
			e.printStackTrace();
		}
	}
	@Before
	public void setUp() throws Exception {
	}

	/**
	 * Builds two two-level category trees, exports them as v17_18 SPSSML with the MINIMAL term
	 * model, and asserts that a subcategory name appears in the XML.
	 */
	@Test
	public final void testGetSPSSML() {
		
		try {
			
			// Clearing first keeps categories left by other tests out of the export, so the output
			// holds only the two trees created here.
			clearStore();
			// Judging by the calls, each CategoryInfo takes a name, a list of descriptors and then
			// any number of child categories, so Pizza and Pasta become children of Italian food.
			CategoryInfo italianFood = new CategoryInfo("Italian food", Arrays.asList("italian food","italian food choices"), 
							new CategoryInfo("Pizza", Arrays.asList("pizza")),
							new CategoryInfo("Pasta", Arrays.asList("pasta"))
							);
			this.api.createCategory(repository, italianFood);
			
			
			CategoryInfo ethnicFood = new CategoryInfo("Ethnic food", Arrays.asList("asian food","asian dishes","chinese food","chinese buffet"), 
					new CategoryInfo("Wok bar", Arrays.asList("wok bar")),
					new CategoryInfo("Thai food", Arrays.asList("thai food","thai"))
					);
			this.api.createCategory(repository, ethnicFood);
			
			ScorerSPSSMLBuilder spssmlBuilder = new ScorerSPSSMLBuilder();
			CategoryBuilderAPI.ExportCategoriesConfig config = new CategoryBuilderAPI.ExportCategoriesConfig();
			config.setSPSSMLVersion(CategoryBuilderAPI.ExportCategoriesConfig.SPSSMLVersion.v17_18);
			config.setTermModel(CategoryBuilderAPI.ExportCategoriesConfig.TermModel.MINIMAL);
			// Passing null as the third argument exports without a linguistic-resources SPSSML;
			// test_export_17_18_FormatMergeResources passes the file content in that position
			// instead.
			String spssml = spssmlBuilder.exportCategoriesToSPSSML(repository, config, null, 1, 100);
			System.out.println(spssml);
			// The match needs the exact attribute text name="Pizza" with escaped quotes, so a
			// second-level category must be written as its own named element for the assertion to
			// pass.
			Assert.assertTrue("Expected subcat not present in spssml", spssml.contains("name=\"Pizza\""));
			
		} catch (CategoryAPIException e) {
			e.printStackTrace();
			Assert.fail(e.getMessage());
		}
	}
		
	/**
	 * Exports the nested fruit and vegetable trees in the v17_18_flatCats variant and writes the
	 * XML to a fixed desktop file for inspection.
	 */
	@Test
	public final void test_export_in_17_18_format() throws FileNotFoundException, UnsupportedEncodingException {
		
		try {
			
			// Creates trees up to three levels deep plus two categories with boolean descriptors,
			// which the flat-categories format has to represent.
			createCategoriesForExport_Embedded();
			CategoryBuilderAPI.ExportCategoriesConfig config = new CategoryBuilderAPI.ExportCategoriesConfig();
			config.setSPSSMLVersion(CategoryBuilderAPI.ExportCategoriesConfig.SPSSMLVersion.v17_18_flatCats);
			config.setTermModel(CategoryBuilderAPI.ExportCategoriesConfig.TermModel.MINIMAL);
			ScorerSPSSMLBuilder spssmlBuilder = new ScorerSPSSMLBuilder();
			String spssml  = spssmlBuilder.exportCategoriesToSPSSML(repository, config, null, 1, 100);
			System.out.println(spssml);
			
			// This PrintWriter constructor encodes in UTF-8 and truncates any existing file;
			// FileNotFoundException and UnsupportedEncodingException propagate out of the test, as
			// its signature declares.
			PrintWriter out = new PrintWriter("C:\\Users\\testuser\\Desktop\\tmp.xml","UTF-8");
			out.write(spssml);
			
			// Closing flushes the PrintWriter's buffer; before this call the file may still be
			// empty.
			out.close();
			
		} catch (CategoryAPIException e) {
			e.printStackTrace();
			Assert.fail(e.getMessage());
		}
	}
	
	/**
	 * Reads a linguistic-resources SPSSML file from a network share and splits it with the builder
	 * into type beans and the body without its header.
	 */
	@Test public final void test_loadLinguisticResources() {
		
		String linguisticResourcesSPSSMLFileName = "\\\\fileserver.example\\public\\userA\\fromUserB\\costoso\\spssml_lingresources.xml";
		try {
			// An IOException from the read lands in the catch below and is printed, so nothing is
			// parsed when the file is absent.
			String linguisticResourcesSPSSML = com.ibm.spss.textanalytics.utils.FileUtils.readFile(linguisticResourcesSPSSMLFileName);
			
			CategoryBuilderAPI.ExportCategoriesConfig config = new CategoryBuilderAPI.ExportCategoriesConfig();
			config.setSPSSMLVersion(CategoryBuilderAPI.ExportCategoriesConfig.SPSSMLVersion.v17_18);
			config.setTermModel(CategoryBuilderAPI.ExportCategoriesConfig.TermModel.MINIMAL);
			
			ScorerSPSSMLBuilder spssmlBuilder = new ScorerSPSSMLBuilder();
			
			// Output parameter: loadLinguisticResourcesSPSSML appends the resource SPSSML minus
			// its header here, while the type definitions come back as the returned list.
			StringBuffer sbLinguisticResourcesSPSSMLWithoutHeader = new StringBuffer();
			List<SPSSMLTypesBean> types = spssmlBuilder.loadLinguisticResourcesSPSSML(linguisticResourcesSPSSML, sbLinguisticResourcesSPSSMLWithoutHeader);
			StringBuffer sb = new StringBuffer();
			// Each SPSSMLTypesBean serializes itself into the shared buffer, so the printed text
			// is the concatenation of all types in list order.
			for(SPSSMLTypesBean typesBean : types) {
				typesBean.write(sb);
			}
			System.out.println(sb.toString());
			// Without a charset argument this PrintWriter uses the platform default encoding,
			// unlike the UTF-8 writers in the export tests.
			PrintWriter out = new PrintWriter("C:\\Users\\testuser\\Desktop\\tmp.xml");
			out.write(sbLinguisticResourcesSPSSMLWithoutHeader.toString());
			out.close();
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (CategoryAPIException e) {
			e.printStackTrace();
		}
	
	}

	/**
	 * Merges a linguistic-resources SPSSML file into the v17_18 export of the escaping test
	 * categories.
	 */
	@Test public final void test_export_17_18_FormatMergeResources() {
		
		try {
			
			String linguisticResourcesSPSSMLFileName = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\Scoring\\test_data\\linguisticResourceXML\\spssml_lingresources.xml";
			
			
			// The file is read before the index is cleared, so a missing file ends the test in the
			// IOException handler with the index untouched.
			String linguisticResourcesSPSSML = com.ibm.spss.textanalytics.utils.FileUtils.readFile(linguisticResourcesSPSSMLFileName);
			
			createCategoriesForExport();
			CategoryBuilderAPI.ExportCategoriesConfig config = new CategoryBuilderAPI.ExportCategoriesConfig();
			config.setSPSSMLVersion(CategoryBuilderAPI.ExportCategoriesConfig.SPSSMLVersion.v17_18);
			config.setTermModel(CategoryBuilderAPI.ExportCategoriesConfig.TermModel.MINIMAL);
			ScorerSPSSMLBuilder spssmlBuilder = new ScorerSPSSMLBuilder();
			// Unlike the other v17_18 export tests, the linguistic-resources content is passed
			// here, so the resulting XML carries both the resources and the categories.
			String spssml  = spssmlBuilder.exportCategoriesToSPSSML(repository, config,linguisticResourcesSPSSML, 1, 100);
			System.out.println(spssml);
			
			PrintWriter out = new PrintWriter("C:\\Users\\testuser\\Desktop\\tmp.xml","UTF-8");
			out.write(spssml);
			
			out.close();
		} catch (CategoryAPIException e) {
			e.printStackTrace();
			Assert.fail(e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same categories and term model as the merge test, but in the v18 format and with no
	 * linguistic resources; the XML is only printed.
	 */
	@Test
	public final void test_exportCategoriesToSPSSML_v18() {

		try {
			
			createCategoriesForExport();
			CategoryBuilderAPI.ExportCategoriesConfig config = new CategoryBuilderAPI.ExportCategoriesConfig();
			config.setSPSSMLVersion(CategoryBuilderAPI.ExportCategoriesConfig.SPSSMLVersion.v18);
			config.setTermModel(CategoryBuilderAPI.ExportCategoriesConfig.TermModel.MINIMAL);
			ScorerSPSSMLBuilder spssmlBuilder = new ScorerSPSSMLBuilder();
			String spssml  = spssmlBuilder.exportCategoriesToSPSSML(repository, config,null, 1, 100);
			System.out.println(spssml);
		} catch (CategoryAPIException e) {
			e.printStackTrace();
			Assert.fail(e.getMessage());
		}
	}
	

	
	/**
	 * Times three ways of finding lead terms for a wildcard descriptor through the permuterm index
	 * of a separate extraction repository.
	 */
	@Test public final void testBuildAndReadPermutermIndex() {
		
		String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/foodForStudents_EnglishOpinion";
		// The second assignment replaces the first, so this test reads the enron extraction rather
		// than the field's repository.
		repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/enron";
		
		try {
			// With buildIndex false the build step is skipped, so a permuterm index must already
			// exist under the repository for the reader below to find terms.
			boolean buildIndex=false;
			if (buildIndex) {
				BuildLeadTermPermuTermIndex indexBuilder = new BuildLeadTermPermuTermIndex(repository);
				indexBuilder.build();		
			}
			ExtractionReaderLucene extractionReader = new ExtractionReaderLucene();
			extractionReader.setStoragePath(repository);
			// The permuterm reader wraps the extraction reader and has to be opened before any
			// query; it is closed only after all three passes.
			LeadTermPermuTermReaderLucene permuTermReader = new LeadTermPermuTermReaderLucene(extractionReader );
			permuTermReader.open();
			
			String wildCardDescriptor = "* apple* *";
			String typeName = "Unknown";
			DescriptorParser parser = new DescriptorParser();
			// The descriptor string is parsed once and the same DescriptorExpr is reused by the
			// regex and prefix queries in every pass.
			DescriptorExpr wcDescriptor= parser.parse(wildCardDescriptor);
			// Each pass runs the regex, prefix and substring queries in that order and prints a
			// count and elapsed milliseconds for each, so three timings per query kind appear.
			for (int i = 0; i < 3; i++) {
				// Iterate over the lead terms matching the permuterm filter
				int nb =0;
				System.out.println("RegexQuery");
				Long start = System.currentTimeMillis();
				// Regex and prefix variants get the same descriptor, type name and third argument,
				// so their printed counts can be compared directly.
				for (LeadTermMappingReaderLucene.TermTypePair leadTerm : permuTermReader.getLeadTermsByPermuTermRegexQuery(wcDescriptor, typeName,100000) ) { 
					System.out.println(leadTerm);
					nb++;
				}
				// Elapsed time is the current millisecond clock minus the boxed start value, which
				// unboxes for the subtraction.
				System.out.println("RegexQuery "+ nb +  " in "+ (System.currentTimeMillis() - start) );
				
				
				System.out.println("PrefixQuery");
				Long start_ = System.currentTimeMillis();
				nb =0;
				for (LeadTermMappingReaderLucene.TermTypePair leadTerm : permuTermReader.getLeadTermsByPermuTermPrefixQuery(wcDescriptor, typeName,100000) ) { 
					System.out.println(leadTerm);
					nb++;
				}
				System.out.println("PrefixQuery "+ nb +  " in "+ (System.currentTimeMillis() - start_) );
				
				System.out.println("Substring query");
				Long startSubstring = System.currentTimeMillis();
				 nb =0;
				// The substring variant takes the bare word rather than the parsed descriptor, so
				// its matches need not equal the wildcard queries' counts.
				for (LeadTermMappingReaderLucene.TermTypePair leadTerm : permuTermReader.getLeadTermsWhichContainString("apple",typeName) ) { 
					System.out.println(leadTerm);
					nb++;
				}
				System.out.println("Substring query "+ nb +  " in "+ (System.currentTimeMillis() - startSubstring) );
				
			}
			
			permuTermReader.close();

		} catch (StorageException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (DescriptorParseException e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Runs the same wildcard descriptor straight against the Lucene extraction reader, which must
	 * be opened first, and prints the matching term and type pairs.
	 */
	@Test public final void testGetWildcardMatchSuperset() {
		String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/foodForStudents_EnglishOpinion";
		
		try {
			ExtractionReaderLucene extractionReader = new ExtractionReaderLucene();
			extractionReader.setStoragePath(repository);
			extractionReader.open();
			
			String wildCardDescriptor = "* apple* *";
			// A null type name is passed here, whereas the permuterm test passes Unknown.
			String typeName = null;
			DescriptorParser parser = new DescriptorParser();
			DescriptorExpr wcDescriptor= parser.parse(wildCardDescriptor);
			for (int i = 0; i < 3; i++) {
				int nb =0;
				System.out.println("Superset Query");
				Long start = System.currentTimeMillis();
				for (LeadTermMappingReaderLucene.TermTypePair termAndType : extractionReader.getLeadTermsMatching(wcDescriptor, typeName) ) { 
					System.out.println(termAndType);
					nb++;
				}
				System.out.println("Superset Query "+ nb +  " in "+ (System.currentTimeMillis() - start) );
				
				
			}
			
			extractionReader.close();

		} catch (StorageException e) {
			e.printStackTrace();
		} catch (DescriptorParseException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same superset query, but through an ExtractionReaderRAM built on the Lucene reader and
	 * prepared with init() instead of open().
	 */
	@Test public final void testGetWildcardMatchSuperset_RAM() {
		String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/foodForStudents_EnglishOpinion";

		
		try {
			ExtractionReaderLucene extractionReader = new ExtractionReaderLucene();
			extractionReader.setStoragePath(repository);
			ExtractionReaderRAM reader = new ExtractionReaderRAM(extractionReader);
			reader.init();
			
			String wildCardDescriptor = "* apple* *";
			String typeName = null;
			DescriptorParser parser = new DescriptorParser();
			DescriptorExpr wcDescriptor= parser.parse(wildCardDescriptor);
			for (int i = 0; i < 3; i++) {
				int nb =0;
				System.out.println("Superset Query");
				Long start = System.currentTimeMillis();
				for (LeadTermMappingReaderLucene.TermTypePair termAndType : reader.getLeadTermsMatching(wcDescriptor, typeName) ) { 
					System.out.println(termAndType);
					nb++;
				}
				System.out.println("Superset Query "+ nb +  " in "+ (System.currentTimeMillis() - start) );
				
				
			}
			
			// Only the wrapped Lucene reader is closed; the RAM reader object is simply dropped at
			// the end of the test.
			extractionReader.close();

		} catch (StorageException e) {
			e.printStackTrace();
		} catch (DescriptorParseException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same as the RAM test above, except that apple carries no trailing asterisk, so only the
	 * surrounding words are wildcards.
	 */
	@Test public final void testGetWildcardMatchSuperset_RAM_WordWildCardsOnly() {
		String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/foodForStudents_EnglishOpinion";

		
		try {
			ExtractionReaderLucene extractionReader = new ExtractionReaderLucene();
			extractionReader.setStoragePath(repository);
			ExtractionReaderRAM reader = new ExtractionReaderRAM(extractionReader);
			reader.init();
			
			String wildCardDescriptor = "* apple *";
			String typeName = null;
			DescriptorParser parser = new DescriptorParser();
			DescriptorExpr wcDescriptor= parser.parse(wildCardDescriptor);
			for (int i = 0; i < 3; i++) {
				int nb =0;
				System.out.println("Superset Query");
				Long start = System.currentTimeMillis();
				for (LeadTermMappingReaderLucene.TermTypePair termAndType : reader.getLeadTermsMatching(wcDescriptor, typeName) ) { 
					System.out.println(termAndType);
					nb++;
				}
				System.out.println("Superset Query "+ nb +  " in "+ (System.currentTimeMillis() - start) );
				
				
			}
			
			extractionReader.close();

		} catch (StorageException e) {
			e.printStackTrace();
		} catch (DescriptorParseException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Creates four top-level categories in a cleared index: two trees up to three levels deep and
	 * two single-descriptor categories.
	 */
	private void createCategoriesForExport_Embedded() throws CategoryAPIException {
		
		this.clearStore();
	
			CategoryInfo fruit = new CategoryInfo("Fruit", Arrays.asList("fruit"), 
							new CategoryInfo("Apple", Arrays.asList("apple"),
									new CategoryInfo("Apple stuff", Arrays.asList("apple pie","applesauce"))),
							new CategoryInfo("Orange", Arrays.asList("oranges")));
			
			
			// Vegetables gets three children, Root vegetables with Carrot, Cabbage, and Salad with
			// Tomato and Lettuce, so the tree is three levels deep on two branches.
			CategoryInfo vegetables = new CategoryInfo("Vegetables", Arrays.asList("vegetable","veggie"),
							new CategoryInfo("Root vegetables", Arrays.asList("root vegetables"), 
									new CategoryInfo("Carrot", Arrays.asList("carrot")
									)),
					
									new CategoryInfo("Cabbage", Arrays.asList("cabbage")),
									new CategoryInfo("Salad", Arrays.asList("salad","salad vegetables"),
											new CategoryInfo("Tomato", Arrays.asList("tomato")),	
											new CategoryInfo("Lettuce", Arrays.asList("lettuce"))));
			
			
			// These descriptors use the bracket, !, &, | and <Positive> type-reference syntax
			// instead of plain terms, so the export has to write out boolean expressions as well
			// as term lists.
			CategoryInfo goodFruit = new CategoryInfo("Good Fruit", Arrays.asList("[!(apple) & <Positive> ]"));
			CategoryInfo other = new CategoryInfo("Italian", Arrays.asList("(pizza | pasta)"));
		
		
		api.createCategory(this.repository, fruit);
		api.createCategory(this.repository, vegetables);
		api.createCategory(this.repository, goodFruit);
		api.createCategory(this.repository, other);
			
		
		
	}
	
	//creates categories useful for export_spssml testing
	private void createCategoriesForExport() throws CategoryAPIException {
		
		// Five flat categories, one descriptor each; the descriptors below contain &, a double
		// quote and an apostrophe, characters with meaning in XML, so the export's handling of
		// them shows in the printed output.
		this.clearStore();
	
			// A descriptor made only of a type reference, with no literal term.
			CategoryInfo contextualThings = new CategoryInfo("Contextual things", Arrays.asList("<Contextual>"));
			
			/*
			 * deal with embedded AND
			 */
			
			CategoryInfo embeddedAND = new CategoryInfo("embedded AND ", Arrays.asList("drag \\& drop"));
			
			/*
			 * check double quote escape is ignore
			 */
			CategoryInfo backslash = new CategoryInfo("backslash double quote ", Arrays.asList("don\"t like room"));
			
			// Plain single-term descriptor, giving the other categories a baseline to compare
			// against in the output.
			CategoryInfo pizzas = new CategoryInfo("Pizzas", Arrays.asList("pizza"));
			
			/*
			 * cat for special char '
			 */
			CategoryInfo entityRefs = new CategoryInfo("Entity refs", Arrays.asList("student's budget"));

			
		api.createCategory(this.repository, contextualThings);
		api.createCategory(this.repository, embeddedAND);
		api.createCategory(this.repository, backslash);
		api.createCategory(this.repository, pizzas);
		api.createCategory(this.repository, entityRefs);
		
		
	}

	
	/**
	 * Writes the string to a file named relative to the repository field, encoding strictly as
	 * UTF-8.
	 */
	private void writeSpssmlToFileUTF8(String spssml, String filename) {
		Charset charset = Charset.forName("UTF-8");
		String fileName=this.repository + "/"+filename;
		BufferedWriter writer;
		try {
			// An encoder from newEncoder() reports malformed or unmappable input by default rather
			// than replacing it, so such text raises an IOException here instead of being written
			// as substitute characters.
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName), charset.newEncoder()));
			writer.write(spssml,0,spssml.length());
			writer.close();
		} catch ( IOException x ) {
			  // The failure is printed to standard error and not rethrown, so callers cannot tell
			  // whether the file was written.
			  System.err.format("IOException: %s%n", x);
		} 
		
	}
	/**
	 * Same as the UTF-8 writer, but the platform default encoding is used, and characters that
	 * encoding cannot represent are replaced rather than reported.
	 */
	private void writeSpssmlToFileNoCharSet(String spssml, String filename) {
		String fileName=this.repository + "/"+filename;

		BufferedWriter writer;
		try {
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName)));
			writer.write(spssml,0,spssml.length());
			writer.close();
		} catch ( IOException x ) {
			  System.err.format("IOException: %s%n", x);
		} 
		
		
		
	}
	
	/**
	 * Exports the categories of a session repository merged with the Dutch opinions resources, and
	 * writes both the input resources and the result into that repository.
	 */
	@Test public void test_scoring() {
		
	
		// Reassigns the field rather than shadowing it; JUnit 4 creates a new instance for each
		// test method, so other tests still see the default path.
		repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/repository-ta_session_getDocInfoForCategories";

		String linguisticResourcesSPSSMLFileName = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\LinguisticResources\\applications\\Dutch Opinions\\Opinions__(Dutch).xml";

		String linguisticResourcesSPSSML=null;
		try {
			// On a read failure the resources stay null and the test carries on with null content.
			linguisticResourcesSPSSML = com.ibm.spss.textanalytics.utils.FileUtils.readFile(linguisticResourcesSPSSMLFileName);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		ScorerSPSSMLBuilder spssmlBuilder = new ScorerSPSSMLBuilder();
		CategoryBuilderAPI.ExportCategoriesConfig config = new CategoryBuilderAPI.ExportCategoriesConfig();
		config.setSPSSMLVersion(CategoryBuilderAPI.ExportCategoriesConfig.SPSSMLVersion.v17_18);
		config.setTermModel(CategoryBuilderAPI.ExportCategoriesConfig.TermModel.MINIMAL);
		System.currentTimeMillis();
		boolean debug=true;
		
		if (debug) {
			writeSpssmlToFileNoCharSet(linguisticResourcesSPSSML, "spssml_lingresources.xml");
		}
		try {
			// Integer.MAX_VALUE takes the place of the 100 that the other export tests pass as the
			// last argument.
			String spssml = spssmlBuilder.exportCategoriesToSPSSML(repository, config,linguisticResourcesSPSSML, 1, Integer.MAX_VALUE);
			
			// Written relative to the repository field, which now points to the session repository
			// set above.
			writeSpssmlToFileNoCharSet(spssml, "exported_spssml.xml");
		} catch (CategoryAPIException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Exports with the AUTO term model and pseudo-terms kept as pseudo-terms, writing the result
	 * with the default charset, with UTF-8, and to the desktop file.
	 */
	@Test public void test_export_pseudoterms() {
		
		repository="\\\\fileserver.example\\public\\userA\\fromUserB\\costoso";
		repository="\\\\fileserver.example\\public\\userA\\fromUserB\\funzionante";

		// The last of the three assignments wins, so the export reads this temporary session
		// repository.
		repository="C:\\Users\\testuser\\AppData\\Local\\Temp\\7580\\af\\taEnvir\\repositories\\ta_session_09b4d598cddc277e000001562b53094e8000";
		
		String linguisticResourcesSPSSMLFileName = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\LinguisticResources\\applications\\English Opinions\\customerSatisfaction_Opinions__(English).xml";

		String linguisticResourcesSPSSML=null;
		try {
			linguisticResourcesSPSSML = com.ibm.spss.textanalytics.utils.FileUtils.readFile(linguisticResourcesSPSSMLFileName);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		ScorerSPSSMLBuilder spssmlBuilder = new ScorerSPSSMLBuilder();
		CategoryBuilderAPI.ExportCategoriesConfig config = new CategoryBuilderAPI.ExportCategoriesConfig();
		config.setSPSSMLVersion(CategoryBuilderAPI.ExportCategoriesConfig.SPSSMLVersion.v17_18);
		// AUTO replaces the MINIMAL term model used everywhere else in this class.
		config.setTermModel(CategoryBuilderAPI.ExportCategoriesConfig.TermModel.AUTO); 
		config.setPseudoTermHandling(CategoryBuilderAPI.ExportCategoriesConfig.PseudoTermHandling.EXPORT_AS_PSEUDOTERMS);
		System.currentTimeMillis();
		boolean debug=true;
		
		if (debug) {
			writeSpssmlToFileNoCharSet(linguisticResourcesSPSSML, "spssml_lingresources_tmp.xml");
		}
		
		try {
			String spssml = spssmlBuilder.exportCategoriesToSPSSML(repository, config,linguisticResourcesSPSSML, 1, Integer.MAX_VALUE);
			// Writing the same string once with the platform default charset and once as strict
			// UTF-8 lets the two files be compared byte for byte.
			writeSpssmlToFileNoCharSet(spssml, "exported_spssml.xml");
			writeSpssmlToFileUTF8(spssml, "exported_spssml_utf8.xml"); 
			
			// A third copy through a default-charset PrintWriter; a FileNotFoundException from it
			// is only printed.
			PrintWriter out = new PrintWriter("C:\\Users\\testuser\\Desktop\\tmp.xml");
			out.write(spssml);
			out.close();
		} catch (CategoryAPIException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Checks how Pattern.compile reports a malformed macro expansion by compiling one broken macro
	 * string and printing the exception.
	 */
	@Test public void test_pattern_compile() {
		
		String badregex="(30|31|[012]?[0-9]|[0-9])(st|nd|rd|th)?)";
		String okregex="$(HOUR):[012345][0-9](:[0-9]{2})?([ ]?$(AM_PM))?";
		okregex = "$(CUR_SYMB)[ -]?$(NUM)([ -]?$(UNIT))?";
		okregex="(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)";
		
		String okmacro = "(30|31|([012]?[0-9]|[0-9])(st|nd|rd|th)?)";
		// Differs from okmacro only by the extra opening parenthesis before the second [0-9],
		// which leaves four groups opened and three closed.
		String badmacro = "(30|31|([012]?[0-9]|([0-9])(st|nd|rd|th)?)";
		try {
			// The unclosed group makes compile throw PatternSyntaxException, which is printed and
			// swallowed, so the test passes whether or not it throws.
			Pattern.compile(badmacro);
		}
		catch (PatternSyntaxException e)
		{
			System.out.println(e);
		}
		
		
	}


}
