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

/**
 * Holds only static members, so every call works on the same shared counters and maps described
 * below.
 */
public class MSST {

	/**
	 * Base position of the input components; addComponentToJobScript adds 100 to y before each
	 * use, so the first source lands at 352,128 and the second at 352,228.
	 */
	private static int src_pos_x = 352;
	private static int src_pos_y = 28;

	/**
	 * Next row number to hand out; each component written by addComponentToJobScript takes the
	 * current value and then increments it, so the first table gets row1.
	 */
	private static int row_id = 1;
	
	/**
	 * Upper-cased table name to row number; the same number names the "rowN" connection and the
	 * tMap input table, which is how they refer to each other. Tables with the same name share a
	 * key, so the later one overwrites the earlier number.
	 */
	private static HashMap<String, Integer> row_idMap = new HashMap<String, Integer>();

	/**
	 * Combines MSST, SSST, SSMT and MSMT with the _BR, _LKP and _BR_LKP suffixes; the four MSST
	 * constants carry the same names as this class's four public methods.
	 */
	private enum MappingType {

		SSST, SSST_BR, SSST_LKP, SSST_BR_LKP,
		
		MSST, MSST_BR, MSST_LKP, MSST_BR_LKP,
		
		SSMT, SSMT_BR, SSMT_LKP, SSMT_BR_LKP,
		
		MSMT, MMSMT_BR, MSMT_LKP, MSMT_BR_LKP;
	}


	/**
	 * Order matters: the input components are written first because that is where row_idMap is
	 * filled, and the connections and the tMap inputs read their row numbers from it afterwards.
	 */
	public static String MSST(MMMapping mapping){
		StringBuffer sb = new StringBuffer();
		sb.append(addSourceComponent(mapping));
		sb.append(getTargetComponent(mapping));
		sb.append(msst_addtMap(mapping));
		sb.append(getConnectionBetweenSourceAndTmap(mapping));
		// The JOIN_CONDITION table is connected here on its own; getConnectionBetweenSourceAndTmap
		// leaves that table out. When there is no JOIN_CONDITION the name is "" and
		// addConnectionBetweenLkpAndTmap writes nothing.
		String lkpTbl = getLookupTableFromExtendedProp();
		String lkpEnvName = getLookupEnvName(lkpTbl, mapping);
		sb.append(addConnectionBetweenLkpAndTmap(lkpTbl, lkpEnvName));
		sb.append(getConnectionBetweenTmapAndTarget(mapping));
		
		// Resets the counters and empties the shared maps, so the next mapping starts again at
		// row1 and position 352,128.
		destroyStaticVariableInstance();
		
		return sb.toString();
	}

	/**
	 * Makes the same calls in the same order as MSST, so for the same mapping and properties it
	 * produces the same text; business rules reach the output through msst_addtMap in both.
	 */
	public static String MSST_BR(MMMapping mapping) {
		StringBuffer sb = new StringBuffer();
		sb.append(addSourceComponent(mapping));
		sb.append(getTargetComponent(mapping));
		sb.append(msst_addtMap(mapping));
		sb.append(getConnectionBetweenSourceAndTmap(mapping));
		String lkpTbl = getLookupTableFromExtendedProp();
		String lkpEnvName = getLookupEnvName(lkpTbl, mapping);
		sb.append(addConnectionBetweenLkpAndTmap(lkpTbl, lkpEnvName));
		sb.append(getConnectionBetweenTmapAndTarget(mapping));
		
		destroyStaticVariableInstance();
		
		return sb.toString();
	}

	/**
	 * Unlike MSST, lookup components are written right after the target, so their tables get row
	 * numbers after the sources and before msst_addtMap and addConnectionBetLkpAndTMap read them.
	 */
	public static String MSST_LKP(MMMapping mapping) {
		StringBuffer sb = new StringBuffer();
		sb.append(addSourceComponent(mapping));
		sb.append(getTargetComponent(mapping));
		sb.append(lookupToJobScript(mapping));
		sb.append(msst_addtMap(mapping));
		// Links each lookup table built by lookupToJobScript; this must come after
		// lookupToJobScript, whose components register the row numbers this call reads.
		sb.append(addConnectionBetLkpAndTMap(mapping));
		
		String lkpTbl = getLookupTableFromExtendedProp();
		String lkpEnvName = getLookupEnvName(lkpTbl, mapping);
		sb.append(addConnectionBetweenLkpAndTmap(lkpTbl, lkpEnvName));
		// In this variant the source connections are written after the lookup connections, so the
		// order of connections in the script differs from MSST.
		sb.append(getConnectionBetweenSourceAndTmap(mapping));
		sb.append(getConnectionBetweenTmapAndTarget(mapping));
		
		destroyStaticVariableInstance();
		
		return sb.toString();
	}

	/**
	 * Makes the same calls in the same order as MSST_LKP.
	 */
	public static String MSST_BR_LKP(MMMapping mapping) {
		StringBuffer sb = new StringBuffer();
		sb.append(addSourceComponent(mapping));
		sb.append(getTargetComponent(mapping));
		sb.append(lookupToJobScript(mapping));
		sb.append(msst_addtMap(mapping));
		sb.append(addConnectionBetLkpAndTMap(mapping));
		
		String lkpTbl = getLookupTableFromExtendedProp();
		String lkpEnvName = getLookupEnvName(lkpTbl, mapping);
		sb.append(addConnectionBetweenLkpAndTmap(lkpTbl, lkpEnvName));
		sb.append(getConnectionBetweenSourceAndTmap(mapping));
		sb.append(getConnectionBetweenTmapAndTarget(mapping));
		
		destroyStaticVariableInstance();
		
		return sb.toString();
	}
	
	/**
	 * After this the TalendUtilCat maps are empty, so a later call that does not reload them falls
	 * back to tMSSqlInput, tMSSqlOutput, id_String and VARCHAR, and it finds no JOIN_CONDITION.
	 */
	private static void destroyStaticVariableInstance() {
		src_pos_x = 352;
		src_pos_y = 28;
		
		row_id = 1;
		
		row_idMap.clear();
		TalendUtilCat.keyValuesMap.clear();
		TalendUtilCat.dbToTalendPropMap.clear();
		TalendUtilCat.dbTypeToTalendSourceType.clear();
		TalendUtilCat.componentPropMap.clear();
	}

	/**
	 * Returns the environment of the first transformation whose first input column belongs to a
	 * table named exactly lkpTblName, compared with case; the result becomes the suffix of the
	 * lookup component's name.
	 */
	private static String getLookupEnvName(String lkpTblName, MMMapping mapping) {
		for (MMMappingTransformation transfrm : mapping.getTransformations()) {
			if(transfrm != null && transfrm.getInputColumns().size() != 0 && transfrm.getInputColumns().get(0) != null &&
					transfrm.getInputColumns().get(0).getParentTable() != null &&
					transfrm.getInputColumns().get(0).getParentTable().getTableName() != null &&
					transfrm.getInputColumns().get(0).getParentTable().getTableName().equals(lkpTblName)){
				return transfrm.getInputColumns().get(0).getParentTable().getParentEnvironment().getEnvironmentName();
			}
		}
		// "TEST" is also the fixed suffix that addConnectionBetLkpAndTMap puts on lookup component
		// names.
		return "TEST";	//To avoid Null
	}

