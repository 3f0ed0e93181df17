/*
 * Builds a map from extraction type to lead terms, either from every lead term the extraction
 * reader holds (maximal) or from only the terms, wildcards and type descriptors in the category
 * references, widened by terms that contain them (minimal). Both builders set the shared reader
 * field, so getExtractionReader returns the reader they used only after one of them has run. The
 * minimal path copies extraction data into memory when the lead term count is within the
 * threshold, and otherwise opens the context's reader. Storage errors are rethrown as
 * CategoryAPIException.
 */
package com.ibm.spss.textanalytics.catbuilder.scoring;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryAPIException;
import com.ibm.spss.textanalytics.catbuilder.mr.CategoryBuildContext;
import com.ibm.spss.textanalytics.category.DescriptorExpr;
import com.ibm.spss.textanalytics.category.DescriptorExpr.TermAndTypeReferences;
import com.ibm.spss.textanalytics.category.DescriptorExpr.TermAndTypeReferencesWithIds;
import com.ibm.spss.textanalytics.category.DescriptorParseException;
import com.ibm.spss.textanalytics.extractor.ExtractionReader;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderRAM;
import com.ibm.spss.textanalytics.extractor.LeadTermMappingReaderLucene.TermTypePair;
import com.ibm.spss.textanalytics.utils.MorphoUtils;
import com.ibm.spss.textanalytics.utils.StringUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CategoryTermModelBuilder {

	static final org.apache.log4j.Logger logger = org.apache.log4j.Logger
			.getLogger(CategoryTermModelBuilder.class);

	// Up to this many lead terms, the extraction data is loaded into memory
	public static long MAX_LEAD_TERMS_IN_MEMORY = 20000;

	CategoryBuildContext context = null;
	ExtractionReader reader = null;
	private TermAndTypeReferences termAndTyperReferences;

	static public class CategoryTermModel {
		/**
		 * Keys are type names. Because getTerms creates an empty set on its first lookup, merely
		 * reading a type also registers it in getTypes.
		 */
		private Map<String, Set<String>> type2Terms = new HashMap<String, Set<String>>();

		public Set<String> getTypes() {
			return type2Terms.keySet();
		}

		/**
		 * Returns the live set, so callers add terms by mutating it rather than through a setter.
		 */
		public Set<String> getTerms(String type) {
			Set<String> terms = type2Terms.get(type);
			if (terms == null) {
				terms = new HashSet<String>();
				type2Terms.put(type, terms);
			}
			return terms;
		}
		/**
		 * Sums set sizes per type, so a term listed under two types counts twice.
		 */
		public int getNbTerms() {
			int nbTerms = 0;
			for(String type : getTypes()){
				Set<String> terms= type2Terms.get(type);
				if (terms!=null)
					nbTerms+=terms.size();
			}
			return nbTerms;
		}
	}

	
	
	
	public CategoryTermModelBuilder(CategoryBuildContext context, TermAndTypeReferences categoryTermModelContext) {
		this.context=context;
		this.termAndTyperReferences = categoryTermModelContext;
	}
	
	public TermAndTypeReferences getCategoryTermModelContext() {
		return termAndTyperReferences;
	}
	
	/**
	 * Static and mutable, so changing it affects every builder in the process.
	 */
	public static boolean INCLUDE_UNEXTRACTED_TERMS = false;
	
	public ExtractionReader getExtractionReader(){
		return reader;
	}

	/**
	 * Copies all lead terms of every reader type. When the references carry ids, each type is also
	 * given an id as it is seen, so ids follow the reader's type order.
	 */
	public CategoryTermModel buildMaximalModel() throws CategoryAPIException {
		CategoryTermModel model = new CategoryTermModel();
		try{
			reader = context.getExtractionReader();
			if (!reader.isOpen())
				reader.open();
			Iterator<String> typeIter = reader.getTypes();
			while(typeIter.hasNext()){
				String typeName = typeIter.next();
				if (termAndTyperReferences instanceof TermAndTypeReferencesWithIds)
					((TermAndTypeReferencesWithIds)termAndTyperReferences).getOrCreateTypeId(typeName);
				Set<String> terms = model.getTerms(typeName);
				Iterator<String> leadTermIter = reader.getLeadTermsByType(typeName);
				while(leadTermIter.hasNext()){
					terms.add(leadTermIter.next());
				}
			}
			
		} catch (StorageException e) {
			throw new CategoryAPIException(e);
		}
		return model;
	}
	
	public CategoryTermModel buildMinimalModel() throws CategoryAPIException {
		CategoryTermModel model = new CategoryTermModel();
		Map<DescriptorExpr,Set<String>> wildcard2Types = new HashMap<DescriptorExpr, Set<String>>();
		try{
			long nbLeadTerms = context.getNbLeadTerms();
			// With the threshold at 20000, a context of exactly 20000 lead terms is loaded into
			// RAM, while 20001 uses the stored reader.
			if (MAX_LEAD_TERMS_IN_MEMORY>=nbLeadTerms){
				reader = new ExtractionReaderRAM(context.getExtractionReader());
				((ExtractionReaderRAM)reader).init();
			}
			else{
				reader = context.getExtractionReader();
				if (!reader.isOpen())
					reader.open();
			}
				
			for(String leadTerm :termAndTyperReferences.getTerms()){
				String typeName = reader.getLeadTermType(leadTerm);
				// Terms the reader has no type for are skipped unless INCLUDE_UNEXTRACTED_TERMS is
				// set. In that case they are grouped under the placeholder type NotFound.
				if (typeName==null){
					if (!INCLUDE_UNEXTRACTED_TERMS)
						continue;
					typeName="NotFound";
					logger.warn("Type for term: "+leadTerm+"  not found");
				}
				Set<String> terms =model.getTerms(typeName);
				terms.add(leadTerm);
				addExtendingTerms(leadTerm, model);
				// Follow terms are not added themselves; only the longer terms that contain them
				// are added.
				for(String followTerm : reader.getFollowTerms(leadTerm)){
					addExtendingTerms(followTerm, model);
				}
			}
			// Types referenced by descriptor are expanded to all their lead terms in the last
			// loop. The negation step below adds further types to this set first.
			Set<String> implicitTypeReferences = new HashSet<String>(termAndTyperReferences.getTypeDescriptors());
			// Remembers which types each wildcard matched, because negated wildcards are resolved
			// from this map.
			for(DescriptorExpr wildCardDescriptor : termAndTyperReferences.getWildCards()){
					Set<String> wildcardTypes = wildcard2Types.get(wildCardDescriptor);
					if (wildcardTypes==null){
						wildcardTypes= new HashSet<String>();
						wildcard2Types.put(wildCardDescriptor, wildcardTypes);
					}
					for(TermTypePair pair : reader.getLeadTermsMatching(wildCardDescriptor, null)){
						String typeName = pair.getType();
						Set<String> terms = model.getTerms(typeName);
						terms.add(pair.getTerm());
						wildcardTypes.add(typeName);
					}
				
			}
			
			// For a negated term, only the first model type already holding that exact form is
			// widened. For a negated wildcard, every type it matched above is widened.
			for (DescriptorExpr termOrwc : termAndTyperReferences.getNegatedTermsInTLs()){
				if(termOrwc.isTerm()){
					String termForm=termOrwc.toString();
					for(String typeName :model.getTypes()){
						Set<String> terms = model.getTerms(typeName);
						if (terms.contains(termForm)){
							implicitTypeReferences.add(typeName);
							break;
						}
					}							
				}
				else
					for(String typeName :wildcard2Types.get(termOrwc)){
						implicitTypeReferences.add(typeName);
					}
			}
			
			// Copies all lead terms of each collected type, the same way buildMaximalModel does
			// for every type.
			for(String typeName :implicitTypeReferences){
				Set<String> terms = model.getTerms(typeName);
				Iterator<String> leadTermIter = reader.getLeadTermsByType(typeName);
				while(leadTermIter.hasNext()){
					terms.add(leadTermIter.next());
				}
			}
			
		} catch (StorageException e) {
			throw new CategoryAPIException(e);
		}
		return model;
	}

	/**
	 * Searches "* term *" for lead terms containing leadTerm. For each match, any non-empty left
	 * part returned by MorphoUtils.getLeftExtension is searched again with a leading wildcard.
	 */
	private void addExtendingTerms(String leadTerm, CategoryTermModel model) throws StorageException {
		Set<TermTypePair> extensions = new HashSet<TermTypePair>(); 
		String wildcard = "* " + leadTerm + " *";
		for(TermTypePair pair : getWildcardMatches(wildcard)){
			extensions.add(pair);
			String extendingTerm = pair.getTerm();
			String leftSubTerm = MorphoUtils.getLeftExtension(extendingTerm, leadTerm);
			if(!leftSubTerm.isEmpty()){
				String leftWildcard = "* " + leftSubTerm;
				extensions.addAll(getWildcardMatches(leftWildcard));
			}
		}
		// Matches are collected in a set first, so a term and type pair found by both searches is
		// added once.
		for(TermTypePair pair : extensions){
			String typeName = pair.getType();
			Set<String> terms =model.getTerms(typeName);
			String extendingTerm = pair.getTerm();
			terms.add(extendingTerm);
		}
	}

	/**
	 * Escapes the listed operator characters before parsing. A pattern that still fails to parse
	 * yields an empty list, so that term adds no extensions.
	 */
	private List<TermTypePair> getWildcardMatches(String wildcard) throws StorageException {
		String escapedWildcard = StringUtil.escape(wildcard, "&|!+");
		if(escapedWildcard.contains("+"))
			escapedWildcard = escapedWildcard;
		try {
			DescriptorExpr wildCardExpr = context.getDescriptorParser().parse(escapedWildcard);
			return reader.getLeadTermsMatching(wildCardExpr, null);
		} catch (DescriptorParseException e) {
			e.printStackTrace();
			return Collections.emptyList();
		}
	}

	/**
	 * Adds each lead term matching the pattern under its type. Unlike getWildcardMatches, it
	 * queries the context's reader directly and leaves + unescaped.
	 */
	private void addWildcardMatches(String wildcard, CategoryTermModel model)
			throws StorageException {
		String escapedWildcard = StringUtil.escape(wildcard, "&|!");
		try {
			DescriptorExpr wildCardExpr = context.getDescriptorParser().parse(escapedWildcard);
			for(TermTypePair pair : context.getExtractionReader().getLeadTermsMatching(wildCardExpr, null)){
				String typeName = pair.getType();
				Set<String> terms =model.getTerms(typeName);
				terms.add(pair.getTerm());
			}
		} catch (DescriptorParseException e) {
			e.printStackTrace();
		}
	}
		
}
