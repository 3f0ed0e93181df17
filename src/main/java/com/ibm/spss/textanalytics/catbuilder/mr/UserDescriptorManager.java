package com.ibm.spss.textanalytics.catbuilder.mr;

import com.ibm.spss.textanalytics.Anchor;
import com.ibm.spss.textanalytics.DescriptorFilter;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI;
import com.ibm.spss.textanalytics.catbuilder.lucene.CategoryReaderLucene;
import com.ibm.spss.textanalytics.category.DescriptorExpr;
import com.ibm.spss.textanalytics.category.DescriptorParseException;
import com.ibm.spss.textanalytics.category.DescriptorParser;

import java.util.HashSet;
import java.util.Set;

/**
 * keeps track of any descriptors that users may have entered
 * i.e., allows us to build a new category starting from those user entries;
 * this is useful for suggesting sub-categories under high-level categories
 * entered by users;
 * however, the algorithm might suggest miniscule and not very interesting category:
 * it's better at capturing synonyms at the current or lower levels
 * 
 * 
 */
public class UserDescriptorManager implements DescriptorFilter {

	private CategoryReaderLucene catReader = null;
	private boolean searchForDescriptorsInStore = false;
	int MAX_DESCRIPTOR_CACHE_SIZE = 5000;
	// a cache of descriptors from the category store
	// this is needed to be able to quickly check for simple matches
	private Set<String> descriptorCache = null;
	private CategoryBuilderAPI.CategoryParams categoryParams = null;
	private String repository = null;
	private DescriptorParser descriptorParser = null;
	/**
	 * This is static, so changing it affects every instance at its next init.
	 */
	public static boolean PARSE_RULES = true;
	
	public UserDescriptorManager (String repository, 
			CategoryBuilderAPI.CategoryParams categoryParams) {
		this.categoryParams = categoryParams;
		this.repository = repository;
		descriptorParser = new DescriptorParser();
	}
	
	public void init() throws StorageException {
		// Without startFromUnused there is no cache and no store search, so isUserDescriptor
		// returns false.
		if (! categoryParams.startFromUnused()) {
			searchForDescriptorsInStore = false;
			return;
		}
		// A cap of zero or less disables the cache and sends every lookup to the store.
		if (MAX_DESCRIPTOR_CACHE_SIZE > 0) {
			// load descriptors into the cache, to reduce overhead from
			// IO operations
			if (catReader==null) {
				catReader = new CategoryReaderLucene(repository);
			}
			catReader.open();
			Set<String> descriptors = catReader.getDescriptors(MAX_DESCRIPTOR_CACHE_SIZE);
			if (PARSE_RULES) {
				Set<String> leaves = new HashSet<String>();
				try {
					for (String descriptor:descriptors) {
						parseDescriptor(descriptor, leaves);
					}
				} catch (DescriptorParseException ex) {
					// keep the leaves collected so far
				}
				descriptorCache = leaves;
			} else {
				descriptorCache = descriptors;
			}
			// When the cache reaches the cap, some descriptors may be left out, so lookups that
			// miss fall back to the store. With PARSE_RULES set, the cap is compared with the
			// number of leaves, not the number of descriptors.
			searchForDescriptorsInStore = descriptorCache.size() >= 
					MAX_DESCRIPTOR_CACHE_SIZE;
			// the store stays open for those lookups
			if (!searchForDescriptorsInStore) catReader.close();
		} else {
			// not using caching
			searchForDescriptorsInStore = true;
			catReader = new CategoryReaderLucene(repository);
			catReader.open();
		}
	}

	private void parseDescriptor(String rule, Set<String> leaves) 
			throws DescriptorParseException {
		DescriptorExpr expr = descriptorParser.parse(rule);
		// if expr simply a term or a type, add leaf to leaves
		if (expr.isTerm() || expr.isType() || expr.isTL()) {
			leaves.add(expr.toString());
		} else {
			Set<String> terms = new HashSet<String>();
			Set<String> types = new HashSet<String>();
			expr.getLeavesByKindR(terms, types);
			leaves.addAll(terms);
			leaves.addAll(types);
		} 
	}
	
	public boolean isUserDescriptor(String descriptor) 
			throws StorageException {
		if (descriptorCache!=null && descriptorCache.contains(descriptor)) {
			return true;
		}
		if (searchForDescriptorsInStore) {
			return catReader.isDescriptor(Anchor.EXACT, descriptor);
		}
		return false;
	}

	@Override
	public boolean isValid(String descriptor) {
		if (categoryParams.startFromUnused()) {
			try {
				// A descriptor that users already entered is not valid. On a storage error, or
				// when startFromUnused is off, every descriptor is valid.
				return ! isUserDescriptor(descriptor);
			} catch (StorageException ex) {
				ex.printStackTrace();
			}
		} 
		return true;
	}
}
