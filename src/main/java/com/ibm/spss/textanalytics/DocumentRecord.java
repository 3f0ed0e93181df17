/*
 * Mutable holder for one document's rank, text, external id and empty flag, plus the sets of types
 * and terms found in it. Both sets start null, so setTypes or setTerms must be called before
 * addType or addTerm, which otherwise throw NullPointerException. The add methods return false for
 * a duplicate, as Set.add does.
 */
package com.ibm.spss.textanalytics;

import java.util.Set;

public class DocumentRecord {
    
    private String docExternalId;
    private int docRank;
    private String docText;
    /**
     * The only constructor always overwrites this initial true.
     */
    private boolean isEmpty = true;
    /**
     * Sets are kept by reference, so the caller and this record share one set.
     */
    private Set<String> types, terms;
    
    public DocumentRecord(int docRank,String docText, String docExternalId, boolean isEmpty) {
        super();
        this.docExternalId = docExternalId;
        this.docRank = docRank;
        this.docText = docText;
        this.isEmpty = isEmpty;
    }
    public Set<String> getTypes() {
        return types;
    }
    public void setTypes(Set<String> types) {
        this.types = types;
    }
    
    public boolean addType(String type) {
        return types.add(type);
    }
    
    public Set<String> getTerms() {
        return terms;
    }
    public void setTerms(Set<String> terms) {
        this.terms = terms;
    }
    
    public boolean addTerm(String term) {
        return terms.add(term);
    }
    
    public String getDocExternalId() {
        return docExternalId;
    }
    public void setDocExternalId(String docExternalId) {
        this.docExternalId = docExternalId;
    }
    public int getDocRank() {
        return docRank;
    }
    public void setDocRank(int docRank) {
        this.docRank = docRank;
    }
    public String getDocText() {
        return docText;
    }
    public void setDocText(String docText) {
        this.docText = docText;
    }
    public boolean isEmpty() {
        return isEmpty;
    }
    public void setEmpty(boolean isEmpty) {
        this.isEmpty = isEmpty;
    }
}
