package com.ibm.spss.textanalytics.grouping;

import java.io.InputStream;

/**
 * Supplies the environment of the grouping: the global word list, a CSV stream of lines
 * "word,nbOcc,isTerm" (isTerm being 1 for a term, 0 for a sub-component).
 */
public interface GrouperEnvirProvider {

	/**
	 * @return the global word list, or null if there is none
	 */
	InputStream getGlobalWordList() throws GrouperException;
}
