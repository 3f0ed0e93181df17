/*
 * Holds one ranked document hit: an internal id, a user-facing id, a rank and a besthl string. It
 * converts to and from a JSON object whose keys match the field names, and it orders hits by rank
 * with the highest first.
 */
package com.ibm.spss.textanalytics;

import com.ibm.json.java.JSONObject;

import java.io.IOException;

public class DocInfo implements JSONable, Comparable<DocInfo>  {
    
    static public enum DocSearchKind {
        TERM,
        TYPE,
        TERMPATTERN,
        TYPEPATTERN
    }

    protected int rank;
    protected String docid;
    protected String userDocid;
    protected String besthl;
    
    public DocInfo() {
    }

    public DocInfo(int rank, String docid, String userDocid, String besthl) {
        this.rank = rank;
        this.docid = docid;
        this.userDocid = userDocid;
        this.besthl = besthl;
    }

    /**
     * Keys that are absent leave their defaults (rank 0, strings null). The constructor expects
     * rank as a Long and the other values as Strings; any other type throws ClassCastException.
     */
    public DocInfo(JSONObject obj) {
        Object trank = obj.get("rank");
        if (trank != null) 
            rank = ((Long) trank).intValue();
        Object tdocid = obj.get("docid");
        if (tdocid != null) 
            docid = (String) tdocid;
        Object tuserDocid = obj.get("userDocid");
        if (tuserDocid != null) 
            userDocid = (String) tuserDocid;
        Object tbesthl = obj.get("besthl");
        if (tbesthl != null) 
            besthl = (String) tbesthl;
    }

    public int getRank() {
        return rank;
    }
    public void setRank(int rank) {
        this.rank = rank;
    }
    public String getDocid() {
        return docid;
    }
    public void setDocid(String docid) {
        this.docid = docid;
    }
    public String getUserDocid() {
        return userDocid;
    }
    public void setUserDocid(String userDocid) {
        this.userDocid = userDocid;
    }
    public String getBesthl() {
        return besthl;
    }
    public void setBesthl(String besthl) {
        this.besthl = besthl;
    }
    
    @Override
    public int compareTo(DocInfo o) {
        // Descending by rank: if this.rank is 5 and o.rank is 2, the result is -3, so this hit
        // sorts first.
        return (o.rank - this.rank);
    }

    @Override
    public JSONable fromJSON(Object json) {
        // Ignores this instance's state and builds a new object from the JSON, so a blank instance
        // made with the no-arg constructor can act as a factory, as PagedResult uses it.
        return new DocInfo((JSONObject)json);
    }

    @Override
    public String toJSON() {
        // Serializes compactly; on IOException it prints the stack trace and returns null.
        boolean formatted = false;
        try {
            JSONObject obj = (JSONObject) toJSONObject();
            return obj.serialize(formatted);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Object toJSONObject() {
        JSONObject json = new JSONObject();
        // Every key is written, including those whose value is null.
        json.put("rank", rank);
        json.put("docid", docid);
        json.put("userDocid", userDocid);
        json.put("besthl", besthl);
        return json;
    }

    @Override
    public String toString() {
        return "DocInfo [rank=" + rank + ", docid=" + docid
                + ", userDocid=" + userDocid 
                + ", besthl=" + besthl + "]";
    }

}
