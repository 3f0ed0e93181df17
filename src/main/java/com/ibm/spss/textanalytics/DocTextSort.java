package com.ibm.spss.textanalytics;

/**
 * Ordering choices: A to Z or Z to A, by text or by user ID, or none.
 */
public enum DocTextSort {
    AtoZ,
    ZtoA,
    userID_AtoZ,
    userID_ZtoA,
    NONE
}
