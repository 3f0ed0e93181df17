/*
 * Reads every term pattern of the repository's TLA index and groups the patterns that share a type
 * pattern, a topic slot and every term but the topic one. Within a group, it writes a HAS_SPE link
 * from each pattern to each pattern whose topic components strictly contain its own, provided no
 * pattern of the group lies between them. The reader is opened, read once and closed before the
 * link writer is opened. nbLinks is shared by link and getNbLinks.
 */
package com.ibm.spss.textanalytics.linkbuilder;

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.TLAInfo;
import com.ibm.spss.textanalytics.TopMostFreqConfig;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderContext;
import com.ibm.spss.textanalytics.catbuilder.LinkWriter;
import com.ibm.spss.textanalytics.catbuilder.graph.Type;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkWriterLucene;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.GrouperException;
import com.ibm.spss.textanalytics.tla.TLAReaderLucene;
import com.ibm.spss.textanalytics.tla.TLATopMostFreqConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Links text links (the term patterns of the repository's TLAs) generic to specific, into the
 * "tl_tl_link" store that pattern-based category building reads: two patterns of the same type
 * pattern and the same terms outside the topic slot are linked when the topic term of the first
 * is included in the topic term of the second ([pizza + good] HAS_SPE [cheese pizza + good]).
 * The topic slot is the first slot of the topic type. Only direct links are written.
 */
public class TextLinkBuilder {

	static final Logger logger = Logger.getLogger(TextLinkBuilder.class);

	public static final String TL_LINK_STORE_NAME = "tl_tl_link";
	/**
	 * Upper bound on how many patterns getTopMostFreq returns; a pattern not returned is never
	 * linked.
	 */
	private static final int MAX_PATTERNS = 10000000;

	private final CategoryBuilderContext context;
	/**
	 * Count of links written by the last call to link; zero before any call.
	 */
	private int nbLinks = 0;

	public TextLinkBuilder(CategoryBuilderContext context) {
		this.context = context;
	}

	/**
	 * A term pattern with the set of dictionary components of its topic term, on which inclusion
	 * is tested.
	 */
	private static class Pattern {
		final TLAInfo info;
		final Set<String> topicComponents;

		Pattern(TLAInfo info, Set<String> topicComponents) {
			this.info = info;
			this.topicComponents = topicComponents;
		}
	}

	/**
	 * Replaces the text-link store of the repository with the links of its term patterns.
	 * @return the number of links written
	 */
	public int link(Type topicType) throws StorageException, GrouperException {
		Dictionary dictionary = context.getDictionary();
		TLAReaderLucene tlaReader = new TLAReaderLucene();
		tlaReader.setStoragePath(context.getStorageDir());
		tlaReader.open();
		TLATopMostFreqConfig config = new TLATopMostFreqConfig();
		config.setSearchKind(TopMostFreqConfig.SearchKind.TERM);
		List<TLAInfo> tlas = tlaReader.getTopMostFreq(config, MAX_PATTERNS, 1).getList();
		tlaReader.close();

		// group the patterns by type pattern and terms outside the topic slot
		Map<String, List<Pattern>> groups = new LinkedHashMap<String, List<Pattern>>();
		for (TLAInfo info : tlas) {
			List<String> terms = info.getTermsFromTermPattern();
			List<String> types = info.getTypesFromTypePattern();
			// The first slot whose type is the topic type; a pattern without that type, or with
			// too few terms to fill that slot, gets no link at all.
			int topicSlot = types.indexOf(topicType.getName());
			if (topicSlot < 0 || topicSlot >= terms.size())
				continue;
			// The topic term is blanked so that patterns differing only in it share a key: with
			// topic slot 0, [pizza, good] and [cheese pizza, good] both give [, good].
			List<String> others = new ArrayList<String>(terms);
			others.set(topicSlot, "");
			String key = info.getTypePattern() + "\t" + topicSlot + "\t" + others;
			List<Pattern> group = groups.get(key);
			if (group == null) {
				group = new ArrayList<Pattern>();
				groups.put(key, group);
			}
			// Components are kept as a set, so a component repeated in the topic term counts once
			// in the size test of includes.
			group.add(new Pattern(info, new HashSet<String>(dictionary.componentize(terms.get(topicSlot), false))));
		}

		LinkWriter linkWriter = new LinkWriterLucene(context.getStorageDir(), TL_LINK_STORE_NAME);
		linkWriter.open();
		// Reset so that a second call counts only its own links.
		nbLinks = 0;
		for (List<Pattern> group : groups.values()) {
			// Every ordered pair of the group is tried, including a pattern with itself; includes
			// rejects equal component sets, so no pattern is linked to itself or to a pattern with
			// the same components.
			for (Pattern specific : group) {
				for (Pattern generic : group) {
					if (isDirectGeneric(generic, specific, group)) {
						linkWriter.write(generic.info.getFancyTermPattern(), generic.info.getTypePattern(), LinkType.HAS_SPE,
								specific.info.getFancyTermPattern(), specific.info.getTypePattern());
						nbLinks++;
					}
				}
			}
		}
		linkWriter.close();
		logger.info(nbLinks + " text links written for " + tlas.size() + " term patterns");
		return nbLinks;
	}

	/**
	 * True only when the specific has strictly more components and holds all of the generic's:
	 * {pizza} is included in {cheese, pizza} (2 > 1), but {pizza} is not included in {pizza}.
	 */
	private static boolean includes(Pattern specific, Pattern generic) {
		return specific.topicComponents.size() > generic.topicComponents.size()
				&& specific.topicComponents.containsAll(generic.topicComponents);
	}

	/**
	 * The generic is included in the specific and in no other pattern between them.
	 */
	private static boolean isDirectGeneric(Pattern generic, Pattern specific, List<Pattern> group) {
		// Refuses a link that skips a level: with {pizza}, {cheese, pizza} and {cheese, hot,
		// pizza} in one group, {pizza} to {cheese, hot, pizza} is refused because {cheese, pizza}
		// lies between, leaving only the two direct links.
		if (!includes(specific, generic))
			return false;
		// The generic and the specific are scanned too but never block, since includes never holds
		// between a pattern and itself.
		for (Pattern between : group) {
			if (includes(specific, between) && includes(between, generic))
				return false;
		}
		return true;
	}

	public int getNbLinks() {
		return nbLinks;
	}
}
