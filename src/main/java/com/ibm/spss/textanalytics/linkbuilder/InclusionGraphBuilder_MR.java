/*
 * Builds generalization links between terms by simulating two map-reduce passes in memory. map_v2
 * splits each tab-separated "form, type" record into its normalized components and emits one pair
 * per component, so terms that share a component meet in the same reduce group. shuffle sorts the
 * pairs by key and passes each key's group to reduce_v2 on the first step, or to
 * reduce_ENSURE_MOST_GENERAL_FORMS on the second. reduce_v2 links each term to the nearest terms
 * whose components it contains. It then asks the dictionary how the descendants of each tree top
 * extend that top, and maps every member of the tree to a wildcard-wrapped top. Links go to the
 * writer only when WRITE_LINKS is set and a writer exists.
 */
package com.ibm.spss.textanalytics.linkbuilder;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.WStar;
import com.ibm.spss.textanalytics.catbuilder.LinkWriter;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkWriterLucene;
import com.ibm.spss.textanalytics.extractor.ExtractionReader;
import com.ibm.spss.textanalytics.grouping.mr.TermNormalizer;
import com.ibm.spss.textanalytics.wildcard.WildcardTermDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class InclusionGraphBuilder_MR 
{
	/**
	 * When true, first-step results are collected as pairs for the second shuffle; when false,
	 * reduce_GENERALIZE_v2 prints each link and may write it directly.
	 */
	public static boolean USE_MINIMALIZATION_STEP = true;
	/**
	 * Guards every linkWriter.write call in this class; main sets it to false, so runs started
	 * there only print.
	 */
	static public boolean WRITE_LINKS = false;
	
	/**
	 * Record passed between the map, shuffle and reduce steps; the key is a component or a term
	 * form, and the value a term record or a generalized form.
	 */
	static class KeyValuePair
	{
		String key;
		String val;
		public KeyValuePair(String key, String val)
		{
			this.key = key;
			this.val = val;
		}
	}
	/**
	 * Set of term components joined by '=' into one string key.
	 */
	static class TermComponentKey implements Iterable<String>
	{
		final static char KEY_SEPARATOR = '=';
		final static String KEY_SEPARATOR_STRING = "=";
		List<String> components;
		/**
		 * Keeps the set's iteration order, so passing a TreeSet gives sorted components and equal
		 * sets give equal strings.
		 */
		public TermComponentKey(Set<String> components)
		{
			this.components = new ArrayList<String>(components);
		}
		/**
		 * Rebuilds the components from a toString result; Arrays.asList returns a fixed-size list.
		 */
		public TermComponentKey(String key)
		{
			String[] items = key.split(KEY_SEPARATOR_STRING);
			this.components = Arrays.asList(items);
		}
		public int size() {return this.components.size();}
		public Iterator<String> iterator() {return this.components.iterator();}
		public String toString()
		{
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < this.components.size(); i++)
			{
				if (i > 0)
				{
					sb.append(KEY_SEPARATOR);
				}
				sb.append(this.components.get(i));
			}
			return sb.toString();
		}
	}
	private LinkBuildContext context = null;
	private LinkWriter linkWriter = null;
	private InclusionSubsetVectorManager subsetVectorManager = null;
	private String unknownTypeName = null;
	/**
	 * Map input records are "form" + tab + "type", and the type field is left empty for the
	 * unknown type.
	 */
	public final static String RECORD_FIELD_SEPARATOR = "\t";
	private TermNormalizer termNormalizer = null;
	
	public InclusionGraphBuilder_MR(LinkBuildContext context) throws StorageException
	{
		this.context = context;
		this.linkWriter = context.getTermLinkWriter();
		this.subsetVectorManager = new InclusionSubsetVectorManager();
		this.unknownTypeName = this.context.getUnknownTypeName();
	}
	public void setTermNormalizer(TermNormalizer termNormalizer)
	{
		this.termNormalizer = termNormalizer;
	}
	
 	/**
 	 * Generic-to-specific adjacency lists. The specifics set records every term that appears as a
 	 * child, so getTops returns the generics that never appear as a child; a term with no
 	 * specifics is never a top.
 	 */
 	private class Trees
 	{
		Map<String, List<String>> term2specifics = new HashMap<String, List<String>>();
		Set<String> specifics = new HashSet<String>();
		void addLink(String generic, String specific)
		{
			List<String> specifics = this.term2specifics.get(generic);
			if (specifics == null)
			{
				specifics = new ArrayList<String>();
				this.term2specifics.put(generic, specifics);
			}
			specifics.add(specific);
			this.specifics.add(specific);
		}
		List<String> getSpecifics(String generic)
		{
			List<String> specifics = this.term2specifics.get(generic);
			return specifics == null? Collections.<String>emptyList(): specifics;
		}
		Set<String> getTops()
		{
			Set<String> tops = new HashSet<String>();
			for (String generic : term2specifics.keySet())
			{
				if (!this.specifics.contains(generic))
				{
					tops.add(generic);
				}
			}
			return tops;
		}
		/**
		 * Depth-first union of all descendants. Every link goes from a term with fewer components
		 * to one with more, so the recursion cannot cycle.
		 */
		Set<String> getSpecificsR(String generic)
		{
			Set<String> specificsR = new HashSet<String>();
			for (String specific : getSpecifics(generic))
			{
				specificsR.add(specific);
				specificsR.addAll(getSpecificsR(specific));
			}
			
			return specificsR;
		}
	}
	/**
	 * For each bit vector after the first, collects the components whose positional bit is set
	 * into a sorted set, and keeps only non-empty subsets.
	 */
	private List<TermComponentKey> generateSubTermKeys(TermComponentKey key) 
	{

		List<TermComponentKey> subTermKeys = new ArrayList<TermComponentKey>();

		int nbComps = key.size();
		List<List<Boolean>> bitVectors = this.subsetVectorManager.getSubsetVector(nbComps - 1);

		for (int k = 1; k < bitVectors.size(); k++) 
		{
			List<Boolean> bitVector = bitVectors.get(k);
			TreeSet<String> termCompSubset = new TreeSet<String>();
			{
				int i = 0;
				for (String termComp : key) 
				{
					if (bitVector.get(i++)) 
					{
						termCompSubset.add(termComp);
					}
				}
			}
			if (!termCompSubset.isEmpty()) 
			{
				TermComponentKey subTermKey = new TermComponentKey(termCompSubset);
				subTermKeys.add(subTermKey);
			}
		}
		return subTermKeys;
	}

	/**
	 * Finds inclusion links among the terms that share the component keyString, then generalizes
	 * them. Terms are sorted by ascending component count, and each term i is compared with
	 * earlier terms from i-1 down to 0. A candidate generic is skipped when a generic already
	 * linked to term i includes it, so only the nearest generics get links. Example with
	 * components A={x}, B={x,y}, C={x,y,z}: for C, B is linked first and includers becomes {B}; A
	 * is then skipped because B includes it, which leaves A→B→C.
	 */
	public void reduce_v2(String keyString, List<String> inputValues, List<KeyValuePair> outputRecords) 
	{

		List<TermWithComps> terms = new ArrayList<TermWithComps>(inputValues.size());
		for (String termWithType : inputValues)
		{
			final String[] fields = termWithType.split(RECORD_FIELD_SEPARATOR);
			String termForm = fields[0];
			String typeName = fields.length == 2 ? fields[1] : this.context.getUnknownTypeName();
			TermWithComps term = new TermWithComps(termForm, typeName);
			terms.add(term);
		}
		// Collections.sort is stable, so terms with equal counts keep their input order; the sort
		// guarantees every possible generic comes before its specific.
		Collections.sort(terms, BY_ASCENDING_NB_COMPS);

		Trees genSpecTrees = new Trees();
		
		// When this is set, links only join terms whose type names are equal.
		boolean enforceTypeIdentity = this.context.getParams().isEnforceTypeIdentity();
		
		for (int i = 1; i < terms.size(); i++)
		{
			TermWithComps specTerm = terms.get(i);
			int speNbComps = specTerm.getNbComps();
			
			Set<TermWithComps> includers = new HashSet<TermWithComps>();
			for (int j = i-1; j >= 0; j--)
			{
				TermWithComps genTerm = terms.get(j);
				if (!enforceTypeIdentity || specTerm.typeName.equals(genTerm.typeName))
				{
					int genNbComps = genTerm.getNbComps();
					// The strict comparison keeps terms with equal component sets from linking to
					// each other.
					if (genNbComps < speNbComps)
					{
						if (specTerm.includes(genTerm))
						{
							boolean included = false;
							for (TermWithComps includer : includers)
							{
								if (includer.includes(genTerm))
								{
									included = true;
									break;
								}
							}
							if (!included)
							{
								if (WRITE_LINKS && linkWriter != null)
								{
									try 
									{
										this.linkWriter.write(genTerm.form, genTerm.typeName, LinkType.HAS_SPE, -1, -1, specTerm.form, specTerm.typeName);
									} 
									catch (StorageException e) 
									{
										e.printStackTrace();
									}
								}
								// Nodes are keyed by form alone, so records with the same form but
								// different types share one node.
								genSpecTrees.addLink(genTerm.form, specTerm.form);

								includers.add(genTerm);
							}
						}
					}
				}
			}
		}
		// Each call sees only the terms that share one component, so a pair sharing several
		// components can be linked, and its output emitted, in several groups.
		reduce_GENERALIZE_v2(genSpecTrees, outputRecords);
	}

	/**
	 * The key is a term and the values are the generalized forms emitted for it in the first step.
	 * WildcardTermDescriptor selects the most general of them for the context language, and each
	 * one is emitted, printed and possibly written.
	 */
	public void reduce_ENSURE_MOST_GENERAL_FORMS(String keyString, List<String> inputValues, List<KeyValuePair> outputRecords)
	{
		for (String mostGeneralForm: WildcardTermDescriptor.findMostGeneralDescriptorStrings(inputValues, this.context.getLanguage()))
		{
			outputRecords.add(new KeyValuePair(keyString, mostGeneralForm));
			System.out.println(keyString +  " -HAS_GENERALIZE-> " + mostGeneralForm);
			if (WRITE_LINKS && linkWriter != null)
			{
				try 
				{
					this.linkWriter.write(keyString, LinkType.HAS_GENERALIZE, -1, -1, mostGeneralForm);
				} 
				catch (StorageException e) 
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * For each tree top, collects all of its descendants and asks generalizeAggressively which
	 * side to wildcard. NEITHER produces no output; otherwise the top and each descendant map to
	 * the wrapped top.
	 */
	private void reduce_GENERALIZE_v2(Trees trees, List<KeyValuePair> outputRecords)
	{
		for (String topTerm : trees.getTops())
		{
			Set<String> specificsR = trees.getSpecificsR(topTerm);
			WStar result = generalizeAggressively(specificsR, topTerm);
			if (result != WStar.NEITHER)
			{
				Set<String> matchingTerms = new HashSet<String>(specificsR);
				matchingTerms.add(topTerm);	// top term itself automatically matches
				String generalizedTerm = WStar.wrap(result, topTerm);
				for (String matchingTerm : matchingTerms)
				{
					if (USE_MINIMALIZATION_STEP)
					{
						outputRecords.add(new KeyValuePair(matchingTerm, generalizedTerm));
					}
					else
					{
						System.out.println(matchingTerm + " -HAS_GENERALIZE-> " + generalizedTerm);
						
						if (WRITE_LINKS && this.linkWriter != null)
						{
							try {
								this.linkWriter.write(matchingTerm, LinkType.HAS_GENERALIZE, -1, -1, generalizedTerm);
							} catch (StorageException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Combines the dictionary's answer for each descendant. NEITHER is ignored; BOTH, or LEFT
	 * following RIGHT (or RIGHT following LEFT), returns BOTH at once; otherwise the last
	 * non-NEITHER answer stands. Example: RIGHT, NEITHER, RIGHT gives RIGHT, while LEFT then RIGHT
	 * gives BOTH. A term whose lookup throws is printed and skipped.
	 */
	private WStar generalizeAggressively(Set<String> specificsR, String topTerm) 
	{
		WStar currwstar = WStar.NEITHER;
		for (String specTerm : specificsR)
		{
			try {
				WStar newStar = this.context.getDictionary().extendsTerm(specTerm, topTerm);
				if (newStar == WStar.NEITHER)
				{
					continue;
				}
				if (newStar == WStar.BOTH)
				{
					return WStar.BOTH;
				}
				if (newStar == WStar.LEFT && currwstar == WStar.RIGHT)
				{
					return WStar.BOTH;
				}
				if (newStar == WStar.RIGHT && currwstar == WStar.LEFT)
				{
					return WStar.BOTH;
				}
				currwstar = newStar;
			} catch (LinkBuilderException e) 
			{
				e.printStackTrace();
			}
		}
		return currwstar;
	}
	public void shuffle_FIRST_STEP(List<KeyValuePair> mapOutput, List<KeyValuePair> reduceOutput)
	{
		shuffle(true, mapOutput, reduceOutput);
	}
	public void shuffle_SECOND_STEP(List<KeyValuePair> mapOutput, List<KeyValuePair> reduceOutput)
	{
		shuffle(false, mapOutput, reduceOutput);
	}
	/**
	 * Sorts by key, then collects runs of consecutive equal keys into a value list and calls the
	 * selected reducer on each run. The stable sort keeps the values in map order within a key.
	 */
	private void shuffle(boolean firstMRStep, List<KeyValuePair> mapOutput, List<KeyValuePair> reduceOutput)
	{
		Collections.sort(mapOutput,
			new Comparator<KeyValuePair>() 
			{
				public int compare(KeyValuePair arg0, KeyValuePair arg1) 
				{
					return arg0.key.compareTo(arg1.key);
				}
			}
		);
		
		String lastKey = "";
		List<String> values = new ArrayList<String>();
		for (KeyValuePair pair : mapOutput)
		{
			String key = pair.key;
			if (!key.equals(lastKey))
			{
				if (values.size() > 0)
				{
					if (firstMRStep)
					{
						reduce_v2(lastKey, values, reduceOutput);
					}
					else
					{
						reduce_ENSURE_MOST_GENERAL_FORMS(lastKey, values, reduceOutput);
					}
					values = new ArrayList<String>();
				}
			}
			lastKey = key;
			values.add(pair.val);
		}
		// Sends the final group, which the loop never closes because no differing key follows it.
		if (values.size() > 0)
		{
			if (firstMRStep)
			{
				reduce_v2(lastKey, values, reduceOutput);
			}
			else
			{
				reduce_ENSURE_MOST_GENERAL_FORMS(lastKey, values, reduceOutput);
			}
		}
		
	}

	/**
	 * Emits each record once per distinct component, keyed by that component; for example, a term
	 * with components {chicken, grill} yields two pairs. Records whose componentization throws
	 * (comps stays null) or yields more than seven components are dropped.
	 */
	public void map_v2(Iterator<String> it, List<KeyValuePair> output) 
	{
		while (it.hasNext()) 
		{
			String termWithType = it.next();
			final String[] fields = termWithType.split(RECORD_FIELD_SEPARATOR);
			String term = fields[0];
			// records of the unknown type carry an empty type field, which split() drops
			String typeName = fields.length == 2 ? fields[1] : this.context.getUnknownTypeName();
			
			Set<String> comps = null;
			try {
				comps = this.componentize(term, typeName);
			} catch (LinkBuilderException e) {
				e.printStackTrace();
			}
			if (comps != null && comps.size() <= 7)
			{
				for (String comp : comps)
				{
					output.add(new KeyValuePair(comp, termWithType));
				}
			}
		}
	}
	
	/**
	 * Orders by component count only; terms with equal counts compare as equal.
	 */
	final static Comparator<TermWithComps> BY_ASCENDING_NB_COMPS = 
			new Comparator<TermWithComps>()
			{
				public int compare(TermWithComps arg0, TermWithComps arg1) 
				{
					int s1 = arg0.getNbComps();
					int s2 = arg1.getNbComps();
					return (s1 < s2)? -1: ((s1 > s2)? 1: 0);
				}
			}; 
	private class TermWithComps 
	{
		String form = null;
		String typeName = null;
		TreeSet<String> components;
		Set<String> myIgnorableComponents = Collections.<String>emptySet();
		TermWithComps(String termform, String typeName) 
		{
			this.form = termform;
			this.typeName = typeName;
			try {
				this.components = componentize(termform, typeName);
			} catch (LinkBuilderException e) {
				e.printStackTrace();
			}
		}

		int getNbComps() 
		{
			return components.size();
		}
		public String toString()
		{
			return form;
		}
		/**
		 * True when this term's components contain all of the other term's components; equal sets
		 * include each other.
		 */
		public boolean includes(TermWithComps genTerm) 
		{
			return this.components.containsAll(genTerm.components);
		}
	}
	/**
	 * Runs both steps on fixed sample terms, all typed "Unknown". Only the printed lines are
	 * visible, because the output lists are discarded.
	 */
	public void testMapReduce()
	{
		String[] sampleTerms =
		{
			"grilled chicken",
			"quality of grilled chicken",
			"chicken korma",
			"chicken",
			"quality of cheese",
			"hard-boiled eggs",
			"regular hard-boiled eggs",
			"eggs",
			"boiled eggs",
			"eggs benedict"
		};
		List<String> terms = new ArrayList<String>();
		for (String term : sampleTerms)
		{
			terms.add(makeMapInputRecord(term, "Unknown"));
		}
		List<KeyValuePair> mapOutput = new ArrayList<KeyValuePair>();
		List<KeyValuePair> reduceOutput = new ArrayList<KeyValuePair>();
		map_v2(terms.iterator(), mapOutput);
		shuffle_FIRST_STEP(mapOutput, reduceOutput);
		if (USE_MINIMALIZATION_STEP)
		{
			List<KeyValuePair> secondReduceOutput = new ArrayList<KeyValuePair>();
			shuffle_SECOND_STEP(reduceOutput, secondReduceOutput);
		}
	}
	/**
	 * Leaves the type field empty when the type equals the context's unknown type name, which
	 * matches how map_v2 and reduce_v2 read records that have one field.
	 */
	private String makeMapInputRecord(String term, String termType) 
	{
		String typeName = termType.equals(this.unknownTypeName)? "": termType;
		return term + RECORD_FIELD_SEPARATOR + typeName;
	}
	/**
	 * Uses the normalizer, with derivation on and diacritics kept, when one is set, and otherwise
	 * the dictionary; the TreeSet sorts the components and merges duplicates.
	 */
	private TreeSet<String> componentize(String termForm, String termTypeName) throws LinkBuilderException
	{
		boolean useDerivation = true;
		boolean stripDiacritics = false;
		if (this.termNormalizer != null)
		{
			return this.termNormalizer.getNormalizedComponentsAsTreeSet(termForm, termTypeName, useDerivation, stripDiacritics);
		}
		else
		{
			return new TreeSet<String>(this.context.getDictionary().componentize(termForm, stripDiacritics));
		}
	}
	
	/**
	 * Feeds the extraction's lead terms through both steps. Terms with a null or disallowed type
	 * are skipped, and the HashSet removes duplicate records.
	 */
	public void testMapReduceWithExtraction(String storageDir, String linkDirName) throws StorageException
	{
		ExtractionReader extractionReader = this.context.getExtractionReader();
		extractionReader.open();
		Iterator<TermInfo> leadTermIterator = extractionReader.getLeadTermInfos();
		Set<String> terms = new HashSet<String>();
		while (leadTermIterator.hasNext())
		{
			TermInfo termInfo = leadTermIterator.next();
			String type = termInfo.getType();
			if (type == null || !this.context.getParams().isAllowedTypeName(type))
			{
				continue;
			}
			String leadTermForm = termInfo.getForm();
			terms.add(makeMapInputRecord(leadTermForm, type));
		}
		List<KeyValuePair> mapOutput = new ArrayList<KeyValuePair>();
		// Must come before mapping and shuffling, because the reducers write through
		// this.linkWriter.
		this.context.setTermLinkWriter(new LinkWriterLucene(storageDir, linkDirName));
		this.linkWriter = context.getTermLinkWriter();
		this.linkWriter.open();
		map_v2(terms.iterator(), mapOutput);
		List<KeyValuePair> reduceOutput = new ArrayList<KeyValuePair>();
		shuffle_FIRST_STEP(mapOutput, reduceOutput);
		if (USE_MINIMALIZATION_STEP)
		{
			List<KeyValuePair> secondReduceOutput = new ArrayList<KeyValuePair>();
			shuffle_SECOND_STEP(reduceOutput, secondReduceOutput);
		}
		this.context.getTermLinkWriter().close();
	}
	public static void main(String[] args)
	{
		String STORAGE_DIR = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/FoodForStudents_EnglishOpinion";
		String linkDirName = "link_DOE_TEST";
		USE_MINIMALIZATION_STEP = true;
		WRITE_LINKS = false;
		boolean doUnitTest = true;
		try 
		{
			LinkBuildContext context = new LinkBuildContext(STORAGE_DIR, Language.en);
			// Allows lead terms of the unknown type and of "Contextual" through the type filter in
			// testMapReduceWithExtraction.
			context.getParams().addAllowedTypeName(context.getUnknownTypeName());
			context.getParams().addAllowedTypeName("Contextual");
			InclusionGraphBuilder_MR tia = new InclusionGraphBuilder_MR(context);
			if (doUnitTest)
			{
				tia.testMapReduce();
			}
			else
			{
				tia.testMapReduceWithExtraction(STORAGE_DIR, linkDirName);
			}
		} 
		catch (StorageException e)
		{
			e.printStackTrace();
		}
	}

}
