package com.ibm.spss.textanalytics.catbuilder;

import com.qualara.tex.catbuilder.old.TxmTermConceptGraph;

/**
 * A TxmOntology is an extended {@link TxmTermConceptGraph}.
 *
 */
public class TxmOntology extends TxmTermConceptGraph
{

}
