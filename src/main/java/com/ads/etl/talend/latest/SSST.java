/*
 * Generates a Talend job script as text for one mapping that moves data from source tables through
 * a single tMap to target tables, with optional lookup tables. Each public builder appends, in
 * order, the source components, any lookup components, the tMap_1 component and the target
 * components, then the flow connections, and returns the whole text. Source and lookup components
 * register a row number per table in row_idMap, keyed by upper-case table name, underscore and
 * environment name, and the tMap, expression and connection builders read those numbers back. The
 * row counter, source position and row_idMap are static and shared between calls, and each builder
 * ends by resetting them and clearing three TalendUtilCat maps.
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

/**
 * Every member is static and per-build state lives in static fields, so one build must run to
 * completion, ending in destroyStaticVariableInstance, before another starts; otherwise row
 * numbers and positions from two mappings would mix.
 */
public class SSST {

	 /**
	  * x stays 352 for every source and lookup component, while y is raised by 100 before each
	  * component is placed, so the first lands at 128 and the second at 228. Both are restored
	  * after every build.
	  */
	 private static int src_pos_x= 352;
	 private static int src_pos_y= 28;

	 private static int tgt_pos_x= 352;
	 private static int tgt_pos_y= 28;

	 private static int tmap_pos_x= 352;
	 private static int tmap_pos_y= 28;
	 
	 
	 /**
	  * Next row number to hand out. addComponentToJobScript stores it in row_idMap and then
	  * increments it, so two source tables and one lookup table get 1, 2 and 3 in the order their
	  * components are written.
	  */
	 private static int row_id = 1;
	 /**
	  * Maps "<UPPER TABLE>_<environment name>" to the row number of the component reading that
	  * table; table cust in environment Dev gives key "CUST_Dev". Every reader unboxes the Integer
	  * into an int, so a key with no entry throws NullPointerException, and entries must be put by
	  * addSourceComponent or lookupToJobScript before anything reads them.
	  */
	 private static HashMap<String,Integer> row_idMap = new HashMap<String,Integer>(); 
	 
	 /**
	  * 
	  * @param mapping
	  * @return SSST
	  */
		public static String SSST(MMMapping mapping)
			{

			// Components are written first because addSourceComponent fills row_idMap, and
			// addTMapComponent and the source connection look row numbers up in it; moving a
			// connection or the tMap above the source call would fail on a missing key.
			StringBuffer sb=new StringBuffer();
			sb.append(addSourceComponent(mapping));
			sb.append(addTMapComponent(mapping));
		 	sb.append(getTargetComponent(mapping)); 
			
			sb.append(getConnectionBetweenSourceAndTmap(mapping));
			sb.append(getConnectionBetweenTmapAndTarget(mapping));

			// Reset runs after the text is complete, so clearing the maps cannot change the
			// result, and the next mapping starts again at row1 and y 128.
			destroyStaticVariableInstance();
			return sb.toString();
		
	}
			

		/**
		 * Builds exactly the same sequence as SSST; business rules become tMap expressions inside
		 * getTargetColumns and addInputTablesIntoTMap in every variant, so no extra step is needed
		 * here.
		 */
		public static String SSST_BR(MMMapping mapping)
			{

			StringBuffer sb=new StringBuffer();
			sb.append(addSourceComponent(mapping));
			sb.append(addTMapComponent(mapping));
		 	sb.append(getTargetComponent(mapping)); 
			
			sb.append(getConnectionBetweenSourceAndTmap(mapping));
			sb.append(getConnectionBetweenTmapAndTarget(mapping));

			destroyStaticVariableInstance();
			return sb.toString();
		
	}
		
		/**
		 * 
		 * @param mapping
		 * @return SSST_LKP
		 */
		public static String SSST_LKP(MMMapping mapping)
		{

			StringBuffer sb=new StringBuffer();
			sb.append(addSourceComponent(mapping));
			
			// Lookup components are written after the source ones, so their row numbers follow the
			// source numbers, and before the tMap, whose lookup input tables read "<TABLE>_TEST"
			// keys that only lookupToJobScript registers.
			sb.append(lookupToJobScript(mapping));

			sb.append(addTMapComponent(mapping));
		 	sb.append(getTargetComponent(mapping)); 
			

			sb.append(getConnectionBetweenSourceAndTmap(mapping));	
			// Needs the "<TABLE>_TEST" entries made by lookupToJobScript above; it writes nothing
			// when no source table has isLookupUsed set.
			sb.append(addConnectionBetLkpAndTMap(mapping));
			sb.append(getConnectionBetweenTmapAndTarget(mapping));

			destroyStaticVariableInstance();
			return sb.toString();
		
	}
		
			/**
			 * Same steps in the same order as SSST_LKP.
			 */
			public static String SSST_BR_LKP(MMMapping mapping)
			{

				StringBuffer sb=new StringBuffer();
				sb.append(addSourceComponent(mapping));
			
				sb.append(lookupToJobScript(mapping));

				sb.append(addTMapComponent(mapping));
		 		sb.append(getTargetComponent(mapping)); 
			

				sb.append(getConnectionBetweenSourceAndTmap(mapping));	
				sb.append(addConnectionBetLkpAndTMap(mapping));
				sb.append(getConnectionBetweenTmapAndTarget(mapping));

				destroyStaticVariableInstance();
				return sb.toString();
		
			}

	/**
	 * Restores the source position and row counter to their starting values and empties row_idMap.
	 * It also clears TalendUtilCat's type, source-type and component maps, so a later build finds
	 * them empty unless they are filled again before it.
	 */
	private static void destroyStaticVariableInstance() {
		 src_pos_x= 352;
		 src_pos_y= 28;
		 row_id = 1;
		 row_idMap.clear();
		 TalendUtilCat.dbToTalendPropMap.clear();
		 TalendUtilCat.dbTypeToTalendSourceType.clear();
		 TalendUtilCat.componentPropMap.clear();
		 
	}
	 
	 private enum MappingType 
	 {
			SSST, SSST_BR, SSST_LKP, SSST_BR_LKP,MSST,MSST_BR,MSST_LKP,MSST_BR_LKP,SSMT, SSMT_BR, SSMT_LKP, SSMT_BR_LKP,MSMT,MMSMT_BR,MSMT_LKP,MSMT_BR_LKP
		};
		
	/**
	 * Returns the body of one addColumn block for a column: name, Talend type, key flag, nullable
	 * flag, default, length, comment, original name, date pattern, precision and source type.
	 * Types are looked up in TalendUtilCat maps under "<DBMS type>_<UPPER data type>". The column
	 * name, nullable flag and parent table must not be null.
	 */
	private static String dbToTalendDataTypeConversionWithProperties(MMDBColumn mmcolumn) {
			StringBuffer sb = new StringBuffer();
			String columnName = mmcolumn.getColumnName();
			 // A null data type becomes "", so the lookups below then use a key ending in "_"
			 // rather than skipping the lookup.
			 String dataType=(mmcolumn.getDataType()!=null)?mmcolumn.getDataType().toUpperCase():"";
			String nullable = mmcolumn.getNullableFlag();
			// Missing length, precision, scale, default and comment are written as a single space
			// rather than left out, so every block carries the same keys.
			String length = " ";
			String precision =" ";
			String scale = " ";
			 String talendType=" ";
			 String defaultValue= " ";
			 String sourceType=" ";
			 String comment =" ";
			 boolean primaryKeyFlag = mmcolumn.isPrimaryKey();
			 
			 if(mmcolumn.getDefaultValue()!=null){
				 defaultValue = mmcolumn.getDefaultValue();
				 
			 }
			 if(mmcolumn.getColumnComments()!=null){
				 comment=mmcolumn.getColumnComments();
				 
			 }
			 if(mmcolumn.getLength()!=null){
				 length=mmcolumn.getLength();
				 
			 }
			 if(mmcolumn.getPrecision()!=null){
				 precision=mmcolumn.getPrecision();
				 
			 }
			 if(mmcolumn.getScale()!=null){
				 scale=mmcolumn.getScale();
				 
			 }
			 	// With no parent environment the DBMS part of the key defaults to "SqlServer", so
			 	// an int column gives "SqlServer_INT"; an environment with a null DBMS type gives
			 	// "null_INT".
			 	String dbmsType = "SqlServer";
				if(mmcolumn.getParentTable().getParentEnvironment()!=null){
					dbmsType = mmcolumn.getParentTable().getParentEnvironment().getDBMSType();
				}
			
			sb.append( "NAME: \""+columnName.trim() +"\",\n");
			
			if(dataType!=null){
				talendType = TalendUtilCat.dbToTalendPropMap.get(dbmsType+"_"+dataType);
			}else{
				talendType = TalendUtilCat.dbToTalendPropMap.get(dbmsType+"_"+"DEFAULT");
			}
			 
			// Types with no map entry fall back to id_String.
			if (talendType != null) {
				sb.append( "TYPE: \""+talendType.trim() +"\",  \n");
			} else {
				sb.append( "TYPE: \"id_String\",  \n");
			}
			
			if (primaryKeyFlag) {
				sb.append( "KEY: "+primaryKeyFlag +",  \n");
			} else {
				sb.append( "KEY: "+primaryKeyFlag +",  \n");
			}  
			// Only "Y", in any case, means nullable; any other flag value writes false.
			if (nullable.equalsIgnoreCase("Y")) {
				sb.append( "NULLABLE: true,\n");
			} else {
				sb.append( "NULLABLE: false,\n");
			}
			if(dataType!=null){
				sb.append( "DEFAULTVALUE: "+defaultValue.trim() +",\n");
				sb.append( "LENGTH: "+length +",\n");
				sb.append("COMMENT: \""+comment.trim()+"\",\n");
				sb.append("ORIGINALDBCOLUMNNAME: \""+columnName.trim() +"\",\n");
				// The check ignores case against the upper-cased type, so DATETIME2, DATE, TIME,
				// TIMESTAMP and the other listed types get the dd-MM-yyyy pattern and every other
				// type an empty pattern.
				if(dataType.equalsIgnoreCase("Datetimeoffset")|| dataType.equalsIgnoreCase("datetime")||dataType.equalsIgnoreCase("datetime2")||dataType.equalsIgnoreCase("smalldatetime")||dataType.equalsIgnoreCase("date")||dataType.equalsIgnoreCase("time")||dataType.equalsIgnoreCase("timestamp")){
					sb.append("PATTERN: \"\"dd-MM-yyyy\"\",\n");
				}else{
					sb.append("PATTERN: \"\",\n");	
				}
				sb.append( "PRECISION: "+precision +",\n");
				sourceType=TalendUtilCat.dbTypeToTalendSourceType.get(dbmsType+"_"+dataType);
			}else{
				sourceType=TalendUtilCat.dbTypeToTalendSourceType.get(dbmsType+"_"+"DEFAULT");
			}
			// With no source-type entry the column is declared VARCHAR.
			if(sourceType !=null){
				sb.append("SOURCETYPE: \""+sourceType.trim()+"\"\n");	
			}else{
				sb.append("SOURCETYPE: \"VARCHAR\"\n");	
			}
			
			return sb.toString();
		}

