package com.ibm.spss.textanalytics.catbuilder;

/**
 * A TxmTree is a non-cyclic graph.
 *
 */
public interface TxmTree {

}
