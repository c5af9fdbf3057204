/*
 * Holds one transformation: its input and output columns and its rule and lookup strings, all
 * starting empty. Callers fill both column lists directly. MMDBColumn.getTransformation searches
 * them with contains. MMDBColumn does not override equals, so that search matches by identity.
 */
package com.ads.mm.etl.xml.mapping;

import java.util.ArrayList;

/**
 * One transformation from input columns to output columns, with its business rule and, for a
 * lookup, the lookup-on column, the lookup column and the lookup condition.
 */
public class MMMappingTransformation {

	private ArrayList<MMDBColumn> inputColumns = new ArrayList<MMDBColumn>();
	private ArrayList<MMDBColumn> outputColumns = new ArrayList<MMDBColumn>();
	private String bussinessRule = "";
	private String lookupOn = "";
	private String lookupColumn = "";
	private String transLookupCondition = "";
	/**
	 * Kept apart from MMDBTable's flag of the same name; the fixture's lookup sets both.
	 */
	private boolean lookupUsed = false;

	public ArrayList<MMDBColumn> getInputColumns() {
		return inputColumns;
	}

	public ArrayList<MMDBColumn> getOutputColumns() {
		return outputColumns;
	}

	public String getBussinessRule() {
		return bussinessRule;
	}

	public void setBussinessRule(String bussinessRule) {
		this.bussinessRule = bussinessRule;
	}

	public String getLookupOn() {
		return lookupOn;
	}

	public void setLookupOn(String lookupOn) {
		this.lookupOn = lookupOn;
	}

	public String getLookupColumn() {
		return lookupColumn;
	}

	public void setLookupColumn(String lookupColumn) {
		this.lookupColumn = lookupColumn;
	}

	public String getTransLookupCondition() {
		return transLookupCondition;
	}

	public void setTransLookupCondition(String transLookupCondition) {
		this.transLookupCondition = transLookupCondition;
	}

	public boolean isLookupUsed() {
		return lookupUsed;
	}

	public void setLookupUsed(boolean lookupUsed) {
		this.lookupUsed = lookupUsed;
	}
}
