package com.ads.mm.etl.xml.mapping;

/**
 * A table column with its database properties. It finds its transformation in a mapping through
 * the MMMappingUtil it was created with.
 */
public class MMDBColumn {

	private MMMappingUtil mappingUtil;
	private String columnName = "";
	private String dataType = "";
	private String length = "";
	private String precision = "";
	private String scale = "";
	private String nullableFlag = "";
	private String defaultValue = "";
	private String columnComments = "";
	private String identityFlag = "";
	private boolean primaryKey = false;
	private MMDBTable parentTable = null;

	public MMDBColumn(MMMappingUtil mappingUtil, String columnName) {
		this.mappingUtil = mappingUtil;
		this.columnName = columnName;
	}

	/**
	 * Returns the first transformation, in order, of the mapping registered under mappingId that
	 * holds this very column object among its input or output columns; null when there is none.
	 * Columns are matched by identity, not by name, since the generators rename columns.
	 */
	public MMMappingTransformation getTransformation(String mappingId) {
		MMMapping mapping = mappingUtil.getMappingMap().get(mappingId);
		if (mapping == null) {
			return null;
		}
		for (MMMappingTransformation transformation : mapping.getTransformations()) {
			if (transformation.getInputColumns().contains(this) || transformation.getOutputColumns().contains(this)) {
				return transformation;
			}
		}
		return null;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getLength() {
		return length;
	}

	public void setLength(String length) {
		this.length = length;
	}

	public String getPrecision() {
		return precision;
	}

	public void setPrecision(String precision) {
		this.precision = precision;
	}

	public String getScale() {
		return scale;
	}

	public void setScale(String scale) {
		this.scale = scale;
	}

	public String getNullableFlag() {
		return nullableFlag;
	}

	public void setNullableFlag(String nullableFlag) {
		this.nullableFlag = nullableFlag;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getColumnComments() {
		return columnComments;
	}

	public void setColumnComments(String columnComments) {
		this.columnComments = columnComments;
	}

	public String getIdentityFlag() {
		return identityFlag;
	}

	public void setIdentityFlag(String identityFlag) {
		this.identityFlag = identityFlag;
	}

	public boolean isPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(boolean primaryKey) {
		this.primaryKey = primaryKey;
	}

	public MMDBTable getParentTable() {
		return parentTable;
	}

	public void setParentTable(MMDBTable parentTable) {
		this.parentTable = parentTable;
	}
}
