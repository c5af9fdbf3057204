/*
 * Turns one MMMapping into job script text: one input component per source table, one output
 * component per target table, a single tMap named tMap_1, and the FLOW connections between them.
 * The _LKP entry points also add input components and connections for lookup tables. The entry
 * points run the builders in a fixed order. addComponentToJobScript gives each input component a
 * row number in the static row_idMap, keyed by upper-cased table name, "_" and environment name,
 * and the tMap, connection and expression builders later read those numbers back as "row<N>".
 * Column and component types come from the static maps in TalendUtilCat, keyed by DBMS type and
 * data type. All of this static state is shared, so each entry point resets it at the end and
 * calls must not overlap.
 */
package com.ads.etl.talend.latest;

import com.ads.mm.etl.xml.mapping.MMDBColumn;
import com.ads.mm.etl.xml.mapping.MMDBEnvironment;
import com.ads.mm.etl.xml.mapping.MMDBSystem;
import com.ads.mm.etl.xml.mapping.MMDBTable;
import com.ads.mm.etl.xml.mapping.MMMapping;
import com.ads.mm.etl.xml.mapping.MMMappingTransformation;
import com.ads.mm.etl.xml.mapping.MMMappingTransformationMap;
import com.ads.mm.etl.xml.mapping.MMMappingUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class SSMT {

	/**
	 * Drawing position of input components. x stays 352 and y grows by 100 before each use, so the
	 * first input component sits at 352,128 and the second at 352,228.
	 * destroyStaticVariableInstance puts y back to 28.
	 */
	private static int src_pos_x = 352;
	private static int src_pos_y = 28;

	private static int tgt_pos_x = 352;
	private static int tgt_pos_y = 28;

	private static int tmap_pos_x = 352;
	private static int tmap_pos_y = 28;

	/**
	 * Next row number to hand out. It starts at 1 and goes up once per input component, so source
	 * tables get row1, row2 and so on in iteration order, and lookup tables come after them.
	 */
	private static int row_id = 1;
	/**
	 * Maps "<TABLE NAME UPPER-CASED>_<environment name>" to the row number of that table's input
	 * component, e.g. table Cust in environment DEV gives key "CUST_DEV". A second table with the
	 * same key overwrites the first entry. Reading a key that was never put here unboxes null and
	 * throws NullPointerException.
	 */
	private static HashMap<String, Integer> row_idMap = new HashMap<String, Integer>();

	/**
	 * Builds the script for a mapping without lookups. The source components must come first
	 * because they fill row_idMap, which the tMap and the source connections read. The reset must
	 * come after every builder so the next mapping starts again at row1 and y 28.
	 */
	public static String ssmt(MMMapping mapping) {
		StringBuilder ssmt = new StringBuilder();
		ssmt.append(addSourceComponent(mapping));
		ssmt.append(getTargetComponent(mapping));
		ssmt.append(ssmt_addtMap(mapping));

		ssmt.append(getConnectionBetweenSourceAndTmap(mapping));
		ssmt.append(ssmt_getConnectionBetweenTmapAndTarget(mapping));
		destroyStaticVariableInstance();
		return ssmt.toString();
	}

	/**
	 * Emits the same builder sequence as ssmt. Business rules reach the tMap expressions through
	 * ssmt_getTargetColumns in either case.
	 */
	public static String ssmt_BR(MMMapping mapping) {
		StringBuilder ssmt = new StringBuilder();
		ssmt.append(addSourceComponent(mapping));
		ssmt.append(getTargetComponent(mapping));
		ssmt.append(ssmt_addtMap(mapping));
		ssmt.append(getConnectionBetweenSourceAndTmap(mapping));
		ssmt.append(ssmt_getConnectionBetweenTmapAndTarget(mapping));
		destroyStaticVariableInstance();
		return ssmt.toString();
	}

	/**
	 * lookupToJobScript runs after the source components, so lookup tables get the row numbers
	 * that follow the sources. It must also run before ssmt_addtMap and
	 * addConnectionBetLkpAndTMap, which read the "<LOOKUP>_TEST" keys it registers.
	 */
	public static String ssmt_LKP(MMMapping mapping) {
		StringBuilder ssmt = new StringBuilder();
		ssmt.append(addSourceComponent(mapping));
		ssmt.append(getTargetComponent(mapping));
		ssmt.append(lookupToJobScript(mapping));
		ssmt.append(ssmt_addtMap(mapping));
		ssmt.append(addConnectionBetLkpAndTMap(mapping));
		ssmt.append(getConnectionBetweenSourceAndTmap(mapping));
		ssmt.append(ssmt_getConnectionBetweenTmapAndTarget(mapping));
		destroyStaticVariableInstance();
		return ssmt.toString();
	}

	/**
	 * Same builder sequence as ssmt_LKP.
	 */
	public static String ssmt_BR_LKP(MMMapping mapping) {
		StringBuilder ssmt = new StringBuilder();
		ssmt.append(addSourceComponent(mapping));
		ssmt.append(getTargetComponent(mapping));
		ssmt.append(lookupToJobScript(mapping));
		ssmt.append(ssmt_addtMap(mapping));
		ssmt.append(addConnectionBetLkpAndTMap(mapping));
		ssmt.append(getConnectionBetweenSourceAndTmap(mapping));
		ssmt.append(ssmt_getConnectionBetweenTmapAndTarget(mapping));
		destroyStaticVariableInstance();
		return ssmt.toString();
	}

	/**
	 * Puts src_pos_x, src_pos_y and row_id back to their starting values and empties row_idMap and
	 * the three TalendUtilCat maps. Type and component lookups in a later call find entries only
	 * if those maps are filled again.
	 */
	private static void destroyStaticVariableInstance() {
		src_pos_x = 352;
		src_pos_y = 28;
		row_id = 1;
		row_idMap.clear();
		TalendUtilCat.dbToTalendPropMap.clear();
		TalendUtilCat.dbTypeToTalendSourceType.clear();
		TalendUtilCat.componentPropMap.clear();
	}

	/**
	 * Builds the property lines of one addColumn block, without its braces. TYPE comes from
	 * dbToTalendPropMap under "<DBMS type>_<DATA TYPE>", e.g. "SqlServer_VARCHAR", and a missing
	 * entry gives id_String. SOURCETYPE comes from dbTypeToTalendSourceType under the same key,
	 * and a missing entry gives VARCHAR. The last line, SOURCETYPE, has no trailing comma because
	 * the caller closes the block.
	 */
	private static String dbToTalendDataTypeConversionWithProperties(MMDBColumn mmcolumn) {

		StringBuffer sb = new StringBuffer();

		String columnName = mmcolumn.getColumnName();
		// A null data type becomes "", so the lookup keys end in "_" and the fallback types
		// id_String and VARCHAR apply unless the maps hold such a key.
		String dataType = mmcolumn.getDataType() != null ? mmcolumn.getDataType().toUpperCase() : "";
		String nullable = mmcolumn.getNullableFlag();
		// Unset length and precision are written as a single space, while unset comment and
		// default value are written empty after trim.
		String length = " ";
		String precision = " ";
		String talendType = " ";

		boolean primaryKeyFlag = mmcolumn.isPrimaryKey();
		String comment = " ";
		String defaultValue = " ";

		if (mmcolumn.getColumnComments() != null) {
			comment = mmcolumn.getColumnComments();
		}
		if (mmcolumn.getDefaultValue() != null) {
			defaultValue = mmcolumn.getDefaultValue();

		}

		if (mmcolumn.getLength() != null) {
			length = mmcolumn.getLength();
		}
		if (mmcolumn.getPrecision() != null) {
			precision = mmcolumn.getPrecision();
		}

		// SqlServer is used only when the table has no environment. An environment whose DBMS type
		// is null yields keys starting with "null_", by string concatenation.
		String dbmsType = "SqlServer";
		if (mmcolumn.getParentTable().getParentEnvironment() != null) {
			dbmsType = mmcolumn.getParentTable().getParentEnvironment().getDBMSType();
		}

		sb.append("NAME: \"" + columnName + "\",\n");

		if (dataType != null) {
			talendType = TalendUtilCat.dbToTalendPropMap.get(dbmsType + "_" + dataType);
		} else {
			talendType = TalendUtilCat.dbToTalendPropMap.get(dbmsType + "_" + "DEFAULT");

		}
		if (talendType != null) {
			sb.append("TYPE: \"" + talendType.trim() + "\",  \n");

		} else {
			sb.append("TYPE: \"id_String\",  \n");
		}

		if (primaryKeyFlag) {
			sb.append("KEY: " + primaryKeyFlag + ",  \n");

		} else {
			sb.append("KEY: " + primaryKeyFlag + ",  \n");

		}
		// Only a flag of Y, in any case, makes the column nullable. The flag must not be null
		// here.
		if (nullable.equalsIgnoreCase("Y")) {
			sb.append("NULLABLE: true,\n");

		} else {
			sb.append("NULLABLE: false,\n");

		}
		if (dataType != null) {
			sb.append("DEFAULTVALUE: " + defaultValue.trim() + ",\n");
			sb.append("LENGTH: " + length + ",\n");
			sb.append("COMMENT: \"" + comment.trim() + "\",\n");
			sb.append("ORIGINALDBCOLUMNNAME: \"" + columnName.trim() + "\",\n");

			// for Date Format
			if (dataType.equalsIgnoreCase("Datetimeoffset") || dataType.equalsIgnoreCase("datetime")
					|| dataType.equalsIgnoreCase("datetime2") || dataType.equalsIgnoreCase("smalldatetime")
					|| dataType.equalsIgnoreCase("date") || dataType.equalsIgnoreCase("time")
					|| dataType.equalsIgnoreCase("timestamp")) {
				// Date and time types get the pattern dd-MM-yyyy inside an extra pair of quotes.
				// Every other type gets an empty pattern.
				sb.append("PATTERN: \"\"dd-MM-yyyy\"\",\n");
			} else {
				sb.append("PATTERN: \"\",\n");
			}

			sb.append("PRECISION: " + precision + ",\n");

			String sourceType = " ";
			if (dbmsType != null) {
				sourceType = TalendUtilCat.dbTypeToTalendSourceType.get(dbmsType + "_" + dataType);
			} else {
				sourceType = TalendUtilCat.dbTypeToTalendSourceType.get(dbmsType + "_" + "DEFAULT");
			}
			if (sourceType != null) {
				sb.append("SOURCETYPE: \"" + sourceType.trim() + "\"\n");
			} else {
				sb.append("SOURCETYPE: \"" + "VARCHAR" + "\"\n");
			}
		}
		return sb.toString();
	}

	/**
	 * Returns only the type name for a column. It falls back to SqlServer when the environment or
	 * its DBMS type is null, and to id_String when the map has no entry. The data type must not be
	 * null, since it is upper-cased before the lookup.
	 */
	private static String dbmstoTalendDataType(final MMDBColumn mmdbColumn) {
		String dbmsType = "SqlServer";
		if (mmdbColumn.getParentTable().getParentEnvironment() != null) {
			if (mmdbColumn.getParentTable().getParentEnvironment().getDBMSType() != null)
				dbmsType = mmdbColumn.getParentTable().getParentEnvironment().getDBMSType();
		}

		String srcDataType = TalendUtilCat.dbToTalendPropMap.get(dbmsType + "_" + mmdbColumn.getDataType().toUpperCase());
		if (srcDataType == null) {
			return "id_String";
		} else {
			return srcDataType;
		}
	}

	/**
	 * Emits one output component per target table. Each has its settings, a FLOW schema named
	 * after the lower-cased table, and a REJECT schema that adds errorCode and errorMessage, both
	 * String columns of length 255. The component name is the lower-cased table name, "_" and the
	 * environment name, with whitespace runs as "_". ssmt_getConnectionBetweenTmapAndTarget
	 * targets exactly that name.
	 */
	private static String getTargetComponent(MMMapping mapping) {
		String tgtTable = "";
		String identityFlag = "false";
		StringBuilder sbTgtComp = new StringBuilder();

		// ssmt_getConnectionBetweenTmapAndTarget walks target systems, environments and tables in
		// the same nested order, so components and their connections come out in matching order.
		Object[] systemArr = mapping.getTargetSystems().values().toArray();
		for (int i = 0; systemArr != null & i < systemArr.length; i++) {
			MMDBSystem system = (MMDBSystem) systemArr[i];

			if (system != null) {
				Object[] mmEnvironmentArr = system.getEnvironmentMap().values().toArray();
				for (int j = 0; mmEnvironmentArr != null & j < mmEnvironmentArr.length; j++) {
					MMDBEnvironment mmEnvironment = (MMDBEnvironment) mmEnvironmentArr[j];
					if (mmEnvironment != null) {
						Object[] tablearray = mmEnvironment.getTableMap().values().toArray();
						for (int k = 0; tablearray != null & k < tablearray.length; k++) {
							MMDBTable mmtable = (MMDBTable) tablearray[k];
							tgtTable = mmtable.getTableName();
							String hostName = mmEnvironment.getHostAddress();
							String dbmsType = mmEnvironment.getDBMSType();
							String portNo = mmEnvironment.getHostPort();
							String dbSchema = mmtable.getSchemaName();
							String dbName = mmEnvironment.getDBMSName();
							String user = mmEnvironment.getDbUserName();
							String componentType = "tMSSqlOutput";
							String componentName = tgtTable.toLowerCase() + "_"
									+ mmtable.getParentEnvironment().getEnvironmentName();

							if (mmtable != null) {
								sbTgtComp.append("addComponent {\n");
								sbTgtComp.append("setComponentDefinition {\n");
								// componentPropMap values are comma-separated. The second element
								// names the output component, and the first, used by
								// addComponentToJobScript, names the input component. A value
								// without a comma is used whole.
								if (dbmsType != null && TalendUtilCat.componentPropMap.get(dbmsType) != null) {
									componentType = TalendUtilCat.componentPropMap.get(dbmsType);
									componentType = componentType.split(",").length > 1 ? componentType.split(",")[1]
											: componentType;
								}
								sbTgtComp.append("TYPE: \"" + componentType + "\",\n");
								sbTgtComp.append("NAME: \"" + componentName.replaceAll("\\s+", "_") + "\",\n");
								sbTgtComp.append("POSITION: 736, 128,\n");
								sbTgtComp.append("SIZE: 32, 32,\n");
								sbTgtComp.append("OFFSETLABEL: 0, 0\n");
								sbTgtComp.append("}\n");
								sbTgtComp.append("setSettings {\n");
								sbTgtComp.append("END_OF_FLOW : \"true\",\n");
								sbTgtComp.append("USE_EXISTING_CONNECTION : \"false\",,\n");

								// CSV and DSV targets get file writer settings, and every other
								// type gets database connection settings. The DBMS type must not
								// be null here.
								if (dbmsType.equalsIgnoreCase("CSV") || dbmsType.equalsIgnoreCase("DSV")) {
									sbTgtComp.append("USESTREAM : \"false\",\n");
									sbTgtComp.append("STREAMNAME : \"outputStream\",\n");
									sbTgtComp.append("FILENAME :  \" C:\\MappingManager\\DefaultOutPut.csv\",\n");
									sbTgtComp.append("ROWSEPARATOR : \"\n\",\n");
									sbTgtComp.append("OS_LINE_SEPARATOR_AS_ROW_SEPARATOR : \"true\",\n");
									sbTgtComp.append("CSVROWSEPARATOR : \"\\n\",\n");
									sbTgtComp.append("FIELDSEPARATOR : \";\",\n");
									sbTgtComp.append("APPEND : \"false\",\n");
									sbTgtComp.append("INCLUDEHEADER : \"true\",\n");
									sbTgtComp.append("COMPRESS : \"false\",\n");
									sbTgtComp.append("ADVANCED_SEPARATOR : \"false\",\n");
									sbTgtComp.append("THOUSANDS_SEPARATOR : \",\",\n");
									sbTgtComp.append("DECIMAL_SEPARATOR : \".\",\n");
									sbTgtComp.append("CSV_OPTION : \"false\",\n");
									sbTgtComp.append("ESCAPE_CHAR : \"\"\\\"\",\n");
									sbTgtComp.append("TEXT_ENCLOSURE : \"\\\"\",\n");
									sbTgtComp.append("CREATE : \"true\",\n");
									sbTgtComp.append("SPLIT : \"true\",\n");
									sbTgtComp.append("SPLIT_EVERY : \"1000\",\n");
									sbTgtComp.append("FLUSHONROW : \"false\",\n");
									sbTgtComp.append("FLUSHONROW_NUM : \"1\",\n");
									sbTgtComp.append("ROW_MODE : \"false\",\n");
									sbTgtComp.append("ENCODING : \"\"ISO-8859-15\"\",\n");
									sbTgtComp.append("ENCODING:ENCODING_TYPE : \"ISO-8859-15\",\n");
									sbTgtComp.append("DELETE_EMPTYFILE : \"false\",\n");
									sbTgtComp.append("SCHEMA_OPT_NUM : \"90\",\n");
									sbTgtComp.append("CONNECTION_FORMAT : \"row1\",\n");
								} else {

									sbTgtComp.append("HOST : \"\\\"" + hostName + "\\\"\",  \n");

									sbTgtComp.append("PORT : \"\\\"" + portNo + "\\\"\",  \n");

									// A schema that is null, the text "null" in any case, or empty
									// is written as empty. Any other schema is lower-cased.
									if ((dbSchema != null) && !dbSchema.equalsIgnoreCase("null")
											&& !dbSchema.equalsIgnoreCase("")) {
										dbSchema = dbSchema.toLowerCase();
									} else {
										dbSchema = "";
									}
									sbTgtComp.append("DB_SCHEMA : \"\\\"" + dbSchema + "\\\"\",  \n");

									sbTgtComp.append("DBNAME :\"\\\"" + dbName + "\\\"\",  \n");

									// The TYPE setting is the component type between its first
									// character and its last "O", so the default tMSSqlOutput
									// gives "MSSQL".
									dbmsType = componentType.substring(1, componentType.lastIndexOf("O"));
									sbTgtComp.append("TYPE : \"" + dbmsType.toUpperCase() + "\",\n");

									sbTgtComp.append("USER : \"\\\"" + user + "\\\"\",  \n");
									sbTgtComp.append("PASS : \"7jvkFx/MvFw=Encrypt\",\n");

									sbTgtComp.append("TABLE : \"\\\"" + tgtTable + "\\\"\",  \n");

									sbTgtComp.append("TABLE_ACTION : \"NONE\",\n");

									identityFlag = TalendUtilCat.identityInsert(mmtable, mapping.getMappindId());
									sbTgtComp.append("IDENTITY_INSERT : \"" + identityFlag + "\",\n");
									sbTgtComp.append("DATA_ACTION : \"INSERT\",\n");
									sbTgtComp.append("NOTE :\n");

									sbTgtComp.append(
											"\"NOTE: batch size must be less than or equal to total number of parameter markers divided by number of columns\",\n");
									sbTgtComp.append("SPECIFY_IDENTITY_FIELD : \"false\",\n");

								}
								Object[] colarray = mmtable.getColumnMap().values().toArray();
								// The first column in the table's column map is written as
								// IDENTITY_FIELD. A table with no columns makes this index throw
								// ArrayIndexOutOfBoundsException.
								String idField = ((MMDBColumn)colarray[0]).getColumnName();

								sbTgtComp.append("IDENTITY_FIELD : \"" + idField + "\",\n");
								sbTgtComp.append("START_VALUE : \"1\",\n");

								sbTgtComp.append("STEP : \"1\",\n");

								sbTgtComp.append("DIE_ON_ERROR : \"false\",\n");

								sbTgtComp.append("MAPPING : \"id_MSSQL\",\n");

								sbTgtComp.append("PROPERTIES : \"\\\"\\\"\",\n");

								sbTgtComp.append("ENCODING : \"\\\"ISO-8859-15\\\"\",  \n");

								sbTgtComp.append("ENCODING:ENCODING_TYPE : \"ISO-8859-15\",\n");

								sbTgtComp.append("COMMIT_EVERY : \"10000\",,\n");

								sbTgtComp.append("USE_FIELD_OPTIONS : \"false\",\n");
								sbTgtComp.append("FIELD_OPTIONS {\n");

								colarray = mmtable.getColumnMap().values().toArray();
								for (int colarray_i = 0; tablearray != null & colarray_i < colarray.length; colarray_i++) {
									MMDBColumn mmcolumn = (MMDBColumn) colarray[colarray_i];
									if (mmcolumn != null) {
										String columnName = mmcolumn.getColumnName();
										sbTgtComp.append("SCHEMA_COLUMN : \"" + columnName + "\",\n");
										sbTgtComp.append("UPDATE_KEY : \"false\",\n");
										sbTgtComp.append("DELETE_KEY : \"false\",\n");
										sbTgtComp.append("UPDATABLE : \"true\",\n");
										// Only the last column's INSERTABLE line has no trailing
										// comma, which ends the FIELD_OPTIONS list.
										if ((colarray_i + 1) == colarray.length) {
											sbTgtComp.append("INSERTABLE : \"true\"\n");

										} else {
											sbTgtComp.append("INSERTABLE : \"true\",\n");

										}
									}
								}
								sbTgtComp.append("},\n");
								sbTgtComp.append("IGNORE_DATE_OUTOF_RANGE : \"false\",\n");
								sbTgtComp.append("ENABLE_DEBUG_MODE : \"false\",\n");
								sbTgtComp.append("SUPPORT_NULL_WHERE : \"false\",\n");
								sbTgtComp.append("USE_BATCH_SIZE : \"true\",\n");
								sbTgtComp.append("BATCH_SIZE : \"10000\",\n");
								sbTgtComp.append("CONNECTION_FORMAT : \"row\",\n");
								sbTgtComp.append("INFORMATION : \"false\",,\n");
								sbTgtComp.append("VALIDATION_RULES : \"false\"\n");
								sbTgtComp.append("}\n");

								sbTgtComp.append("addSchema {\n");
								sbTgtComp.append("NAME: \"" + tgtTable.toLowerCase() + "\",\n");

								sbTgtComp.append("TYPE: \"FLOW\"\n");
								sbTgtComp.append(getTargetaddColumns(mmtable));
								sbTgtComp.append("}\n");

								sbTgtComp.append("addSchema {\n");

								sbTgtComp.append("NAME: \"REJECT\",\n");
								sbTgtComp.append("TYPE: \"REJECT\"\n");
								sbTgtComp.append(getTargetaddColumns(mmtable));

								sbTgtComp.append("addColumn {\n");
								sbTgtComp.append("NAME: \"errorCode\",\n");
								sbTgtComp.append("TYPE: \"" + "id_String" + "\",\n");
								sbTgtComp.append("NULLABLE: true,\n");
								sbTgtComp.append("DEFAULTVALUE: \"\",\n");
								sbTgtComp.append("LENGTH: 255,\n");
								sbTgtComp.append("SOURCETYPE: \"VARCHAR\"\n");
								sbTgtComp.append("}\n");

								sbTgtComp.append("addColumn {\n");
								sbTgtComp.append("NAME: \"errorMessage\",\n");
								sbTgtComp.append("TYPE: \"" + "id_String" + "\",\n");
								sbTgtComp.append("NULLABLE: true,\n");
								sbTgtComp.append("DEFAULTVALUE: \"\",\n");
								sbTgtComp.append("LENGTH: 255,\n");
								sbTgtComp.append("SOURCETYPE: \"VARCHAR\"\n");
								sbTgtComp.append("}\n");

								// Closes the REJECT schema, then the addComponent block opened for
								// this table.
								sbTgtComp.append("}\n");
								sbTgtComp.append("}\n");
							}
						}
					}
				}

			}
		}
		return sbTgtComp.toString();
	}

	/**
	 * Writes one addColumn block per column in column map order, unlike getAddColumns, which sorts
	 * by name.
	 */
	private static String getTargetaddColumns(MMDBTable mmdbtable) {
		StringBuilder sbtgtAdCols = new StringBuilder();
		for (MMDBColumn mmdbColumn : mmdbtable.getColumnMap().values()) {
			sbtgtAdCols.append("addColumn {\n");
			sbtgtAdCols.append(dbToTalendDataTypeConversionWithProperties(mmdbColumn));
			sbtgtAdCols.append("}\n");
		}
		return sbtgtAdCols.toString();
	}

	/**
	 * Emits one FLOW connection per target table, from tMap_1 to that table's output component.
	 * NAME, METANAME and UNIQUE_NAME use "SQLServer_output_<table>_<environment>" with the table
	 * name in its own case, matching the output schema names written by ssmt_addtMap and
	 * addMappingBetweenIO. TARGET uses the lower-cased component name from getTargetComponent.
	 */
	private static String ssmt_getConnectionBetweenTmapAndTarget(MMMapping mapping) {
		StringBuilder sb = new StringBuilder();

		String tgtTable = "";
		Object[] systemArr = mapping.getTargetSystems().values().toArray();
		for (int i = 0; systemArr != null & i < systemArr.length; i++) {
			MMDBSystem system = (MMDBSystem) systemArr[i];

			if (system != null) {
				Object[] mmEnvironmentArr = system.getEnvironmentMap().values().toArray();
				for (int j = 0; mmEnvironmentArr != null & j < mmEnvironmentArr.length; j++) {
					MMDBEnvironment mmEnvironment = (MMDBEnvironment) mmEnvironmentArr[j];
					if (mmEnvironment != null) {
						Object[] tablearray = mmEnvironment.getTableMap().values().toArray();
						for (int k = 0; tablearray != null & k < tablearray.length; k++) {

							MMDBTable mmtable = (MMDBTable) tablearray[k];
							tgtTable = mmtable.getTableName();

							sb.append("addConnection {\n");
							sb.append(" TYPE: \"FLOW\",\n");
							String name = tgtTable + "_" + mmtable.getParentEnvironment().getEnvironmentName();
							name = name.replaceAll("\\s+", "_");
							sb.append(" NAME: \"SQLServer_output_" + name + "\",\n");
							sb.append(" METANAME: \"SQLServer_output_" + name + "\",\n");
							sb.append(" SOURCE: \"tMap_1\",\n");

							String target = tgtTable.toLowerCase() + "_"
									+ mmtable.getParentEnvironment().getEnvironmentName();
							sb.append(" TARGET: \"" + target.replaceAll("\\s+", "_") + "\",\n");
							sb.append(" OFFSETLABEL: 0, 0,\n");
							sb.append(" UNIQUE_NAME : \"SQLServer_output_" + name + "\",\n");
							sb.append(" TRACES_CONNECTION_FILTER {\n");
							// Every target connection gets the same trace list, built from all
							// transformations and not only those writing this table.
							sb.append(getTargetTraceColumns(mapping));
							sb.append("},");
							sb.append(" MONITOR_CONNECTION : \"false\",\n");
							sb.append(" USEROWLABEL : \"true\",\n");
							sb.append(" METTERLABEL : \"\\\"MyLabel\\\"\",\n");
							sb.append(" ABSOLUTE : \"Absolute\",\n");
							sb.append(" PARTITIONER : \"false\",\n");
							sb.append(" DEPARTITIONER : \"false\",\n");
							sb.append(" REPARTITIONER : \"false\",\n");
							sb.append(" NONE : \"true\",\n");
							sb.append(" NUM_PARTITIONS : \"5\",\n");
							sb.append(" PART_QUEUE_SIZE : \"1000\",\n");
							sb.append(" HASH_PARTITION : \"false\",\n");
							sb.append(" DEPART_QUEUE_SIZE : \"1000\",\n");
							sb.append(" IS_SORTING : \"true\",\n");
							sb.append(" ACTIVATE : \"true\",\n");
							sb.append(" TRACES_CONNECTION_ENABLE : \"true\",\n");
							sb.append(" RESUMING_CHECKPOINT : \"false\",\n");
							sb.append(" ACTIVEBREAKPOINT : \"false\",\n");
							sb.append(" LOGICAL_OP : \"&&\",\n");
							sb.append(" USE_ADVANCED : \"false\",\n");
							sb.append(
									" ADVANCED_COND : \"// code sample : use input_row to define the condition.\n");
							sb.append(
									"// input_row.columnName1.equals(\\\"foo\\\") ||!(input_row.columnName2.equals(\\\"bar\\\"))\n");
							sb.append("// replace the following expression by your own filter condition \n");
							sb.append("input_row.columnName1.equals(input_row.columnName2)\n");
							sb.append("      \"\n");
							sb.append("}\n");

						}
					}
				}
			}
		}
		return sb.toString();

	}

	/**
	 * Lists the first output column of each transformation as a checked trace column. The final
	 * comma is removed so the list ends on TRACE_COLUMN_CONDITION. When no transformation has an
	 * output column there is no comma, lastIndexOf returns -1, and deleteCharAt throws
	 * StringIndexOutOfBoundsException.
	 */
	private static String getTargetTraceColumns(MMMapping mapping) {
		String tgtColName = "";
		StringBuilder sbTgtTraceCols = new StringBuilder();

		MMMappingTransformationMap transfArr = mapping.getTransformations();

		for (int i = 0; i < transfArr.size(); i++) {
			MMMappingTransformation record = transfArr.get(i);

			if (record != null) {
				ArrayList<MMDBColumn> target = record.getOutputColumns();

				if (target.size() > 0) {
					tgtColName = target.get(0).getColumnName();
					sbTgtTraceCols.append("     TRACE_COLUMN : \"" + tgtColName + "\",\n");
					sbTgtTraceCols.append("     TRACE_COLUMN_CHECKED : \"true\",\n");
					sbTgtTraceCols.append("     TRACE_COLUMN_CONDITION : \"\",\n");
				}
			}
		}
		int index = sbTgtTraceCols.toString().lastIndexOf(',');
		sbTgtTraceCols = sbTgtTraceCols.deleteCharAt(index);
		return sbTgtTraceCols.toString();
	}

	/**
	 * Emits one source-to-tMap connection per source table, in the same order in which
	 * addSourceComponent created the components.
	 */
	private static String getConnectionBetweenSourceAndTmap(MMMapping mapping) {
		StringBuilder sbConBtSrcAndTMap = new StringBuilder();
		Object[] systemArr = mapping.getSourceSystems().values().toArray();
		for (int i = 0; systemArr != null & i < systemArr.length; i++) {
			MMDBSystem system = (MMDBSystem) systemArr[i];

			if (system != null) {
				Object[] mmEnvironmentArr = system.getEnvironmentMap().values().toArray();
				for (int j = 0; mmEnvironmentArr != null & j < mmEnvironmentArr.length; j++) {
					MMDBEnvironment mmEnvironment = (MMDBEnvironment) mmEnvironmentArr[j];
					if (mmEnvironment != null) {
						Object[] tablearray = mmEnvironment.getTableMap().values().toArray();
						for (int k = 0; tablearray != null & k < tablearray.length; k++) {
							MMDBTable mmtable = (MMDBTable) tablearray[k];
							if (mmtable != null) {
								sbConBtSrcAndTMap.append(addConnBetweenSrcAndTMap(mmtable, mapping));
							}

						}
					}

				}
			}
		}
		return sbConBtSrcAndTMap.toString();

	}

	/**
	 * NAME is the row number addComponentToJobScript gave this table, e.g. "row2", and SOURCE is
	 * that component's name. The table must therefore have been added by addSourceComponent first.
	 */
	private static String addConnBetweenSrcAndTMap(MMDBTable mmdbtable, MMMapping mapping) {
		StringBuilder sbConBtSrcAndTMap = new StringBuilder();
		String tabName = mmdbtable.getTableName();
		sbConBtSrcAndTMap.append("addConnection {\n");
		sbConBtSrcAndTMap.append(" TYPE: \"FLOW\",\n");
		// The key is built from the upper-cased table name and the environment name without
		// whitespace replacement, exactly as addComponentToJobScript put it.
		int id = row_idMap.get(tabName.toUpperCase() + "_" + mmdbtable.getParentEnvironment().getEnvironmentName());
		sbConBtSrcAndTMap.append(" NAME: \"row" + id + "\",\n");
		sbConBtSrcAndTMap.append(" METANAME: \"ADS_MM_VERSION\",\n");

		String source = tabName.toLowerCase() + "_" + mmdbtable.getParentEnvironment().getEnvironmentName();
		sbConBtSrcAndTMap.append(" SOURCE: \"" + source.replaceAll("\\s+", "_") + "\",\n");
		sbConBtSrcAndTMap.append(" TARGET: \"tMap_1\",\n");
		sbConBtSrcAndTMap.append(" OFFSETLABEL: 0, 0,\n");
		sbConBtSrcAndTMap.append(" UNIQUE_NAME : \"row" + id + "\",\n");
		sbConBtSrcAndTMap.append(" TRACES_CONNECTION_FILTER {\n");

		sbConBtSrcAndTMap.append(getSourceTraceColumns(mapping));
		sbConBtSrcAndTMap.append("},");

		sbConBtSrcAndTMap.append(" MONITOR_CONNECTION : \"false\",\n");
		sbConBtSrcAndTMap.append(" USEROWLABEL : \"true\",\n");
		sbConBtSrcAndTMap.append(" METTERLABEL : \"\\\"MyLabel\\\"\",\n");
		sbConBtSrcAndTMap.append(" ABSOLUTE : \"Absolute\",,,\n");
		sbConBtSrcAndTMap.append(" PARTITIONER : \"false\",\n");
		sbConBtSrcAndTMap.append(" DEPARTITIONER : \"false\",\n");
		sbConBtSrcAndTMap.append(" REPARTITIONER : \"false\",\n");
		sbConBtSrcAndTMap.append(" NONE : \"true\",\n");
		sbConBtSrcAndTMap.append(" NUM_PARTITIONS : \"5\",\n");
		sbConBtSrcAndTMap.append(" PART_QUEUE_SIZE : \"1000\",\n");
		sbConBtSrcAndTMap.append(" HASH_PARTITION : \"false\",,\n");
		sbConBtSrcAndTMap.append(" DEPART_QUEUE_SIZE : \"1000\",\n");
		sbConBtSrcAndTMap.append(" IS_SORTING : \"true\",\n");
		sbConBtSrcAndTMap.append(" ACTIVATE : \"true\",\n");
		sbConBtSrcAndTMap.append(" TRACES_CONNECTION_ENABLE : \"true\",\n");
		sbConBtSrcAndTMap.append(" RESUMING_CHECKPOINT : \"false\",,,\n");
		sbConBtSrcAndTMap.append(" ACTIVEBREAKPOINT : \"false\",\n");
		sbConBtSrcAndTMap.append(" LOGICAL_OP : \"&&\",,\n");
		sbConBtSrcAndTMap.append(" USE_ADVANCED : \"false\",\n");
		sbConBtSrcAndTMap.append(" ADVANCED_COND : \"// code sample : use input_row to define the condition.\n");
		sbConBtSrcAndTMap
				.append("// input_row.columnName1.equals(\\\"foo\\\") ||!(input_row.columnName2.equals(\\\"bar\\\"))\n");
		sbConBtSrcAndTMap.append("// replace the following expression by your own filter condition \n");
		sbConBtSrcAndTMap.append("input_row.columnName1.equals(input_row.columnName2)\n");
		sbConBtSrcAndTMap.append("      \"\n");
		sbConBtSrcAndTMap.append("}\n");

		return sbConBtSrcAndTMap.toString();
	}

	/**
	 * Works like getTargetTraceColumns but uses each transformation's first input column. A blank
	 * line follows every non-null transformation, with or without inputs. Blank lines hold no
	 * comma, so the removed comma is still the one after the last condition.
	 */
	private static String getSourceTraceColumns(MMMapping mapping) {
		String srcColName = "";
		StringBuilder sbSrcTraceCols = new StringBuilder();

		MMMappingTransformationMap transfArr = mapping.getTransformations();

		for (int i = 0; i < transfArr.size(); i++) {
			MMMappingTransformation record = transfArr.get(i);

			if (record != null) {
				ArrayList<MMDBColumn> source = record.getInputColumns();
				if (source.size() > 0) {
					srcColName = source.get(0).getColumnName();
					sbSrcTraceCols.append("     TRACE_COLUMN : \"" + srcColName + "\",\n");
					sbSrcTraceCols.append("     TRACE_COLUMN_CHECKED : \"true\",\n");
					sbSrcTraceCols.append("     TRACE_COLUMN_CONDITION : \"\",\n");
				}
				sbSrcTraceCols.append("\n");
			}
		}
		int index = sbSrcTraceCols.toString().lastIndexOf(',');
		sbSrcTraceCols = sbSrcTraceCols.deleteCharAt(index);
		return sbSrcTraceCols.toString();

	}

	/**
	 * Builds one column of a lookup input table in the tMap. NAME is the lookup column name passed
	 * in, and TYPE and nullability come from the given source column. The join EXPRESSION reads
	 * the text after the last dot of the lookup condition from the source column's row. For
	 * example, "... WHERE CUST.ID = dbo.SRC.CUST_ID", with the source table registered as row1 and
	 * rule "UPPER(#1)", gives "UPPER(row1.CUST_ID)".
	 */
	private static String addInputTablesIntoTMap_LKP(MMDBColumn mmdbColumn, MMMapping mapping,
			String lookupColumnName) {
		StringBuilder aitm = new StringBuilder();

		String lookupOn = "";
		String transLookupCondition = "";
		String mappingId = mapping.getMappindId();
		String businessRule = "";

		businessRule = getBusinessRule(mmdbColumn, mappingId).replace("(%1)", "");
		if (businessRule.contains("(%1)")) {
			businessRule = businessRule.replace("(%1)", "");
		}

		// Only a rule written with a "#" placeholder survives, with "(#1)" removed. Any other rule
		// is dropped, and the expression is then just "(rowN.column)".
		if (businessRule != null && businessRule.contains("#")) {
			businessRule = businessRule.replace("(#1)", "");
		} else {
			businessRule = "";
		}


		aitm.append("addColumn { \n");
		aitm.append("         NAME: \"" + lookupColumnName + "\",\n");
		aitm.append("         TYPE: \"" + dbmstoTalendDataType(mmdbColumn).trim() + "\",\n");

		String nullable = mmdbColumn.getNullableFlag();
		if (nullable.equalsIgnoreCase("Y")) {
			aitm.append("NULLABLE: true \n");

		} else {
			aitm.append("NULLABLE: false \n");

		}

		lookupOn = parseColumnName(getLookupOn(mmdbColumn, mappingId));

		String lkpSrcColumn = "";
		transLookupCondition = getTransLookupCondition(mmdbColumn, mappingId);
		// EXPRESSION and OPERATOR are written only when a lookup-on column or a lookup condition
		// is set. Otherwise the column has no join expression.
		if (lookupOn != null || transLookupCondition != null) {
			if (lookupOn.length() > 0 || transLookupCondition.length() > 0) {
				aitm.append(", \n");
				lkpSrcColumn = transLookupCondition.substring(transLookupCondition.lastIndexOf(".") + 1);

				int id = row_idMap.get(mmdbColumn.getParentTable().getTableName().toUpperCase() + "_"
						+ mmdbColumn.getParentTable().getParentEnvironment().getEnvironmentName()).intValue();
				aitm.append("EXPRESSION: \"" + businessRule + "(row" + id + "." + lkpSrcColumn + ")\",\t\t\n");

				aitm.append("OPERATOR: \"=\" \n");
			}
		}

		aitm.append("         }\n");
		return aitm.toString();
	}

	/**
	 * Builds one column of a source input table in the tMap, named after the column itself. When
	 * the column's transformation sets a lookup-on column or a condition, the column also gets a
	 * join EXPRESSION on its own row, such as "UPPER(row1.NAME)".
	 */
	private static String ssmt_addInputTablesIntoTMap(MMDBColumn mmdbColumn, MMMapping mapping) {
		StringBuilder aitm = new StringBuilder();

		String lookupOn = "";
		String transLookupCondition = "";
		String mappingId = mapping.getMappindId();
		String businessRule = "";

		businessRule = getBusinessRule(mmdbColumn, mappingId).replace("(%1)", "");
		if (businessRule != null && businessRule.contains("#")) {
			// The pattern removes one character, "#", a digit and one more character, so
			// "UPPER(#1)" becomes "UPPER". A rule with no "#" is dropped.
			businessRule = businessRule.replaceAll("(.#[0-9].)", "");
		} else {
			businessRule = "";
		}

		String srcColName = "";
		srcColName = mmdbColumn.getColumnName();

		aitm.append("addColumn { \n");
		aitm.append("         NAME: \"" + srcColName + "\",\n");
		aitm.append("         TYPE: \"" + dbmstoTalendDataType(mmdbColumn).trim() + "\",\n");

		String nullable = mmdbColumn.getNullableFlag();
		if (nullable.equalsIgnoreCase("Y")) {
			aitm.append("NULLABLE: true \n");

		} else {
			aitm.append("NULLABLE: false \n");

		}

		lookupOn = parseColumnName(getLookupOn(mmdbColumn, mappingId));

		transLookupCondition = getTransLookupCondition(mmdbColumn, mappingId);
		if (lookupOn != null || transLookupCondition != null) {
			if (lookupOn.length() > 0 || transLookupCondition.length() > 0) {
				aitm.append(", \n");
				int id = row_idMap.get(mmdbColumn.getParentTable().getTableName().toUpperCase() + "_"
						+ mmdbColumn.getParentTable().getParentEnvironment().getEnvironmentName()).intValue();
				aitm.append("EXPRESSION: \"" + businessRule + "(row" + id + "." + mmdbColumn.getColumnName()
						+ ")\",\t\t\n");

				aitm.append("OPERATOR: \"=\" \n");
			}
		}

		aitm.append("         }\n");
		return aitm.toString();
	}

	/**
	 * Writes the output schema columns of one target table in column map order.
	 */
	private static String ssmt_addOutputSchemaColumns(MMDBTable mmdbTable) {
		StringBuilder sbSchemaCols = new StringBuilder();

		for (MMDBColumn mmdbColumn : mmdbTable.getColumnMap().values()) {
			sbSchemaCols.append("addColumn { \n");

			sbSchemaCols.append(dbToTalendDataTypeConversionWithProperties(mmdbColumn));

			sbSchemaCols.append("         } \n");

		}
		return sbSchemaCols.toString();
	}

	/**
	 * Returns true as soon as one source table is flagged as used for lookup. Only tables under a
	 * system and an environment whose names are not empty are checked.
	 */
	private static boolean isLookupRequired(MMMapping mapping) {
		Object[] sysArr = mapping.getSourceSystems().values().toArray();
		for (int i = 0; i < sysArr.length; i++) {
			if (sysArr == null) {
				break;
			}
			MMDBSystem mmdbSystem = (MMDBSystem) sysArr[i];
			if (mmdbSystem != null && mmdbSystem.getSystemName().length() > 0) {
				Object[] envArr = mmdbSystem.getEnvironmentMap().values().toArray();
				for (int j = 0; j < envArr.length; j++) {
					if (envArr == null) {
						break;
					}
					MMDBEnvironment mmdbEnv = (MMDBEnvironment) envArr[j];
					if (mmdbEnv != null && mmdbEnv.getEnvironmentName().length() > 0) {
						Object[] tableArr = mmdbEnv.getTableMap().values().toArray();
						for (int k = 0; k < tableArr.length; k++) {
							if (tableArr == null) {
								break;
							}
							MMDBTable mmdbTable = (MMDBTable) tableArr[k];
							if (mmdbTable != null) {
								if (mmdbTable.isLookupUsed()) {
									return true;
								}
							}
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Creates the input components of all source tables in map order. These calls give the source
	 * tables their row numbers.
	 */
	private static String addSourceComponent(MMMapping mapping) {
		StringBuilder sbAsc = new StringBuilder();
		// <Get Source details from Mapping>
		Object[] systemArr = mapping.getSourceSystems().values().toArray();
		for (int i = 0; systemArr != null & i < systemArr.length; i++) {
			MMDBSystem system = (MMDBSystem) systemArr[i];

			if (system != null) {
				// <Get Environment List from System>
				Object[] mmEnvironmentArr = system.getEnvironmentMap().values().toArray();
				for (int j = 0; mmEnvironmentArr != null & j < mmEnvironmentArr.length; j++) {
					MMDBEnvironment mmEnvironment = (MMDBEnvironment) mmEnvironmentArr[j];
					if (mmEnvironment != null) {
						// <Get Table List from Environment>
						Object[] tablearray = mmEnvironment.getTableMap().values().toArray();
						for (int k = 0; tablearray != null & k < tablearray.length; k++) {
							MMDBTable mmtable = (MMDBTable) tablearray[k];
							if (mmtable != null) {
								sbAsc.append(addComponentToJobScript(mmtable, mmEnvironment, mapping));
							}
						}
					}
				}
			}
		}
		return sbAsc.toString();
	}

	/**
	 * Emits one input component and registers its row number. CSV and DSV environments get file
	 * reader settings with a fixed input path. Every other type gets database settings and a
	 * select built by getSourceExtractSQLQuery. lookupToJobScript uses this same method for the
	 * lookup tables it builds, whose environment is named TEST.
	 */
	private static String addComponentToJobScript(MMDBTable mmtable, MMDBEnvironment mmEnvironment,
			MMMapping mapping) {
		StringBuilder sbAsc = new StringBuilder();
		String filePath = "C:\\MappingManager\\DefaultInput.csv";

		String componentType = "tMSSqlInput";
		String tabName = mmtable.getTableName();
		String hostName = mmEnvironment.getHostAddress();
		String dbmsType = mmEnvironment.getDBMSType();
		String portNo = mmEnvironment.getHostPort();
		String dbSchema = mmtable.getSchemaName();
		String dbName = mmEnvironment.getDBMSName();
		String user = mmEnvironment.getDbUserName();
		String sqlquery = getSourceExtractSQLQuery(mapping, mmtable);
		String componentName = tabName.toLowerCase() + "_" + mmtable.getParentEnvironment().getEnvironmentName();

		sbAsc.append("addComponent {  \n");

		sbAsc.append("setComponentDefinition {  \n");
		if (dbmsType != null && TalendUtilCat.componentPropMap.get(dbmsType) != null) {
			componentType = TalendUtilCat.componentPropMap.get(dbmsType).split(",")[0];
		}
		sbAsc.append("TYPE: \"" + componentType + "\",  \n");

		sbAsc.append("NAME:" + "\"" + componentName.replaceAll("\\s+", "_") + "\",  \n");
		// The row number is registered before the position is computed, so the nth call gets row n
		// and its key is ready before any later builder reads it.
		row_idMap.put(tabName.toUpperCase() + "_" + mmtable.getParentEnvironment().getEnvironmentName(), row_id);
		row_id++;
		// y is increased before it is written, so the first component is placed at 352,128.
		sbAsc.append("POSITION:" + src_pos_x + "," + (src_pos_y += 100) + ",  \n");

		sbAsc.append("SIZE: 32, 32,  \n");
		sbAsc.append("OFFSETLABEL: 0, 0  \n");
		sbAsc.append("}  \n");
		sbAsc.append("setSettings {  \n");
		sbAsc.append("START : \"true\",  \n");
		sbAsc.append("END_OF_FLOW : \"false\",  \n");
		sbAsc.append("USE_EXISTING_CONNECTION : \"false\",,  \n");

		if (!(dbmsType.equalsIgnoreCase("CSV") || dbmsType.equalsIgnoreCase("DSV"))) {
			sbAsc.append("HOST : \"\\\"" + hostName + "\\\"\",  \n");

			// As for outputs, TYPE is the component type between its first character and its last
			// "I", so the default tMSSqlInput gives "MSSQL".
			dbmsType = componentType.substring(1, componentType.lastIndexOf("I"));

			sbAsc.append("TYPE : \"" + dbmsType.toUpperCase() + "\",  \n");
			sbAsc.append("PORT : \"\\\"" + portNo + "\\\"\",  \n");

			if ((dbSchema != null) && !(dbSchema.equalsIgnoreCase("null") || dbSchema.equalsIgnoreCase(""))) {
				dbSchema = dbSchema.toLowerCase();
			} else {
				dbSchema = "";
			}

			sbAsc.append("DB_SCHEMA : \"\\\"" + dbSchema.toLowerCase() + "\\\"\",  \n");
			sbAsc.append("DBNAME :\"\\\"" + dbName + "\\\"\",  \n");
			sbAsc.append("USER : \"\\\"" + user + "\\\"\",  \n");
			sbAsc.append("PASS : \"7jvkFx/MvFw=Encrypt\",  \n");

			sbAsc.append("TABLE : \"\\\"" + tabName + "\\\"\",  \n");
			sbAsc.append("QUERYSTORE : \"\\\"\\\"\",,  \n");
			sbAsc.append("QUERYSTORE:QUERYSTORE_TYPE : \"BUILT_IN\",  \n");
			sbAsc.append("GUESS_SCHEMA : \"\\\"\\\"\",  \n");
			sbAsc.append("QUERY : \"\\\"" + sqlquery + "\\\"\",  \n");
			sbAsc.append("MAPPING : \"id_MSSQL\",  \n");
			sbAsc.append("PROPERTIES : \"\\\"noDatetimeStringSync=true\\\"\",  \n");
			sbAsc.append("ENCODING : \"\\\"ISO-8859-15\\\"\",  \n");
			sbAsc.append("ENCODING:ENCODING_TYPE : \"ISO-8859-15\",  \n");

		} else {
			dbmsType = "CSV";
			// File sources get reader settings with one header row, ";" as field separator, and
			// the fixed path above.
			sbAsc.append("FILENAMETEXT : \"When the input source is a stream or a zip file,"
					+ "footer and random shouldn't be bigger than 0.\",  \n");
			sbAsc.append("FILENAME : \"" + filePath + "\",  \n");
			sbAsc.append("CSV_OPTION : \"false\",  \n");
			sbAsc.append("ROWSEPARATOR : \"\n\",  \n");
			sbAsc.append("CSVROWSEPARATOR : \"\n\",  \n");
			sbAsc.append("FIELDSEPARATOR : \";\",  \n");
			sbAsc.append("ESCAPE_CHAR : \"\"\",  \n");
			sbAsc.append("TEXT_ENCLOSURE : \"\"\",  \n");
			sbAsc.append("HEADER : \"1\",  \n");
			sbAsc.append("FOOTER : \"0\",  \n");
			sbAsc.append("LIMIT : \"\",  \n");
			sbAsc.append("REMOVE_EMPTY_ROW : \"true\",  \n");
			sbAsc.append("UNCOMPRESS : \"false\",  \n");
			sbAsc.append("DIE_ON_ERROR : \"false\",  \n");
			sbAsc.append("TEMP_DIR : \" \",  \n");
			sbAsc.append("ADVANCED_SEPARATOR : \"false\",  \n");
			sbAsc.append("THOUSANDS_SEPARATOR : \",\",  \n");
			sbAsc.append("DECIMAL_SEPARATOR : \".\",  \n");
			sbAsc.append("RANDOM : \"false\",  \n");
			sbAsc.append("NB_RANDOM : \"10\",  \n");
			sbAsc.append("TRIMALL : \"false\",  \n");
			sbAsc.append("TRIMALL : \"false\",  \n");
		}
		sbAsc.append("TRIM_ALL_COLUMN : \"false\",  \n");

		sbAsc.append("TRIM_COLUMN {                          \n");

		Object[] colarray = mmtable.getColumnMap().values().toArray();
		for (int colarray_i = 0; colarray_i < colarray.length; colarray_i++) {
			MMDBColumn mmcolumn = (MMDBColumn) colarray[colarray_i];
			if (mmcolumn != null) {
				String columnName = mmcolumn.getColumnName();
				sbAsc.append("SCHEMA_COLUMN : \"" + columnName + "\",  \n");
				// Only the last column's TRIM line lacks a trailing comma, which ends the
				// TRIM_COLUMN list.
				if ((colarray_i + 1) == colarray.length) {
					sbAsc.append("TRIM : \"false\"  \n");

				} else {
					sbAsc.append("TRIM : \"false\",  \n");

				}
			}
		}

		sbAsc.append("} ,  \n");

		sbAsc.append("CONNECTION_FORMAT : \"row\",  \n");
		sbAsc.append("INFORMATION : \"false\",  \n");
		sbAsc.append("VALIDATION_RULES : \"false\"  \n");
		sbAsc.append("}                          \n");

		sbAsc.append("addSchema {                          \n");
		sbAsc.append("NAME: \"" + tabName.toLowerCase() + "\",  \n");
		sbAsc.append("TYPE: \"FLOW\"  \n");
		// The schema lists the columns sorted by name through getAddColumns.
		sbAsc.append(getAddColumns(Arrays.asList(mmtable.getColumnMap().values().toArray())));
		sbAsc.append("}                          \n");

		sbAsc.append("}                          \n");
		return sbAsc.toString();
	}

	/**
	 * Sorts columns by name through a TreeMap before writing them, so columns NAME and ID come out
	 * as ID, then NAME. When two columns share a name, only the later one's block is kept. A blank
	 * line ends the output.
	 */
	private static String getAddColumns(List source) {
		StringBuilder sbAc = new StringBuilder();
		String srcColName = "";
		SortedMap<String, String> srcColumnMap = new TreeMap<String, String>();
		for (int j = 0; j < source.size(); j++) {
			MMDBColumn mmdbColumn = (MMDBColumn) source.get(j);
			srcColName = mmdbColumn.getColumnName();

			srcColumnMap.put(srcColName, dbToTalendDataTypeConversionWithProperties(mmdbColumn));

		}
		for (String str : srcColumnMap.keySet()) {
			sbAc.append("addColumn { \n");
			sbAc.append(srcColumnMap.get(str));
			sbAc.append("         } \n");
		}
		sbAc.append("\n");
		return sbAc.toString();

	}

	/**
	 * Builds the select written into the QUERY setting of one database input component.
	 */
	private static String getSourceExtractSQLQuery(MMMapping mapping, MMDBTable mmtable) {
		StringBuilder sb1 = new StringBuilder();

		String sqlQuery = "";

		if (sqlQuery != null && !(sqlQuery.trim().length() == 0 || sqlQuery.trim().equals(""))) {
			sb1.append(sqlQuery.replace("&nbsp;", " "));
		} else {
			sb1.append("select ");

			MMMappingTransformationMap transfArr = mapping.getTransformations();

			SortedSet<String> columnSet = new TreeSet<String>();

			for (int i = 0; i < transfArr.size(); i++) {
				MMMappingTransformation record = transfArr.get(i);

				if (record != null) {
					// A synthesized lookup table (environment "TEST") whose condition contains
					// "WHERE", in any case, is read with all its columns, e.g.
					// "select ID,NAME    from    \n[CUST]". The first such transformation returns
					// at once.
					if (record.isLookupUsed()
							&& mmtable.getParentEnvironment().getEnvironmentName().equals("TEST")
							&& record.getTransLookupCondition().toUpperCase().contains("WHERE")) {
						for (MMDBColumn column : mmtable.getColumnMap().values()) {
							sb1.append(column.getColumnName() + ",");
						}
						int index = sb1.toString().lastIndexOf(',');
						sb1.deleteCharAt(index);

						sb1.append("    from    \n[" + mmtable.getTableName() + "]");
						return sb1.toString();
					}
					ArrayList<MMDBColumn> source = record.getInputColumns();
					for (int j = 0; j < source.size(); j++) {
						String columnName = source.get(j).getColumnName();
						// Tables are compared by identity, so only columns whose parent is this
						// very table object count, not other tables with the same name.
						if (source.get(j).getParentTable() == mmtable) {
							columnSet.add(columnName);
						}
					}
				}
			}

			// Otherwise the select list is the sorted, de-duplicated names of this table's input
			// columns in all transformations. For example, inputs NAME, ID, ID give
			// "select ID, NAME from \n[CUST]". With no input columns there is no comma, and
			// deleteCharAt throws StringIndexOutOfBoundsException.
			for (String str : columnSet) {
				sb1.append(str + ", ");
			}

			int index = sb1.toString().lastIndexOf(',');
			sb1 = sb1.deleteCharAt(index);
			sb1.append("from \n[" + mmtable.getTableName() + "]");
		}

		return sb1.toString();
	}

	/**
	 * Returns the business rule of the column's transformation for this mapping, or "" when there
	 * is none. A rule with a parenthesis but neither "%" nor "#" is cut before its first "(", so
	 * "TRIM(NAME)" becomes "TRIM". Rules with placeholders are returned whole.
	 */
	public static String getBusinessRule(MMDBColumn mmdbColumn, String mappingId) {
		MMMappingTransformation transformation = mmdbColumn.getTransformation(mappingId);
		String businessRule = "";
		if (transformation != null) {
			businessRule = transformation.getBussinessRule();
		}

		if (businessRule != null) {
			if (businessRule.contains("(") && !businessRule.contains("%") && !businessRule.contains("#")) {
				businessRule = businessRule.substring(0, businessRule.indexOf("("));
			}
		}
		return businessRule == null ? "" : businessRule;
	}

	/**
	 * Returns the lookup-on value of the column's transformation, or "" when there is no
	 * transformation or no value, so callers can test its length without a null check.
	 */
	private static String getLookupOn(MMDBColumn mmdbColumn, String mappingId) {
		MMMappingTransformation transformation = mmdbColumn.getTransformation(mappingId);
		String lookupOn = "";
		if (transformation != null) {
			lookupOn = transformation.getLookupOn();
		}
		return lookupOn == null ? "" : lookupOn;
	}

	/**
	 * Returns the lookup condition of the column's transformation, or "" when there is no
	 * transformation or no condition.
	 */
	private static String getTransLookupCondition(MMDBColumn mmdbColumn, String mappingId) {
		MMMappingTransformation transformation = mmdbColumn.getTransformation(mappingId);
		String transLookupCondition = "";
		if (transformation != null) {
			transLookupCondition = transformation.getTransLookupCondition();
		}
		return transLookupCondition == null ? "" : transLookupCondition;
	}

	/**
	 * Handles each lookup transformation whose first input column's table is flagged for lookup.
	 * It builds a table in memory, named after the lookup table in the transformation's condition,
	 * and emits it as an input component. That table holds the lookup-on column, typed like the
	 * source column, and, when its name differs, the lookup column, typed like the first output
	 * column. Transformations with neither a lookup-on value nor a condition are skipped, and a
	 * table left without columns gets no component.
	 */
	private static StringBuilder lookupToJobScript(MMMapping mapping) {
		String lookupOn = null;
		String lookupColumn = null;
		String transLookupCondition = null;
		MMDBColumn targetColumn = null;
		String mappingId = mapping.getMappindId();
		String lookupTblName = "";

		StringBuilder lt = new StringBuilder();

		MMMappingTransformationMap transformations = mapping.getTransformations();
		MMDBEnvironment lkpenv = null;
		for (MMMappingTransformation transformation : transformations) {

			if (transformation.isLookupUsed()) {
				// The transformation needs at least one input column here and at least one output
				// column further down, since get(0) is used on both.
				MMDBTable mmdbTable = transformation.getInputColumns().get(0).getParentTable();

				if (mmdbTable == null || !mmdbTable.isLookupUsed()) {
					continue;
				}

				MMDBTable mmdbt = new MMDBTable(mapping.getMappingUtil(), mappingId);
				mmdbt.getColumnMap().clear();
				Object[] colArr = mmdbTable.getColumnMap().values().toArray();

				for (int l = 0; l < colArr.length; l++) {
					MMDBColumn mmdbColumn = (MMDBColumn) colArr[l];
					if (mmdbColumn != null) {

						lookupOn = transformation.getLookupOn();
						lookupColumn = transformation.getLookupColumn();
						transLookupCondition = transformation.getTransLookupCondition();
						targetColumn = transformation.getOutputColumns().get(0);

						// The lookup table name comes from the transformation's condition, not
						// from the source table being iterated.
						lookupTblName = parseLookupTableName(transLookupCondition);

						if ((lookupOn.equals("") && transLookupCondition.equals(""))
								|| (lookupOn.trim().length() <= 0 && transLookupCondition.trim().length() <= 0)) {
							continue;
						}

						// The synthesized lookup table always belongs to an environment named
						// "TEST", so its row id key is "<LOOKUP TABLE>_TEST".
						// ssmt_getInputTables, ssmt_getTargetColumns and
						// addConnectionBetLkpAndTMap build that same key. The name also makes
						// getSourceExtractSQLQuery select every column of this table when the
						// lookup condition contains "WHERE".
						lkpenv = new MMDBEnvironment(new MMMappingUtil(), "TEST");

						MMDBColumn lkpOnColumn = new MMDBColumn(new MMMappingUtil(), lookupOn);
						MMDBColumn lkprefColumn = new MMDBColumn(new MMMappingUtil(), lookupColumn);

						lkpOnColumn.setDataType(mmdbColumn.getDataType());
						lkpOnColumn.setLength(mmdbColumn.getLength());
						lkpOnColumn.setPrecision(mmdbColumn.getPrecision());
						lkpOnColumn.setNullableFlag(mmdbColumn.getNullableFlag());
						lkpOnColumn.setParentTable(mmdbt);
						
						lkprefColumn.setDataType(targetColumn.getDataType());
						lkprefColumn.setLength(targetColumn.getLength());
						lkprefColumn.setPrecision(targetColumn.getPrecision());
						lkprefColumn.setNullableFlag(targetColumn.getNullableFlag());
						lkprefColumn.setParentTable(mmdbt);

						mmdbt.setParentEnvironment(lkpenv);
						// A schema prefix is dropped, so "dbo.CUST" becomes "CUST", which is also
						// the name part of this table's row_idMap key.
						if (lookupTblName.split("\\.").length > 1) {
							mmdbt.setTableName(lookupTblName.split("\\.")[1]);
						} else {
							mmdbt.setTableName(lookupTblName);
						}
						mmdbt.getColumnMap().addColumn(lkpOnColumn);

						// When the lookup-on and lookup column names are the same, one column
						// covers both roles.
						if (!lookupOn.equals(lookupColumn)) {
							mmdbt.getColumnMap().addColumn(lkprefColumn);
						}
					}
				}
				// Writing the component through addComponentToJobScript also registers the
				// "<LOOKUP>_TEST" row number.
				if (!mmdbt.getColumnMap().isEmpty()) lt.append(addComponentToJobScript(mmdbt, lkpenv, mapping));
			}
		}
		return lt;
	}

	/**
	 * Emits one FLOW connection from each lookup input component to tMap_1, named by the row
	 * number lookupToJobScript registered and drawn with LINESTYLE 8. The table built here only
	 * derives the same lookup table name as lookupToJobScript. Its columns are the source table's
	 * own columns and only decide whether a connection is written.
	 */
	private static String addConnectionBetLkpAndTMap(MMMapping mapping) {
		StringBuilder sbAcLkpToTMap = new StringBuilder();
		String lookupOn = null;
		String transLookupCondition = null;
		MMDBColumn targetColumn = null;
		String mappingId = mapping.getMappindId();
		String lookupTblName = "";

		if (isLookupRequired(mapping)) {
			MMMappingTransformationMap transformations = mapping.getTransformations();
			for (MMMappingTransformation transformation : transformations) {
				if (transformation.isLookupUsed()) { // if lookup is
														// defined.
					MMDBTable mmdbTable = transformation.getInputColumns().get(0).getParentTable();
					if (mmdbTable == null) {
						continue;
					}
					MMDBTable mmdbt = new MMDBTable(mapping.getMappingUtil(), mappingId);
					mmdbt.getColumnMap().clear();
					Object[] colArr = mmdbTable.getColumnMap().values().toArray();

					for (int l = 0; l < colArr.length; l++) {
						MMDBColumn mmdbColumn = (MMDBColumn) colArr[l];
						if (mmdbColumn != null) {
							lookupOn = transformation.getLookupOn();
							transLookupCondition = transformation.getTransLookupCondition();
							targetColumn = transformation.getOutputColumns().get(0);

							lookupTblName = parseLookupTableName(transLookupCondition);

							if (lookupOn.equals("") && transLookupCondition.equals("")) {
								continue;
							}
							if (lookupOn.trim().length() <= 0 && transLookupCondition.trim().length() <= 0) {
								continue;
							}

							MMDBEnvironment lkpenv = new MMDBEnvironment(new MMMappingUtil(), "TEST");
							mmdbt.setParentEnvironment(lkpenv);
							mmdbt.setTableName(lookupTblName.split("\\.").length > 1 ? lookupTblName.split("\\.")[1] : lookupTblName);
							mmdbt.getColumnMap().addColumn(mmdbColumn);
						}
					}
					// Transformations that added no column get no connection.
					if (mmdbt.getColumnMap().isEmpty()) continue;
					String lkpSrcTBName = mmdbt.getTableName();
					lookupTblName = mmdbt.getTableName();

					// The key is the name from parseLookupTableName without its schema prefix, upper-cased,
					// plus "_TEST", as lookupToJobScript registered it; a key it did not register
					// makes the unboxing throw NullPointerException.
					int id = row_idMap.get(
							lookupTblName.toUpperCase() + "_" + mmdbt.getParentEnvironment().getEnvironmentName())
							.intValue();

					sbAcLkpToTMap.append("addConnection { \n");
					sbAcLkpToTMap.append("TYPE: \"FLOW\",\n");
					sbAcLkpToTMap.append("NAME: " + "\"row" + id + "\",\n");
					sbAcLkpToTMap.append("LINESTYLE: 8,\n");
					sbAcLkpToTMap.append("METANAME: " + "\"" + lookupTblName + "\",\n");
					String source = lkpSrcTBName.toLowerCase() + "_" + mmdbt.getParentEnvironment().getEnvironmentName();
					sbAcLkpToTMap.append("SOURCE: \"" + source.replaceAll("\\s+", "_")  + "\",\n");
					sbAcLkpToTMap.append("TARGET: \"tMap_1\",\n");
					sbAcLkpToTMap.append("OFFSETLABEL: 0, 0,,\n");
					sbAcLkpToTMap.append("MONITOR_CONNECTION : \"false\"\n");
					sbAcLkpToTMap.append("}\n");
				}
			}
		}
		return sbAcLkpToTMap.toString();
	}

	/**
	 * Returns the text after the last dot, so "dbo.CUST.ID" gives "ID". A name without a dot is
	 * returned as it is, and null gives "".
	 */
	private static String parseColumnName(String str) {
		if (str == null) {
			return "";
		}

		int index = str.lastIndexOf(".");
		if (index > -1) {
			return str.substring(index + 1);
		} else {
			return str;
		}
	}

	private static String getLookupColumn(MMDBColumn mmdbColumn, String mappingId) {
		MMMappingTransformation transformation = mmdbColumn.getTransformation(mappingId);
		String lookupOn = "";
		if (transformation != null) {
			lookupOn = transformation.getLookupColumn();
		}
		return lookupOn == null ? "" : lookupOn;
	}

	private static MMDBColumn getTargetColumn(MMDBColumn mmdbColumn, String mappingId) {
		MMMappingTransformation transformation = mmdbColumn.getTransformation(mappingId);
		ArrayList<MMDBColumn> targetColumns = null;
		if (transformation != null) {
			targetColumns = transformation.getOutputColumns();
		}
		return (targetColumns == null || targetColumns.size() == 0) ? mmdbColumn : targetColumns.get(0);
	}

	/**
	 * Returns the trimmed text between FROM and WHERE, both matched in any case, without a
	 * database prefix. For example,
	 * "SELECT ID, NAME FROM dbo.CUST WHERE CUST.ID = dbo.SRC.ID" gives "dbo.CUST". Without WHERE
	 * the result is "". With WHERE but no FROM before it, lkpTableNameArr[1] throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static String parseLookupTableName(String query) {

		String schema = "";
		String srcTableName = "";
		String lkpTableName = "";
		List<String> colList = new ArrayList<>();
		// The split ignores case, so where, Where and WHERE all divide the query. The text before
		// it holds the select and FROM part, and the text after it holds the join condition.
		String[] splittedLkpQuery = query.split("(?i)WHERE");
		if (splittedLkpQuery.length > 1) {
			String[] srcTableNameArr = splittedLkpQuery[1].split("=");
			if (srcTableNameArr.length > 1) {
				String[] srcTableNameArrData = srcTableNameArr[1].split("\\.");

				if (srcTableNameArrData.length == 2) {
					srcTableName = srcTableNameArrData[0];
				} else if (srcTableNameArrData.length > 2) {
					srcTableName = srcTableNameArrData[1];
					schema = srcTableNameArrData[0];
				}
			}

			// The text between FROM and WHERE is taken as the lookup table name.
			String[] lkpTableNameArr = splittedLkpQuery[0].split("(?i)FROM");
			if (lkpTableNameArr.length > 0) {
				lkpTableName = lkpTableNameArr[1];
				String[] lkpRefColArry = lkpTableNameArr[0].replace("SELECT", "").replace("select", "")
						.split(",");
				colList = Arrays.asList(lkpRefColArry);
			}

		}
		return TalendUtilCat.withoutDatabase(lkpTableName.trim());
	}

	private enum MappingType {
		SSST, SSST_BR, SSST_LKP, SSST_BR_LKP, MSST, MSST_BR, MSST_LKP, MSST_BR_LKP, SSMT, SSMT_BR, SSMT_LKP, SSMT_BR_LKP, MSMT, MMSMT_BR, MSMT_LKP, MSMT_BR_LKP

	};

	/**
	 * Builds the single tMap, named tMap_1, that every connection refers to. It has one output
	 * schema per named target table, "SQLServer_output_<table>_<environment>" with whitespace runs
	 * as "_", as in the connection names. Inside
	 * addMapperData the order is input tables, the Var table, then output tables.
	 */
	private static String ssmt_addtMap(MMMapping mapping) {
		StringBuilder ssmttmap = new StringBuilder();

		ssmttmap.append("addComponent {\n");
		ssmttmap.append(" setComponentDefinition {\n");
		ssmttmap.append("     TYPE: \"tMap\",\n");
		ssmttmap.append("     NAME: \"tMap_1\",\n");
		ssmttmap.append("     POSITION: 512, 128,\n");
		ssmttmap.append("     SIZE: 32, 32,\n");
		ssmttmap.append("     OFFSETLABEL: 0, 0\n");
		ssmttmap.append("}\n");
		ssmttmap.append(" setSettings {\n");
		ssmttmap.append("     MAP : \"\",\n");
		ssmttmap.append("     LINK_STYLE : \"AUTO\",,\n");
		ssmttmap.append("     PREVIEW : \"_qcyagHrCEeS565BvZTAhng-tMap_1-PREVIEW.bmp\",\n");
		ssmttmap.append("     DIE_ON_ERROR : \"true\",\n");
		ssmttmap.append("     LKUP_PARALLELIZE : \"false\",\n");
		ssmttmap.append("     ROWS_BUFFER_SIZE : \"2000000\",\n");
		ssmttmap.append("     CHANGE_HASH_AND_EQUALS_FOR_BIGDECIMAL : \"false\",\n");
		ssmttmap.append("     CONNECTION_FORMAT : \"row\",\n");
		ssmttmap.append("     INFORMATION : \"false\",,\n");
		ssmttmap.append("     VALIDATION_RULES : \"false\"\n");
		ssmttmap.append("  }\n");

		// Only tables under a system and an environment whose names are not empty get an output
		// schema. addMappingBetweenIO applies the same filter, so each output schema has a
		// matching output table.
		Object[] systArr = mapping.getTargetSystems().values().toArray();
		for (int i = 0; (systArr != null) & i < systArr.length; i++) {
			MMDBSystem mmdbSystem = (MMDBSystem) systArr[i];
			if (mmdbSystem != null) {
				if (mmdbSystem.getSystemName().length() > 0) {
					Object[] envArr = mmdbSystem.getEnvironmentMap().values().toArray();
					for (int j = 0; (envArr != null) & j < envArr.length; j++) {
						MMDBEnvironment mmdbEnv = (MMDBEnvironment) envArr[j];
						if (mmdbEnv != null) {
							if (mmdbEnv.getEnvironmentName().length() > 0) {
								Object[] tblArr = mmdbEnv.getTableMap().values().toArray();
								for (int k = 0; (tblArr != null) & k < tblArr.length; k++) {
									MMDBTable mmdbTable = (MMDBTable) tblArr[k];
									if (mmdbTable != null) {
										ssmttmap.append(" addSchema {\n");
										ssmttmap.append(" NAME: \"SQLServer_output_" + (mmdbTable.getTableName()
												+ "_" + mmdbTable.getParentEnvironment().getEnvironmentName()).replaceAll("\\s+", "_")
												+ "\",\n");
										ssmttmap.append("  TYPE: \"FLOW\"\n");
										ssmttmap.append(ssmt_addOutputSchemaColumns(mmdbTable));
										ssmttmap.append("   }\n");

									}
								}
							}
						}
					}
				}
			}
		}
		ssmttmap.append("addMapperData {\n");
		ssmttmap.append("         addUiProperties {\n");
		ssmttmap.append("         SHELLMAXIMIZED: false\n");
		ssmttmap.append("   }\n");

		// ssmt_getInputTables reads the row numbers registered earlier by the source and lookup
		// components.
		ssmttmap.append(ssmt_getInputTables(mapping));
		ssmttmap.append("    addVarTable {\n");
		ssmttmap.append("           NAME: \"Var\",\n");
		ssmttmap.append("           MINIMIZED: true,\n");
		ssmttmap.append("           SIZESTATE: INTERMEDIATE\n");
		ssmttmap.append("     }\n");

		// <Mapping between I/O
		ssmttmap.append(addMappingBetweenIO(mapping));
		// These close addMapperData and then the addComponent block of tMap_1.
		ssmttmap.append("     }\n");
		ssmttmap.append("    }\n ");
		return ssmttmap.toString();
	}

	/**
	 * Emits one output table per target table, named like its output schema. Its columns and
	 * expressions come from ssmt_getTargetColumns.
	 */
	private static String addMappingBetweenIO(MMMapping mapping) {
		StringBuilder sbMap = new StringBuilder();
		Object[] systArr = mapping.getTargetSystems().values().toArray();
		for (int i = 0; (systArr != null) & i < systArr.length; i++) {
			MMDBSystem mmdbSystem = (MMDBSystem) systArr[i];
			if (mmdbSystem != null) {
				if (mmdbSystem.getSystemName().length() > 0) {
					Object[] envArr = mmdbSystem.getEnvironmentMap().values().toArray();
					for (int j = 0; (envArr != null) & j < envArr.length; j++) {
						MMDBEnvironment mmdbEnv = (MMDBEnvironment) envArr[j];
						if (mmdbEnv != null) {
							if (mmdbEnv.getEnvironmentName().length() > 0) {
								Object[] tblArr = mmdbEnv.getTableMap().values().toArray();
								for (int k = 0; (tblArr != null) & k < tblArr.length; k++) {
									MMDBTable mmdbTable = (MMDBTable) tblArr[k];
									if (mmdbTable != null) {
										sbMap.append("    addOutputTable {\n");
										sbMap.append("         ID: " + "\"\"" + ",\n");
										sbMap.append("         NAME: \"" + "SQLServer_output_"
												+ (mmdbTable.getTableName() + "_"
												+ mmdbTable.getParentEnvironment().getEnvironmentName()).replaceAll("\\s+", "_") + "\",\n");
										sbMap.append("         SIZESTATE: INTERMEDIATE\n");
										sbMap.append(ssmt_getTargetColumns(mapping, mmdbTable));

										sbMap.append("} \n");

									}

								}
							}
						}
					}
				}

			}
		}
		return sbMap.toString();
	}

	/**
	 * Builds the tMap input tables in two passes. First, each source table under a named system
	 * and environment becomes an input table row<N>, with one column per table column. Then, if
	 * any source table is flagged for lookup, each lookup transformation with an input column adds
	 * an input table named by the row number of its lookup table. That table holds one column
	 * named by the lookup-on value.
	 */
	private static String ssmt_getInputTables(MMMapping mapping) {

		String lookupOn = null;
		String transLookupCondition = null;
		String mappingId = mapping.getMappindId();
		String lookupTblName = "";

		StringBuilder sbInputTables = new StringBuilder();

		MMMappingTransformationMap transfArr = mapping.getTransformations();

		int id = -1;
		StringBuilder sbSourceCols = new StringBuilder();
		Object[] systArr = mapping.getSourceSystems().values().toArray();
		for (int i = 0; (systArr != null) & i < systArr.length; i++) {
			MMDBSystem mmdbSystem = (MMDBSystem) systArr[i];
			if (mmdbSystem != null) {
				if (mmdbSystem.getSystemName().length() > 0) {
					Object[] envArr = mmdbSystem.getEnvironmentMap().values().toArray();
					for (int j = 0; (envArr != null) & j < envArr.length; j++) {
						MMDBEnvironment mmdbEnv = (MMDBEnvironment) envArr[j];
						if (mmdbEnv != null) {
							if (mmdbEnv.getEnvironmentName().length() > 0) {
								Object[] tblArr = mmdbEnv.getTableMap().values().toArray();
								tables: for (int k = 0; (tblArr != null) & k < tblArr.length; k++) {
									MMDBTable mmdbTable = (MMDBTable) tblArr[k];
									if (mmdbTable != null) {
										// <IS Lookup is exist?>
										boolean isLookupExists = false;
										Object[] colArr = mmdbTable.getColumnMap().values().toArray();
										for (int colArr_i = 0; colArr_i < colArr.length; colArr_i++) {
											MMDBColumn mmdbColumn = (MMDBColumn) colArr[colArr_i];
											if (mmdbColumn != null) {
												// Each column's lookup condition is parsed for its
												// table name, with any schema prefix dropped, before
												// it is checked against the mapping's source tables.
												transLookupCondition = getTransLookupCondition(mmdbColumn, mappingId);
												lookupTblName = parseLookupTableName(transLookupCondition);
												if (lookupTblName != null) {
													String[] tblSplit = lookupTblName.split("\\.");
													if (tblSplit.length > 1) {
														lookupTblName = tblSplit[1];
													}
													// <Check into mapping
													// sources for lkp exists or
													// not>
													isLookupExists = isLookupExistsInMapping(mapping, lookupTblName);
													if (isLookupExists) {
														// break tables leaves the loop over this environment's
														// tables. Once a column's lookup table is itself a
														// source table of the mapping, neither the current
														// table nor any later table of this environment gets
														// an input table.
														break tables;
													}
												}
												sbSourceCols.append(ssmt_addInputTablesIntoTMap(mmdbColumn, mapping));
											}
										}

										id = row_idMap.get(mmdbTable.getTableName().toUpperCase() + "_"
												+ mmdbTable.getParentEnvironment().getEnvironmentName()).intValue();
										sbInputTables.append("addInputTable {\n");
										sbInputTables.append("         NAME: \"row" + id + "\",\n");
										sbInputTables.append("         SIZESTATE: INTERMEDIATE,\n");
										sbInputTables.append("         MATCHINGMODE: \"UNIQUE_MATCH\",\n");
										sbInputTables.append("         LOOKUPMODE: \"LOAD_ONCE\"\n");
										sbInputTables.append(sbSourceCols.toString());
										// The column buffer is emptied after each table so the
										// next input table starts without columns.
										sbSourceCols.setLength(0);
										sbInputTables.append("    }\n ");

									}

								}
							}
						}
					}
				}
			}
		}

		StringBuilder sbLookupCols = new StringBuilder();

		if (isLookupRequired(mapping)) // <--- to check wheathe we use looup in
										// tmap or not.
		{
			for (int i = 0; i < transfArr.size(); i++) {
				MMMappingTransformation record = transfArr.get(i);
				if (record != null) {
					ArrayList<MMDBColumn> source = record.getInputColumns();

					if (source.size() > 0) {
						if (record.isLookupUsed()) {
							MMDBColumn mmdbColumn = source.get(0);
							lookupOn = parseColumnName(getLookupOn(mmdbColumn, mappingId));
							transLookupCondition = getTransLookupCondition(mmdbColumn, mappingId);
							lookupTblName = parseLookupTableName(transLookupCondition);

							// Lookup transformations with neither a lookup-on value nor a
							// condition add no input table.
							if (!(lookupOn.equals("") && transLookupCondition.equals(""))) {
								if (lookupOn.trim().length() > 0 || transLookupCondition.trim().length() > 0) {
									// Everything up to the first dot is dropped and the rest
									// trimmed. This gives the key "<LOOKUP>_TEST" that
									// lookupToJobScript registered, e.g. "dbo.CUST" leads to
									// "CUST_TEST".
									lookupTblName = lookupTblName
											.substring(lookupTblName.indexOf(".") + 1, lookupTblName.length()).trim();
									id = row_idMap.get(lookupTblName.toUpperCase() + "_" + "TEST").intValue();
									sbLookupCols.append(addInputTablesIntoTMap_LKP(mmdbColumn, mapping, lookupOn));

									sbInputTables.append("addInputTable {\n");
									sbInputTables.append("         NAME: \"row" + id + "\",\n");
									sbInputTables.append("         SIZESTATE: INTERMEDIATE,\n");
									sbInputTables.append("         MATCHINGMODE: \"UNIQUE_MATCH\",\n");
									sbInputTables.append("         LOOKUPMODE: \"LOAD_ONCE\"\n");
									sbInputTables.append(sbLookupCols.toString());
									sbLookupCols.setLength(0);
									sbInputTables.append("    }\n ");
								}
							}
						}
					}

				}
			}
		}

		return sbInputTables.toString();

	}

	/**
	 * Compares the name, ignoring case, with each source table under a named system and
	 * environment. A null or empty name is reported as absent. The scan goes on after a match,
	 * which does not change the result.
	 */
	private static boolean isLookupExistsInMapping(MMMapping mapping, String lkpTbl) {

		boolean retVal = false;

		if (lkpTbl == null || "".equalsIgnoreCase(lkpTbl)) {
			return false;
		}

		Object[] systArr = mapping.getSourceSystems().values().toArray();
		for (int i = 0; (systArr != null) & i < systArr.length; i++) {

			MMDBSystem mmdbSystem = (MMDBSystem) systArr[i];
			if (mmdbSystem != null) {
				if (mmdbSystem.getSystemName().length() > 0) {
					Object[] envArr = mmdbSystem.getEnvironmentMap().values().toArray();
					for (int j = 0; (envArr != null) & j < envArr.length; j++) {
						MMDBEnvironment mmdbEnv = (MMDBEnvironment) envArr[j];
						if (mmdbEnv != null) {
							if (mmdbEnv.getEnvironmentName().length() > 0) {
								Object[] tblArr = mmdbEnv.getTableMap().values().toArray();
								for (int k = 0; (tblArr != null) & k < tblArr.length; k++) {
									MMDBTable mmdbTable = (MMDBTable) tblArr[k];
									if (mmdbTable != null) {
										if (lkpTbl.equalsIgnoreCase(mmdbTable.getTableName())) {
											retVal = true;
										}
									}

								}

							}

						}

					}

				}

			}

		}

		return retVal;
	}

	/**
	 * Writes the output columns of one target table, one per distinct target column name. Each
	 * column's expression comes from the first transformation that writes it. Transformations with
	 * no first output column, or whose first output column belongs to another table object, are
	 * skipped.
	 */
	private static String ssmt_getTargetColumns(MMMapping mapping, MMDBTable mmdbTable) {
		StringBuilder sbTgtCols = new StringBuilder();
		Set<String> set = new HashSet<String>();
		String identityFlag = "false";
		int id = -1;

		MMMappingTransformationMap transfArr = mapping.getTransformations();
		String srcColName = "";
		String bRule = "";
		String tgtColName = "";

		for (int i = 0; i < transfArr.size(); i++) {
			MMMappingTransformation record = transfArr.get(i);
			if (record != null) {
				// bRule is cleared for each transformation so that no expression text carries over
				// from the previous one.
				bRule = "";
				ArrayList<MMDBColumn> source = record.getInputColumns();
				ArrayList<MMDBColumn> target = record.getOutputColumns();
				// Check Parent Target table
				if ((target.size() != 0) && (target.get(0) != null) && target.get(0).getParentTable() != null) {
					if (mmdbTable != target.get(0).getParentTable()) {
						continue;
					}
				} else {
					continue;
				}
				// The "(%1)" placeholder is removed and any rule still containing "#" is emptied,
				// so "CONCAT(%1)" becomes "CONCAT". A null rule counts as none.
				String businessRule = (record.getBussinessRule() != null ? record.getBussinessRule() : "").replace("(%1)", "");
				if (businessRule.contains("#")) {
					businessRule = "";
				}

				// A null lookup column counts as "", which selects the plain-source path below.
				String lkpColumn = record.getLookupColumn() != null ? record.getLookupColumn() : "";

				if ((businessRule != null && lkpColumn.length() > 0 && businessRule.contains("#"))) {
					for (int j = 0; j < source.size(); j++) {

						srcColName = record.getLookupColumn();
						String lkpTbl = parseLookupTableName(record.getTransLookupCondition());
						if (lkpTbl != null) {
							if (lkpTbl.contains(".")) {
								lkpTbl = lkpTbl.substring(lkpTbl.indexOf(".") + 1, lkpTbl.length());
							}
							id = row_idMap.get(lkpTbl.toUpperCase() + "_" + "TEST");
						}
						bRule = "(row" + id + "." + srcColName + " " + ")";

					}

				} else if (source.size() > 0) {

					if (businessRule != null) {
						for (int j = 0; j < source.size(); j++) {
							srcColName = source.get(j).getColumnName();
							if (lkpColumn.equals("")) {
								id = row_idMap
										.get(source.get(j).getParentTable().getTableName().toUpperCase() + "_"
												+ source.get(j).getParentTable().getParentEnvironment()
														.getEnvironmentName())
										.intValue();
								// Each column is put after what bRule already holds, so the columns
								// keep their input order. With rule "CONCAT(%1)" and inputs A then
								// B from row1, bRule becomes "row1.A+row1.B+". The last "+" is
								// removed below, giving "CONCAT(row1.A+row1.B)"; with an empty rule
								// it is "(row1.A+row1.B)".
								bRule = bRule + "row" + id + "." + srcColName + "+";
							} else {
								// With a lookup column, each input puts the lookup row's column in
								// front of bRule. For lookup column NAME on table CUST registered
								// as row3 and one input, bRule is "row3.NAME+", and the expression
								// becomes "(row3.NAME)" when the rule is empty.
								if (!record.getTransLookupCondition().equals("")) {

									String lkpTableName = parseLookupTableName(record.getTransLookupCondition());
									if (lkpTableName.contains(".")) {
										lkpTableName = lkpTableName.substring(lkpTableName.indexOf(".") + 1);
									}
									id = row_idMap.get(lkpTableName.toUpperCase() + "_" + "TEST").intValue();
									bRule = "row" + id + "." + lkpColumn + "+" + bRule;
								}

							}
						}

						StringBuilder sb2 = new StringBuilder(bRule);
						// When bRule holds no "+", as when a lookup column is set but the lookup
						// condition is empty, lastIndexOf returns -1 and deleteCharAt throws
						// StringIndexOutOfBoundsException.
						int index = sb2.toString().lastIndexOf('+');
						sb2 = sb2.deleteCharAt(index);
						bRule = sb2.toString();
						bRule = businessRule + "(" + bRule + ")";

					} else {
						for (int j = 0; j < source.size(); j++) {

							srcColName = source.get(j).getColumnName();

							id = row_idMap.get(source.get(j).getParentTable().getTableName().toUpperCase() + "_"
									+ source.get(j).getParentTable().getParentEnvironment().getEnvironmentName())
									.intValue();
							 bRule = "(row" + id + "." + srcColName + " " + ")" + bRule;

						}

					}

				} else {// <Condition TRUE for NO Input TABLE COLUMN> Define
						// here all business rule
					bRule = businessRule;
				}

				if (target.size() > 0) {

					tgtColName = target.get(0).getColumnName();
					// set is local to this call, so the first transformation that writes a target
					// column decides its expression, and later ones for the same name are ignored.
					if (!(set.contains(tgtColName)))// <<Mapping Unique
													// Columns'
					{
						set.add(tgtColName);
						sbTgtCols.append("         addColumn {\n");
						sbTgtCols.append("NAME: \"" + tgtColName + "\",\n");
						sbTgtCols.append("TYPE: \"" + dbmstoTalendDataType(target.get(0)).trim() + "\",\n");

						String nullable = target.get(0).getNullableFlag();

						if (nullable.equalsIgnoreCase("Y")) {
							sbTgtCols.append("NULLABLE: true,\n");
						} else {
							sbTgtCols.append("NULLABLE: false,\n");
						}
						// The expression is written with a trailing space before its closing
						// quote, and bRule is cleared for the next column.
						sbTgtCols.append("EXPRESSION: \"" + bRule + " \"\n");
						bRule = "";
						sbTgtCols.append("         }");

						sbTgtCols.append("\n");
						for (int m = 0; m < target.size(); m++) {
							if (target.get(m).getIdentityFlag().equalsIgnoreCase("Y")) {
								identityFlag = "true";
							}
						}
					}

				}
			}
		}
		set.clear();
		return sbTgtCols.toString();
	}

}
