/*
 * A graph whose nodes are TxmSkosTerm instances, adding no members.
 */
package com.qualara.tex.catbuilder.old;

public class TxmSkosTerms extends TxmGraph<TxmSkosTerm> {
}
