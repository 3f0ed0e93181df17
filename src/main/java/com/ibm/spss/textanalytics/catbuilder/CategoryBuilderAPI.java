package com.ibm.spss.textanalytics.catbuilder;

import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderSpssmlAPI;

/**
 * The stream API of the graph-based category builder: SPSSML parameters in, SPSSML out.
 * It is the same as {@link CategoryBuilderSpssmlAPI}.
 */
public interface CategoryBuilderAPI extends CategoryBuilderSpssmlAPI {
}
