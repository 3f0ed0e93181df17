/*
 * Names the kinds of relations between concepts. inverse() maps a relation to its reverse,
 * isVirtual() marks the reverse-side kinds and isBirectional() marks co-occurrence. Every kind for
 * which isVirtual() returns true is the value that inverse() returns for some forward kind. For
 * example, HAS_SPE gives HAS_GEN, which is virtual.
 */
package com.ibm.spss.textanalytics;

/**
 * Definition of link types related to concepts
 *
 */
public enum LinkType {
    DERIVED_FROM,
    DERIVES,
    HAS_BASE,
    HAS_INFL,
    /**
     * Has no case in inverse(), so it is its own inverse, and it is not virtual.
     */
    HAS_NO_RELATION,   
    HAS_HYPONYM,
    HAS_SPE,
    HAS_GEN,
    HAS_SPE_SEM,
    HAS_GEN_SEM,
    HAS_SPE_AND_SEM,
    HAS_GEN_AND_SEM,
    HAS_COOC,
    MISSPELLING_OF,
    HAS_MISSPELLING,
    HAS_GENERALIZE,
    GENERALIZED_FROM,
    HAS_ANTI,
    ANTI_OF,
    HAS_SIMILAR,
    SIMILAR_TO,
    HAS_EQU,
    EQU_OF,
    HAS_LEAD,
    HAS_FOLLOW,
    HAS_LEAD_ND,
    HAS_FOLLOW_ND,
    HAS_RANK,
    HAS_RANKED_TERM,
    HAS_TOP,
    IS_TOP_OF,
    HAS_PREF_TOP,
    IS_PREF_TOP_OF,
    HAS_CAT,
    IS_CAT_OF,
    HAS_COMPONENTS,
    HAS_COMPOUND,
    HAS_COMPONENTS_SPLIT,
    HAS_COMPOUND_SPLIT,
    HAS_COMPONENTS_JOIN,
    HAS_COMPOUND_JOIN,
    HAS_KEY,
    IS_KEY_OF,
    /**
     * Has no case in any method, so inverse() returns it unchanged and both flags are false.
     */
    Unknown;
    
    /**
     * Only the first seven pairs map both ways, such as HAS_GEN and HAS_SPE. From HAS_SIMILAR
     * onward only the forward kind has a case. Any kind without a case, such as HAS_HYPONYM,
     * HAS_COOC or Unknown, returns itself.
     */
    public LinkType inverse() {
        switch (this) {
            case DERIVED_FROM:      return DERIVES;
            case DERIVES:           return DERIVED_FROM;
            case HAS_BASE:          return HAS_INFL;
            case HAS_INFL:          return HAS_BASE;
            case HAS_GEN:           return HAS_SPE;
            case HAS_GEN_SEM:       return HAS_SPE_SEM;
            case HAS_SPE:           return HAS_GEN;
            case HAS_SPE_SEM:       return HAS_GEN_SEM;
            case HAS_SPE_AND_SEM:   return HAS_GEN_AND_SEM;
            case HAS_GEN_AND_SEM:   return HAS_SPE_AND_SEM;
            case HAS_MISSPELLING:   return MISSPELLING_OF;
            case MISSPELLING_OF :   return HAS_MISSPELLING;
            case HAS_EQU:           return EQU_OF;
            case EQU_OF:            return HAS_EQU;
            case HAS_SIMILAR:       return SIMILAR_TO;

            case HAS_ANTI:          return ANTI_OF;
            case HAS_GENERALIZE:    return GENERALIZED_FROM;
            case HAS_LEAD:          return HAS_FOLLOW;
            case HAS_LEAD_ND:       return HAS_FOLLOW_ND;
            case HAS_RANK:          return HAS_RANKED_TERM;
            case HAS_TOP:           return IS_TOP_OF;
            case HAS_PREF_TOP:      return IS_PREF_TOP_OF;
            case HAS_CAT:           return IS_CAT_OF;
            case HAS_COMPONENTS:    return HAS_COMPOUND;
            case HAS_COMPONENTS_SPLIT:
                return HAS_COMPOUND_SPLIT;
            case HAS_COMPONENTS_JOIN:
                return HAS_COMPOUND_JOIN;
            case HAS_KEY:           return IS_KEY_OF;
            default:                return this;
        }
    }
    
    /**
     * True for exactly the reverse side of each pair that inverse() maps; forward kinds and
     * self-inverse kinds return false.
     */
    public boolean isVirtual() {
        switch (this) {
            case DERIVES:
            case HAS_INFL:
            case HAS_GEN:
            case HAS_GEN_SEM:
            case HAS_GEN_AND_SEM:
            case HAS_MISSPELLING:
            case EQU_OF:
            case SIMILAR_TO:
            case GENERALIZED_FROM:
            case ANTI_OF:
            case HAS_FOLLOW:
            case HAS_FOLLOW_ND:
            case HAS_RANKED_TERM:
            case IS_TOP_OF:
            case IS_PREF_TOP_OF:
            case IS_CAT_OF:
            case HAS_COMPOUND:
            case HAS_COMPOUND_SPLIT:
            case HAS_COMPOUND_JOIN:
            case IS_KEY_OF:
                return true;
            default:        return false; 
        }
    }
    
    /**
     * HAS_COOC is also its own inverse through the default branch, and it is not virtual.
     */
    public boolean isBirectional() {
        return (this == HAS_COOC);
    }
    
}
