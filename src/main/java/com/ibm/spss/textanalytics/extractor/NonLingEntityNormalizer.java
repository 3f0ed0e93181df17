/*
 * Pulls a normalizer's resource lines out of an SPSSML bean and feeds them to the subclass.
 * Subclasses implement initialize, manageResourceLine and normalize, and loadResource connects the
 * first two by walking the bean and calling manageResourceLine for each line. m_bInitialized and
 * m_language are protected so that subclasses can track which language is loaded.
 */
package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.Language;
import com.qualara.rosetta.spssml.SPSSMLDefBean;
import com.qualara.rosetta.spssml.SPSSMLDefGroupBean;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLTextServiceBean;
import com.qualara.rosetta.spssml.SPSSMLValBean;

/**
 * Base of the normalizers of one kind of non-linguistic entity (Date, Currency, ...).
 * <p>
 * The resources of a normalizer come from the SPSSML document: in the Extractor text service, the
 * defGroup of role NONLINGUISTIC_ENTITIES holds one defGroup of role NORMALIZATION per normalizer
 * and language (its name is the normalizer name, e.g. "Currency"; its lang is the language, "all",
 * or empty for the main language of the document). Each val of its defs is one resource line, given
 * in document order to manageResourceLine, e.g.
 * <pre>
 * &lt;defGroup role="NORMALIZATION" name="Currency" lang="en"&gt;
 *   &lt;def name="line"&gt;&lt;val v="$:dollar:dollars"/&gt;&lt;/def&gt;
 * &lt;/defGroup&gt;
 * </pre>
 */
public abstract class NonLingEntityNormalizer {

	protected boolean m_bInitialized = false;
	protected Language m_language = null;
	protected String m_sName;
	protected NonLingEntityNormalizers m_normalizers;
	private SPSSMLRawBean m_bean;

	public NonLingEntityNormalizer(String sName, NonLingEntityNormalizers normalizers, SPSSMLRawBean bean) {
		m_sName = sName;
		m_normalizers = normalizers;
		m_bean = bean;
	}

	/**
	 * Loads the resources for the language (once, or again when the language changes).
	 * @return a negative value when the normalizer cannot be used for that language
	 */
	public abstract int initialize(Language language);

	/**
	 * @return the normalized form of one entity of this kind
	 */
	abstract String normalize(String sString) throws NonLingNormalizerException;

	/**
	 * Takes one resource line into the normalizer.
	 * @return a negative value when the line is refused
	 */
	abstract int manageResourceLine(String sLine);

	/**
	 * Feeds manageResourceLine with every resource line of the given normalizer name and language.
	 * @return the number of lines read, or -1 when there is no SPSSML document or no resource for
	 *         this name and language
	 */
	int loadResource(Language language, String sName) {
		if (m_bean == null) {
			return -1;
		}
		// A missing document language becomes an empty string, so the comparison below needs no
		// null check.
		String mainLang = m_bean.getLang() == null ? "" : m_bean.getLang();
		int nbLines = 0;
		boolean bFound = false;
		for (SPSSMLTextServiceBean textService : m_bean.getTextServices()) {
			if (!textService.getName().equalsIgnoreCase("Extractor")) {
				continue;
			}
			for (SPSSMLDefGroupBean defGroup : textService.getDefGroups()) {
				if (!defGroup.getRole().equalsIgnoreCase("NONLINGUISTIC_ENTITIES")) {
					continue;
				}
				for (SPSSMLDefGroupBean resource : defGroup.getDefGroups()) {
					String lang = resource.getLang();
					// A group qualifies when its role is NORMALIZATION, its name equals sName
					// exactly (case counts), and its lang is the requested language, "all", or
					// empty while the document's main language is requested. Every qualifying
					// group is read, so lines from several groups accumulate in order.
					if (!resource.getRole().equalsIgnoreCase("NORMALIZATION") || !resource.getName().equals(sName)
							|| !(lang.equalsIgnoreCase(language.toString()) || lang.equalsIgnoreCase("all")
									|| (lang.isEmpty() && mainLang.equalsIgnoreCase(language.toString())))) {
						continue;
					}
					bFound = true;
					for (SPSSMLDefBean def : resource.getDefs()) {
						for (SPSSMLValBean val : def.getVals()) {
							// The first refused line ends the load with -1, even though the
							// earlier lines have already been passed to the subclass.
							if (manageResourceLine(val.getV()) < 0) {
								return -1;
							}
							nbLines++;
						}
					}
				}
			}
		}
		// A matching group that holds no values returns 0, not -1.
		return bFound ? nbLines : -1;
	}
}
