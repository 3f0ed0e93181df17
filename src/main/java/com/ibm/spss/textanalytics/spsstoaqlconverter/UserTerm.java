/*
 * Records one user dictionary term: its surface form, its type name and priority, its
 * part-of-speech string, its anchor and whether it inflects. Both constructors fill the fields
 * through init. The constructor without a priority sets 999. A leading or trailing "*" in the form
 * marks a wildcard. getForm strips it, while getFormWithWildcard and hasWildCard read the raw
 * form.
 */
package com.ibm.spss.textanalytics.spsstoaqlconverter;

public class UserTerm {

	private String form;
	private String typeName;
	private int typePriority;
	private String poses;
	private boolean inflected;
	private String keyWordAnchor;

	UserTerm( String form, String typeName, int typePriority, String poses, String sanchor, boolean inflected){
		init(form, typeName, poses, sanchor, inflected );
		setTypePriority( typePriority);
	}

	UserTerm( String form, String typeName, String poses, String sanchor, boolean inflected){
		init(form, typeName, poses, sanchor, inflected );
		// Callers that give no priority get the fixed value 999.
		setTypePriority( 999);
	}

	private void init( String form, String typeName, String poses, String sanchor, boolean inflected){
		setForm(form);
		setTypeName(typeName);
		setPoses(poses);
		setKeyWordAnchor(sanchor);
		setInflected( inflected);
	}

	public String getForm() {
		// Only leading and trailing runs of '*' are removed, so "**run*" becomes "run" and "a*b"
		// stays unchanged.
		return form.replaceAll("^\\*+", "").replaceAll("\\*+$", "");
	}

	public String getFormWithWildcard() {
		return form;
	}

	public void setForm(String form) {
		this.form = form;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public int getTypePriority() {
		return typePriority;
	}

	public void setTypePriority(int typePriority) {
		this.typePriority = typePriority;
	}

	public String getPoses() {
		return poses;
	}

	public void setPoses(String poses) {
		this.poses = poses;
	}

	public boolean isEntire() {
		// A term with no anchor counts as entire. Otherwise only anchors that begin with "ENT"
		// count as entire.
		if( keyWordAnchor == null )
			return true;
		return keyWordAnchor.startsWith("ENT");
		
	}

	public String getKeyWordAnchor() {
		return keyWordAnchor;
	}

	public void setKeyWordAnchor(String keyWordAnchor) {
		this.keyWordAnchor = keyWordAnchor;
	}

	public boolean isInflected() {
		return inflected;
	}

	public void setInflected(boolean inflected) {
		this.inflected = inflected;
	}

	public boolean hasWildCard() {
		// Checks the same edge asterisks that getForm strips. A null form throws here.
		return form.startsWith("*") || form.endsWith("*");
	}
}
