/*
 * Collects the TLA macros for one language from a parsed SPSSML bean and writes them into one AQL
 * module file. generateAqlFromSPSSML reads the macros and available types, orders the macros so
 * each follows the macros it references, then writes the module. That module holds placeholder
 * views first, for macros that TLA patterns use but no definition provides, and then every defined
 * macro. isGenerateAqlRequired applies the same macro and type lookups to a delta bean to decide
 * whether the file needs writing again.
 */
package com.ibm.spss.textanalytics.spsstoaqlconverter;

import com.qualara.rosetta.spssml.SPSSMLDefBean;
import com.qualara.rosetta.spssml.SPSSMLDefGroupBean;
import com.qualara.rosetta.spssml.SPSSMLHelperException;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLTextServiceBean;
import com.qualara.rosetta.spssml.SPSSMLValBean;
import com.qualara.rosetta.spssml.SPSSMLXercesReader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class TlaMacroManager  {
	
	private static final Logger log = Logger.getLogger(TlaMacroManager.class);
	
	boolean fisrt_time = true;
	
	
	/**
	 * Reads one SPSSML file as UTF-8 and writes English macros under the aql directory. Failures
	 * are only printed.
	 */
	public static void main(String[] args) {
		
		try {
			BufferedReader stream = new BufferedReader(
	    			new InputStreamReader(
	    					new FileInputStream("C:\\Users\\sampleuser\\Documents\\spss_dicts\\extract_input.xml"),
	    					"UTF-8"));
			
			SPSSMLRawBean bean = new SPSSMLRawBean();
	    	SPSSMLXercesReader  xercesReader = new SPSSMLXercesReader();
			xercesReader.readSPSSML (stream, bean);
	    	
			TlaMacroManager myTlaMacroManager = new TlaMacroManager();
			myTlaMacroManager.generateAqlFromSPSSML(bean,"en","aql");
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SPSSMLHelperException e) {
			e.printStackTrace();
		} 
	}

	
	public void generateAqlFromSPSSML (SPSSMLRawBean bean, String lang, String outputDir) throws IOException {
		
		// get all macros for given language
		ArrayList<TlaMacro> lmacros =  getMacrosFromSPSSML(bean, lang);
		
		// get the list of available types (concept, CPA, token type)
		Set<String> availableTypes =  UserTermsManager.getTypesFromSPSSML(bean);
		
		// get Ordered Macros by dependencies 
		ArrayList<TlaMacro> lOrderedMacros = getOrderedMacrosByDependencies(lmacros,availableTypes);
		
	    // create the file in the given directory
	    String dir = outputDir+"/textAnalytics/src/tla_pattern_base_"+lang;
	    // Missing parent directories are created. The last path segment matches the module name
	    // that generateAql declares, tla_pattern_base_ plus lang.
	    File file = new File(dir);
	    file.mkdirs();
	    String path = dir+"/tlamacros_"+lang+".aql";
	    BufferedWriter aql  = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path),"UTF-8"));
	  
	    // generate the AQL code for tla macros 
	    generateAql(aql, lang, lOrderedMacros, availableTypes, bean);
	    
	    aql.close();
		
	}

	
	/**
	 * Peels the macros in layers. Each round keeps the macros that no macro still in the set
	 * references, then continues with the referenced ones. Reversing puts dependencies first.
	 * Example: A refs B, B refs C gives [A], then [B], then [C], reversed to C, B, A. Order within
	 * one layer follows HashSet iteration.
	 */
	private ArrayList<TlaMacro> getOrderedMacrosByDependencies(ArrayList<TlaMacro> lmacros, Set<String> availableTypes) {

		ArrayList<TlaMacro> result = new ArrayList<TlaMacro>();
		Set<TlaMacro> lAllMacros = new HashSet<TlaMacro>();
		Map<String,TlaMacro> mapMacros = new HashMap<String,TlaMacro>();
		
		for ( TlaMacro macro: lmacros )
		{
			lAllMacros.add(macro);
			// With duplicate names, the lookup map keeps the last macro, while the set holds both.
			mapMacros.put(macro.getName(), macro);
		}
		while ( !lAllMacros.isEmpty() )
		{
			Set<TlaMacro> lMacroDependencies =  new HashSet<TlaMacro>();
			
			for ( TlaMacro macro: lAllMacros )
				for ( String mname : macro.getDependencies(availableTypes) ) {
					if ( mapMacros.get(mname) != null )
						lMacroDependencies.add(mapMacros.get(mname));
				}
			
			Set<TlaMacro> temp = new HashSet<TlaMacro>();
			temp.addAll(lAllMacros);
			temp.removeAll(lMacroDependencies);
			
			for( TlaMacro macro :  temp )
				result.add(macro);
			
			lAllMacros.clear();
			lAllMacros.addAll(lMacroDependencies);
		}
		
		Collections.reverse(result);
		return result;
	}
	
	
	/**
	 * Reads a sectioned text format. "[macro]" starts a macro, and any other "[" header or an
	 * unexpected line ends it. "#" lines stop value continuation. After a "value" line, each
	 * following plain line is trimmed and appended to the value.
	 */
	private void loadMacrosFromNativeFile(String[] inputs, ArrayList<TlaMacro> macros) {
		
		boolean bInValue = false; 
		TlaMacro currentMacro= null;
		macros = new ArrayList<TlaMacro>();
		
		for ( String line : inputs)
		{
			if ( line.startsWith("[macro]"))
			{
				macros.add (new TlaMacro());
				currentMacro = macros.get(macros.size()-1);
				bInValue = false;
			}
			else if ( line.startsWith("["))
			{
				bInValue = false;
				currentMacro = null;
			}
			else if ( line.startsWith("#"))
				bInValue = false;
			else if ( currentMacro != null )
			{
				if ( line.startsWith("name") )
				{
					// Only the text between the first and second '=' is kept. A key line with no
					// '=' throws ArrayIndexOutOfBoundsException.
					String[] parts =  line.split("=");
					currentMacro.setName(parts[1].trim());
					bInValue = false;
				}
				else if ( line.startsWith("value") )
				{
					String[] parts =  line.split("=");
					currentMacro.setValue(parts[1].trim());
					bInValue = true;
				}
				else if ( bInValue )
				{
					currentMacro.setValue(currentMacro.getValue()+line.trim());
				}
				else
				{
					bInValue = false;
					currentMacro = null;
				}
					
			}
		}
	}
	
	/**
	 * Walks text services named Extractor, their TLA def groups and the MACRO groups nested inside
	 * them, matching every name case-insensitively. Each def becomes a macro named after it, and a
	 * def with no values adds nothing.
	 */
	public static ArrayList<TlaMacro> getMacrosFromSPSSML (SPSSMLRawBean bean, String lang) {
		
		ArrayList<TlaMacro> macros = new ArrayList<TlaMacro>();
		
		for ( Object textServiceObj : bean.getTextServices() )
		{
			SPSSMLTextServiceBean textServiceBean = (SPSSMLTextServiceBean)textServiceObj;
			
			if ( textServiceBean.getName().equalsIgnoreCase("Extractor") ) {
				
				for ( Object defGroupObj : textServiceBean.getDefGroups() )
				{
					SPSSMLDefGroupBean defGroupBean =  (SPSSMLDefGroupBean)defGroupObj;
					
					if ( defGroupBean.getRole().equalsIgnoreCase("TLA") ){
						
						for ( Object defGroup2Obj : defGroupBean.getDefGroups())
						{	
							SPSSMLDefGroupBean defGroup2Bean = (SPSSMLDefGroupBean)defGroup2Obj;
							
							if ( defGroup2Bean.getRole().equalsIgnoreCase("MACRO") ) {
								for ( Object defsObj : defGroup2Bean.getDefs() )
								{
									SPSSMLDefBean defBean = (SPSSMLDefBean) defsObj;
									
									TlaMacro tlaMacro = new TlaMacro ();
									tlaMacro.setName(defBean.getName());
									
									for ( Object valsObj : defBean.getVals() )
									{
										SPSSMLValBean valBean = (SPSSMLValBean) valsObj;
										tlaMacro.setValue (valBean.getV());
										macros.add(tlaMacro);
									}
								}
							}
						}
					}
				}
				
			}
		}
		return macros;
	}
	
	private void generateAql(BufferedWriter aql, String lang, ArrayList<TlaMacro> macros, Set<String> availableTypes, SPSSMLRawBean bean) throws IOException {
		
		aql.write("-- ----------------------------------------------");
		aql.newLine();
		aql.write("-- auto generated by TlaMacroManager::generateAql");
		aql.newLine();
		aql.write("-- ----------------------------------------------");
		aql.newLine();
		aql.newLine();
		aql.write("module tla_pattern_base_"+lang+";");
		aql.newLine();
		aql.newLine();
			
		// A macro referenced in a TLA pattern but not defined gets a macro whose value is its name
		// prefixed with fake_. Adding the name to knownMacros gives each missing name one warning
		// and one view.
		ArrayList<TlaMacro> unknownMacros = new ArrayList<TlaMacro>();
		Set<String> knownMacros = new HashSet<String>();
		for ( TlaMacro macro : macros )
			knownMacros.add(macro.getName());
			 
		ArrayList<TlaPattern> ltlaPatterns = TlaPatternManager.getAllPatternsFromSPSSML (bean, lang, availableTypes);
		
		for ( TlaPattern tlaPattern : ltlaPatterns ) {
			
			ArrayList<TlaGroup> lTlaGroups = tlaPattern.getTlaGroups();
			for ( TlaGroup tlaGroup : lTlaGroups ) {
				
				ArrayList<TlaSubExpr> lSubExprs = tlaGroup.getTlaSubExprs();
				for ( TlaSubExpr subExpr : lSubExprs ) {
					
					if ( subExpr.isMacroRef() ) {
						
						String macro = subExpr.getValue().substring(1);
						if ( !knownMacros.contains(macro) ) {
							
							log.warn ("Macro '"+macro+"' not declared but used in TLA pattern "+tlaPattern.getName());
							
							TlaMacro fakeMacro = new TlaMacro();
							fakeMacro.setName(macro);
							fakeMacro.setValue("fake_"+macro);
							unknownMacros.add(fakeMacro);
							knownMacros.add(macro);
						}
					}
				}
			}
		}
		
		// These views are written before the ordered macros, so views that reference them come
		// later in the file.
		for ( TlaMacro macro : unknownMacros )
		{
			macro.generateAql(aql, lang, availableTypes);
			aql.newLine();
			aql.newLine();
		}
		
		for ( TlaMacro macro : macros )
		{
			macro.generateAql(aql, lang, availableTypes);
			aql.newLine();
			aql.newLine();
		}
	}
	
	
	/**
	 * Regeneration is needed when the delta holds macros for this language or declares any type at
	 * all.
	 */
	public boolean isGenerateAqlRequired (SPSSMLRawBean deltaBean, String lang) {
	
		ArrayList<TlaMacro> lmacros = getMacrosFromSPSSML(deltaBean, lang);
		if ( !lmacros.isEmpty() )
			return true;
		
		Set<String> availableTypes = UserTermsManager.getTypesFromSPSSML(deltaBean);
		if ( !availableTypes.isEmpty() )
			return true;
			
		return false;
	}
}
