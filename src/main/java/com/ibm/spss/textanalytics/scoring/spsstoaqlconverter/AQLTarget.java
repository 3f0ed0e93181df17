/*
 * Gives each scoring target a view name, read through getViewName, plus a static counter shared by
 * every subclass for numbering those names.
 */
package com.ibm.spss.textanalytics.scoring.spsstoaqlconverter;

/**
 * Base of the scoring targets (categories and target descriptors): each one is written as an AQL
 * view of its own.
 */
public abstract class AQLTarget {

    public String getViewName() {
        return viewName;
    }

    /**
     * Counter shared by all targets, appended to view names to keep them distinct.
     */
    protected static int targetId = 1;
    /**
     * Null until a subclass assigns it.
     */
    protected String viewName;

}
