package com.ibm.avatar.api;

import com.ibm.avatar.algebra.util.tokenize.TokenizerConfig;

/**
 * Stand-in (replacement written for this project, see OperatorGraph): what CompileAQL.compile
 * needs. Input modules are file URIs of module source folders; the output URI is the folder that
 * receives the compiled modules.
 */
public class CompileAQLParams
{
	String [] inputModules;
	String modulePath;
	String outputURI;
	TokenizerConfig tokenizerConfig;

	public void setInputModules (String [] inputModules)
	{
		this.inputModules = inputModules;
	}

	public void setModulePath (String modulePath)
	{
		this.modulePath = modulePath;
	}

	public void setOutputURI (String outputURI)
	{
		this.outputURI = outputURI;
	}

	public void setTokenizerConfig (TokenizerConfig tokenizerConfig)
	{
		this.tokenizerConfig = tokenizerConfig;
	}
}
