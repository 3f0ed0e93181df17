package com.ibm.spss.textanalytics.catbuilder;

/**
 * A TxmTreeLeaf object represents a linguistic term.
 *
 */
public interface TxmTreeLeaf {

}