	/**
	 * Depending on the how much target we have target details will be generate 
	 * in the XSUD
	 * generate the target system details
	 * @param mapping
	 * @return
	 */
	private static String getTargetComponent(MMMapping mapping) {
		// Writes one addComponent block for every non-null table under every target system and
		// environment, in the iteration order of those maps.
		String identityFlag = "false";
		StringBuffer sbTgtComp = new StringBuffer();
		Object[] systemArr = (mapping.getTargetSystems().values().toArray());
		for (int i = 0; i < systemArr.length; i++) {
			MMDBSystem system = (MMDBSystem) systemArr[i];
			if (system != null) {
				Object[] mmEnvironmentArr = (system.getEnvironmentMap().values()
						.toArray());
				for (int j = 0; j < mmEnvironmentArr.length; j++) {
					MMDBEnvironment mmEnvironment = (MMDBEnvironment) mmEnvironmentArr[j];
					if(mmEnvironment != null) {
						Object[] tablearray = (mmEnvironment.getTableMap().values().toArray());
						for (int k = 0; k < tablearray.length; k++) {
							MMDBTable mmtable = (MMDBTable) tablearray[k];
							String tgtTable = mmtable.getTableName();
							String hostName = mmEnvironment.getHostAddress();
							String dbmsType = mmEnvironment.getDBMSType();
							String portNo = mmEnvironment.getHostPort();
							String dbSchema = mmtable.getSchemaName();
							String dbName = mmEnvironment.getDBMSName();
							String user = mmEnvironment.getDbUserName();
							if (mmtable != null) {
								sbTgtComp.append("addComponent {\n");
								sbTgtComp.append("setComponentDefinition {\n");
								// get the type from property file based on db
								// type
								String componentType = "tMSSqlOutput";
								// Get the component value from component_insert
								// Based on DBMS type
								if(dbmsType != null && TalendUtilCat.componentPropMap.get(dbmsType) != null) {
									componentType = TalendUtilCat.componentPropMap.get(dbmsType);
									// A componentPropMap value is a comma pair with the input
									// component first and the output component second, so
									// "tMSSqlInput,tMSSqlOutput" gives tMSSqlOutput; a value
									// without a comma falls back to tMSSqlOutput.
									componentType = (componentType.split(",").length > 1)? componentType.split(",")[1] : "tMSSqlOutput";
								}
								sbTgtComp.append("TYPE: \"" + componentType + "\",\n");
								// Lower-cased table name plus environment name, with runs of
								// whitespace turned into "_": table "Orders" in environment "Dev
								// Env" gives "orders_Dev_Env". getConnectionBetweenTmapAndTarget
								// builds the same text for its TARGET.
								String name = tgtTable.toLowerCase()+"_"+mmtable.getParentEnvironment().getEnvironmentName();
								sbTgtComp.append("NAME: \"" + name.replaceAll("\\s+", "_")  + "\",\n");
								sbTgtComp.append("POSITION: 736, 128,\n");
								sbTgtComp.append("SIZE: 32, 32,\n");
								sbTgtComp.append("OFFSETLABEL: 0, 0\n");
								sbTgtComp.append("}\n");
								sbTgtComp.append("setSettings {\n");
								sbTgtComp.append("END_OF_FLOW : \"true\",\n");
								sbTgtComp
										.append("USE_EXISTING_CONNECTION : \"false\",,\n");
								// CSV and DSV targets, in any case, get no host, port, schema or
								// credentials. dbmsType must be non-null here even though the
								// lookup above accepts null.
								if (!dbmsType.equalsIgnoreCase("CSV") && !dbmsType.equalsIgnoreCase("DSV")) {
									sbTgtComp
											.append("HOST : \"\\\"" + hostName + "\\\"\",  \n");
									sbTgtComp.append("PORT : \"\\\"" + portNo
											+ "\\\"\",  \n");
									// A missing schema, or the text "null" in any case, is written
									// as an empty quoted value; any other schema is lower-cased.
									if (dbSchema != null
											&& !dbSchema.equalsIgnoreCase("null")
											&& !dbSchema.equalsIgnoreCase("")) {
										dbSchema = dbSchema.toLowerCase();
									} else {
										dbSchema = "";
									}
									sbTgtComp.append("DB_SCHEMA : \"\\\"" + dbSchema
											+ "\\\"\",  \n");
									sbTgtComp.append("DBNAME :\"\\\"" + dbName
											+ "\\\"\",  \n");
									// The TYPE value is the component name between its first
									// character and its last capital "O": "tMSSqlOutput" gives
									// "MSSql", written as "MSSQL". A name without a capital O past
									// its first character makes substring throw.
									dbmsType = componentType.substring(1,
											componentType.lastIndexOf("O"));
									sbTgtComp.append("TYPE : \""
											+ dbmsType.toUpperCase() + "\",\n");
									sbTgtComp.append("USER : \"\\\"" + user + "\\\"\",  \n");
									sbTgtComp.append("PASS : \"<encrypted-password>Encrypt\",\n");
									sbTgtComp.append("TABLE : \"\\\"" + tgtTable
											+ "\\\"\",  \n");
									sbTgtComp.append("TABLE_ACTION : \"NONE\",\n");
									// The identity flag is worked out by
									// TalendUtilCat.identityInsert from the table and the mapping
									// id.
									identityFlag = TalendUtilCat.identityInsert(mmtable, mapping.getMappindId());
									sbTgtComp.append("IDENTITY_INSERT : \""
											+ identityFlag + "\",\n");
									sbTgtComp.append("DATA_ACTION : \"INSERT\",\n");
									sbTgtComp
											.append("NOTE :\n");
									sbTgtComp
											.append("\"NOTE: batch size must be less than or equal to total number of parameter markers divided by number of columns\",\n");
									sbTgtComp.append("SPECIFY_IDENTITY_FIELD : \"false\",\n");
								}
								Object[] colarray = (mmtable.getColumnMap()
										.values().toArray());
								// IDENTITY_FIELD is the first column in column-map order; a table
								// with no columns throws ArrayIndexOutOfBoundsException here.
								String idField = ((MMDBColumn) colarray[0])
										.getColumnName();
								sbTgtComp.append("IDENTITY_FIELD : \"" + idField
										+ "\",\n");
								sbTgtComp.append("START_VALUE : \"1\",\n");
								sbTgtComp.append("STEP : \"1\",\n");
								sbTgtComp.append("DIE_ON_ERROR : \"false\",\n");
								sbTgtComp.append("MAPPING : \"id_MSSQL\",\n");
								sbTgtComp.append("PROPERTIES : \"\\\"\\\"\",\n");
								sbTgtComp
										.append("ENCODING : \"\\\"ISO-8859-15\\\"\",  \n");
								sbTgtComp
										.append("ENCODING:ENCODING_TYPE : \"ISO-8859-15\",\n");
								sbTgtComp.append("COMMIT_EVERY : \"10000\",,\n");
								sbTgtComp
										.append("USE_FIELD_OPTIONS : \"false\",\n");
								sbTgtComp.append("FIELD_OPTIONS {\n");
								colarray = (mmtable.getColumnMap().values()
										.toArray());

								// Adds one option block for each non-null column, in the same
								// order as the schema written below.
								for (int colarray_i = 0; colarray_i < colarray.length; colarray_i++) {
									MMDBColumn mmcolumn = (MMDBColumn) colarray[colarray_i];
									if (mmcolumn != null) {
										String columnName = mmcolumn.getColumnName();
										sbTgtComp.append("SCHEMA_COLUMN : \""
												+ columnName + "\",\n");
										sbTgtComp.append("UPDATE_KEY : \"false\",\n");
										sbTgtComp.append("DELETE_KEY : \"false\",\n");
										sbTgtComp.append("UPDATABLE : \"true\",\n");
										// The last entry ends without a comma so that the
										// FIELD_OPTIONS block closes cleanly; when the last column
										// is null, the entry before it keeps its comma.
										if (colarray_i + 1 == colarray.length) {
											sbTgtComp.append("INSERTABLE : \"true\"\n");
										} else {
											sbTgtComp
													.append("INSERTABLE : \"true\",\n");
										}
									}
								}
								sbTgtComp.append("},\n");
								sbTgtComp
										.append("IGNORE_DATE_OUTOF_RANGE : \"false\",\n");
								sbTgtComp.append("ENABLE_DEBUG_MODE : \"false\",\n");
								sbTgtComp.append("SUPPORT_NULL_WHERE : \"false\",\n");
								sbTgtComp.append("USE_BATCH_SIZE : \"true\",\n");
								sbTgtComp.append("BATCH_SIZE : \"10000\",\n");
								sbTgtComp.append("CONNECTION_FORMAT : \"row\",\n");
								sbTgtComp.append("INFORMATION : \"false\",,\n");
								sbTgtComp.append("VALIDATION_RULES : \"false\"\n");
								sbTgtComp.append("}\n");
								// Two schemas follow: FLOW with the table's columns, and REJECT
								// with the same columns plus errorCode and errorMessage.
								sbTgtComp.append("addSchema {\n");
								sbTgtComp.append("NAME: \""
										+ tgtTable.toLowerCase() + "\",\n");
								sbTgtComp.append("TYPE: \"FLOW\"\n");
								sbTgtComp.append(getTargetaddColumns(mmtable));
								sbTgtComp.append("}\n");
								sbTgtComp.append("addSchema {\n");
								sbTgtComp.append("NAME: \"REJECT\",\n");
								sbTgtComp.append("TYPE: \"REJECT\"\n");
								sbTgtComp.append(getTargetaddColumns(mmtable));
								sbTgtComp.append("addColumn {\n");
								sbTgtComp.append("NAME: \"errorCode\",\n");
								sbTgtComp.append("TYPE: \"id_String\",\n");
								sbTgtComp.append("NULLABLE: true,\n");
								sbTgtComp.append("DEFAULTVALUE: \"\",\n");
								sbTgtComp.append("LENGTH: 255,\n");
								sbTgtComp.append("SOURCETYPE: \"VARCHAR\"\n");
								sbTgtComp.append("}\n");
								sbTgtComp.append("addColumn {\n");
								sbTgtComp.append("NAME: \"errorMessage\",\n");
								sbTgtComp.append("TYPE: \"id_String\",\n");
								sbTgtComp.append("NULLABLE: true,\n");
								sbTgtComp.append("DEFAULTVALUE: \"\",\n");
								sbTgtComp.append("LENGTH: 255,\n");
								sbTgtComp.append("SOURCETYPE: \"VARCHAR\"\n");
								sbTgtComp.append("}\n");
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
	 * To convert the column's DBMS data type to Talend Data type
	 *  
	 * @param mmcolumn
	 * @return
	 */
	private static String dbToTalendDataTypeConversionWithProperties(MMDBColumn mmcolumn) {
		// Builds the body of one addColumn block, looking up the type and source type under keys
		// of the form dbmsType_DATATYPE, for example "SqlServer_VARCHAR".
		StringBuffer sb=new StringBuffer();
		// get the data fields from mapping manager
		String columnName = mmcolumn.getColumnName();
		// The data type is upper-cased so that it matches the keys of the property maps; a null
		// type becomes "", giving a key such as "SqlServer_".
		String dataType = (mmcolumn.getDataType() != null) ? mmcolumn.getDataType().toUpperCase() : "";
		String nullable = mmcolumn.getNullableFlag();
		// Missing length, precision, comment and default value are written as a single space
		// rather than being omitted.
		String length  = " ", precision = " ", talendType = " ";  
		boolean primaryKeyFlag = mmcolumn.isPrimaryKey();
		String comment = " ", defaultValue =" ";
		
		if(mmcolumn.getColumnComments() != null){
			comment = mmcolumn.getColumnComments();
		}
		if(mmcolumn.getDefaultValue() != null){
			defaultValue = mmcolumn.getDefaultValue();
		}
		if(mmcolumn.getLength() != null){ 
			length = mmcolumn.getLength();
		}
		if(mmcolumn.getPrecision() != null){
			precision = mmcolumn.getPrecision();
		}
		
		// "SqlServer" is used only when the table has no environment; an environment whose type is
		// null gives keys that start with "null_".
		String dbmsType = "SqlServer";
		if(mmcolumn.getParentTable().getParentEnvironment() != null){
			dbmsType = mmcolumn.getParentTable().getParentEnvironment().getDBMSType();
		}
		
		sb.append("NAME: \"" + columnName.trim() + "\",\n");
		 
		if (dataType != null) {
			talendType = TalendUtilCat.dbToTalendPropMap.get(dbmsType + "_" + dataType);
		} else {
			talendType = TalendUtilCat.dbToTalendPropMap.get(dbmsType + "_" + "DEFAULT"); 
		}
		
		// A type with no entry in dbToTalendPropMap is written as id_String.
		if(talendType != null){
			sb.append("TYPE: \"" + talendType.trim() + "\",  \n");
		} else {
			sb.append("TYPE: \"id_String\",  \n");
		}
		
		// Both branches write the same line, so KEY is simply the primary key flag.
		if (primaryKeyFlag) {
			sb.append("KEY: " + primaryKeyFlag + ",  \n");
		} else {
			sb.append("KEY: " + primaryKeyFlag + ",  \n");
		}
		// The nullable flag must be non-null; only "Y", in any case, gives NULLABLE true.
		if (nullable.equalsIgnoreCase("Y")) {
			sb.append("NULLABLE: true,\n");
		} else {
			sb.append("NULLABLE: false,\n");
		}
		if (dataType != null) {
			
			// The default value goes out without quotes, while COMMENT and ORIGINALDBCOLUMNNAME
			// are quoted.
			sb.append("DEFAULTVALUE: " + defaultValue.trim() + ",\n");
			sb.append("LENGTH: " + length + ",\n");
			sb.append("COMMENT: \"" + comment.trim() + "\",\n");
			sb.append("ORIGINALDBCOLUMNNAME: \"" + columnName.trim() + "\",\n");
			// Date and time types, compared without case, get the pattern dd-MM-yyyy; every other
			// type gets an empty pattern.
			if (dataType.equalsIgnoreCase("Datetimeoffset")
					|| dataType.equalsIgnoreCase("datetime")
					|| dataType.equalsIgnoreCase("datetime2")
					|| dataType.equalsIgnoreCase("smalldatetime")
					|| dataType.equalsIgnoreCase("date")
					|| dataType.equalsIgnoreCase("time")
					|| dataType.equalsIgnoreCase("timestamp")) {
				sb.append("PATTERN: \"\"dd-MM-yyyy\"\",\n");
			} else {
				sb.append("PATTERN: \"\",\n");
			}
			sb.append("PRECISION: " + precision + ",\n");
			
			String sourceType = "";
			// The source type is looked up with the same key as the type; with no entry the column
			// is written as VARCHAR.
			if( dbmsType != null){
				sourceType = TalendUtilCat.dbTypeToTalendSourceType.get(dbmsType+"_"+dataType);
			} else {
				sourceType = TalendUtilCat.dbTypeToTalendSourceType.get(dbmsType+"_"+"DEFAULT");
			}
			if(sourceType != null) {
				sb.append("SOURCETYPE: " + sourceType.trim() + "\n");
			} else {
				sb.append("SOURCETYPE: \"VARCHAR\"\n");
			}
				
		}

		return sb.toString();
	}

	/**
	 * Keeps column-map order, unlike getAddColumns, which sorts the columns by name.
	 */
	private static String getTargetaddColumns(MMDBTable mmdbtable) {
		StringBuffer sbtgtAdCols = new StringBuffer();
		
		for (MMDBColumn mmdbColumn : mmdbtable.getColumnMap().values()) {
			sbtgtAdCols.append("addColumn {\n");
			sbtgtAdCols.append(dbToTalendDataTypeConversionWithProperties(mmdbColumn));
			sbtgtAdCols.append("}\n");
		}
		
		return sbtgtAdCols.toString();
	}

	/**
	 * Writes the single FLOW connection from tMap_1 to the target output component.
	 */
	private static String getConnectionBetweenTmapAndTarget(MMMapping mapping) {
		StringBuffer sb=new StringBuffer();
		String tgtTable = "";
		
		MMDBTable tab = null;
		// Only the last table seen is kept, so with several target tables the connection goes to
		// the last one in map order; with none, TARGET is just "_".
		Object[] systemArr = (mapping.getTargetSystems().values().toArray());
		for (int i = 0; i < systemArr.length; i++) {
			MMDBSystem system = (MMDBSystem) systemArr[i];
			if (system != null) {
				Object[] mmEnvironmentArr = (system.getEnvironmentMap().values()
						.toArray());
				for (int j = 0; j < mmEnvironmentArr.length; j++) {
					MMDBEnvironment mmEnvironment = (MMDBEnvironment) mmEnvironmentArr[j];
					if(mmEnvironment != null) {
						Object[] tablearray = (mmEnvironment.getTableMap().values().toArray());
						for (int k = 0; k < tablearray.length; k++) {
							MMDBTable mmtable = (MMDBTable) tablearray[k];
							tgtTable = mmtable.getTableName();
							tab = mmtable;
						}
					}
				}
			}
		}
		String envName = "";
		if(tab != null && tab.getParentEnvironment() != null){
			envName = tab.getParentEnvironment().getEnvironmentName();
		}
		sb.append("addConnection {\n");
    	sb.append(" TYPE: \"FLOW\",\n");
    	// The name SQLServer_output matches the output schema and output table that msst_addtMap
    	// writes inside tMap_1.
    	sb.append(" NAME: \"SQLServer_output\",\n");
    	sb.append(" METANAME: \"SQLServer_output\",\n");
    	sb.append(" SOURCE: \"tMap_1\",\n");
    	// Built the same way as the NAME in getTargetComponent, so the connection reaches that
    	// component.
    	sb.append(" TARGET: \""+(tgtTable.toLowerCase()+"_"+envName).replaceAll("\\s+", "_")+"\",\n");
		sb.append(" OFFSETLABEL: 0, 0,\n");
    	sb.append(" UNIQUE_NAME : \"SQLServer_output\",\n");
    	sb.append(" TRACES_CONNECTION_FILTER {\n");
    	// The trace filter lists the first output column of every transformation in the mapping.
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
    	sb.append(" ADVANCED_COND : \"// code sample : use input_row to define the condition.\n");
    	sb.append("// input_row.columnName1.equals(\\\"foo\\\") ||!(input_row.columnName2.equals(\\\"bar\\\"))\n");
    	sb.append("// replace the following expression by your own filter condition \n");
    	sb.append("input_row.columnName1.equals(input_row.columnName2)\n");
    	sb.append("      \"\n");
    	sb.append("}\n");		
		return sb.toString();
	}

	/**
	 * Adds three trace lines for the first output column of each transformation; transformations
	 * without output columns add nothing.
	 */
	private static String getTargetTraceColumns(MMMapping mapping) {
		String tgtColName="";
		StringBuffer sbTgtTraceCols=new StringBuffer();
		MMMappingTransformationMap transfArr = mapping.getTransformations();
		for(int i=0; i<transfArr.size();i++){
			MMMappingTransformation record = transfArr.get(i);
			if(record != null) {
				ArrayList<MMDBColumn> target = record.getOutputColumns();
				if(target.size() > 0){
					tgtColName = target.get(0).getColumnName();
					sbTgtTraceCols.append("     TRACE_COLUMN : \""+tgtColName+"\",\n");
					sbTgtTraceCols.append("     TRACE_COLUMN_CHECKED : \"true\",\n");
					sbTgtTraceCols.append("     TRACE_COLUMN_CONDITION : \"\",\n");
				}
		 }
	}
		// Drops the comma after the last TRACE_COLUMN_CONDITION so the list ends cleanly. If no
		// transformation has an output column, lastIndexOf returns -1 and deleteCharAt throws
		// StringIndexOutOfBoundsException.
		int index = sbTgtTraceCols.toString().lastIndexOf(',');
		sbTgtTraceCols = sbTgtTraceCols.deleteCharAt(index);
		return sbTgtTraceCols.toString();
	}

	/**
	 * Writes one connection for each non-null source table under each source system and
	 * environment.
	 */
	private static String getConnectionBetweenSourceAndTmap(MMMapping mapping) {
		StringBuffer sbConBtSrcAndTMap = new StringBuffer();
		Object[] systemArr = (mapping.getSourceSystems().values().toArray());
		for (int i = 0; i < systemArr.length; i++) {
			MMDBSystem system = (MMDBSystem) systemArr[i];
			if (system != null) {
				Object[] mmEnvironmentArr = (system.getEnvironmentMap()
						.values().toArray());
				for (int j = 0; j < mmEnvironmentArr.length; j++) {
					MMDBEnvironment mmEnvironment = (MMDBEnvironment) mmEnvironmentArr[j];
					if(mmEnvironment != null) {
						Object[] tablearray = (mmEnvironment.getTableMap().values().toArray());
						for (int k = 0; k < tablearray.length; k++) {
							MMDBTable mmtable = (MMDBTable) tablearray[k];
							if (mmtable != null) {
								String lkpTbl = getLookupTableFromExtendedProp();
								// Compared without case; the table named by JOIN_CONDITION is
								// connected by addConnectionBetweenLkpAndTmap instead, so it does
								// not get two connections.
								if(lkpTbl != null && lkpTbl.equalsIgnoreCase(mmtable.getTableName())) {
									// The join lookup table is connected separately
									continue;
								} else {
									sbConBtSrcAndTMap
											.append(addConnBetweenSrcAndTMap(
													mmtable, mapping));
								}
							}
						}
					}
				}
			}
		}
		return sbConBtSrcAndTMap.toString();
	}

	/**
	 * Writes a FLOW connection from one source component into tMap_1, named after that table's row
	 * number.
	 */
	private static String addConnBetweenSrcAndTMap(MMDBTable mmdbtable,MMMapping mapping) {
		StringBuffer sbConBtSrcAndTMap = new StringBuffer();
		String tabName = mmdbtable.getTableName();
		sbConBtSrcAndTMap.append("addConnection {\n");
    	sbConBtSrcAndTMap.append(" TYPE: \"FLOW\",\n");
    	// Unboxing throws NullPointerException when the table was never registered, which is why
    	// the input components have to be written before this call.
    	int id = row_idMap.get(tabName.toUpperCase());
    	sbConBtSrcAndTMap.append(" NAME: \"row"+id+"\",\n");
    	sbConBtSrcAndTMap.append(" METANAME: \"ADS_MM_VERSION\",\n");
    	// Same name as addComponentToJobScript gives the component: "Orders" in "Dev Env" gives
    	// "orders_Dev_Env".
    	String source = tabName.toLowerCase()+"_"+mmdbtable.getParentEnvironment().getEnvironmentName();
    	sbConBtSrcAndTMap.append(" SOURCE: \"" + source.replaceAll("\\s+", "_") + "\",\n");
    	sbConBtSrcAndTMap.append(" TARGET: \"tMap_1\",\n");
    	sbConBtSrcAndTMap.append(" OFFSETLABEL: 0, 0,\n");
    	sbConBtSrcAndTMap.append(" UNIQUE_NAME : \"row"+id+"\",\n");
    	sbConBtSrcAndTMap.append(" TRACES_CONNECTION_FILTER {\n");
    	// The trace filter covers the first input column of every transformation, not just the
    	// columns of this table.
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
    	sbConBtSrcAndTMap.append("// input_row.columnName1.equals(\\\"foo\\\") ||!(input_row.columnName2.equals(\\\"bar\\\"))\n");
    	sbConBtSrcAndTMap.append("// replace the following expression by your own filter condition \n");
    	sbConBtSrcAndTMap.append("input_row.columnName1.equals(input_row.columnName2)\n");
    	sbConBtSrcAndTMap.append("      \"\n");
    	sbConBtSrcAndTMap.append("}\n");
		
		return sbConBtSrcAndTMap.toString();
	}

	/**
	 * Adds three trace lines for the first input column of each transformation, plus a blank line
	 * for every non-null transformation.
	 */
	private static String getSourceTraceColumns(MMMapping mapping) {
		String srcColName = "";
		StringBuffer sbSrcTraceCols = new StringBuffer();
		MMMappingTransformationMap transfArr = mapping.getTransformations();
		for(int i=0; i<transfArr.size();i++){
			MMMappingTransformation record = transfArr.get(i);
			if(record != null) {
				ArrayList<MMDBColumn> source = record.getInputColumns();
				if(source.size() > 0){
					srcColName = source.get(0).getColumnName();
					sbSrcTraceCols.append("     TRACE_COLUMN : \""+srcColName+"\",\n");
					sbSrcTraceCols.append("     TRACE_COLUMN_CHECKED : \"true\",\n");
					sbSrcTraceCols.append("     TRACE_COLUMN_CONDITION : \"\",\n");
				}
				// This newline comes after the trace lines, so the comma removed below is followed
				// by a newline that stays in place.
				sbSrcTraceCols.append("\n");	
		 }
	}
		// Removes the last comma, the one after the final empty condition; with no input columns
		// at all, lastIndexOf returns -1 and deleteCharAt throws.
		int index = sbSrcTraceCols.toString().lastIndexOf(',');
		sbSrcTraceCols = sbSrcTraceCols.deleteCharAt(index);
		return sbSrcTraceCols.toString();
	}
	//all properties read from property files
	
	private static String dbmstoTalendDataType(MMDBColumn mmdbColumn) {
		// Returns the type for a column from dbToTalendPropMap under "dbmsType_DATATYPE", using
		// "SqlServer" when the table has no environment or the environment has no type, and
		// id_String when there is no entry. The column's data type must be non-null because it is
		// upper-cased.
		String dbmsType = "SqlServer" ;
		if(mmdbColumn.getParentTable().getParentEnvironment() != null && mmdbColumn.getParentTable().getParentEnvironment().getDBMSType() != null ) {
			dbmsType = mmdbColumn.getParentTable().getParentEnvironment().getDBMSType();
		}
		
		String srcDataType = TalendUtilCat.dbToTalendPropMap.get(dbmsType + "_" +mmdbColumn.getDataType().toUpperCase());
		if(srcDataType == null) {
			return "id_String";
		} else {
			return srcDataType;
		}
		
	}

	/**
	 * Writes one addColumn block for a lookup table's column in tMap_1, adding a join expression
	 * when the column has a lookup-on value or a lookup condition.
	 */
	private static String addInputTablesIntoTMap_LKP(MMDBColumn mmdbColumn,
			MMMapping mapping, String lookupColumnName) {

		StringBuffer aitm = new StringBuffer();
		String lookupOn = "";
		String transLookupCondition = "";
		String mappingId = mapping.getMappindId();
		String businessRule = "";
		
		String bRule = "";
		bRule = getBusinessRule(mmdbColumn, mappingId);
		
		// "(%1)" is removed first, then a rule containing "#" loses "(#1)" and any other rule is
		// cleared: "UPPER(#1)" becomes "UPPER", while "TRIM(%1)" becomes "".
		businessRule = bRule.replace("(%1)", "");
		if(businessRule!= null && businessRule.contains("#")){
			businessRule = businessRule.replace("(#1)", "");
		}else{
			businessRule = "";
		}
			
		aitm.append("addColumn { \n");
		aitm.append("         NAME: \"" + lookupColumnName + "\",\n");
		aitm.append("         TYPE: \"" + dbmstoTalendDataType(mmdbColumn)
				+ "\",\n");
		
		String nullable = mmdbColumn.getNullableFlag();
		
		// The nullable flag must be non-null; only "Y", in any case, writes true.
		if (nullable.equalsIgnoreCase("Y")) {
			aitm.append("NULLABLE: true \n");
		} else {
			aitm.append("NULLABLE: false \n");
		}		
		// Keeps only the text after the last dot, so "dbo.customer.id" gives "id".
		lookupOn = parseColumnName(getLookupOn(mmdbColumn, mappingId));
		String lkpSrcColumn = "";
		transLookupCondition = getTransLookupCondition(mmdbColumn, mappingId);
		// The join expression is written only when the lookup-on value or the condition is
		// non-empty; both getters return "" rather than null.
		if((lookupOn != null || transLookupCondition != null) && (lookupOn.length() > 0 || transLookupCondition.length() >0)) {
			aitm.append(", \n");
			// The source column is the text after the last dot of the condition: "... WHERE id =
			// o.cust_id" gives "cust_id".
			lkpSrcColumn = transLookupCondition.substring(transLookupCondition.lastIndexOf(".")+1);
			// The row number belongs to this column's own table, which must already be registered
			// in row_idMap.
			int id = row_idMap.get(mmdbColumn.getParentTable().getTableName().toUpperCase());
			if(bRule.contains("#")){
				// With a rule the expression wraps the reference, giving "UPPER(row1.cust_id)";
				// without one it is "(row1.cust_id)".
				aitm.append("EXPRESSION: \""+businessRule+"(row"+id+"."+lkpSrcColumn+")\",\t\t\n");
			}else{
				aitm.append("EXPRESSION: \"(row"+id+"."+lkpSrcColumn+")\",\t\t\n");
			}			
			aitm.append("OPERATOR: \"=\" \n");
		}
		aitm.append("         }\n");
		return aitm.toString();
	}

	/**
	 * Writes one addColumn block for a source column in tMap_1; only the column named by the right
	 * side of JOIN_CONDITION gets a join expression.
	 */
	private static String msst_addInputTablesIntoTMap(MMDBColumn mmdbColumn,
			MMMapping mapping, HashMap<String, String> joinDetailsMap) {

		StringBuffer aitm = new StringBuffer();

		String mappingId = mapping.getMappindId();
		String pseudoCode = "";

		String srcTbl = joinDetailsMap.get("srcTbl");
		String srcCol = joinDetailsMap.get("srcCol");
		String tgtTbl = joinDetailsMap.get("tgtTbl");
		String tgtCol = joinDetailsMap.get("tgtCol");
		
		pseudoCode = getBusinessRule(mmdbColumn, mappingId);

		if(pseudoCode !=null && pseudoCode.contains("#")){
			// The pattern removes any character, "#", digits and one more character, so
			// "UPPER(#1)" becomes "UPPER"; rules without "#" become "".
			pseudoCode = pseudoCode.replaceAll("(.#[0-9]*.)","");
		}else{
			pseudoCode = "";
		}
		String srcColName ="";

		srcColName = mmdbColumn.getColumnName();

		aitm.append("addColumn { \n");
		aitm.append("         NAME: \"" + srcColName + "\",\n");
		aitm.append("         TYPE: \"" + dbmstoTalendDataType(mmdbColumn)
				+ "\",\n");

		String nullable = mmdbColumn.getNullableFlag();

		// The nullable flag must be non-null; only "Y", in any case, writes true.
		if (nullable.equalsIgnoreCase("Y")) {
			aitm.append("NULLABLE: true \n");
		} else {
			aitm.append("NULLABLE: false \n");
		}

		// Table and column names are compared with case. Without JOIN_CONDITION the map is empty,
		// tgtTbl is null, equals returns false and no expression is written.
		if (mmdbColumn.getParentTable().getTableName().equals(tgtTbl)
				&& mmdbColumn.getColumnName().equals(tgtCol)) {

			aitm.append(", \n");
			// The expression points at the left side of the join: for "orders.cust_id=customer.id"
			// the column customer.id gets "(row1.cust_id)" when orders is row1. srcTbl must be
			// registered in row_idMap.
			int id = row_idMap.get(srcTbl.toUpperCase());
			aitm.append("EXPRESSION: \"" + pseudoCode + "(row" + id + "."	+ srcCol + ")\",\t\t\n");
			aitm.append("OPERATOR: \"=\" \n");
		}
		aitm.append("         }\n");
		return aitm.toString();
	}

	/**
	 * Add target table columns with data type conversion.
	 * 
	 * @param mapping
	 * @return
	 */
	
	private static String msst_getOutputSchemaColumns(MMMapping mapping) {
		// Add target columns into the tMap output schema
		StringBuffer sbSchemaCols = new StringBuffer();
		
		// Adds an addColumn block for each non-null column of each target table, in map order, to
		// the tMap output schema.
		Object[] sysArr = mapping.getTargetSystems().values().toArray();
		for(int i=0; i < sysArr.length; i++){
			MMDBSystem mmdbSystem = (MMDBSystem) sysArr[i];
			if(mmdbSystem != null) {
				Object[] envArr = mmdbSystem.getEnvironmentMap().values().toArray();
				for(int j=0; j < envArr.length; j++) {
					MMDBEnvironment mmdbEnvironment = (MMDBEnvironment) envArr[j];
					// Environments whose name is blank are skipped; the environment name must be
					// non-null.
					if(mmdbEnvironment != null && mmdbEnvironment.getEnvironmentName().trim().length() != 0) {
						Object[] tabArr = mmdbEnvironment.getTableMap().values().toArray();
						for(int k=0; k < tabArr.length; k++) {
							MMDBTable mmdbTable = (MMDBTable) tabArr[k];
							if(mmdbTable != null) {
								Object[] colArr = mmdbTable.getColumnMap().values().toArray();
								for(int colArr_i=0; colArr_i < colArr.length; colArr_i++){
									MMDBColumn mmdbColumn = (MMDBColumn)colArr[colArr_i];
									if(mmdbColumn != null) {
										sbSchemaCols.append("addColumn { \n");
										sbSchemaCols.append(dbToTalendDataTypeConversionWithProperties(mmdbColumn));
										sbSchemaCols.append("         } \n");
									}
								}
							}
						}
					}
				}
			}
		}

		return sbSchemaCols.toString(); 
	}

	/**
	 * Returns true as soon as any source table reports that it uses a lookup, looking only under
	 * systems and environments that have a non-empty name.
	 */
	private static boolean isLookupRequired(MMMapping mapping) {
		Object[] sysArr = mapping.getSourceSystems().values().toArray();
		
		for(int i=0; null!=sysArr && i < sysArr.length; i++) {
			MMDBSystem mmdbSystem = (MMDBSystem) sysArr[i];
			if(mmdbSystem != null && mmdbSystem.getSystemName().length() > 0) {
				Object[] envArr = mmdbSystem.getEnvironmentMap().values().toArray();
				
				for(int j=0; null!=envArr && j < envArr.length; j++) {
					MMDBEnvironment mmdbEnv = (MMDBEnvironment) envArr[j];
					if(mmdbEnv != null && mmdbEnv.getEnvironmentName().length() > 0) {
						Object[] tableArr = mmdbEnv.getTableMap().values().toArray();
						
						for(int k=0; null != tableArr && k < tableArr.length; k++){
							MMDBTable mmdbTable = (MMDBTable) tableArr[k];
							if(mmdbTable != null && mmdbTable.isLookupUsed()) {
								return true;
							}
						}
					}
				}
			}
			
		}
		return false;
	}

	/**
	 * Add data source component(System->Environment->Database table
	 * 
	 * @param mapping
	 */
	private static String addSourceComponent(MMMapping mapping) {
		// Writes one input component for each non-null source table; this visiting order sets the
		// row numbers and positions, so the first table becomes row1 at 352,128.
		StringBuffer sbAsc = new StringBuffer();
		Object[] systemArr = mapping.getSourceSystems().values().toArray();
		for (int i = 0; i < systemArr.length; i++) {
			MMDBSystem system = (MMDBSystem) systemArr[i];
			if (system != null) {

				Object[] mmEnvironmentArr = system.getEnvironmentMap().values()
						.toArray();
				for (int j = 0; j < mmEnvironmentArr.length; j++) {
					MMDBEnvironment mmEnvironment = (MMDBEnvironment) mmEnvironmentArr[j];
					if (mmEnvironment != null) {
						Object[] tablearray = mmEnvironment.getTableMap()
								.values().toArray();
						for (int k = 0; k < tablearray.length; k++) {
							MMDBTable mmtable = (MMDBTable) tablearray[k];
							if (mmtable != null) {
								sbAsc.append(addComponentToJobScript(mmtable,
										mmEnvironment, mapping));
							}
						}
					}
				}
			}
		}
		return sbAsc.toString();
	}

	/**
	 * Writes one input component and records its row number, so every later reference to this
	 * table depends on this call having run first.
	 */
	private static String addComponentToJobScript(MMDBTable mmtable, MMDBEnvironment mmEnvironment, MMMapping mapping) {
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
		
		String name = tabName.toLowerCase()+"_"+mmtable.getParentEnvironment().getEnvironmentName();
		sbAsc.append("addComponent {  \n");
		sbAsc.append("setComponentDefinition {  \n");
		// Takes the first element of the componentPropMap pair; without an entry the component
		// stays tMSSqlInput.
		if(dbmsType != null && TalendUtilCat.componentPropMap.get(dbmsType) != null) {
			componentType = TalendUtilCat.componentPropMap.get(dbmsType).split(",")[0];
		}
		sbAsc.append("TYPE: \"" + componentType + "\",  \n");
		sbAsc.append("NAME:\"" + name.replaceAll("\\s+", "_") + "\",  \n");
		// Registered under the upper-cased name; a second table with the same name overwrites the
		// earlier number, and the counter advances either way.
		row_idMap.put(tabName.toUpperCase(), row_id);
		row_id++;
		// y grows before it is written, so each component sits 100 below the previous one.
		sbAsc.append("POSITION:" + src_pos_x + "," + (src_pos_y += 100)
				+ ",  \n");
		sbAsc.append("SIZE: 32, 32,  \n");
		sbAsc.append("OFFSETLABEL: 0, 0  \n");
		sbAsc.append("}  \n");
		sbAsc.append("setSettings {  \n");
		sbAsc.append("START : \"true\",  \n");
		sbAsc.append("END_OF_FLOW : \"false\",  \n");
		sbAsc.append("USE_EXISTING_CONNECTION : \"false\",,  \n");

		// dbmsType must be non-null here; CSV and DSV, in any case, get file settings instead of
		// database settings.
		if (!dbmsType.equalsIgnoreCase("CSV") && !dbmsType.equalsIgnoreCase("DSV")) {
			sbAsc.append("HOST : \"\\\"" + hostName + "\\\"\",  \n");
			// The type is the component name between its first character and its last capital "I":
			// "tMSSqlInput" gives "MSSql", written as TYPE "MSSQL" and MAPPING "id_MSSQL".
			dbmsType = componentType.substring(1, componentType.lastIndexOf("I"));
			sbAsc.append("TYPE : \"" + dbmsType.toUpperCase() + "\",  \n");
			sbAsc.append("PORT : \"\\\"" + portNo + "\\\"\",  \n");
			if (dbSchema != null && !dbSchema.equalsIgnoreCase("null")	&& !dbSchema.equalsIgnoreCase("")) {
				dbSchema = dbSchema.toLowerCase();
			} else {
				dbSchema = "";
			}
			sbAsc.append("DB_SCHEMA : \"\\\"" + dbSchema + "\\\"\",  \n");
			sbAsc.append("DBNAME :\"\\\"" + dbName + "\\\"\",  \n");
			sbAsc.append("USER : \"\\\"" + user + "\\\"\",  \n");
			sbAsc.append("PASS : \"<encrypted-password>Encrypt\",  \n");
			sbAsc.append("TABLE : \"\\\"" + tabName + "\\\"\",  \n");
			sbAsc.append("QUERYSTORE : \"\\\"\\\"\",,  \n");
			sbAsc.append("QUERYSTORE:QUERYSTORE_TYPE : \"BUILT_IN\",  \n");
			sbAsc.append("GUESS_SCHEMA : \"\\\"\\\"\",  \n");
			// The query comes from getSourceExtractSQLQuery and lists this table's columns.
			sbAsc.append("QUERY : \"\\\""+sqlquery+"\\\"\",  \n");
			sbAsc.append("MAPPING : \"id_"+dbmsType.toUpperCase()+"\",  \n");
			sbAsc.append("PROPERTIES : \"\\\"noDatetimeStringSync=true\\\"\",  \n");
			sbAsc.append("ENCODING : \"\\\"ISO-8859-15\\\"\",  \n");
			sbAsc.append("ENCODING:ENCODING_TYPE : \"ISO-8859-15\",  \n");
		} else {
			// The file branch reads the fixed path in filePath with ";" as field separator and one
			// header row.
			dbmsType = "CSV";
			sbAsc.append("FILENAMETEXT : \"When the input source is a stream or a zip file,footer and random shouldn't be bigger than 0.\",  \n");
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

		Object[] colarray = (mmtable.getColumnMap().values().toArray());

		for (int colarray_i = 0; colarray_i < colarray.length; colarray_i++) {
			MMDBColumn mmcolumn = (MMDBColumn) colarray[colarray_i];
			if (mmcolumn != null) {
				String columnName = mmcolumn.getColumnName();
				sbAsc.append("SCHEMA_COLUMN : \"" + columnName + "\",  \n");
				// The last TRIM entry has no trailing comma so that the TRIM_COLUMN block closes
				// cleanly.
				if (colarray_i + 1 == colarray.length) {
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
		// The schema columns are sorted by name by getAddColumns, whereas TRIM_COLUMN above keeps
		// map order.
		sbAsc.append(getAddColumns(Arrays.asList(mmtable.getColumnMap()
				.values().toArray())));
		sbAsc.append("}                          \n");
		sbAsc.append("}                          \n");

		return sbAsc.toString();
	}

	/**
	 * Emits addColumn blocks sorted by column name through a TreeMap; when two columns share a
	 * name, only the one that comes later in the list is kept. Each element must be a non-null
	 * MMDBColumn.
	 */
	private static String getAddColumns(List source) {

		StringBuffer sbAc = new StringBuffer();
			String srcColName = "";
	
			SortedMap<String, String> srcColumnMap = new TreeMap<String, String>();
			
			for (int j = 0; j < source.size(); j++) {
				MMDBColumn mmdbColumn = (MMDBColumn) source.get(j);
				srcColName = mmdbColumn.getColumnName();
				srcColumnMap.put(srcColName, dbToTalendDataTypeConversionWithProperties(mmdbColumn));
			}
			
			for(String colName : srcColumnMap.keySet()){
				sbAc.append("addColumn { \n");
				sbAc.append(srcColumnMap.get(colName));
				sbAc.append("         } \n");
			}

		sbAc.append("\n");
		
		return sbAc.toString();
	}


	/**
	 * Builds a select over the table's distinct column names, sorted, for the input component's
	 * QUERY.
	 */
	private static String getSourceExtractSQLQuery(MMMapping mapping,
			MMDBTable mmtable) {
		StringBuffer sb1=new StringBuffer();
		String sqlQuery="";
		if(sqlQuery == null || sqlQuery.trim().length() == 0 || sqlQuery.trim().equals("")) {
			sb1.append("select ");
			SortedSet<String> columnSet = new TreeSet<String>();
			 
			for(MMDBColumn column: mmtable.getColumnMap().values()) {
				if(column == null) continue;
				columnSet.add(column.getColumnName());
			}
			
			// TreeSet.toString gives "[a, b]"; dropping "[" and turning "]" into a space yields
			// "a, b ", so columns b and a produce "select a, b from  \n[T]" for table T.
			sb1.append(columnSet.toString().replace("[", "").replace("]", " "));
			sb1.append( "from  \n[" + mmtable.getTableName() + "]");
		}else{
			// Replace HTML non-breaking spaces in the SQL with plain spaces
			sb1.append(sqlQuery.replace("&nbsp;", " "));
		
		}
		return sb1.toString();
	}

	/**
	 * Returns the business rule of the column's transformation for this mapping, cut to the
	 * function name when it has "(" but neither "%" nor "#": "UPPER(x)" gives "UPPER", while
	 * "UPPER(#1)" is returned unchanged. Returns "" when there is no transformation or no rule.
	 */
	public static String getBusinessRule(MMDBColumn mmdbColumn, String mappingId){
		MMMappingTransformation transformation = mmdbColumn.getTransformation(mappingId);
		String pseudoCode= "";
		if(transformation != null) {
			pseudoCode  = transformation.getBussinessRule();
		}
	    if((pseudoCode  != null) && (pseudoCode.contains("(")) && (!pseudoCode.contains("%")) && (!pseudoCode.contains("#"))) {
	    	pseudoCode = pseudoCode.substring(0, pseudoCode.indexOf("("));
	    }
		return (pseudoCode == null)?"":pseudoCode;
	}
	
	/**
	 * Returns "" instead of null, so callers can call equals and length on the result.
	 */
	private static String getLookupOn(MMDBColumn mmdbColumn, String mappingId) {
		MMMappingTransformation transformation = mmdbColumn.getTransformation(mappingId);
		String lookupOn = "";
		if(transformation != null) {
			lookupOn  = transformation.getLookupOn();
		}
		return (lookupOn == null)?"":lookupOn;
	}
	/**
	 * Returns "" instead of null; parseLookupTableName and the emptiness checks rely on that.
	 */
	private static String getTransLookupCondition(MMDBColumn mmdbColumn, String mappingId) {
		MMMappingTransformation transformation = mmdbColumn.getTransformation(mappingId);
		String transLookupCondition = "";
		if(transformation != null) {
			transLookupCondition  = transformation.getTransLookupCondition();
		}
		return (transLookupCondition == null)?"":transLookupCondition;
	}

	/**
	 * For each transformation that uses a lookup, builds a new table named from the FROM part of
	 * its lookup condition and holding the lookup-on column and, when it differs, the lookup
	 * column, then writes it as an input component so that it gets a row number.
	 */
	private static StringBuffer lookupToJobScript(MMMapping mapping) {

		String lookupOn = null;
		String lookupColumn = null;
		String transLookupCondition = null;
		MMDBColumn targetColumn = null;
		String mappingId = mapping.getMappindId();

		String lookupTblName = "";
		StringBuffer lt = new StringBuffer();
		MMMappingTransformationMap transformations = mapping.getTransformations();
		MMDBEnvironment lkpenv = null;
		
		for (MMMappingTransformation transformation : transformations) {
			if(transformation.isLookupUsed()) {
				// The transformation must have at least one input column; a table of null is
				// skipped.
				MMDBTable mmdbTable = transformation.getInputColumns().get(0).getParentTable();

				if(mmdbTable == null) continue;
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
						
						// The condition must be non-null for parsing; the lookup-on value and the
						// output column are read again for every column because they come from the
						// transformation, not from the column.
						lookupTblName = parseLookupTableName(transLookupCondition);
						// Columns with neither a lookup-on value nor a lookup condition are
						// skipped, and a table left without columns is not written.
						if((lookupOn.equals("") && transLookupCondition.equals("")) || (lookupOn.trim().length() <= 0 && transLookupCondition.trim().length() <= 0)) {
							// Only look up table going to be transformed
							continue;
						}
						// The lookup-on column takes its type, length, precision and nullability
						// from the input column, and the lookup column takes them from the first
						// output column, which must exist.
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
						
						// "dbo.customer" keeps "customer"; a three-part name keeps its second
						// part.
						if(lookupTblName.split("\\.").length > 1){
							mmdbt.setTableName(lookupTblName.split("\\.")[1]);
						}else{
							mmdbt.setTableName(lookupTblName);
						}
						mmdbt.getColumnMap().addColumn(lkpOnColumn);
						// The lookup column is added only when its name differs from the lookup-on
						// column.
						if(!lookupOn.equals(lookupColumn)) {
							mmdbt.getColumnMap().addColumn(lkprefColumn);
						}
						
					}
				}
				// Tables whose columns were all skipped are not written, so they get no row
				// number.
				if (!mmdbt.getColumnMap().isEmpty()) lt.append(addComponentToJobScript(mmdbt, lkpenv, mapping));
			}
		}
		return lt;
	}
	
	/**
	 * Writes one connection into tMap_1 for each lookup transformation that lookupToJobScript
	 * turned into a component, and nothing at all when no source table uses a lookup.
	 */
	private static String addConnectionBetLkpAndTMap(MMMapping mapping) {
		StringBuffer sbAcLkpToTMap = new StringBuffer();
		String lookupOn = null;
		String transLookupCondition = null;
		String mappingId = mapping.getMappindId();

		String lookupTblName = "";
		if(!isLookupRequired(mapping)){
			return sbAcLkpToTMap.toString();
		}
		MMMappingTransformationMap transformations = mapping.getTransformations();
		for (MMMappingTransformation transformation : transformations) {
			if(transformation.isLookupUsed()) {
				// Resolves the table name the same way lookupToJobScript does, so both calls pick
				// the same row_idMap key.
				MMDBTable mmdbTable = transformation.getInputColumns().get(0).getParentTable();
				if(mmdbTable == null) continue;
				MMDBTable mmdbt = new MMDBTable(mapping.getMappingUtil(), mappingId);
				mmdbt.getColumnMap().clear();
				Object[] colArr = mmdbTable.getColumnMap().values().toArray();
				for (int l = 0; l < colArr.length; l++) {
					
					MMDBColumn mmdbColumn = (MMDBColumn) colArr[l];
					if (mmdbColumn != null) {
						lookupOn = transformation.getLookupOn();
						transLookupCondition = transformation.getTransLookupCondition();
						
						lookupTblName = parseLookupTableName(transLookupCondition);
						if((lookupOn.equals("") && transLookupCondition.equals("")) || (lookupOn.trim().length() <= 0 && transLookupCondition.trim().length() <= 0)) {
							// Only look up table going to be transformed
							continue;
						}
						
						if(lookupTblName.split("\\.").length > 1){
							mmdbt.setTableName(lookupTblName.split("\\.")[1]);
						}else{
							mmdbt.setTableName(lookupTblName);
						}
					
						mmdbt.getColumnMap().addColumn(mmdbColumn);
					}
				}
				// A transformation whose columns were all skipped gets no connection, just as it
				// got no component.
				if (mmdbt.getColumnMap().isEmpty()) continue;
				lookupTblName = mmdbt.getTableName();
				
				// The lookup component must already be registered; unboxing a missing entry throws
				// NullPointerException.
				int id = row_idMap.get(lookupTblName.toUpperCase());
				sbAcLkpToTMap.append("addConnection { \n");
				sbAcLkpToTMap.append("TYPE: \"FLOW\",\n");
				sbAcLkpToTMap.append("NAME: \"row"+id+"\",\n");
				sbAcLkpToTMap.append("LINESTYLE: 8,\n");
				sbAcLkpToTMap.append("METANAME: \"" + (lookupTblName).replaceAll("\\s+", "_") + "\",\n");
				// The source name uses the fixed suffix "_TEST": "Customer" gives "customer_TEST",
				// which reaches the lookup component only when that component's environment is
				// named TEST.
				String source = lookupTblName.toLowerCase()+"_"+"TEST";
				sbAcLkpToTMap.append("SOURCE: \"" + source.replaceAll("\\s+", "_") + "\",\n");
				sbAcLkpToTMap.append("TARGET: \"tMap_1\",\n");
				sbAcLkpToTMap.append("OFFSETLABEL: 0, 0,,\n");
				sbAcLkpToTMap.append("MONITOR_CONNECTION : \"false\"\n");
				sbAcLkpToTMap.append("}\n");

			}
		}
		return sbAcLkpToTMap.toString();
	}
	
	/**
	 * Returns the text after the last dot, the whole string when it has no dot, and "" for null:
	 * "a.b.c" gives "c".
	 */
	private static String parseColumnName(String str) {
		if(str == null) return "";
		int index = str.lastIndexOf(".");
		if(index > -1) {
			return str.substring(index + 1);
		}
		return str;
	}

	/**
	 * Returns the lookup column of the column's transformation for this mapping, or "" when there
	 * is none.
	 */
	private static String getLookupColumn(MMDBColumn mmdbColumn, String mappingId) {
		MMMappingTransformation transformation = mmdbColumn.getTransformation(mappingId);
		String lookupOn = "";
		if(transformation != null) {
			lookupOn  = transformation.getLookupColumn();
		}
		return (lookupOn == null)?"":lookupOn;
	}
	
	/**
	 * Returns the first output column of the column's transformation, or the column itself when
	 * there is no transformation or it has no output columns.
	 */
	private static MMDBColumn getTargetColumn(MMDBColumn mmdbColumn, String mappingId) {
		MMMappingTransformation transformation = mmdbColumn.getTransformation(mappingId);
		ArrayList<MMDBColumn> targetColumns = null;
		if(transformation != null) {
			targetColumns  = transformation.getOutputColumns();
		}
		return (targetColumns == null || targetColumns.size() == 0)?mmdbColumn:targetColumns.get(0);
	}

	/**
	 * Extracts the lookup table name from a lookup query of the form
	 * SELECT ... FROM (look up table) WHERE ...
	 * 
	 * @param query
	 * @return the trimmed lookup table name, or an empty string
	 */
	private static String parseLookupTableName(String query) {

		String schema ="";
		
		String srcTableName = "";
		String lkpTableName = "";
		List<String> colList = new ArrayList<String>();
		
		// The query must be non-null. Without a WHERE, in any case, nothing is parsed and the
		// result is withoutDatabase applied to "".
		String[] splittedLkpQuery = query.split("(?i)WHERE");
		if (splittedLkpQuery.length > 1) {
			String srcTableNameArr[] = splittedLkpQuery[1].split("=");
			if (srcTableNameArr.length > 1) {
				String[] srcTableNameArrData = srcTableNameArr[1].split("\\.");
				if (srcTableNameArrData.length == 2) {
					srcTableName = srcTableNameArrData[0];
				} else if (srcTableNameArrData.length > 2) {
					srcTableName = srcTableNameArrData[1];
					schema = srcTableNameArrData[0];
				}
			}

			// The text between FROM and WHERE is the table: "SELECT id FROM dbo.customer WHERE id
			// = o.cid" gives "dbo.customer" after trimming. The part before WHERE must contain
			// FROM; without it, index 1 throws ArrayIndexOutOfBoundsException.
			String[] lkpTableNameArr = splittedLkpQuery[0].split("(?i)FROM");
			if (lkpTableNameArr.length > 0) {
				lkpTableName = lkpTableNameArr[1];
				String lkpRefColArry[] = lkpTableNameArr[0].replace("SELECT",
						"").replace("select", "").split(",");
				colList = Arrays.asList(lkpRefColArry);
			}
		}
		// The trimmed name is passed through TalendUtilCat.withoutDatabase before it is returned.
		return TalendUtilCat.withoutDatabase(lkpTableName.trim());
	}

	/**
	 * Depending on new transformation new transformation need to add under
	 * tMap_1
	 * 
	 * @param mapping
	 * @return
	 */
	private static String msst_addtMap(MMMapping mapping) {
		// Writes the single tMap_1 component: its settings, the output schema, the input tables,
		// an empty Var table and the SQLServer_output table that holds the expressions.
		StringBuffer mssttmap = new StringBuffer();
		mssttmap.append("addComponent {\n");
		mssttmap.append(" setComponentDefinition {\n");
		mssttmap.append("     TYPE: \"tMap\",\n");
		mssttmap.append("     NAME: \"tMap_1\",\n");
		mssttmap.append("     POSITION: 512, 128,\n");
		mssttmap.append("     SIZE: 32, 32,\n");
		mssttmap.append("     OFFSETLABEL: 0, 0\n");
		mssttmap.append("}\n");
		mssttmap.append(" setSettings {\n");
		mssttmap.append("     MAP : \"\",\n");
		mssttmap.append("     LINK_STYLE : \"AUTO\",,\n");
		mssttmap.append("     PREVIEW : \"_qcyagHrCEeS565BvZTAhng-tMap_1-PREVIEW.bmp\",\n");
		mssttmap.append("     DIE_ON_ERROR : \"true\",\n");
		mssttmap.append("     LKUP_PARALLELIZE : \"false\",\n");
		mssttmap.append("     ROWS_BUFFER_SIZE : \"2000000\",\n");
		mssttmap.append("     CHANGE_HASH_AND_EQUALS_FOR_BIGDECIMAL : \"false\",\n");
		mssttmap.append("     CONNECTION_FORMAT : \"row\",\n");
		mssttmap.append("     INFORMATION : \"false\",,\n");
		mssttmap.append("     VALIDATION_RULES : \"false\"\n");
		mssttmap.append("  }\n");
		mssttmap.append(" addSchema {\n");
		mssttmap.append(" NAME: \"SQLServer_output\",\n");
		mssttmap.append("  TYPE: \"FLOW\"\n");
		// The output schema lists every target column with the same column text that
		// getTargetComponent writes.
		mssttmap.append(msst_getOutputSchemaColumns(mapping));
		mssttmap.append("   }\n");
		mssttmap.append("addMapperData {\n");
		mssttmap.append("         addUiProperties {\n");
		mssttmap.append("         SHELLMAXIMIZED: false\n");
		mssttmap.append("   }\n");
		// Input tables refer to row numbers, so every source and lookup component must already be
		// registered by the time this runs.
		mssttmap.append(msst_getInputTables(mapping));
		mssttmap.append("    addVarTable {\n");
		mssttmap.append("           NAME: \"Var\",\n");
		mssttmap.append("           MINIMIZED: true,\n");
		mssttmap.append("           SIZESTATE: INTERMEDIATE\n");
		mssttmap.append("     }\n");
		mssttmap.append("    addOutputTable {\n");
		mssttmap.append("         ID: \"\",\n");
		mssttmap.append("         NAME: \"SQLServer_output\",\n");
		mssttmap.append("         SIZESTATE: INTERMEDIATE\n");
		// Output columns carry the expressions built from business rules and source columns.
		mssttmap.append(msst_getTargetColumns(mapping));
		mssttmap.append("    }\n }\n");
		mssttmap.append("    }\n ");
		return mssttmap.toString();
	}

	/**
	 * Writes one addInputTable for each source table, holding that table's columns, and then, when
	 * a lookup is used, one for each lookup transformation, each named after its row number.
	 */
	private static String msst_getInputTables(MMMapping mapping) {
		String lookupOn = null;
		String transLookupCondition = null;
		String mappingId = mapping.getMappindId();

		String lookupTblName = "";

		StringBuffer sbInputTables = new StringBuffer();
		MMMappingTransformationMap transfArr = mapping.getTransformations();
		
		int id = -1;
		
		StringBuffer sbSourceCols = new StringBuffer();
		
		// The join details are read once and passed to every column, so only the JOIN_CONDITION
		// column gets an expression.
		HashMap<String, String> joinDetailsMap = getLookupTableColumnFromExtendedProp();
		
		Object[] systArr = mapping.getSourceSystems().values().toArray();
		for(int i = 0; systArr !=null & i < systArr.length; i++) {
			MMDBSystem mmdbSystem = (MMDBSystem) systArr[i];
			if(mmdbSystem != null && mmdbSystem.getSystemName().length() > 0) {
				Object[] envArr = mmdbSystem.getEnvironmentMap().values().toArray();
				for(int j = 0; envArr != null & j < envArr.length; j++) {
					MMDBEnvironment mmdbEnv = (MMDBEnvironment) envArr[j];
					if(mmdbEnv != null && mmdbEnv.getEnvironmentName().length() > 0) {
						Object[] tblArr = mmdbEnv.getTableMap().values().toArray();
						for(int k = 0; tblArr != null & k < tblArr.length; k++) {
							MMDBTable mmdbTable = (MMDBTable) tblArr[k];
							if(mmdbTable != null) {
								Object[] colArr = mmdbTable.getColumnMap().values().toArray();
								for(int colArr_i = 0; colArr_i < colArr.length; colArr_i++) {
									MMDBColumn mmdbColumn = (MMDBColumn) colArr[colArr_i];
									if(mmdbColumn != null){
										transLookupCondition = getTransLookupCondition(mmdbColumn, mappingId);
										lookupTblName = parseLookupTableName(transLookupCondition);
										if(lookupTblName != null){
											String[] tblSplit = lookupTblName.split("\\.");
											if(tblSplit.length > 1){
												lookupTblName = tblSplit[1];
											}
										}
										sbSourceCols.append(msst_addInputTablesIntoTMap(mmdbColumn, mapping, joinDetailsMap));
									}
									
								}
								// Every source table must have been registered by
								// addComponentToJobScript; a missing entry throws
								// NullPointerException.
								id = row_idMap.get(mmdbTable.getTableName().toUpperCase()).intValue();
								sbInputTables.append("addInputTable {\n");
								sbInputTables.append("         NAME: \"row" + id + "\",\n");
								sbInputTables.append("         SIZESTATE: INTERMEDIATE,\n");
								sbInputTables.append("         MATCHINGMODE: \"UNIQUE_MATCH\",\n");
								sbInputTables.append("         LOOKUPMODE: \"LOAD_ONCE\"\n");
	
								// The buffer is emptied after each table, so each input table
								// holds only its own columns.
								sbInputTables.append(sbSourceCols.toString());
								sbSourceCols.setLength(0);
								sbInputTables.append("    }\n ");
							}
					}
					}
				}
			}
		}
		StringBuffer sbLookupCols = new StringBuffer();
		// Second pass: each lookup transformation with an input column gets its own input table.
		if(isLookupRequired(mapping)){
			for (int i = 0; i < transfArr.size(); i++) {
				MMMappingTransformation record = transfArr.get(i);
				if (record != null) {
					ArrayList<MMDBColumn> source = record.getInputColumns();
					if (source.size() > 0 && record.isLookupUsed()) {
						MMDBColumn mmdbColumn = source.get(0);
						// The mapping's own input column goes by the lookup column's name only while
						// the lookup values are read, so later steps, such as the trace columns of
						// the source connections, and later calls see its own name.
						String columnName = mmdbColumn.getColumnName();
						mmdbColumn.setColumnName(record.getLookupColumn());
						lookupOn = parseColumnName(getLookupOn(mmdbColumn, mappingId));
						transLookupCondition = getTransLookupCondition(mmdbColumn, mappingId);
						mmdbColumn.setColumnName(columnName);
						
						lookupTblName = parseLookupTableName(transLookupCondition);
						if((lookupOn.equals("") && transLookupCondition.equals("")) || (lookupOn.trim().length() <= 0 && transLookupCondition.trim().length() <= 0)) {
							// Only look up table going to be transformed
							continue;
						}
						
						// Drops everything up to the first dot, so "dbo.customer" becomes
						// "customer".
						lookupTblName = lookupTblName.substring(lookupTblName.indexOf(".") + 1, lookupTblName.length()).trim();
						// A lookup table that lookupToJobScript registered reuses its row number;
						// otherwise the number is 222 plus the last id used, so after source row2
						// the table becomes row224, and it is recorded so a later lookup on the
						// same table reuses it.
						if(row_idMap.get(lookupTblName.toUpperCase()) != null){
							id = row_idMap.get(lookupTblName.toUpperCase()).intValue();
						}else{
							id = 222 + id;
							row_idMap.put((lookupTblName.toUpperCase()), id);
						}
		
						// The lookup column block is named after the lookup-on column and is
						// emptied after each table.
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
		return sbInputTables.toString();
	}

	/**
	 * Writes one output column for each transformation that has an output, using its first output
	 * column and an expression built from the business rule and the source columns; a target name
	 * that appears again keeps only the first transformation's column.
	 */
	private static String msst_getTargetColumns(MMMapping mapping) {
		StringBuffer sbTgtCols = new StringBuffer();
		Set set = new HashSet();
		String identityFlag = "false";
		int id = -1;
		MMMappingTransformationMap transfArr = mapping.getTransformations();
		String srcColName = "";
		String bRule = "";
		String tgtColName = "";

		for (int i = 0; i < transfArr.size(); i++) {

			MMMappingTransformation record = transfArr.get(i);

			if (record != null) {
				bRule = "";
				ArrayList<MMDBColumn> source = record.getInputColumns();
				ArrayList<MMDBColumn> target = record.getOutputColumns();
				// A null rule becomes "", so pseudoCode is non-null from here on.
				String pseudoCode = (record.getBussinessRule() != null) ? record.getBussinessRule() : "";
				// "(%1)" and "(%)" are stripped, so "TRIM(%1)" becomes "TRIM" and later wraps the
				// source list.
				if (pseudoCode.contains("(%1)")){
					pseudoCode = pseudoCode.replace("(%1)", "");
				}
				if (pseudoCode.contains("(%)")){
					pseudoCode = pseudoCode.replace("(%)", "");
				}
				// Rules with "(#1)" or "(#)" are cleared, so "UPPER(#1)" leaves no function name.
				if(pseudoCode.contains("(#1)")){
					pseudoCode = "";
				}
				if(pseudoCode.contains("(#)")){
					pseudoCode = "";
				}
				String lkpColumn = (record.getLookupColumn() != null )?record.getLookupColumn():"";
				// A lookup column together with a rule that still contains "#" makes the
				// expression just the lookup table's reference "(rowN.lookupColumn )", without the
				// rule.
				if((pseudoCode != null && lkpColumn.length() > 0) && (pseudoCode.contains("#"))){
					for (int j = 0; j < source.size(); j++) {
						srcColName = record.getLookupColumn();
						String lkpTbl = parseLookupTableName(record.getTransLookupCondition());
						if (lkpTbl != null) {
							if (lkpTbl.contains(".")) {
								lkpTbl = lkpTbl.substring(lkpTbl.indexOf(".") + 1, lkpTbl.length());
							}
							// The lookup table must be registered in row_idMap, either by
							// lookupToJobScript or by msst_getInputTables.
							id = row_idMap.get(lkpTbl.toUpperCase()).intValue();
						}
						bRule = "(row" + id + "." + srcColName + " )";
					}
				}else{
					if (source.size() > 0) {
						if (pseudoCode != null) {
							
							for (int j = 0; j < source.size(); j++) {
								srcColName = source.get(j).getColumnName();
								
								// Without a lookup column each source adds a term from its own
								// table's row number, joined with "+" as the comment below traces.
								if (lkpColumn.equals("")) {
									id = row_idMap.get(source.get(j).getParentTable().getTableName().toUpperCase());
									// Each term is placed after the previous ones, so sources A
									// then B give "row1.A+row1.B+". The trailing "+" is then
									// removed and the rule wraps the list, giving
									// "CONCAT(row1.A+row1.B)", or "(row1.A)" when the rule is
									// empty.
									bRule = bRule + "row" + id + "." + srcColName + "+";
								} else{
									// With a lookup column each source puts "rowN.lookupColumn+"
									// in front, using the lookup table's row number, so one source
									// gives "row5.c+". Nothing is added when the condition is
									// empty.
									if(!record.getTransLookupCondition().equals("")){
										String lkpTableName = parseLookupTableName(record.getTransLookupCondition());
										if(lkpTableName.contains(".")){
											lkpTableName = lkpTableName.substring(lkpTableName.indexOf(".")+1);
										}
										id = row_idMap.get(lkpTableName.toUpperCase());
										bRule = "row" + id + "." + lkpColumn + "+" + bRule;
									}
								}
							}
							StringBuffer sb2 = new StringBuffer(bRule);
							// At least one term must have been added; otherwise lastIndexOf
							// returns -1 and deleteCharAt throws StringIndexOutOfBoundsException.
							int index = sb2.toString().lastIndexOf('+');
							sb2 = sb2.deleteCharAt(index);
							bRule = sb2.toString();
							// The rule wraps the list: "TRIM" and "row1.A" give "TRIM(row1.A)",
							// and an empty rule gives "(row1.A)".
							bRule = pseudoCode + "(" + bRule + ")";
	
						} else {
							for (int j = 0; j < source.size(); j++) {
								srcColName = source.get(j).getColumnName();
								id = row_idMap.get(source.get(j).getParentTable().getTableName().toUpperCase());
								bRule = "(row" + id + "." + srcColName + " )";
							}
						}
					} else {
						// With no source columns the expression is the rule text itself.
						bRule = pseudoCode;
					}
				}

				if (target.size() > 0) {

					tgtColName = target.get(0).getColumnName();
					// The set remembers target names already written, so a later transformation
					// writing to the same column is dropped.
					if (!set.contains(tgtColName)) {
						set.add(tgtColName);
						sbTgtCols.append("         addColumn {\n");
						sbTgtCols.append("NAME: \"" + tgtColName + "\",\n");
						sbTgtCols.append("TYPE: \""
								+ dbmstoTalendDataType(target.get(0)) + "\",\n");
						String nullable = target.get(0).getNullableFlag();
						// The nullable flag must be non-null; only "Y", in any case, writes true.
						if (nullable.equalsIgnoreCase("Y")) {
							sbTgtCols.append("NULLABLE: true,\n");
						} else {
							sbTgtCols.append("NULLABLE: false,\n");
						}
						// The expression is written with a space before the closing quote.
						sbTgtCols.append("EXPRESSION: \"" + bRule
								+ " \"\n");
						
						// bRule is cleared here, and also at the start of each transformation, so
						// no terms carry over to the next column.
						bRule = "";
						sbTgtCols.append("         }");
						sbTgtCols.append("\n");
	
						for (int m = 0; m < target.size(); m++) {
							if (target.get(m).getIdentityFlag()
									.equalsIgnoreCase("Y"))
								identityFlag = "true";
						}
					}
				}
			}
		}
		set.clear();
		return sbTgtCols.toString();
	}

	/**
	 * Connects the JOIN_CONDITION lookup table to tMap_1, using row number 0 when the table was
	 * never registered. A null or empty name, as getLookupTableFromExtendedProp returns without a
	 * JOIN_CONDITION, is skipped. SOURCE must match the name of that table's input component, for
	 * example "customer_Dev_Env".
	 */
	private static String addConnectionBetweenLkpAndTmap(String lookupTblName, String lkpEnvName) {
		// A null or empty name means no JOIN_CONDITION table, and no connection is written.
		if(null == lookupTblName || lookupTblName.length() == 0) {
			return "";
		}
		int id = 0;
		
		if(row_idMap.get(lookupTblName.toUpperCase()) == null){
			id = 0;
		}else{
			id = row_idMap.get(lookupTblName.toUpperCase());
		}

		StringBuffer sbAcLkpToTMap = new StringBuffer();
		sbAcLkpToTMap.append("addConnection { \n");
		sbAcLkpToTMap.append("TYPE: \"FLOW\",\n");
		sbAcLkpToTMap.append("NAME: \"row" + id + "\",\n");
		sbAcLkpToTMap.append("LINESTYLE: 8,\n");
		// METANAME keeps the table's case while SOURCE lower-cases it: "Customer" in "Dev Env"
		// gives METANAME "Customer_Dev_Env" and SOURCE "customer_Dev_Env".
		sbAcLkpToTMap.append("METANAME: \"" + (lookupTblName+"_"+lkpEnvName).replaceAll("\\s+", "_") + "\",\n");
		String source = lookupTblName.toLowerCase()+"_"+lkpEnvName;
		sbAcLkpToTMap.append("SOURCE: \"" + source.replaceAll("\\s+", "_") + "\",\n");
		sbAcLkpToTMap.append("TARGET: \"tMap_1\",\n");
		sbAcLkpToTMap.append("OFFSETLABEL: 0, 0,,\n");
		sbAcLkpToTMap.append("MONITOR_CONNECTION : \"false\"\n");
		sbAcLkpToTMap.append("}\n");

		return sbAcLkpToTMap.toString();
	}
	
	/**
	 * Parses JOIN_CONDITION as comma-separated "left=right" pairs and returns the table of the
	 * right side; the last pair whose right side names a table decides the result.
	 */
	private static String getLookupTableFromExtendedProp() {
		
		String srcTbl = "";
		String srcCol = "";
		
		String tgtTbl = "";
		String tgtCol = "";
		
		try {
			// Without a JOIN_CONDITION entry the result is "".
			if(TalendUtilCat.keyValuesMap.get("JOIN_CONDITION") == null) {
				return tgtTbl;
			}else{
				String joinCondition = TalendUtilCat.keyValuesMap.get("JOIN_CONDITION").toString();
				// Pairs are split at commas and then at "="; a pair without "=" is skipped.
				String joinArr[] = joinCondition.split(",");
				
				for(int i=0; i< joinArr.length; i++){
					String splitArr[] = joinArr[i].split("=");
					if(splitArr.length > 1){
						String srcSplit[] = splitArr[0].split("\\.");
						String tgtSplit[] = splitArr[1].split("\\.");

						// "schema.table.col" gives table and column from the second and third
						// parts, "table.col" from the first two, and a bare "col" sets only the
						// column and keeps any table found earlier. For
						// "dbo.orders.cust_id=dbo.customer.id" the result is "customer".
						if(srcSplit.length > 2){
							srcTbl = srcSplit[1];
							srcCol = srcSplit[2];
						}else if(srcSplit.length == 2){
							srcTbl = srcSplit[0];
							srcCol = srcSplit[1];
						}else if(srcSplit.length == 1){
							srcCol = srcSplit[0];
						}
						
						if(tgtSplit.length > 2){
							tgtTbl = tgtSplit[1];
							tgtCol = tgtSplit[2];
						}else if(tgtSplit.length == 2){
							tgtTbl = tgtSplit[0];
							tgtCol = tgtSplit[1];
						}else if(tgtSplit.length == 1){
							tgtCol = tgtSplit[0];
						}
					}
				}
			}
		} catch (Exception e) {
			
		}
		// Any exception during parsing is swallowed, and the table parsed up to that point is
		// returned.
		return tgtTbl;
	}
	
	/**
	 * Parses JOIN_CONDITION exactly as getLookupTableFromExtendedProp does, but returns both
	 * sides, table and column, under the keys srcTbl, srcCol, tgtTbl and tgtCol.
	 */
	private static HashMap<String,String> getLookupTableColumnFromExtendedProp() {
		
		String srcTbl = "";
		String srcCol = "";
		
		String tgtTbl = "";
		String tgtCol = "";
		HashMap<String,String> joinDetailsMap = new HashMap<String, String>();
		
		try {
			// Without JOIN_CONDITION the map comes back empty, so get returns null for every key;
			// with it, all four keys are present, as "" where nothing was parsed.
			if(TalendUtilCat.keyValuesMap.get("JOIN_CONDITION") == null) {
				return joinDetailsMap;
			}else{
				String joinCondition = TalendUtilCat.keyValuesMap.get("JOIN_CONDITION").toString();
				String joinArr[] = joinCondition.split(",");
				
				for(int i=0; i< joinArr.length; i++){
					String splitArr[] = joinArr[i].split("=");
					if(splitArr.length > 1){
						String srcSplit[] = splitArr[0].split("\\.");
						String tgtSplit[] = splitArr[1].split("\\.");

						if(srcSplit.length > 2){
							srcTbl = srcSplit[1];
							srcCol = srcSplit[2];
						}else if(srcSplit.length == 2){
							srcTbl = srcSplit[0];
							srcCol = srcSplit[1];
						}else if(srcSplit.length == 1){
							srcCol = srcSplit[0];
						}
						
						if(tgtSplit.length > 2){
							tgtTbl = tgtSplit[1];
							tgtCol = tgtSplit[2];
						}else if(tgtSplit.length == 2){
							tgtTbl = tgtSplit[0];
							tgtCol = tgtSplit[1];
						}else if(tgtSplit.length == 1){
							tgtCol = tgtSplit[0];
						}
					}
				}
			}
		} catch (Exception e) {
			
		}
		
		// For "orders.cust_id=customer.id" this stores orders, cust_id, customer and id; with
		// several pairs each value comes from the last pair that set it.
		joinDetailsMap.put("srcTbl", srcTbl);
		joinDetailsMap.put("srcCol", srcCol);
		joinDetailsMap.put("tgtTbl", tgtTbl);
		joinDetailsMap.put("tgtCol", tgtCol);
		
		return joinDetailsMap;
	}
}
