/*
 * Parses SPSSML category XML with SAX into a tree of Category_MR objects hung under a synthetic
 * root, then hands back the top-level categories as CategoryInfo. Every loadFromSpssml overload
 * ends in the BufferedReader version, which resets the root and registers this object as the
 * content handler. startElement and endElement dispatch on the element name. A category element
 * pushes a new child that becomes currentCategory, and its end tag pops back to the parent, so the
 * field tracks nesting depth. Text read inside descriptors is buffered and split at the end tag,
 * while an spssml element with an old applicationVersion aborts the parse; getImportedCategories
 * is meant to be called after loading.
 */
package com.ibm.spss.textanalytics.catbuilder.mr;

import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.CategoryStoreUIDGenerator;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryAPIException;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI;
import com.ibm.spss.textanalytics.category.DescriptorParseException;
import com.ibm.spss.textanalytics.utils.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class inherits SAX's DefaultHandler to load an SPSSML category file.
 */
public class CategoryImportSPSSMLHandler extends DefaultHandler  {  
	
	/**
	 * Thrown by loadFromSpssml when the spssml element's applicationVersion marks the legacy
	 * format; it carries no message.
	 */
	public class SPSSMLFormatException extends Exception {}

	private static final Logger log = Logger.getLogger(CategoryImportSPSSMLHandler.class);
	
	/**
	 * Group 1 takes the two leading digits used as the major version; the optional group 2 allows
	 * one further character plus one or two digits, so "17.0" yields major 17.
	 */
	static Pattern versionPattern = Pattern.compile("([0-9][0-9])(.[0-9][0-9]?)?");
	
	
	/**
	 * Used as the SAXException message that startElement raises and loadFromSpssml recognises, to
	 * tell legacy input apart from other parse errors.
	 */
	public static String LEGACY_FORMAT = "LEGACY_FORMAT";
	
	/**
	 * Element names are matched with valueOf, so constants must equal the XML names exactly,
	 * including case; any other name throws IllegalArgumentException, which the SAX callbacks log.
	 */
	private enum ElementName {category, def, defGroup, descriptors, lexGroup, parameters, param, spssml, textModel, textService, tm, tv, type, types, val, view };
	private enum Role { TAXONOMY, TLA, TYPE_TERM, XT_FOLLOW_TERMS, XT_LEAD_TERMS, ABBREVIATION };
	
	
	// category currently being loaded; the root category holds the top-level categories
	private Category_MR currentCategory = null;
	
	/**
	 * Filled by characters(); cleared when descriptors starts and after it ends, so at the end tag
	 * it holds that element's text.
	 */
	private String characters = "";
	private CategoryBuilderAPI.ImportCategoriesConfig importParams;
	
	public CategoryImportSPSSMLHandler(CategoryBuilderAPI.ImportCategoriesConfig importParams) throws CategoryAPIException {
		this.importParams = importParams;
	}
	
