/*
 * Holds a table's name, schema, parent environment and columns, plus three flags that all start
 * false. The flags are only stored here. The tests set unionAllRequired on a source and
 * multiCastRequired on a target. The fixture's lookup sets lookupUsed on the table of the lookup's
 * input column.
 */
package com.ads.mm.etl.xml.mapping;

/**
 * A database table: its name, schema, parent environment, columns, and the flags that choose the
 * scenario (union all for several sources, multicast for several targets, lookup).
 */
public class MMDBTable {

	private MMMappingUtil mappingUtil;
	private String tableName = "";
	private String schemaName = "";
	private MMDBEnvironment parentEnvironment = null;
	private boolean unionAllRequired = false;
	private boolean multiCastRequired = false;
	private boolean lookupUsed = false;
	/**
	 * Starts empty. MMDBColumnMap keys each column by its name when it is added, so setting a
	 * column's name afterwards leaves the old key.
	 */
	private MMDBColumnMap columnMap = new MMDBColumnMap();

	public MMDBTable(MMMappingUtil mappingUtil, String tableName) {
		this.mappingUtil = mappingUtil;
		this.tableName = tableName;
	}

	public String getTableName() {
		return tableName;
	}

	/**
	 * Renaming the table does not change the key it was stored under in its environment's table
	 * map.
	 */
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getSchemaName() {
		return schemaName;
	}

	public void setSchemaName(String schemaName) {
		this.schemaName = schemaName;
	}

	public MMDBEnvironment getParentEnvironment() {
		return parentEnvironment;
	}

	public void setParentEnvironment(MMDBEnvironment parentEnvironment) {
		this.parentEnvironment = parentEnvironment;
	}

	public boolean isUnionAllRequired() {
		return unionAllRequired;
	}

	public void setUnionAllRequired(boolean unionAllRequired) {
		this.unionAllRequired = unionAllRequired;
	}

	public boolean isMultiCastRequired() {
		return multiCastRequired;
	}

	public void setMultiCastRequired(boolean multiCastRequired) {
		this.multiCastRequired = multiCastRequired;
	}

	public boolean isLookupUsed() {
		return lookupUsed;
	}

	public void setLookupUsed(boolean lookupUsed) {
		this.lookupUsed = lookupUsed;
	}

	public MMDBColumnMap getColumnMap() {
		return columnMap;
	}
}
