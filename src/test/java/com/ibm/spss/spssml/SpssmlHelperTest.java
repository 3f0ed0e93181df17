/*
 * Exercises SPSSMLUtils on XML files read from paths relative to the working directory. The tests
 * merge extractor parameters from one document into another, list category descriptors in user
 * form under two reference modes, normalize type ids, and diff pairs of documents. Every input
 * goes through BOMInputStream, so a leading UTF-8 byte order mark is dropped before parsing. The
 * tests print their results rather than asserting, and checked exceptions are caught and printed,
 * so outcomes are read from the console.
 */
package com.ibm.spss.spssml;

import com.qualara.rosetta.spssml.SPSSMLCategoryBean;
import com.qualara.rosetta.spssml.SPSSMLDescriptorsBean;
import com.qualara.rosetta.spssml.SPSSMLHelperException;
import com.qualara.rosetta.spssml.SPSSMLLexGroupBean;
import com.qualara.rosetta.spssml.SPSSMLParametersBean;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLTextServiceBean;
import com.qualara.rosetta.spssml.SPSSMLUtils;
import com.qualara.rosetta.spssml.SPSSMLXercesReader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BOMInputStream;
import org.junit.Before;
import org.junit.Test;

public class SpssmlHelperTest {

	/**
	 * Resolved against the working directory the tests run in; most of the diff tests build their
	 * file names from it.
	 */
	public static String testDataPath = "./testData";

	/**
	 * No shared fixture; each test opens its own files.
	 */
	@Before
	public void setUp() throws Exception {

	}