	/**
	 * Decodes the stream as UTF-8 and delegates to the reader overload, which closes the reader;
	 * if the encoding is unavailable the error is only logged and nothing is parsed.
	 */
	public void loadFromSpssml(InputStream spssmlStream) throws CategoryAPIException, SPSSMLFormatException{
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(spssmlStream,"UTF-8"));
            loadFromSpssml(reader);
         } catch (UnsupportedEncodingException e) {
            log.debug("loadFromSpssml: " + e.getMessage());
            e.printStackTrace();
        }
	}
	
	/**
	 * The id "__ROOT__" is what getImportedCategories asserts on; the root's subcategories are the
	 * file's top-level categories.
	 */
	private void makeRoot() {
        currentCategory = new Category_MR("RootCategory");
        currentCategory.setId("__ROOT__");
	}
	
	public void loadFromSpssml(String spssmlString) throws CategoryAPIException, SPSSMLFormatException{
		BufferedReader reader = new BufferedReader(new StringReader(spssmlString));
		loadFromSpssml(reader);
	}
	
	
	/**
	 * Calling makeRoot first discards any tree from an earlier load, so each call yields only this
	 * input's categories.
	 */
	public void loadFromSpssml(BufferedReader reader) throws CategoryAPIException, SPSSMLFormatException{
		makeRoot();

		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// no external entities or DTDs are resolved
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser saxParser = spf.newSAXParser();
			XMLReader xmlReader = saxParser.getXMLReader();
			// This instance receives the callbacks, so parsing mutates its currentCategory and
			// characters fields.
			xmlReader.setContentHandler(this);
			xmlReader.parse(new InputSource(reader));
			
		} catch (ParserConfigurationException parserErr) {
			throw new CategoryAPIException(parserErr);
		}   catch ( SAXException saxerr) {
			// Only the LEGACY_FORMAT message becomes SPSSMLFormatException; every other SAX error,
			// including malformed XML, is wrapped in CategoryAPIException.
			if (LEGACY_FORMAT.equals(saxerr.getMessage())) {
				throw new SPSSMLFormatException();
			}
			else {
				throw new CategoryAPIException(saxerr);
			}
		} catch (IOException e) {
			throw new CategoryAPIException(e);
		} catch (Exception e) { //something went wrong with parsing
			throw new CategoryAPIException(e);
		} finally {
			// The reader is closed on every path; an IOException from close replaces any exception
			// already being thrown.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					throw new CategoryAPIException(e);
				}
			}
		}
	}

    /*** BEGIN org.xml.sax.helpers.DefaultHandler METHODS ***/

	@Override
	public void startDocument() throws SAXException {
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void characters(char[] ch, final int start, final int length) throws SAXException {
		// SAX may deliver one text node in several chunks, so text is appended rather than
		// assigned.
		characters += new String(ch, start, length);
	}

	@Override
	public void startElement(final String namespaceURI, final String localName,
			final String qName, final Attributes atts) throws SAXException {
		
		// The factory is not set namespace-aware, so localName is usually empty and qName then
		// carries the element name.
		String name = localName.isEmpty() ? qName : localName;
		try
		{
			// An unknown name such as "foo" throws here and is logged below; a bad role name from
			// handleLexGroup lands in the same catch.
			ElementName elementName = ElementName.valueOf(name);
			
			switch (elementName) 
			{
				case category: {
					handleCategory(atts);
					break;
					}
				case descriptors: {    
					handleDescriptors(atts);
					break;
				}
				case lexGroup: {
					handleLexGroup(atts);
					break;
				}
				case spssml: {
					// An empty namespace URI finds the unprefixed attribute.
					int iApplicationVersion = atts.getIndex("", "applicationVersion");
					String applicationVersion = atts.getValue(iApplicationVersion);
					
					// versions below 18 use the legacy format
					boolean legacy = false;
					// "17.5" matches with group 1 "17", so it is legacy; "18.0" passes; "9" or
					// "100" fail the match and also count as legacy.
					Matcher m = versionPattern.matcher(applicationVersion);
					if (m.matches()) {
						String v = m.group(1);
						if (Integer.parseInt(v)<18) {
							legacy = true;
						}
					} else {
						legacy = true;
					}
					if (legacy) {
						throw new SAXException(CategoryImportSPSSMLHandler.LEGACY_FORMAT);
					}
					
					int iLang = atts.getIndex("", "lang");
					String lang = atts.getValue(iLang);
					
					break;
				}
				default:
						break;
			}
		} catch (IllegalArgumentException e) {
			// The element is logged and skipped; its children are still parsed.
			log.error(e);
		}
	}
   
	@Override 
	public void endElement(final String namespaceURI, final String localName, final String qName) throws SAXException {
		
		String name = localName.isEmpty() ? qName : localName;
		ElementName elementName = null;
		try {
			elementName = ElementName.valueOf(name);
        } catch (IllegalArgumentException e) {
        	log.error(e);
        	// Unmatched names return before the switch, so no state changes.
        	return;
        }
        
        switch (elementName) {
	        case category: {
	            handleCategory_END();
	            break;
	        }    
	        case descriptors: {
	            handleDescriptors_END();
	            break;
	        }  
	        case lexGroup: {
	        	handleLexGroup_END();
	        	break;
	        }
	        default:
	            	break;
            }
	}
    
    
    /*** END org.xml.sax.helpers.DefaultHandler METHODS ***/
    
    private void handleLexGroup(Attributes atts) {
		
		int iRole = atts.getIndex("", "role");
		String roleName = atts.getValue(iRole);
		int iLang = atts.getIndex("", "lang");
		String lang = atts.getValue(iLang);
		
		// Role names must match the constants exactly; only TAXONOMY goes further, and every other
		// role does nothing.
		Role role = Role.valueOf(roleName);
		switch (role) {
		case TAXONOMY: 
			handleTaxonomy(atts);
		}
	}
    
    private void handleTaxonomy(Attributes atts) {
		int ipageNum = atts.getIndex("", "pageNum");
		String pageNum = atts.getValue(ipageNum);
	
		int iperPage = atts.getIndex("", "perPage");
		String perPageNum = atts.getValue(iperPage);
	
		int ilastPage = atts.getIndex("", "lastPage");
		String lastPage = atts.getValue(ilastPage);
		
    }
	
    /**
     * Missing name, id, annotation or code attributes default to empty strings; the code is read
     * from the attribute named iCode.
     */
    private void handleCategory(Attributes atts) {
		
		String name = "";
		int iName = atts.getIndex("", "name");
		if (iName >-1) {
			name = atts.getValue(iName);
		}
		
		String id = "";
		int iid = atts.getIndex("", "id");
		if (iid >-1) {
			id = atts.getValue(iid);
		}
		
		String code = "";
		int iCode = atts.getIndex("", "iCode");
		if (iCode >-1) {
			code = atts.getValue(iCode);
		}
		String annotation ="";
		int iAnnotation = atts.getIndex("", "annotation");
		if (iAnnotation >-1) {
			annotation = atts.getValue(iAnnotation);
		}
		
		// The new category is attached to the current one and stays current until its end tag, so
		// nested elements become its subcategories.
		Category_MR parent = currentCategory;
		currentCategory = new Category_MR(name);
		
		if (id == null || id.isEmpty()) {
			// An empty id is replaced by a generated UID, so every category ends up with an id.
			id = CategoryStoreUIDGenerator.makeUID();
		}
		currentCategory.setId(id);
		parent.addSubcat(currentCategory);
		
		if (!annotation.isEmpty()) {
			currentCategory.setAnnotation(annotation);
		}
		if (!code.isEmpty()) {
			currentCategory.setCode(code);
		}
	}
	
	/**
	 * Restores the enclosing category; start and end tags must balance for the tree to end back at
	 * the root.
	 */
	private void handleCategory_END() {
		currentCategory = currentCategory.getParent();
	}
	
	
	private void handleDescriptors(Attributes atts) {

        // Clears text gathered from earlier elements, so only descriptor text is split at the end
        // tag.
        characters = "";
	}
	
	private void handleDescriptors_END() {
		// Splits the collected text at commas as StringUtil.splitWithEscape defines; a parse
		// failure is logged and loading continues.
		List<String> descriptors = StringUtil.splitWithEscape(characters, ',');
		try {
			currentCategory.setDescriptors(descriptors);
		} catch (DescriptorParseException e) {
			log.error(e);
		}
		characters = "";
	}
	
	private void handleLexGroup_END() {
	}
	
	/**
	 * Returns an empty list before any load; otherwise one CategoryInfo per top-level category, in
	 * the root's order, and the assert checks that balanced tags brought currentCategory back to
	 * the root.
	 */
	public List<CategoryInfo> getImportedCategories() {
		List<CategoryInfo> importedCategories = new ArrayList<CategoryInfo>();
		if (currentCategory == null) {
			return importedCategories;
		}
		assert (currentCategory.getId().equals("__ROOT__"));
		for (Category_MR category : currentCategory.getSubcats()) {
			CategoryInfo topLevelCat = category.toCategoryInfo();
			importedCategories.add(topLevelCat);
		}
		return importedCategories;
	}
	
}