	/**
	 * 
	 * @param mapping
	 * @return
	 */
	
		private static String getTargetComponent(MMMapping mapping) {
			String identityFlag = "false";
			StringBuffer sbTgtComp = new StringBuffer();

			// Emits one output component per table of every target environment of every target
			// system, in the order the maps return them. Connection settings come from the
			// environment, while both schemas list the output columns of all the mapping's
			// transformations rather than the table's own columns.
			Object targetSystemArray[] = mapping.getTargetSystems().values().toArray();
			for (int sys = 0; sys < targetSystemArray.length; sys++) {
				MMDBSystem system = (MMDBSystem) targetSystemArray[sys];
				if (system != null) {
					Object[] mmEnvironmentArr = system.getEnvironmentMap().values().toArray();
					for (int env = 0; env < mmEnvironmentArr.length; env++) {
						MMDBEnvironment mmEnvironment = (MMDBEnvironment)mmEnvironmentArr[env];
						if(mmEnvironment !=null)
						{
							Object tablearray[] = mmEnvironment.getTableMap().values().toArray();
							for (int k = 0; k < tablearray.length; k++) 
							{
								MMDBTable mmtable = (MMDBTable) tablearray[k];
								String tgtTable = mmtable.getTableName();
								String hostName = mmEnvironment.getHostAddress();
								String dbmsType = mmEnvironment.getDBMSType();
								String portNo = mmEnvironment.getHostPort();
								String dbSchema = mmtable.getSchemaName();
								String dbName = mmEnvironment.getDBMSName();
								String user = mmEnvironment.getDbUserName();
								// Defaults used when the DBMS type has no componentPropMap entry.
								String mappingId ="id_MSSQL";
								if (mmtable != null) 
								{
									
									sbTgtComp.append("addComponent {\n");
									sbTgtComp.append("setComponentDefinition {\n");
									String componentType = "tMSSqlOutput";
									// componentPropMap values are comma separated: entry 0 is the
									// input component type read by addComponentToJobScript, entry
									// 1 the output type and entry 2 the mapping id. A value with
									// two entries keeps id_MSSQL, and one with a single entry
									// falls back to tMSSqlOutput.
									if (dbmsType != null && TalendUtilCat.componentPropMap.get(dbmsType) != null) 
									{
										componentType = TalendUtilCat.componentPropMap.get(dbmsType);//tOracleOutput
										componentType = componentType.split(",").length > 1 ? componentType.split(",")[1] : "tMSSqlOutput";
										mappingId = TalendUtilCat.componentPropMap.get(dbmsType).split(",").length > 2 ? TalendUtilCat.componentPropMap.get(dbmsType).split(",")[2] : "id_MSSQL";
									}
									sbTgtComp.append("TYPE: \"" + componentType + "\",\n");
									
									//prepare component name based on target table and target env name
									if(tgtTable != null && !tgtTable.equalsIgnoreCase("null") && !tgtTable.equalsIgnoreCase("")){
										tgtTable = tgtTable.toLowerCase();
									}else{
										tgtTable="";
									}
									// The connection TARGET in getConnectionBetweenTmapAndTarget
									// must match this name. A missing or "null" table name leaves
									// only "_<environment>".
									String componentName = tgtTable+"_"+mmtable.getParentEnvironment().getEnvironmentName();
									// Runs of whitespace become one underscore: table "order
									// items" in environment "QA 1" gives "order_items_QA_1".
									sbTgtComp.append("NAME: \"" + componentName.replaceAll("\\s+","_") + "\",\n");
									
									// Every target component is written with the same position and
									// size.
									sbTgtComp.append("POSITION: 736, 128,\n");
									sbTgtComp.append("SIZE: 32, 32,\n");
									sbTgtComp.append("OFFSETLABEL: 0, 0\n");
									sbTgtComp.append("}\n");

									sbTgtComp.append("setSettings {\n");
									sbTgtComp.append("END_OF_FLOW : \"true\",\n");
									sbTgtComp.append("USE_EXISTING_CONNECTION : \"false\",,\n");

									// dbmsType must be non-null here. CSV and DSV targets get file
									// output settings, and every other type gets database
									// connection settings.
									if (!dbmsType.equalsIgnoreCase("CSV") && !dbmsType.equalsIgnoreCase("DSV")) 
									{
										sbTgtComp.append("HOST : \"\\\"" + hostName + "\\\"\",  \n");
										sbTgtComp.append("PORT : \"\\\"" + portNo + "\\\"\",  \n");
										//prepare db schema
										if(dbSchema != null && !dbSchema.equalsIgnoreCase("null") && !dbSchema.equalsIgnoreCase("")){
											dbSchema = dbSchema.toLowerCase();
										}else{
											dbSchema="";
										}
										
										sbTgtComp.append("DB_SCHEMA : \"\\\"" + dbSchema + "\\\"\",  \n");
										sbTgtComp.append("DBNAME :\"\\\"" + dbName + "\\\"\",  \n");
										
										//prepare type
										dbmsType = componentType.substring(1,componentType.lastIndexOf("O"));
											sbTgtComp.append("TYPE : \"" + dbmsType.toUpperCase() + "\",\n");
											
										sbTgtComp.append("USER : \"\\\"" + user + "\\\"\",  \n");
										sbTgtComp.append("PASS : \"7jvkFx/MvFw=Encrypt\",\n");
										
										sbTgtComp.append("TABLE : \"\\\"" + tgtTable + "\\\"\",  \n");
										sbTgtComp.append("TABLE_ACTION : \"NONE\",\n");
										identityFlag = TalendUtilCat.identityInsert(mmtable, mapping.getMappindId());
										sbTgtComp.append("IDENTITY_INSERT : \"" + identityFlag + "\",\n");
										sbTgtComp.append("DATA_ACTION : \"INSERT\",\n");
										sbTgtComp.append("NOTE :\n");
										sbTgtComp.append("\"NOTE: batch size must be less than or equal to total number of parameter markers divided by number of columns\",\n");
										sbTgtComp.append("SPECIFY_IDENTITY_FIELD : \"false\",\n");

										
									} 
									else 
									{
										sbTgtComp.append("USESTREAM : \"false\",\n");
										sbTgtComp.append("STREAMNAME : \"outputStream\",\n");

										sbTgtComp.append("FILENAME :  \"\" C:\\MappingManager\\DefaultOutPut.csv\"\",\n");
										sbTgtComp.append("ROWSEPARATOR : \"\"\n\",\n");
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

									}
									
									// IDENTITY_FIELD is the first column the table's column map
									// returns, so the table must have at least one column or
									// colarray[0] throws ArrayIndexOutOfBoundsException.
									Object colarray[] = mmtable.getColumnMap().values().toArray();
									String idField = ((MMDBColumn)colarray[0]).getColumnName() ;
									sbTgtComp.append("IDENTITY_FIELD : \""+idField+"\",\n");
									
									sbTgtComp.append("START_VALUE : \"1\",\n");
									sbTgtComp.append("STEP : \"1\",\n");
									sbTgtComp.append("DIE_ON_ERROR : \"false\",\n");
									//prepare id_type
									sbTgtComp.append("MAPPING : \""+mappingId+"\",\n");
									sbTgtComp.append("PROPERTIES : \"\\\"\\\"\",\n");
									sbTgtComp.append("ENCODING : \"\\\"ISO-8859-15\\\"\",  \n");

									sbTgtComp.append("ENCODING:ENCODING_TYPE : \"ISO-8859-15\",\n");
									sbTgtComp.append("COMMIT_EVERY : \"10000\",,\n");
									sbTgtComp.append("USE_FIELD_OPTIONS : \"false\",\n");
									sbTgtComp.append("FIELD_OPTIONS {\n");
									
									colarray = mmtable.getColumnMap().values().toArray();
									for (int colarray_i = 0; colarray_i < colarray.length; colarray_i++) 
									{
										MMDBColumn mmcolumn = (MMDBColumn) colarray[colarray_i];
										if (mmcolumn != null) 
										{
											String columnName = mmcolumn.getColumnName();
											
											sbTgtComp.append("SCHEMA_COLUMN : \"" + columnName + "\",\n");
											sbTgtComp.append("UPDATE_KEY : \"false\",\n");
											sbTgtComp.append("DELETE_KEY : \"false\",\n");
											sbTgtComp.append("UPDATABLE : \"true\",\n");
									
											// The last field entry omits its trailing comma so
											// FIELD_OPTIONS closes without a dangling separator.
											if ((colarray_i + 1) == colarray.length) {
												sbTgtComp.append("INSERTABLE : \"true\"\n");	
											}else{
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
									// Repeats the normalisation on the already lower-cased name,
									// so the FLOW schema is named after the table, for example
									// "cust", or "" when the name was missing.
									if(tgtTable != null && !tgtTable.equalsIgnoreCase("null") && !tgtTable.equalsIgnoreCase("")){
										tgtTable = tgtTable.toLowerCase();
									}else{
										tgtTable="";
									}
									sbTgtComp.append("NAME: \"" + tgtTable + "\",\n");
									sbTgtComp.append("TYPE: \"FLOW\"\n");
									// Both the FLOW and the REJECT schema list every output column
									// of every transformation through getTargetaddColumns; REJECT
									// then adds errorCode and errorMessage as 255-character
									// strings.
									sbTgtComp.append(getTargetaddColumns(mapping));
									sbTgtComp.append("}\n");
									sbTgtComp.append("addSchema {\n");
									sbTgtComp.append("NAME: \"REJECT\",\n");
									sbTgtComp.append("TYPE: \"REJECT\"\n");
									sbTgtComp.append(getTargetaddColumns(mapping));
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
		 * Writes an addColumn block for each output column of each transformation, in
		 * transformation order and then column order, using
		 * dbToTalendDataTypeConversionWithProperties for each body.
		 */
		private static String getTargetaddColumns(MMMapping mapping) {
			StringBuffer sbtgtAdCols = new StringBuffer();

			MMMappingTransformationMap transfArr = mapping.getTransformations();
			for (int i = 0; i < transfArr.size(); i++) {
				MMMappingTransformation record = transfArr.get(i);

				ArrayList<MMDBColumn> target = record.getOutputColumns();

				for (int k = 0; k < target.size(); k++) {
					sbtgtAdCols.append("addColumn {\n");
					sbtgtAdCols.append(dbToTalendDataTypeConversionWithProperties(target.get(k)));
					sbtgtAdCols.append("}\n");
				}
			}
			return sbtgtAdCols.toString();
		}
		

		/**
		 * To be consider connection between TMap and Target component
		 * @param mapping
		 * @return
		 */
			private static String getConnectionBetweenTmapAndTarget(MMMapping mapping) {
				StringBuffer sb = new StringBuffer();

				String tgtTable="";
				
				MMDBTable tab=null;
				// Visits every target table but keeps only the last one seen, so a single FLOW
				// connection is written, to the component built from that table.
				Object targetSystemArray[] = mapping.getTargetSystems().values().toArray();
				for (int sys = 0; sys < targetSystemArray.length; sys++) {
					MMDBSystem system = (MMDBSystem) targetSystemArray[sys];
					if (system != null) {
						Object[] mmEnvironmentArr = system.getEnvironmentMap().values().toArray();
						for (int env = 0; env < mmEnvironmentArr.length; env++) {
							MMDBEnvironment mmEnvironment = (MMDBEnvironment)mmEnvironmentArr[env];
							if(mmEnvironment !=null)
							{
								Object tablearray[] = mmEnvironment.getTableMap().values().toArray();
								for (int k = 0; k < tablearray.length; k++) 
								{
									MMDBTable mmtable = (MMDBTable) tablearray[k];
									tgtTable = mmtable.getTableName();
									tab =  mmtable;
								}
							}
						}
					}
				}
				
				String envName="";
				if(tab != null){
					if(tab.getParentEnvironment() != null){
						envName =  tab.getParentEnvironment().getEnvironmentName();
					}
				}
				sb.append("addConnection {\n");
				sb.append(" TYPE: \"FLOW\",\n");
				// SQLServer_output is also the name of the tMap output schema and output table
				// written by addTMapComponent, and tMap_1 is the tMap component's name, so both
				// ends resolve.
				sb.append(" NAME: \"SQLServer_output\",\n");
				sb.append(" METANAME: \"SQLServer_output\",\n");
				sb.append(" SOURCE: \"tMap_1\",\n");
				
				// Built like the component name in getTargetComponent so TARGET resolves to it:
				// table CUST in environment Prod gives "cust_Prod".
				String target = tgtTable.toLowerCase()+"_"+envName;
				
				sb.append(" TARGET: \"" + target.replaceAll("\\s+","_") + "\",\n");				
				sb.append(" OFFSETLABEL: 0, 0,\n");
				sb.append(" UNIQUE_NAME : \"SQLServer_output\",\n"); 			
				sb.append(" TRACES_CONNECTION_FILTER {\n");
	
				//Putting Target column to auditlog filter	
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
				// The quoted ADVANCED_COND value spans four lines and is closed by the quote on
				// the line after the sample expression.
				sb.append(" ADVANCED_COND : \"// code sample : use input_row to define the condition.\n");
				sb.append("// input_row.columnName1.equals(\\\"foo\\\") ||!(input_row.columnName2.equals(\\\"bar\\\"))\n");
				sb.append("// replace the following expression by your own filter condition \n");
				sb.append("input_row.columnName1.equals(input_row.columnName2)\n");
				sb.append("      \"\n");
				sb.append("}\n");
		
				return sb.toString();
			}
		
			
			/**
			 * return target columns for editing Filter property of the connection between TMap and target component 
			 * @param mapping
			 * @return
			 */
	
	private static String getTargetTraceColumns(MMMapping mapping) {

		String tgtColName = "";

		StringBuffer sbTgtTraceCols = new StringBuffer();

		
		// Traces the first output column of each non-null transformation that has one; first
		// outputs A and B give two TRACE_COLUMN groups.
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
		// Drops the comma after the last TRACE_COLUMN_CONDITION so the filter block ends without
		// one. With no traced column lastIndexOf returns -1 and deleteCharAt throws
		// StringIndexOutOfBoundsException, so the mapping needs at least one transformation with
		// an output column.
		int index = sbTgtTraceCols.toString().lastIndexOf(',');
		sbTgtTraceCols = sbTgtTraceCols.deleteCharAt(index);
		return sbTgtTraceCols.toString();
	}
		
	/**
	 * To be consider connection between Source and Third component
	 * @param mapping
	 * @return
	 */
				private static String getConnectionBetweenSourceAndTmap(MMMapping mapping) {
	
					String tabName="";
					MMDBTable tab = null;
					StringBuffer sbConBtSrcAndTMap = new StringBuffer();
					
					// Only the last non-null source table seen is connected to tMap_1; its row
					// number and component name are rebuilt from its table and environment names.
					Object[] systemArr = mapping.getSourceSystems().values().toArray();			 
						
					for(int i=0;i<systemArr.length;i++)
					{
							MMDBSystem system = (MMDBSystem)systemArr[i];
							
							if(system != null)
							{
								Object[] mmEnvironmentArr = system.getEnvironmentMap().values().toArray();
								for(int j=0;j<mmEnvironmentArr.length;j++)
								{
									MMDBEnvironment mmEnvironment = (MMDBEnvironment)mmEnvironmentArr[j];
									
									if(mmEnvironment !=null)
									{
										Object tablearray[] = mmEnvironment.getTableMap().values().toArray();
										for (int k = 0; k < tablearray.length; k++) 
										{
											MMDBTable mmtable = (MMDBTable) tablearray[k];
											if( mmtable !=null)
											{
												tabName  = mmtable.getTableName();
												tab = mmtable;
											}					
										}
									}
								}
							}
					}
					
					String envName="";
					if(tab != null){
						if(tab.getParentEnvironment() != null){
							envName =  tab.getParentEnvironment().getEnvironmentName();
						}
					}
			
					sbConBtSrcAndTMap.append("addConnection {\n");
					sbConBtSrcAndTMap.append(" TYPE: \"FLOW\",\n");
					
					// The key must already be in row_idMap from addSourceComponent; source cust in
					// Dev registered first gives NAME and UNIQUE_NAME "row1". A missing key throws
					// NullPointerException when unboxed.
					int id = row_idMap.get(tabName.toUpperCase()+"_"+envName);
					sbConBtSrcAndTMap.append(" NAME: \"row"+id+"\",\n");
					sbConBtSrcAndTMap.append(" METANAME: \"ADS_MM_VERSION\",\n");
					
					// Matches the NAME given by addComponentToJobScript, so SOURCE resolves to the
					// source component.
					String source =tabName.toLowerCase()+"_"+envName;
					
					sbConBtSrcAndTMap.append(" SOURCE: \"" + source.replaceAll("\\s+","_") + "\",\n");
					sbConBtSrcAndTMap.append(" TARGET: \"tMap_1\",\n");
					sbConBtSrcAndTMap.append(" OFFSETLABEL: 0, 0,\n");
					sbConBtSrcAndTMap.append(" UNIQUE_NAME : \"row"+id+"\",\n");			
					sbConBtSrcAndTMap.append(" TRACES_CONNECTION_FILTER {\n");
					//Putting Source column to auditlog filter
					sbConBtSrcAndTMap.append(getSourceTraceColumns(mapping));
					
					sbConBtSrcAndTMap.append("},");
					sbConBtSrcAndTMap.append(" MONITOR_CONNECTION : \"false\",\n");
					sbConBtSrcAndTMap.append(" USEROWLABEL : \"true\",\n");
					sbConBtSrcAndTMap.append(" METTERLABEL : \"\\\"MyLabel\\\"\",\n");
					sbConBtSrcAndTMap.append(" ABSOLUTE : \"Absolute\",\n");			
					sbConBtSrcAndTMap.append(" PARTITIONER : \"false\",\n");
					sbConBtSrcAndTMap.append(" DEPARTITIONER : \"false\",\n");
					sbConBtSrcAndTMap.append(" REPARTITIONER : \"false\",\n");
					sbConBtSrcAndTMap.append(" NONE : \"true\",\n");
					sbConBtSrcAndTMap.append(" NUM_PARTITIONS : \"5\",\n");
					sbConBtSrcAndTMap.append(" PART_QUEUE_SIZE : \"1000\",\n");
					sbConBtSrcAndTMap.append(" HASH_PARTITION : \"false\",\n");
					sbConBtSrcAndTMap.append(" DEPART_QUEUE_SIZE : \"1000\",\n");
					sbConBtSrcAndTMap.append(" IS_SORTING : \"true\",\n");
					sbConBtSrcAndTMap.append(" ACTIVATE : \"true\",\n");			
					sbConBtSrcAndTMap.append(" TRACES_CONNECTION_ENABLE : \"true\",\n");
					sbConBtSrcAndTMap.append(" RESUMING_CHECKPOINT : \"false\",\n");
					sbConBtSrcAndTMap.append(" ACTIVEBREAKPOINT : \"false\",\n");
					sbConBtSrcAndTMap.append(" LOGICAL_OP : \"&&\",\n");
					sbConBtSrcAndTMap.append(" USE_ADVANCED : \"false\",\n");
					sbConBtSrcAndTMap.append(" ADVANCED_COND : \"// code sample : use input_row to define the condition.\n");
					sbConBtSrcAndTMap.append("// input_row.columnName1.equals(\\\"foo\\\") ||!(input_row.columnName2.equals(\\\"bar\\\"))\n");
					sbConBtSrcAndTMap.append("// replace the following expression by your own filter condition \n");
					sbConBtSrcAndTMap.append("input_row.columnName1.equals(input_row.columnName2)\n");
					sbConBtSrcAndTMap.append("      \"\n");
					sbConBtSrcAndTMap.append("}\n");
					return  sbConBtSrcAndTMap.toString(); 
				}	

		
	/**
	 *  return source columns for editing Filter property of the connection between Source and third component 
	 * @param mapping
	 * @return
	 */
	private static String getSourceTraceColumns(MMMapping mapping) {

		String srcColName = "";
		StringBuffer sbSrcTraceCols = new StringBuffer();
		
		// Traces the first input column of each non-null transformation and adds a blank line
		// after every non-null transformation, with or without inputs.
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
		// lastIndexOf finds the final comma even with blank lines after it. With no input columns
		// at all the index is -1 and deleteCharAt throws StringIndexOutOfBoundsException.
		int index = sbSrcTraceCols.toString().lastIndexOf(',');
		sbSrcTraceCols = sbSrcTraceCols.deleteCharAt(index);
		return sbSrcTraceCols.toString();
	}

	
	/**
	 * Writes the single tMap component, always named tMap_1 at 512,128, which the source and
	 * lookup connections target and the target connection starts from. Its output schema and
	 * output table share the name SQLServer_output with that connection; the input tables come
	 * from getInputTables and the output expressions from getTargetColumns, which both read
	 * row_idMap.
	 */
	private static String addTMapComponent(MMMapping mapping) {

		StringBuffer sbTMap = new StringBuffer();

		sbTMap.append("addComponent {\n");
		sbTMap.append(" setComponentDefinition {\n");
		sbTMap.append("     TYPE: \"tMap\",\n");
		sbTMap.append("     NAME: \"tMap_1\",\n"); 
		sbTMap.append("     POSITION: 512, 128,\n");
		sbTMap.append("     SIZE: 32, 32,\n");
		sbTMap.append("     OFFSETLABEL: 0, 0\n");
		sbTMap.append("}\n");
		sbTMap.append(" setSettings {\n");
		sbTMap.append("     MAP : \"\",\n");
		sbTMap.append("     LINK_STYLE : \"AUTO\",,\n");
		sbTMap.append("     PREVIEW : \"_qcyagHrCEeS565BvZTAhng-tMap_1-PREVIEW.bmp\",\n");
		sbTMap.append("     DIE_ON_ERROR : \"true\",\n");
		sbTMap.append("     LKUP_PARALLELIZE : \"false\",\n");
		sbTMap.append("     ROWS_BUFFER_SIZE : \"2000000\",\n");
		sbTMap.append("     CHANGE_HASH_AND_EQUALS_FOR_BIGDECIMAL : \"false\",\n");
		sbTMap.append("     CONNECTION_FORMAT : \"row\",\n");
		sbTMap.append("     INFORMATION : \"false\",,\n");
		sbTMap.append("     VALIDATION_RULES : \"false\"\n");
		sbTMap.append("  }\n");
		
		sbTMap.append(" addSchema {\n");


		sbTMap.append(" NAME: \"SQLServer_output\",\n");
		sbTMap.append("  TYPE: \"FLOW\"\n");
		
		
		// One schema column per transformation: only the first output column of each.
		sbTMap.append(getOutputSchemaColumns(mapping));
		
		sbTMap.append(
				"   }\n");
		sbTMap.append("addMapperData {\n");
		sbTMap.append("         addUiProperties {\n");
		sbTMap.append("         SHELLMAXIMIZED: false\n");
		sbTMap.append("   }\n");
		
		// Input tables come before the Var and output tables inside addMapperData; getInputTables
		// writes the main table and then one table per lookup.
		sbTMap.append(getInputTables(mapping));
		
		sbTMap.append("    addVarTable {\n");
		sbTMap.append("           NAME: \"Var\",\n");
		sbTMap.append("           MINIMIZED: true,\n");
		sbTMap.append("           SIZESTATE: INTERMEDIATE\n");
		sbTMap.append("     }\n");
		sbTMap.append("    addOutputTable {\n");
		sbTMap.append("         ID: \"\",\n");
		sbTMap.append("         NAME: \"SQLServer_output\",\n");
		sbTMap.append("         SIZESTATE: INTERMEDIATE\n");
		sbTMap.append(getTargetColumns(mapping));
		// The first brace closes the output table and the second addMapperData; the next line
		// closes the addComponent block.
		sbTMap.append("    }\n }\n");
		sbTMap.append("    }\n ");
		return sbTMap.toString();
	}

	
	/**
	 *  maps the column's database type to a Talend type, id_String when unknown
	 * @param mmdbColumn
	 * @return
	 */
	private static String dbmstoTalendDataType(MMDBColumn mmdbColumn) {
		String dbmsType = "SqlServer";
		if(mmdbColumn.getParentTable().getParentEnvironment() != null && mmdbColumn.getParentTable().getParentEnvironment().getDBMSType() != null){
			dbmsType = mmdbColumn.getParentTable().getParentEnvironment().getDBMSType();
		}
		String srcDataType =  TalendUtilCat.dbToTalendPropMap.get(dbmsType+"_"+mmdbColumn.getDataType().toUpperCase());
		if( srcDataType == null )
		{
			return  "id_String";
		}
		return  srcDataType;
	}
	
	/**
	 * to be consider tMap component to get source columns for Third column; tMap_1.data.columns
	 * @param mmdbColumn
	 * @return
	 */
	private static String addInputTablesIntoTMap(MMDBColumn mmdbColumn,MMMapping mapping) {
		
		StringBuffer aitm = new StringBuffer(); 
		String lookupOn = "";
		String transLookupCondition = "";
		String mappingId = mapping.getMappindId();
		String businessRule="";
		// getBusinessRule never returns null. Only a rule containing "#" is kept, with "(#1)" or
		// "#1" taken out, so "TRIM(#1)" and "TRIM#1" give "TRIM". Any other rule becomes empty.
		businessRule = getBusinessRule(mmdbColumn, mappingId).replace("(%1)", "");
		if(businessRule != null  && businessRule.contains("#")){			 
			businessRule = businessRule.replace("(#1)", "").replace("#1", "");
		}else{
			businessRule="";
		}
		
		String srcColName= "";
		srcColName = mmdbColumn.getColumnName();
		// Writes one addColumn for the main input table: name, Talend type, nullable flag and,
		// only when the column's transformation has a lookup-on value or lookup condition, a join
		// expression.
		aitm.append("addColumn { \n"); 
		aitm.append("         NAME: \""+ srcColName +"\",\n");
		aitm.append("         TYPE: \""+ dbmstoTalendDataType(mmdbColumn)+"\",\n");

		String nullable = mmdbColumn.getNullableFlag();
		// The nullable flag must not be null; only "Y", in any case, gives true.
		if( nullable.equalsIgnoreCase("Y") )
			aitm.append("NULLABLE: true \n");
		else
			aitm.append("NULLABLE: false \n");		
		
		// parseColumnName keeps the text after the last dot and both helpers return "" rather than
		// null, so the test below in effect asks only whether either value is non-empty.
		lookupOn= parseColumnName(getLookupOn(mmdbColumn, mappingId));
		transLookupCondition = getTransLookupCondition(mmdbColumn, mappingId);
		if((lookupOn != null || transLookupCondition!= null) && (lookupOn.length() > 0 || transLookupCondition.length() > 0)){
			aitm.append(", \n");

			// Uses the row number of the column's own table: column CODE of table src in Dev
			// registered as row1, with rule "TRIM(#1)", gives EXPRESSION "TRIM(row1.CODE)"; with
			// no rule it is "(row1.CODE)".
			int id = row_idMap.get(mmdbColumn.getParentTable().getTableName().toUpperCase()+"_"+mmdbColumn.getParentTable().getParentEnvironment().getEnvironmentName());
			aitm.append("EXPRESSION: \"" + businessRule + "(row"+id+"."+ mmdbColumn.getColumnName() + ")\",\t\t\n");
			aitm.append( "OPERATOR: \"=\" \n");
		}		

		aitm.append("         }\n");

		return aitm.toString();
			
	}
	
	/**
	 * to be consider tMap component to get source columns for first column; tMap_1.varTables.column
	 * @param mmdbColumn
	 * @return
	 */
	private static String addInputTablesIntoTMap_LKP(MMDBColumn mmdbColumn,MMMapping mapping) {
		StringBuffer aitm = new StringBuffer(); 
		String lookupOn = "";
		String transLookupCondition = "";
		String mappingId = mapping.getMappindId();
		String businessRule="";
		businessRule = getBusinessRule(mmdbColumn, mappingId).replace("(%1)", "");
		if(businessRule != null  && businessRule.contains("#")){			 
			// The regex drops any character, a "#", its digits and one more character, so
			// "TRIM(#1)" becomes "TRIM" and "A(#12)B" becomes "AB".
			businessRule = businessRule.replaceAll("(.#[0-9]*.)", "");
		}else{
			businessRule="";
		}
		
		String srcColName= "";
		srcColName = mmdbColumn.getColumnName();
		aitm.append("addColumn { \n"); 
		aitm.append("         NAME: \""+ srcColName +"\",\n");
		aitm.append("         TYPE: \""+ dbmstoTalendDataType(mmdbColumn)+"\",\n");

		String nullable = mmdbColumn.getNullableFlag();
		if( nullable.equalsIgnoreCase("Y") )
			aitm.append("NULLABLE: true \n");
		else
			aitm.append("NULLABLE: false \n");		
		
		lookupOn= parseColumnName(getLookupOn(mmdbColumn, mappingId));
		String lkpSrcColumn= "";
		transLookupCondition = getTransLookupCondition(mmdbColumn, mappingId);
		if((lookupOn != null || transLookupCondition!= null) && (lookupOn.length() > 0 || transLookupCondition.length() > 0)){
			aitm.append(", \n");
			// The joined column is the text after the last dot of the whole lookup condition, so
			// "... WHERE dbo.CUST.ID = src.CODE" gives CODE, and a condition with no dot is used
			// whole. The row number comes from the column's own parent table key, not the lookup
			// table's.
			lkpSrcColumn = transLookupCondition.substring(transLookupCondition.lastIndexOf(".")+1);	
			int id = row_idMap.get(mmdbColumn.getParentTable().getTableName().toUpperCase()+"_"+mmdbColumn.getParentTable().getParentEnvironment().getEnvironmentName());
			aitm.append("EXPRESSION: \"" + businessRule + "(row"+id+"."+ lkpSrcColumn + ")\",\t\t\n");
			aitm.append( "OPERATOR: \"=\" \n");
		}		

		aitm.append("         }\n");

		return aitm.toString();
			
	}
		
		/**
		 * Writes the tMap output schema: for each non-null transformation only its first output
		 * column, through dbToTalendDataTypeConversionWithProperties, followed by a blank line
		 * after every non-null transformation, including those without outputs.
		 */
		private static String getOutputSchemaColumns(MMMapping mapping) {
			StringBuffer sbSchemaCols = new StringBuffer();
			MMMappingTransformationMap transfArr = mapping.getTransformations();
			
				for (int i = 0; i < transfArr.size(); i++) {
					MMMappingTransformation record = transfArr.get(i);
					if( record != null)
					{
						ArrayList<MMDBColumn> target = record.getOutputColumns();						
						
						if( target.size() > 0 ){	
				   		 		sbSchemaCols.append("addColumn { \n");
				   		 		sbSchemaCols.append(dbToTalendDataTypeConversionWithProperties(target.get(0)));
				   		 		sbSchemaCols.append("         } \n");
						}
						
						sbSchemaCols.append("\n");
						
					}			
				}
				
				
			return sbSchemaCols.toString();
		}
	
	/**
	 *  To be consider tMap component to get source columns for second column; tMap_1.inputTables.columns
	 * @param mapping
	 * @return
	 */
	private static String getInputTables(MMMapping mapping) {
		
		String lookupOn =  null;
		String transLookupCondition = null;
		
		String mappingId  = mapping.getMappindId();
		
		String lookupTblName = "";
		StringBuffer sbInputTables = new StringBuffer();
		MMMappingTransformationMap transfArr = mapping.getTransformations();
		
		// Stays -1 when no transformation has input columns, which names the main input table
		// "row-1".
		int id =-1; 
		
		StringBuffer sbSourceCols = new StringBuffer();
		// All first input columns go into one main input table. id is overwritten on each pass, so
		// the table takes the row number of the last transformation with inputs: transformations
		// reading src (row1) and then other (row2) give NAME "row2".
		for (int i = 0; i < transfArr.size(); i++) {
				MMMappingTransformation record = transfArr.get(i);
		
				if( record != null)
				{
					ArrayList<MMDBColumn> source = record.getInputColumns();
					
					if(source.size() > 0)
					{
						id = row_idMap.get(source.get(0).getParentTable().getTableName().toUpperCase()+"_"+source.get(0).getParentTable().getParentEnvironment().getEnvironmentName()); 
						sbSourceCols.append(addInputTablesIntoTMap(source.get(0),mapping));
					}
				}
		}
		sbInputTables.append("addInputTable {\n");
		sbInputTables.append("         NAME: \"row"+id+"\",\n");
		sbInputTables.append("         SIZESTATE: INTERMEDIATE,\n");
		sbInputTables.append("         MATCHINGMODE: \"UNIQUE_MATCH\",\n");
		sbInputTables.append("         LOOKUPMODE: \"LOAD_ONCE\"\n");
		sbInputTables.append(sbSourceCols.toString());
		sbInputTables.append("    }\n ");
		
		
		StringBuffer sbLookupCols = new StringBuffer();
		// Lookup input tables are written only when some source table has isLookupUsed set; each
		// lookup transformation then adds its own addInputTable after the main one.
		if(isLookupRequired(mapping)){
		
			for (int i = 0; i < transfArr.size(); i++) {
				MMMappingTransformation record = transfArr.get(i);
		
				if( record != null)
				{
					ArrayList<MMDBColumn> source = record.getInputColumns();
					
					if( source.size() > 0 )
					{
						if(record.isLookupUsed()){
							MMDBColumn mmdbColumn = source.get(0);
							// This renames the input column in the mapping model itself, first to
							// the lookup column and then to the lookup-on column further down, and
							// gives it back its own name once its lookup input table is written.
							String columnName = mmdbColumn.getColumnName();
							mmdbColumn.setColumnName(record.getLookupColumn());
							lookupOn = parseColumnName(getLookupOn(mmdbColumn, mappingId));
							transLookupCondition = getTransLookupCondition(mmdbColumn, mappingId);
	
							
							lookupTblName = parseLookupTableName(transLookupCondition);
							
							// A lookup transformation with neither lookup-on text nor condition
							// adds no table; the column's own name is put back first so the model
							// is left as it was.
							if((lookupOn.equals("") && transLookupCondition.equals(""))|| (lookupOn.trim().length() <= 0 && transLookupCondition.trim().length() <= 0)) 
							{
								mmdbColumn.setColumnName(columnName);
								continue;
							}

							// Keeps the text after the first dot: "dbo.CUST" gives "CUST", looked
							// up as "CUST_TEST", the key that lookupToJobScript registered for
							// that lookup component.
							lookupTblName = lookupTblName.substring((lookupTblName.indexOf(".")+1), (lookupTblName.length())).trim();
							mmdbColumn.setColumnName(lookupOn);							

							id = row_idMap.get(lookupTblName.toUpperCase()+"_TEST");
							sbLookupCols.append(addInputTablesIntoTMap_LKP(mmdbColumn,mapping));
							mmdbColumn.setColumnName(columnName);
							
							
							sbInputTables.append("addInputTable {\n");
							sbInputTables.append("         NAME: \"row"+id+"\",\n");
							sbInputTables.append("         SIZESTATE: INTERMEDIATE,\n");
							sbInputTables.append("         MATCHINGMODE: \"UNIQUE_MATCH\",\n");
							sbInputTables.append("         LOOKUPMODE: \"LOAD_ONCE\"\n");
							// sbLookupCols holds one column at a time and is emptied right after
							// being copied, so each lookup table lists only its own join column.
							sbInputTables.append(sbLookupCols.toString());
							sbLookupCols.setLength(0);
							sbInputTables.append("    }\n ");
							
						}						
					}					
				}
		
			}
		}
		
		return sbInputTables.toString();
	}
	
	
	/**
	 * Returns true as soon as any non-null table under a named environment of a named source
	 * system has isLookupUsed set. Systems and environments with empty names are skipped, and
	 * their names must not be null because length() is called on them.
	 */
	private static boolean isLookupRequired(MMMapping mapping) {
		Object[] sysArr = mapping.getSourceSystems().values().toArray();
		for (int i = 0; i < sysArr.length && sysArr != null; i++) {
			
			MMDBSystem mmdbSystem = (MMDBSystem) sysArr[i];
			
			if (mmdbSystem == null || mmdbSystem.getSystemName().length()<=0) continue;
			
			Object envArr[] = mmdbSystem.getEnvironmentMap().values().toArray();
			
			for (int j = 0; j < envArr.length && envArr != null; j++) {
				
				MMDBEnvironment mmdbEnv = (MMDBEnvironment) envArr[j];
				
				if (mmdbEnv == null || mmdbEnv.getEnvironmentName().length()<=0) continue;
				
				Object tableArr[] = mmdbEnv.getTableMap().values().toArray();
				
				for (int k = 0; k < tableArr.length && tableArr != null; k++) {
					
					MMDBTable mmdbTable = (MMDBTable) tableArr[k];					
					if (mmdbTable == null) {
						continue;
					}
					
					if(mmdbTable.isLookupUsed()){
						return true;
					}
				}
			}
		}
		return false;
	}

	
	// outputTable.data.columns
	private static String getTargetColumns(MMMapping mapping) {
		StringBuffer sbTgtCols = new StringBuffer();
		String identityFlag = "false";
		
		int id =-1;
		
		MMMappingTransformationMap transfArr = mapping.getTransformations();
		String srcColName="";
		String bRule="";
		String tgtColName ="";
		// Writes one output column per transformation that has output columns, with an EXPRESSION
		// built from the business rule and the input or lookup columns; transformations without
		// outputs are skipped.
		for (int i = 0; i < transfArr.size(); i++) {
			MMMappingTransformation record = transfArr.get(i);
			// Add column
			if( record != null)
			{
				bRule ="";
				ArrayList<MMDBColumn> source = record.getInputColumns();
				ArrayList<MMDBColumn> target = record.getOutputColumns();
				
				if(target.size() ==0){
					continue;
				}
				
				String businessRule = (record.getBussinessRule() != null) ? record.getBussinessRule() : "";
				
				// Rule clean-up: "(%1)" and "(%)" are removed, and a rule containing "(#1)" or
				// "(#)" is cleared, so "UPPER(%1)" becomes "UPPER" and "TRIM(#1)" becomes "".
				if(businessRule.contains("(%1)")){
					businessRule = businessRule.replace("(%1)", "");
				}
				if(businessRule.contains("(#1)")){
					businessRule= "";
				}
				if(businessRule.contains("(%)")){
					businessRule = businessRule.replace("(%)", "");
				}
				if(businessRule.contains("(#)")){
					businessRule= "";
				}
				String lkpColumn = (record.getLookupColumn() != null) ? record.getLookupColumn(): "";
				String transLkpCondition = record.getTransLookupCondition();
				
				// A lookup column together with a "#" left in the rule, such as "X#2", gives
				// "(row<lookup row>.<first input column> )"; the rule text itself is not written
				// and every pass of the loop sets the same value.
				if( (businessRule != null && lkpColumn.length() > 0) && businessRule.contains("#"))
				{
					for (int j = 0; j < source.size(); j++) {
						srcColName = record.getInputColumns().get(0).getColumnName();
						
						String lkpTbl= parseLookupTableName(record.getTransLookupCondition());
						
						if(lkpTbl != null && lkpTbl.contains(".")){
							lkpTbl = lkpTbl.substring(lkpTbl.indexOf(".")+1,lkpTbl.length());
						}
						
						id = row_idMap.get(lkpTbl.toUpperCase()+"_TEST");						
						bRule= "(row"+id+"."+srcColName +" )";
					}

				}
				else if( source.size() > 0 )
				{
					if(businessRule != null ){
						
						for (int j = 0; j < source.size(); j++) 
						{
							srcColName = source.get(j).getColumnName();
							
							// Without a lookup column each input adds a term with its own table's
							// row number; with one and a non-empty condition, a lookup term is put
							// in front on each pass instead.
							if(lkpColumn.equals("")){
								id = row_idMap.get(source.get(j).getParentTable().getTableName().toUpperCase()+"_"+source.get(j).getParentTable().getParentEnvironment().getEnvironmentName());
								// Terms are appended in input order. Inputs A (row1) and B (row2)
								// with the rule "CONCAT" build "row1.A+row2.B+", and the trailing
								// plus is removed below to give "CONCAT(row1.A+row2.B)".
								bRule = bRule+"row"+id+"."+srcColName+"+";
							}else if(!record.getTransLookupCondition().equals("")){
								
								String lkpTableName = parseLookupTableName(transLkpCondition);
								if(lkpTableName.contains(".")){
									lkpTableName = lkpTableName.substring(lkpTableName.indexOf(".")+1);
								}
								
								id = row_idMap.get(lkpTableName.toUpperCase()+"_TEST");
								// Prepended once per input column, so two inputs with lookup
								// column NAME on lookup row3 give "row3.NAME+row3.NAME+".
								bRule = "row"+id+"."+lkpColumn+"+"+bRule;
							}

						}
						// Only the last plus is deleted, so at least one term is needed; with an
						// empty rule the result is just the parenthesised list, such as
						// "(row1.A)".
						StringBuffer sb2 = new StringBuffer(bRule);
						int index = sb2.toString().lastIndexOf('+');
						sb2 = sb2.deleteCharAt(index);
						bRule = sb2.toString();
						bRule = businessRule + "(" + bRule + ")";
					}else{
						for (int j = 0; j < source.size(); j++) 
						{
							srcColName = source.get(j).getColumnName();
							id = row_idMap.get(source.get(j).getParentTable().getTableName().toUpperCase()+"_"+source.get(j).getParentTable().getParentEnvironment().getEnvironmentName()); 
							 bRule = "(row"+id+"."+srcColName +" )"+ bRule;
						}

					}

				} else {
					// With no input columns the cleaned rule text alone becomes the expression.
					bRule = businessRule;
				}

				if( target.size() > 0 ){	
					
					tgtColName = target.get(0).getColumnName();
					sbTgtCols.append("         addColumn {\n");
						sbTgtCols.append("NAME: \"" + tgtColName + "\",\n");
						sbTgtCols.append("TYPE: \"" + dbmstoTalendDataType(target.get(0)) + "\",\n");
						String nullable = target.get(0).getNullableFlag();
						if (nullable.equalsIgnoreCase("Y")) {
							sbTgtCols.append("NULLABLE: true,\n");
						} else {
							sbTgtCols.append("NULLABLE: false,\n");
						}
						
						// The expression is written with a trailing space inside its quotes.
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
		return sbTgtCols.toString();
	}

	/**
	 *  returns the table name following FROM in the given SQL, without schema prefix
	 * @param sql
	 * @return
	 */

	public static String getLookUptableName(String sql){
		String lkpTblName="";
		 // Splits on single whitespace characters, so two spaces after FROM leave an empty token
		 // and the name "". FROM matches in any case; a query without FROM gives "", and one
		 // ending in FROM throws ArrayIndexOutOfBoundsException.
		 String [] lkpCondition = sql.split("\\s");
		 for (int i=0;i< lkpCondition.length;i++ ){

			 if(lkpCondition[i].equalsIgnoreCase("FROM")){
				 lkpTblName  = lkpCondition[i+1];
				 break;
			 }
		 }
		
		// Only the part after the last dot is kept: "db.dbo.CUST" gives "CUST".
		if(lkpTblName.contains(".")){
			lkpTblName = lkpTblName.substring(lkpTblName.lastIndexOf(".")+1);
		}
		return lkpTblName;
	}

	  /**
	   * Writes one input component per non-null table of every source environment of every source
	   * system, in map order; each call also assigns that table's row number, so this order fixes
	   * row1, row2 and so on.
	   */
	  private static String addSourceComponent(MMMapping mapping) 
	  { 
		  StringBuffer sbAsc=new StringBuffer();
		  
		  Object[] systemArr = mapping.getSourceSystems().values().toArray();			 
		  for(int i=0;i<systemArr.length;i++)
		  {		 			
			  MMDBSystem system = (MMDBSystem)systemArr[i];		  
			  if(system != null)
			  {		
			      Object[] mmEnvironmentArr = system.getEnvironmentMap().values().toArray();		  
				  for(int j=0;j<mmEnvironmentArr.length;j++)
				  {					
					  MMDBEnvironment mmEnvironment = (MMDBEnvironment)mmEnvironmentArr[j];				 
					  if(mmEnvironment !=null)
					  {		
						  Object tablearray[] = mmEnvironment.getTableMap().values().toArray();					  
						  for (int k = 0; k < tablearray.length; k++) 
						  {						  
							  MMDBTable mmtable = (MMDBTable) tablearray[k];					  
							  if(mmtable!=null)
							  {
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
	   * Writes the addComponent block for one source or lookup table and registers its row number.
	   * Component type and mapping id come from componentPropMap entries 0 and 2, defaulting to
	   * tMSSqlInput and id_MSSQL, and a DSV type keeps id_MSSQL. Database types get connection
	   * settings and a built-in query, CSV and DSV get fixed file settings, and all get a trim
	   * entry per column and a FLOW schema of every table column.
	   */
	  private static String addComponentToJobScript(MMDBTable mmtable, MMDBEnvironment mmEnvironment, MMMapping mapping) 
	  {
		  StringBuffer sbAsc=new StringBuffer();
		  String filePath="C:\\MappingManager\\DefaultInput.csv";
		
		  String componentType ="tMSSqlInput";// as default
		  String mapping_id= "id_MSSQL";
		  String tabName = mmtable.getTableName();
		  String hostName =  mmEnvironment.getHostAddress();
		  String dbmsType =  mmEnvironment.getDBMSType();
		  String portNo =  mmEnvironment.getHostPort();
		  String dbSchema = mmtable.getSchemaName();
		  String dbName =   mmEnvironment.getDBMSName();
		  String user =  mmEnvironment.getDbUserName();
		  
		  

		  sbAsc.append("addComponent {  \n"); 
		  sbAsc.append("setComponentDefinition {  \n"); 
		  if (dbmsType != null && TalendUtilCat.componentPropMap.get(dbmsType) != null) 
		  {
			componentType = TalendUtilCat.componentPropMap.get(dbmsType).split(",")[0];//tOracleInput
			
			if (!dbmsType.equals("DSV")) 
			{
				mapping_id = TalendUtilCat.componentPropMap.get(dbmsType).split(",").length > 2 ? TalendUtilCat.componentPropMap.get(dbmsType).split(",")[2] : "id_MSSQL";
			}
		  }
		  
		  sbAsc.append("TYPE: \"" + componentType + "\",  \n"); 
		  // The query is built before the row number is registered and does not read row_idMap.
		  String sqlquery = getSourceExtractSQLQuery(mapping,mmtable);		  
		  
		  // Must match the SOURCE strings the connection methods build: table Cust in environment
		  // Dev gives "cust_Dev", with whitespace turned into underscores.
		  String componentName = tabName.toLowerCase()+"_"+mmtable.getParentEnvironment().getEnvironmentName();
		  
		  sbAsc.append("NAME:\"" + componentName.replaceAll("\\s+","_") + "\",  \n");
		  
		  
		  // The key uses the upper-cased table name while the component name uses lower case, and
		  // readers rebuild the same key. A table name seen twice in one environment overwrites
		  // the earlier number, and row_id still advances.
		  row_idMap.put(tabName.toUpperCase()+"_"+mmtable.getParentEnvironment().getEnvironmentName(),row_id);
		  row_id++;
		  
		  // y is raised by 100 before it is written, so the first component sits at 352,128 and
		  // the second at 352,228.
		  sbAsc.append("POSITION:" + src_pos_x + "," + (src_pos_y=src_pos_y+100) + ",  \n");
		  sbAsc.append("SIZE: 32, 32,  \n");
		  sbAsc.append("OFFSETLABEL: 0, 0  \n");
		  sbAsc.append("}  \n");
		  sbAsc.append("setSettings {  \n");
		  sbAsc.append("START : \"true\",  \n");
		  sbAsc.append("END_OF_FLOW : \"false\",  \n"); 
		  sbAsc.append("USE_EXISTING_CONNECTION : \"false\",,  \n"); 
  		// dbmsType must be non-null here, even though the componentPropMap test above allows null.
  		if (!dbmsType.equalsIgnoreCase("CSV")&& !dbmsType.equalsIgnoreCase("DSV")) {  
			  sbAsc.append("HOST : \"\\\"" + hostName + "\\\"\",  \n");
			  sbAsc.append("TYPE : \"" + dbmsType.toUpperCase() + "\",  \n");		   
			  sbAsc.append("PORT : \"\\\"" + portNo + "\\\"\",  \n");		  
			  if(dbSchema != null && !dbSchema.equalsIgnoreCase("null") && !dbSchema.equalsIgnoreCase("")){
				  dbSchema = dbSchema.toLowerCase();
			  }else{
				  dbSchema="";
			  }
			  // dbSchema is already lower case or "", so a null, empty or literal "null" schema is
			  // written as an empty quoted string.
			  sbAsc.append("DB_SCHEMA : \"\\\"" + dbSchema.toLowerCase() + "\\\"\",  \n");
			  sbAsc.append("DBNAME :\"\\\"" + dbName + "\\\"\",  \n");		  
			  sbAsc.append("USER : \"\\\"" + user + "\\\"\",  \n");
			  sbAsc.append("PASS : \"7jvkFx/MvFw=Encrypt\",  \n");		   
			  sbAsc.append("TABLE : \"\\\"" + tabName + "\\\"\",  \n");		  
			  sbAsc.append("QUERYSTORE : \"\\\"\\\"\",,  \n"); 
			  sbAsc.append("QUERYSTORE:QUERYSTORE_TYPE : \"BUILT_IN\",  \n");
			  sbAsc.append("GUESS_SCHEMA : \"\\\"\\\"\",  \n");
			  sbAsc.append("QUERY : \"\\\"" + sqlquery + "\\\"\",  \n");		   
			  sbAsc.append("MAPPING : \"" + mapping_id + "\",  \n");
			  sbAsc.append("PROPERTIES : \"\\\"noDatetimeStringSync=true\\\"\",  \n");
			  sbAsc.append("ENCODING : \"\\\"ISO-8859-15\\\"\",  \n");
			  sbAsc.append("ENCODING:ENCODING_TYPE : \"ISO-8859-15\",  \n");
		  }else { // technology = FLAT
			  dbmsType = "CSV";
			  sbAsc.append("FILENAMETEXT : \"When the input source is a stream or a zip file,footer and random shouldn't be bigger than 0.\",  \n");
			  sbAsc.append("FILENAME : \"" + filePath + "\",  \n");

				sbAsc.append("CSV_OPTION : \"false\",  \n");
				sbAsc.append("ROWSEPARATOR : \"\"\"\\n\"\"\",  \n");
				sbAsc.append("CSVROWSEPARATOR : \"\"\"\",  \n");
				sbAsc.append("FIELDSEPARATOR : \"\";\"\",  \n");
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
		
		Object colarray[] = mmtable.getColumnMap().values().toArray();
		for (int colarray_i = 0; colarray_i < colarray.length; colarray_i++) 
		{
			MMDBColumn mmcolumn = (MMDBColumn) colarray[colarray_i];
			
			if (mmcolumn != null) 
			{
				//prepare source column
				String columnName = mmcolumn.getColumnName();

				sbAsc.append("SCHEMA_COLUMN : \"" + columnName + "\",  \n");
				// The last TRIM entry has no trailing comma so TRIM_COLUMN closes cleanly.
				if ((colarray_i + 1) == colarray.length) {
					sbAsc.append("TRIM : \"false\"  \n");
				}else{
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
		// The schema lists every column of the table, while the query from
		// getSourceExtractSQLQuery selects the mapping's input columns.
		sbAsc.append(getAddColumns(Arrays.asList(mmtable.getColumnMap().values().toArray())));
		sbAsc.append("}                          \n");
		sbAsc.append("}                          \n");
		return sbAsc.toString();
	}
	// component addColumn string 
	private static String getAddColumns(List source) {
		StringBuffer sbAc = new StringBuffer();
		MMDBColumn mmdbColumn ;
		HashSet srcColumnSet = new HashSet();
		// Casts each raw list element to MMDBColumn, so the list must hold only columns; the
		// output ends with one blank line.
		for (int j = 0; j < source.size(); j++)
		{
			 mmdbColumn = (MMDBColumn)source.get(j);
			sbAc.append("addColumn { \n");
			sbAc.append(dbToTalendDataTypeConversionWithProperties(mmdbColumn));
			sbAc.append("         } \n");

			srcColumnSet.add(mmdbColumn.getColumnName());
		}
			sbAc.append("\n");
		return sbAc.toString();
	}

	/**
	 * Builds the extract query for a source component. It lists the input columns of every
	 * transformation in the mapping, not only those of mmtable, followed by "from [table]"; a
	 * lookup table lists its own columns only. Inputs
	 * A and B on table CUST give "select \nA, B     from    \n[CUST]".
	 */
	private static String getSourceExtractSQLQuery(MMMapping mapping,MMDBTable mmtable) {

		StringBuffer sb1 = new StringBuffer();
		String sqlQuery ="";
		if (sqlQuery == null || sqlQuery.trim().length() == 0 || sqlQuery.trim().equals("")){ 
			sb1.append("select \n");
			
				MMMappingTransformationMap transfArr = mapping.getTransformations();			 
				// Outside the lookup case every input column of every transformation is listed,
				// each followed by ", ", and repeats are not removed.
				for(int i=0;i<transfArr.size();i++)
				{
					MMMappingTransformation record = transfArr.get(i);		
					if( record != null)
					{	
						// a lookup table component selects all of its own columns
						if(record.isLookupUsed() && mmtable.getParentEnvironment().getEnvironmentName().equals("TEST") && record.getTransLookupCondition().toUpperCase().contains("WHERE")){
					
							// Only a table in environment "TEST", as built by lookupToJobScript,
							// reaches this loop. The "WHERE" test above ignores case, like the
							// split in parseLookupTableName, and the columns of earlier transformations
							// are dropped.
							sb1 = new StringBuffer("select \n");
							for (MMDBColumn column:mmtable.getColumnMap().values()){
								sb1.append(column.getColumnName()+",");
							}	
							// Joined with "," and no space: columns ID and NAME of lookup table
							// CUST give "select \nID,NAME    from    \n[CUST]".
							int index = sb1.toString().lastIndexOf(',');
							sb1.deleteCharAt(index);
							sb1.append("    from    \n[" + mmtable.getTableName() + "]");
							
							return sb1.toString();
						}
						
						ArrayList<MMDBColumn> source = record.getInputColumns();								
						for (int j =0;j<source.size();j++) 
						{
							String columnName = source.get(j).getColumnName();
							sb1.append(columnName + ", ");
						}
					}				
				}
			
			// Only the last comma is removed, leaving its trailing space before "    from". A
			// mapping with no input columns has no comma, and deleteCharAt(-1) throws
			// StringIndexOutOfBoundsException.
			int index = sb1.toString().lastIndexOf(',');
			sb1  = sb1.deleteCharAt(index);
			sb1.append("    from    \n[" + mmtable.getTableName() + "]");
		}

		else {
			sb1.append(sqlQuery.replace("&nbsp;", " "));
		}
		return sb1.toString();
	}
	
/**
 * Returns the rule of the column's transformation for the given mapping id, or "" when there is
 * none. "(%1)" is removed, and a rule with a parenthesis but no "%" or "#" is cut at its first
 * "(", so "UPPER(x)" gives "UPPER" while "TRIM(#1)" comes back whole for the callers to strip.
 */
public static String getBusinessRule(MMDBColumn mmdbColumn,String mappingId){
		
		MMMappingTransformation transformation = mmdbColumn.getTransformation(mappingId);
		String businessRule = "";
		if(transformation !=null){
			businessRule = (transformation.getBussinessRule() != null ? transformation.getBussinessRule() : "").replace("(%1)", "");
		}
		
		if( businessRule != null && businessRule.contains("(") && !businessRule.contains("%") && !businessRule.contains("#")){
			
			businessRule = businessRule.substring(0,businessRule.indexOf("("));
		}
		
		return (businessRule == null)? "":businessRule;
	}


	/**
	 * Returns the lookup-on text of the column's transformation for this mapping, or "" when the
	 * transformation or the value is missing, so callers can test length without a null check.
	 */
	private static String getLookupOn(MMDBColumn mmdbColumn,String mappingId){
	
		MMMappingTransformation transformation = mmdbColumn.getTransformation(mappingId);
		String lookupOn = "";
		if(transformation !=null){
			lookupOn = transformation.getLookupOn();
		}
		return (lookupOn == null)? "":lookupOn;
	}
	
	/**
	 * Same as getLookupOn but for the lookup condition; it never returns null.
	 */
	private static String getTransLookupCondition(MMDBColumn mmdbColumn,String mappingId){
		
		MMMappingTransformation transformation = mmdbColumn.getTransformation(mappingId);
		String transLookupCondition = "";
		
		if(transformation != null){
			transLookupCondition = transformation.getTransLookupCondition();
		}
		
		return (transLookupCondition == null)? "":transLookupCondition;
	}

	/**
	 * Writes one input component per lookup transformation from a table built in memory: named
	 * after the lookup table in the condition, placed in a new environment named "TEST", and
	 * holding the lookup-on column plus, when its name differs, the lookup column. Each lookup
	 * transformation must have at least one input and one output column.
	 */
	private static StringBuffer lookupToJobScript(MMMapping mapping) {
		
		String lookupOn =  null;
		String lookupColumn = null;
		String transLookupCondition = null;
		MMDBColumn targetColumn = null;
		String mappingId = mapping.getMappindId();
		String lookupTblName = "";
		
		StringBuffer lt = new StringBuffer();
		MMMappingTransformationMap transformations = mapping.getTransformations();
		MMDBEnvironment lkpenv =null;
		
		for (MMMappingTransformation transformation: transformations) {
			if(transformation.isLookupUsed()) {
				
				// The parent table of the first input column supplies the columns whose properties
				// are copied below.
				MMDBTable mmdbTable = transformation.getInputColumns().get(0).getParentTable(); 
				
				if (mmdbTable == null) {
					continue;
				}
				
				MMDBTable mmdbt = new MMDBTable(mapping.getMappingUtil(),mappingId);
				mmdbt.getColumnMap().clear();
				
				Object colArr[] = mmdbTable.getColumnMap().values().toArray();
				for (int l = 0; l < colArr.length; l++) {
					
					MMDBColumn mmdbColumn = (MMDBColumn) colArr[l];
					if (mmdbColumn == null) {
						continue;
					}
				// These values depend only on the transformation, so each column pass rebuilds the
				// same two columns; the lookup-on column copies the current source column's type,
				// length, precision and nullable flag, and the reference column copies those of
				// the first output column.
				lookupOn = transformation.getLookupOn();
				lookupColumn = transformation.getLookupColumn();
				transLookupCondition = transformation.getTransLookupCondition();
				targetColumn = transformation.getOutputColumns().get(0);
				lookupTblName = parseLookupTableName(transLookupCondition);
					
				// With no lookup-on text and no condition, this column adds nothing; if that holds
				// for every column the table stays empty and no component is written. lookupOn
				// must not be null here.
				if((lookupOn.equals("") && transLookupCondition.equals(""))|| (lookupOn.trim().length() <= 0 && transLookupCondition.trim().length() <= 0)) 
				{
					continue;
				}

				 // Lookup components always belong to an environment named "TEST", so their
				 // row_idMap key is "<TABLE>_TEST". getInputTables, getTargetColumns and
				 // addConnectionBetLkpAndTMap rebuild that same key.
				 lkpenv = new MMDBEnvironment(new MMMappingUtil(),"TEST");
				MMDBColumn lkpOnColumn = new MMDBColumn(new MMMappingUtil(),lookupOn);
				MMDBColumn lkprefColumn = new MMDBColumn(new MMMappingUtil(),lookupColumn);
	
				lkpOnColumn.setDataType(mmdbColumn.getDataType());
				lkpOnColumn.setLength(mmdbColumn.getLength());
				lkpOnColumn.setPrecision(mmdbColumn.getPrecision());
				lkpOnColumn.setNullableFlag(mmdbColumn.getNullableFlag());
				lkpOnColumn.setParentTable(mmdbt);
	
				//Adding second column to table
				lkprefColumn.setDataType(targetColumn.getDataType());
				lkprefColumn.setLength(targetColumn.getLength());
				lkprefColumn.setPrecision(targetColumn.getPrecision());
				lkprefColumn.setNullableFlag(targetColumn.getNullableFlag());
				lkprefColumn.setParentTable(mmdbt);
	
				mmdbt.setParentEnvironment(lkpenv);
			
				// A name with a dot keeps its second part, so "dbo.CUST" gives "CUST".
				if(lookupTblName.split("\\.").length >1){
					mmdbt.setTableName(lookupTblName.split("\\.")[1]);
					
				}else{
					mmdbt.setTableName(lookupTblName);
					
				}
				
				mmdbt.getColumnMap().addColumn(lkpOnColumn);
				// The reference column is added only when its name differs from the lookup-on
				// name, so a lookup joined and returning on the same column gives a one-column
				// table.
				if (!lookupOn.equals(lookupColumn)) 
										mmdbt.getColumnMap().addColumn(lkprefColumn);
						}
				// Only tables that gained a column are written; src_pos_y keeps growing, so lookup
				// components are placed below the source components.
				if (!mmdbt.getColumnMap().isEmpty()) lt.append(addComponentToJobScript(mmdbt,lkpenv,mapping));
			}
			}

				

		return lt;

	}

	//Connection between Lookup and TMap component
	
		private static String addConnectionBetLkpAndTMap(MMMapping mapping) {
		
			StringBuffer sbAcLkpToTMap = new StringBuffer();
			String lookupOn = null;
			String transLookupCondition = null;
			MMDBColumn targetColumn = null;
			String mappingId = mapping.getMappindId();
			String lookupTblName = "";
			// Writes one connection from each lookup component to tMap_1, rebuilding the lookup
			// table name the same way lookupToJobScript does so the row number and SOURCE name
			// match that component.
			if(isLookupRequired(mapping)){
				MMMappingTransformationMap transformations = mapping.getTransformations();
				
				
				for (MMMappingTransformation transformation: transformations) {
					
					if(transformation.isLookupUsed()) 
					{
					
						MMDBTable mmdbTable = transformation.getInputColumns().get(0).getParentTable(); 
						if (mmdbTable == null) {
							continue;
						}
						
						MMDBTable mmdbt = new MMDBTable(mapping.getMappingUtil(),mappingId);
						mmdbt.getColumnMap().clear();
						
						Object colArr[] = mmdbTable.getColumnMap().values().toArray();
						for (int l = 0; l < colArr.length; l++) 
						{
							MMDBColumn mmdbColumn = (MMDBColumn) colArr[l];
							if (mmdbColumn == null) {
								continue;
							}
								lookupOn = transformation.getLookupOn();
								transLookupCondition = transformation.getTransLookupCondition();
								
								targetColumn = transformation.getOutputColumns().get(0); 
								
								lookupTblName = parseLookupTableName(transLookupCondition);
									
								if((lookupOn.equals("") && transLookupCondition.equals(""))|| (lookupOn.trim().length() <= 0 && transLookupCondition.trim().length() <= 0)) 
								{
									continue;
								}
	
								MMDBEnvironment lkpenv = new MMDBEnvironment(new MMMappingUtil(),"TEST");
								
								mmdbt.setParentEnvironment(lkpenv);
							
								if(lookupTblName.split("\\.").length >1){
									mmdbt.setTableName(lookupTblName.split("\\.")[1]);
									
								}else{
									mmdbt.setTableName(lookupTblName);
									
								}
								
								// The source columns are added only so the emptiness test below
								// skips the same lookups that lookupToJobScript skipped.
								mmdbt.getColumnMap().addColumn(mmdbColumn);
			
								}
						if(mmdbt.getColumnMap().isEmpty()) continue;
						String lkpSrcTBName = mmdbt.getTableName();
						lookupTblName = mmdbt.getTableName();
						// Reads "<TABLE>_TEST": a condition "... FROM dbo.CUST WHERE ..." gives
						// key "CUST_TEST" and SOURCE "cust_TEST".
						int id = row_idMap.get(lookupTblName.toUpperCase()+"_"+mmdbt.getParentEnvironment().getEnvironmentName());
		
						sbAcLkpToTMap.append("addConnection { \n");
						sbAcLkpToTMap.append("TYPE: \"FLOW\",\n");
						sbAcLkpToTMap.append("NAME: \"row"+id+"\",\n");
						sbAcLkpToTMap.append("LINESTYLE: 8,\n");
						sbAcLkpToTMap.append("METANAME: \""+lookupTblName+"\",\n");
						
						String source = lkpSrcTBName.toLowerCase()+"_"+mmdbt.getParentEnvironment().getEnvironmentName();
						sbAcLkpToTMap.append("SOURCE: \"" + source.replaceAll("\\s+","_") + "\",\n");
		
						sbAcLkpToTMap.append("TARGET: \"tMap_1\",\n");
						sbAcLkpToTMap.append("OFFSETLABEL: 0, 0,,\n");
						sbAcLkpToTMap.append("MONITOR_CONNECTION : \"false\"\n");
						sbAcLkpToTMap.append("}\n");
						}
					}
		}

		
					return  sbAcLkpToTMap.toString();
		}
		
		
		/**
		 * Returns the text after the last dot, the whole string when there is no dot, and "" for
		 * null, so "dbo.CUST.ID" gives "ID".
		 */
		private static String parseColumnName(String str)
		{
			if(str == null)
			{
				return "";
			}
			int index = str.lastIndexOf(".");
			if( index > -1 )
			{
				return str.substring(index+1);
			}
			return str;
		}
		
		
		/**
		 * Returns the lookup column of the column's transformation for this mapping, or "" when
		 * the transformation or the value is missing.
		 */
		private static String getLookupColumn(MMDBColumn mmdbColumn,String mappingId){
		
			MMMappingTransformation transformation = mmdbColumn.getTransformation(mappingId);
			String lookupOn = "";
			if(transformation != null){
				lookupOn = transformation.getLookupColumn();
			}
			return (lookupOn == null)? "":lookupOn;
		}
		
		/**
		 * Returns the first output column of the column's transformation, or the column itself
		 * when it has no transformation or the transformation has no outputs.
		 */
		private static MMDBColumn getTargetColumn(MMDBColumn mmdbColumn, String mappingId){
		
			MMMappingTransformation transformation = mmdbColumn.getTransformation(mappingId);
			ArrayList<MMDBColumn> targetColumns = null;
			if( transformation != null){
				targetColumns = transformation.getOutputColumns();
			}
			return (targetColumns == null || targetColumns.size() == 0)?  mmdbColumn : targetColumns.get(0);
		}
		
		/**
		 * Returns the trimmed text between FROM and WHERE of a lookup condition, without a database
		 * prefix. "SELECT ID, NAME
		 * FROM dbo.CUST WHERE dbo.CUST.ID = src.CODE" gives "dbo.CUST". A condition without WHERE
		 * or FROM gives "". The query must not be null.
		 */
		private static String parseLookupTableName(String query) {
			
			String schema = "";
			String srcTableName = "";
			String lkpTableName = "";
			List<String> colList = new ArrayList<String>();
			
			// The split on WHERE ignores case, so "where" and "Where" also split, and FROM is
			// searched only in the text before the first WHERE.
			String[] splittedLkpQuery = query.split("(?i)WHERE");
		
			if(splittedLkpQuery.length > 1){
				
				//Parsing to get source table name
				
				String[] srcTableNameArr =splittedLkpQuery[1].split("=");
				
				
				
				if(srcTableNameArr.length > 1){
					String[] srcTableNameArrData = srcTableNameArr[1].split("\\.");
			
					if(srcTableNameArrData.length == 2){
						srcTableName = srcTableNameArrData[0];						
					}else if(srcTableNameArrData.length > 2){
						srcTableName = srcTableNameArrData[1];
						schema  = srcTableNameArrData[0];
					}
				}
				//Parsing to get lookup table name and ref column list
				String[] lkpTableNameArr = splittedLkpQuery[0].split("(?i)FROM");
				
				if(lkpTableNameArr.length > 1){
					lkpTableName =lkpTableNameArr[1];
					String[] lkpRefColArry = lkpTableNameArr[0].replace("SELECT", "").replace("select", "").split(",");
					colList = Arrays.asList(lkpRefColArry);
				}
				
			}
			
			return TalendUtilCat.withoutDatabase(lkpTableName.trim());
		}		

	
	
}