	/**
	 * Copies the extractor parameters of a settings file into the extractor text service of a full
	 * document and writes the merged result to spssml.xml.
	 */
	@Test
	public final void test_MergeXtrSetings() {
		try {
			String spssmlPath = "../LinguisticResources/applications/German Opinions/Opinions__(German).xml";
			String xtrSettingsPath;

			xtrSettingsPath = "../LinguisticResources/applications/German Opinions/extractorSettings_OpinionsGermanXmlText.txt";

			if (xtrSettingsPath != null && !xtrSettingsPath.isEmpty()) {
				System.out.println("Merging Xtr Settings into SPSSML...");
				InputStream xtrSettingsSpssmlStream = new FileInputStream(
						xtrSettingsPath);
				// getExtractorParameters takes only the parameter blocks of the settings document,
				// which are then set on the other document's extractor service.
				SPSSMLRawBean xtrSettingsBean = SPSSMLUtils.loadSPSSML(
						new BOMInputStream(xtrSettingsSpssmlStream));
				List<SPSSMLParametersBean> xtrParameters = SPSSMLUtils
						.getExtractorParameters(xtrSettingsBean);

				FileInputStream spssmlStream = new FileInputStream(spssmlPath);
				SPSSMLRawBean spssmlBean = SPSSMLUtils
						.loadSPSSML(new BOMInputStream(spssmlStream));

				SPSSMLTextServiceBean serviceExtractor = SPSSMLUtils
						.getServiceExtractor(spssmlBean);
				// The two beans come from separate parses, so the merged document keeps everything
				// of its own except the extractor parameters taken from the settings file.
				serviceExtractor.setParameterss(xtrParameters);

				StringBuffer spssmlStringBuffer = new StringBuffer();
				// The bean is serialized into a buffer and encoded as UTF-8 before being copied
				// out.
				spssmlBean.write(spssmlStringBuffer);
				InputStream spssmlInputStream = new ByteArrayInputStream(spssmlStringBuffer.toString().getBytes("UTF-8"));

				xtrSettingsSpssmlStream.close();
				spssmlStream.close();
				
				// The output name has no directory, so the file lands in the working directory;
				// the input streams were closed first because the merged text is already in
				// memory.
				IOUtils.copy(spssmlInputStream, new FileOutputStream("spssml.xml"));
				System.out.println("completed");
			} else {
				FileInputStream spssmlStream = new FileInputStream(spssmlPath);
			}

		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (SPSSMLHelperException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Loads a category file with descriptors resolved by IDREF and prints every user form of the
	 * first descriptors element of each category; a category with no descriptors ends the test
	 * with an unchecked exception from get(0).
	 */
	@Test
	public final void test_Descriptors_UserForm_legacy() {

		try {
			String spssmlPath = "../CategoryBuilder/test_data/spssml/categories_v16/EXT_GEN_music_ECM00102501_clsin.xml";
			InputStream catsInputStream = new FileInputStream(spssmlPath);

			SPSSMLRawBean inputBean = SPSSMLUtils.loadSPSSML(
					new BOMInputStream(catsInputStream),
					SPSSMLXercesReader.DescriptorRefMode.IDREF);

			SPSSMLLexGroupBean taxonomyBean = SPSSMLUtils
					.getCategories(inputBean);

			for (SPSSMLCategoryBean catBean : taxonomyBean.getCategories()) {
				SPSSMLDescriptorsBean descriptors = (SPSSMLDescriptorsBean) (catBean
						.getDescriptorss().get(0));

				for (String userForm : descriptors.toUserForms()) {
					System.out.println(userForm);
				}
			}

		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (SPSSMLHelperException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same walk as the IDREF test but with descriptors resolved by NAME, printing each first
	 * descriptors bean and then its single user form.
	 */
	@Test
	public final void test_Descriptors_UserForm_v18() {

		try {
			String spssmlPath = "../CategoryBuilder/test_data/spssml/categories_v18/handmade_1.xml";
			InputStream catsInputStream = new FileInputStream(spssmlPath);

			SPSSMLRawBean inputBean = SPSSMLUtils.loadSPSSML(
					new BOMInputStream(catsInputStream),
					SPSSMLXercesReader.DescriptorRefMode.NAME);

			SPSSMLLexGroupBean taxonomyBean = SPSSMLUtils
					.getCategories(inputBean);

			for (SPSSMLCategoryBean catBean : taxonomyBean.getCategories()) {
				SPSSMLDescriptorsBean descriptors = (SPSSMLDescriptorsBean) (catBean
						.getDescriptorss().get(0));
				System.out.println(descriptors);

				String userForm = descriptors.toUserForm();
				System.out.println(userForm);
			}

		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (SPSSMLHelperException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Passes two documents to normalizeTypeIds and prints the bean it returns.
	 */
	@Test
	public final void test_NormalizeTypes() {
		String spssmlRefPath = "//files.example/public/testuser/_dev/compareSPSSML/spssml_1_orig.xml";
		String spssmlPath = "../LinguisticResources/applications/Dutch Opinions/Opinions__(Dutch).xml";
		String spssmlPath2 = "//files.example/public/testuser/_dev/compareSPSSML/spssml_2_changedPattern.xml";

		try {
			SPSSMLRawBean normalized = SPSSMLUtils.normalizeTypeIds(
					new BOMInputStream(new FileInputStream(spssmlPath)),
					new BOMInputStream(new FileInputStream(spssmlPath2)));

			System.out.println(normalized);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (SPSSMLHelperException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Prints the serialized result of compareSpssml for a pair of files outside the test data
	 * folder.
	 */
	@Test
	public final void test_DiffResources() {
		try {
			String minRef = "//files.example/public/testuser/_dev/compareSPSSML/spssml_1_orig.xml";
			String minDiff = "//files.example/public/testuser/_dev/compareSPSSML/spssml_2_generated.xml";

			SPSSMLRawBean diff = SPSSMLUtils.compareSpssml(new BOMInputStream(
					new FileInputStream(minRef)), new BOMInputStream(
					new FileInputStream(minDiff)));

			System.out.println(diff.write());

		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (SPSSMLHelperException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Compares the reference file with itself, opening it twice because each stream can be read
	 * only once; the output shows what the diff gives for identical inputs.
	 */
	@Test
	public final void test_DiffResources_0() {
		try {
			String minRef = testDataPath + "/" + "minimalSpssml_Ref.xml";

			SPSSMLRawBean diff = SPSSMLUtils.compareSpssml(new BOMInputStream(
					new FileInputStream(minRef)), new BOMInputStream(
					new FileInputStream(minRef)));

			System.out.println(diff.write());

		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (SPSSMLHelperException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Tests 1 to 4 share one pattern: the same reference file against a numbered variant, each
	 * printing the diff so that the change in that variant can be checked by eye.
	 */
	@Test
	public final void test_DiffResources_1() {

		try {
			String minRef = testDataPath + "/" + "minimalSpssml_Ref.xml";
			String minDiff = testDataPath + "/" + "minimalSpssml_diff1.xml";

			SPSSMLRawBean diff = SPSSMLUtils.compareSpssml(new BOMInputStream(
					new FileInputStream(minRef)), new BOMInputStream(
					new FileInputStream(minDiff)));

			System.out.println(diff.write());

		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (SPSSMLHelperException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same pattern, with the second variant file.
	 */
	@Test
	public final void test_DiffResources_2() {
		try {
			String minRef = testDataPath + "/" + "minimalSpssml_Ref.xml";
			String minDiff = testDataPath + "/" + "minimalSpssml_diff2.xml";

			SPSSMLRawBean diff = SPSSMLUtils.compareSpssml(new BOMInputStream(
					new FileInputStream(minRef)), new BOMInputStream(
					new FileInputStream(minDiff)));

			System.out.println(diff.write());

		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (SPSSMLHelperException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same pattern, with the third variant file.
	 */
	@Test
	public final void test_DiffResources_3() {
		try {
			String minRef = testDataPath + "/" + "minimalSpssml_Ref.xml";
			String minDiff = testDataPath + "/" + "minimalSpssml_diff3.xml";

			SPSSMLRawBean diff = SPSSMLUtils.compareSpssml(new BOMInputStream(
					new FileInputStream(minRef)), new BOMInputStream(
					new FileInputStream(minDiff)));

			System.out.println(diff.write());

		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (SPSSMLHelperException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same pattern, with the fourth variant file.
	 */
	@Test
	public final void test_DiffResources_4() {
		try {
			String minRef = testDataPath + "/" + "minimalSpssml_Ref.xml";
			String minDiff = testDataPath + "/" + "minimalSpssml_diff4.xml";

			SPSSMLRawBean diff = SPSSMLUtils.compareSpssml(new BOMInputStream(
					new FileInputStream(minRef)), new BOMInputStream(
					new FileInputStream(minDiff)));

			System.out.println(diff.write());

		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (SPSSMLHelperException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Diffs the precompiled file against the UI file in the test data and prints the serialized
	 * result.
	 */
	@Test
	public final void test_Diff_EnglishBasic_UI_Precompiled() {

		try {
			String minRef = testDataPath + "/" + "precompiled_spssml.xml";
			String minDiff = testDataPath + "/" + "ui_spssml.xml";

			SPSSMLRawBean diff = SPSSMLUtils.compareSpssml(new BOMInputStream(
					new FileInputStream(minRef)), new BOMInputStream(
					new FileInputStream(minDiff)));

			String content = diff.write();
			System.out.println(content);
			File diffFile = new File(testDataPath + "/" + "diff.xml");

		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (SPSSMLHelperException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Diffs a reference file and a UI file kept together in a subfolder of the test data and
	 * prints the result.
	 */
	@Test
	public final void test_Diff_defect() {

		try {
			String minRef = testDataPath + "/" + "defect72069/"+ "spssml_ref.xml";
			String minDiff = testDataPath + "/" + "defect72069/"+ "spssml_ui.xml";

			SPSSMLRawBean diff = SPSSMLUtils.compareSpssml(new BOMInputStream(
					new FileInputStream(minRef)), new BOMInputStream(
					new FileInputStream(minDiff)));

			String content = diff.write();
			System.out.println(content);


		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (SPSSMLHelperException e) {
			e.printStackTrace();
		}
	}

}
