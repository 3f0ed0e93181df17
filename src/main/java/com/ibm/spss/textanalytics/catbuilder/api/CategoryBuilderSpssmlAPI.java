/*
 * Declares a single build call that reads the parameters from one stream and writes the result to
 * another, reporting failures as CategoryBuilderException.
 */
package com.ibm.spss.textanalytics.catbuilder.api;

import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderException;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Category building with SPSSML: reads the build parameters as SPSSML and writes the built
 * text model (types, terms and categories) as SPSSML.
 */
public interface CategoryBuilderSpssmlAPI {

	void build(InputStream spssmlParams, OutputStream outputSpssml) throws CategoryBuilderException;
}
