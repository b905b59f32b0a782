package com.zalnoren.mbs.services.remote.dmt;

/**
 * Facilitates easy transport of meta-information for MetaNodes.
 */

public class MetaNode {
	/**
	 * Five flags in the order Add, Delete, Replace, Exec, Get, as listed on getValidOperations.
	 */
	private boolean[] validOperations; 
	private int scope;
	private boolean isZeroOccurenceAllowed;
	/**
	 * maxOccurence, max and min are boxed, so they stay null when never set, while scope and
	 * format default to 0.
	 */
	private Integer maxOccurence;										
	private int format;				
	private Double max;				
	private Double min;		
	private String description;

	/**
	 * Returns array of size 5 with boolean element representing every standard permission.
	 * If a permission is allowed the value in the corresponding array element is <code>true</code> otherwise it is <code>false</code>.
	 * The position in the array depends on the type of specific permission.
	 *  Position 0 is for Add permission.
	 *  Position 1 is for Delete permission.
	 * 	Position 2 is for Replace permission.
	 * 	Position 3 is for Exec permission.
	 * 	Position 4 is for Get permission.
	 */
	
	public boolean[] getValidOperations() {
		return validOperations;
	}

	/**
	 * The array is kept by reference, so later changes the caller makes to it show through
	 * getValidOperations.
	 */
	public void setValidOperations(boolean[] validOperations) {
		this.validOperations = validOperations;
	}

	public int getScope() {
		return scope;
	}

	public void setScope(int scope) {
		this.scope = scope;
	}

	public boolean isZeroOccurenceAllowed() {
		return isZeroOccurenceAllowed;
	}

	public void setZeroOccurenceAllowed(boolean isZeroOccurenceAllowed) {
		this.isZeroOccurenceAllowed = isZeroOccurenceAllowed;
	}

	public Integer getMaxOccurence() {
		return maxOccurence;
	}

	public void setMaxOccurence(Integer maxOccurence) {
		this.maxOccurence = maxOccurence;
	}

	public int getFormat() {
		return format;
	}

	public void setFormat(int format) {
		this.format = format;
	}

	public Double getMax() {
		return max;
	}

	public void setMax(Double max) {
		this.max = max;
	}

	public Double getMin() {
		return min;
	}

	public void setMin(Double min) {
		this.min = min;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
