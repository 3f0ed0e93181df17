package com.ibm.avatar.api;

import com.ibm.avatar.algebra.datamodel.Tuple;
import com.ibm.avatar.algebra.datamodel.TupleList;
import com.ibm.avatar.algebra.datamodel.TupleSchema;
import com.ibm.avatar.algebra.util.tokenize.TokenizerConfig;
import com.ibm.avatar.api.exceptions.TextAnalyticsException;

import java.util.Map;

/**
 * STAND-IN for the AQL extraction engine (the com.ibm.avatar API), written for this project
 * because the engine cannot be had. It is not an AQL engine: it offers only the members this
 * project calls and evaluates only the statement shapes the project's own converters and AQL
 * templates write.
 * <ul>
 * <li>CompileAQL.compile checks each input module folder (a missing or empty one is an error that
 * names it), that each .aql file declares the folder's module and that each dictionary file it
 * names exists, and writes &lt;bin&gt;/&lt;module&gt;.tam holding the module's .aql text and the
 * entries of its file dictionaries. Nothing is compiled or type-checked.</li>
 * <li>createOG loads the named modules and, from the module path, the modules they import, with
 * their tables and dictionaries: inline, from file, and external ones handed in through
 * ExternalTypeInfo.addDictionary ("module.dictionary").</li>
 * <li>execute reads the text of the document (schema (label, text)) and returns, under
 * "module.View", every exported or output view of every loaded module, its rows in ascending begin
 * offset:
 * <ul>
 * <li>lw_tokens.Tokens (field tok): runs of letters and digits and each other non-blank
 * character;</li>
 * <li>sentence_&lt;lang&gt;.Sentences_&lt;lang&gt; (field sentence): the text cut after . ! ?
 * followed by a blank, and at line breaks;</li>
 * <li>every other view from its AQL text, as far as AqlQuery evaluates it: selects, unions,
 * tables, dictionary extraction (whole tokens, case-insensitive, every match, then the
 * consolidation the view asks for) and the functions the converters use. So concepts.Final_Concepts
 * gives each occurrence of a dictionary entry with its type (a literal type name, as
 * LeadFollowTermsManager writes, or the type of the concepts template's TypeUser/TypeBase tables)
 * and scoring.MatchingTargets gives the Id, Name and occ of each category whose descriptors the
 * document holds (SPSSScoringToAQLConverter's views).</li>
 * </ul>
 * </li>
 * </ul>
 * Left out: the real tokenizer and language models (every language code is handled alike, "auto"
 * identifies nothing), abbreviations, regular expression, pattern, split and part-of-speech
 * extraction: the TLA pattern views (tla.Final_Tlas), part-of-speech views and non-linguistic
 * entity views (nonlings.Nonling) come back empty, and so does a view that uses "group by" or
 * another statement the stand-in does not read.
 */
public abstract class OperatorGraph
{
	/**
	 * @param modulePath file URIs (or paths) of folders holding .tam files, separated by ';'
	 */
	public static OperatorGraph createOG (String [] moduleNames, String modulePath, ExternalTypeInfo externalTypeInfo,
			TokenizerConfig tokenizerConfig) throws TextAnalyticsException
	{
		// The tokenizerConfig argument is ignored in this stub, unlike the SystemT engine, which
		// builds its tokenizer from that configuration; here every module is run with the stub's
		// own letter-and-digit-run tokens whatever configuration is passed.
		return new LoadedModules (moduleNames, modulePath, externalTypeInfo);
	}

	public abstract TupleSchema getDocumentSchema () throws TextAnalyticsException;

	/**
	 * @param outputViews "module.View" names to return, or null for all
	 * @param externalViews not used by the stand-in (no module declares external views)
	 */
	public abstract Map<String, TupleList> execute (Tuple document, String [] outputViews,
			Map<String, TupleList> externalViews) throws TextAnalyticsException;
}
