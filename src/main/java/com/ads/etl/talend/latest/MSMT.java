/*
 * Turns one mapping model into the text of a Talend job script made of addComponent, addConnection
 * and addSchema blocks. It emits an input component per source table, an output component per
 * target table, optional lookup input components, a single tMap named tMap_1, and FLOW connections
 * that run through it. Components are emitted first, because each input component takes the next
 * number from a static counter and records it under its upper-cased table name. The tMap input
 * tables, output expressions and connections then look those numbers up to name rows "rowN". After
 * each job the counter, the name-to-number map, the layout position and four shared TalendUtilCat
 * maps are reset.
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
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Class MSMT (Multiple Source to Multiple Target) contains the methods to generate Talend Open Studio jobs for Multiple Source to Multiple Target
 *
 */
@SuppressWarnings("unused")

public class MSMT {
	
		/**
		 * Fixed x and running y of the next input component. addComponentToJobScript adds 100 to y
		 * before writing it, so the first input lands at 352,128 and the second at 352,228.
		 */
		private static int src_pos_x=352;
		private static int src_pos_y=28;	
		/**
		 * Next row number to hand out. It starts at 1 and each input component takes one, so the
		 * first table emitted becomes row1 and the next row2.
		 */
		private static int row_id=1;
		/**
		 * Upper-cased table name mapped to its row number. A later component whose table has the
		 * same upper-cased name replaces the earlier entry. Most readers unbox the result directly
		 * and throw a NullPointerException when the table was never registered;
		 * addConnectionBetweenLkpAndTmap falls back to 0 instead.
		 */
		private static HashMap<String,Integer> row_idMap=new HashMap<String,Integer>();
		

		/**
		 * Method for Without BR Without LKP
		 * @param mapping
		 * @return
		 */
		
		
		public static String msmt(MMMapping mapping){
			StringBuffer msmt= new StringBuffer();
			msmt.append(addSourceComponent(mapping));
			msmt.append(getTargetComponent(mapping));			
			msmt.append(msmt_addtMap(mapping)); 
			msmt.append(msmt_getConnectionBetweenSourceAndTmap(mapping));
			String lkpTbl = getLookupTableFromExtendedProp(mapping); // lookup Table
			String lkpEnvName = getLookupEnvName(lkpTbl, mapping); // lookup Table env
			msmt.append(addConnectionBetweenLkpAndTmap(lkpTbl,lkpEnvName));
			msmt.append(msmt_getConnectionBetweenTmapAndTarget(mapping));			
			destroyStaticVariableInstance();
			return  msmt.toString();
		}
		
		/**
		 * Method for With BR Without LKP
		 * @param mapping
		 * @return
		 */

		public static String msmt_BR(MMMapping mapping){
			StringBuffer msmt= new StringBuffer();
			msmt.append(addSourceComponent(mapping));
			msmt.append(getTargetComponent(mapping));			
			msmt.append(msmt_addtMap(mapping)); 
			msmt.append(msmt_getConnectionBetweenSourceAndTmap(mapping));
			String lkpTbl = getLookupTableFromExtendedProp(mapping); // lookup Table
			String lkpEnvName = getLookupEnvName(lkpTbl, mapping); // lookup Table env
			msmt.append(addConnectionBetweenLkpAndTmap(lkpTbl,lkpEnvName));
			msmt.append(msmt_getConnectionBetweenTmapAndTarget(mapping));
			destroyStaticVariableInstance();
			return  msmt.toString();
		}

		/**
		 * Method for Without BR With LKP
		 * @param mapping
		 * @return
		 */

		public static String msmt_LKP(MMMapping mapping){
			StringBuffer msmt= new StringBuffer();
			msmt.append(addSourceComponent(mapping));
			msmt.append(getTargetComponent(mapping));
			msmt.append(lookupToJobScript(mapping));
			msmt.append(msmt_addtMap(mapping)); 
			msmt.append(addConnectionBetLkpAndTMap(mapping));
			String lkpTbl = getLookupTableFromExtendedProp(mapping); // lookup Table
			String lkpEnvName = getLookupEnvName(lkpTbl, mapping); // lookup Table env
			msmt.append(addConnectionBetweenLkpAndTmap(lkpTbl,lkpEnvName));
			msmt.append(msmt_getConnectionBetweenSourceAndTmap(mapping));
			msmt.append(msmt_getConnectionBetweenTmapAndTarget(mapping));			
			destroyStaticVariableInstance();
			return  msmt.toString();	
		}
		

		/**
		 * Method for With BR With LKP
		 * @param mapping
		 * @return
		 */
		
		
		public static String msmt_BR_LKP(MMMapping mapping){
			StringBuffer msmt= new StringBuffer();
			msmt.append(addSourceComponent(mapping));
			msmt.append(getTargetComponent(mapping));
			msmt.append(lookupToJobScript(mapping));
			msmt.append(msmt_addtMap(mapping)); 
			msmt.append(addConnectionBetLkpAndTMap(mapping));
			String lkpTbl = getLookupTableFromExtendedProp(mapping); // lookup Table
			String lkpEnvName = getLookupEnvName(lkpTbl, mapping); // lookup Table env
			msmt.append(addConnectionBetweenLkpAndTmap(lkpTbl,lkpEnvName));
			msmt.append(msmt_getConnectionBetweenSourceAndTmap(mapping));
			msmt.append(msmt_getConnectionBetweenTmapAndTarget(mapping));			
			destroyStaticVariableInstance();
			return  msmt.toString();	
		}
		
		/**
		 * Finds the environment name that belongs in the lookup connection's SOURCE, so that
		 * SOURCE matches the source component's NAME (the lower-cased table, an underscore, then
		 * the environment name). The first transformation, in iteration order, whose first input
		 * column belongs to a table with exactly this name (compared case-sensitively) decides the
		 * result.
		 */
		private static String getLookupEnvName(String lkpTblName, MMMapping mapping)
		{
			MMMappingTransformation transfrm;
			
			MMMappingTransformationMap transMap = mapping.getTransformations();
			Iterator itrMapr = transMap.iterator();
			while (itrMapr.hasNext())
			{
				transfrm = (MMMappingTransformation)itrMapr.next();
				// Each link of the chain is tested before the next one is read, up to the table
				// name. Transformations with no inputs, or with an input column that has no table
				// or no table name, are passed over instead of failing.
				if(transfrm != null && transfrm.getInputColumns().size() != 0 && transfrm.getInputColumns().get(0) != null
						&& transfrm.getInputColumns().get(0).getParentTable() != null
						&& transfrm.getInputColumns().get(0).getParentTable().getTableName() != null
						&& transfrm.getInputColumns().get(0).getParentTable().getTableName().equals(lkpTblName))
				{
					return transfrm.getInputColumns().get(0).getParentTable().getParentEnvironment().getEnvironmentName();
				}
				
			}
			
			// Fallback when nothing matches, which includes the empty name returned when
			// JOIN_CONDITION is missing. It is the same literal environment name that
			// lookupToJobScript gives its lookup components.
			return "TEST";
			
		}
		
		/**
		 * Restores the static state to its starting values and clears four TalendUtilCat maps. The
		 * next job then gets row1 for its first table and places its first input at y 128 again.
		 * This must be the last step of each entry point, because the earlier steps read this
		 * state.
		 */
		private static void destroyStaticVariableInstance(){
			src_pos_x=352;
			src_pos_y=28;	
			row_id=1;			
			row_idMap.clear();
			TalendUtilCat.keyValuesMap.clear();
			TalendUtilCat.dbToTalendPropMap.clear();
			TalendUtilCat.dbTypeToTalendSourceType.clear();
			TalendUtilCat.componentPropMap.clear();
			
		}
		
		/**
		 * Emits one output component per non-null target table, walking systems, environments and
		 * tables in map order. Its NAME is built the same way as the TARGET of the tMap-to-target
		 * connection. Its FLOW schema lists the table's columns in column-map order.
		 */
		private static String getTargetComponent(MMMapping mapping){
			MMDBSystem mmdbSystem;
			MMDBEnvironment mmdbEnv;
			MMDBTable mmtable;
			String identityFlag="false";
			StringBuffer sbTgtComp=new StringBuffer();
			Object systemArr[] = mapping.getTargetSystems().values().toArray();
			for(int i=0;((systemArr!=null)&(i<systemArr.length));i++){
				mmdbSystem=(MMDBSystem) systemArr[i];
				if(mmdbSystem == null) continue;
				Object mmEnvironmentArr[] = mmdbSystem.getEnvironmentMap().values().toArray();
				for(int j=0;j<mmEnvironmentArr.length;j++){
					mmdbEnv=(MMDBEnvironment)mmEnvironmentArr[j];
					if(mmdbEnv==null) continue;
					Object tablearray[] = mmdbEnv.getTableMap().values().toArray();
					for(int k=0;k<tablearray.length;k++){
						mmtable = (MMDBTable)tablearray[k];
						String tgtTable=mmtable.getTableName();
						String hostName=mmdbEnv.getHostAddress();
						String dbmsType=mmdbEnv.getDBMSType();
						String portNo=mmdbEnv.getHostPort();
						String dbSchema=mmtable.getSchemaName();
						String dbName=mmdbEnv.getDBMSName();
						String user=mmdbEnv.getDbUserName();
						// Default output component when the DBMS type has no entry in
						// componentPropMap, or when its entry has no second part.
						String componentType="tMSSqlOutput";
						
						if(!(mmtable==null))
						{
							
							sbTgtComp.append("addComponent {\n");								
							sbTgtComp.append("setComponentDefinition {\n");
							// componentPropMap values hold the input and output component types
							// separated by a comma, and the target takes the second part. An entry
							// "tFooInput,tFooOutput" gives tFooOutput, while an entry with one
							// part falls back to tMSSqlOutput.
							if(dbmsType!=null&&TalendUtilCat.componentPropMap.get(dbmsType)!=null){
								componentType=TalendUtilCat.componentPropMap.get(dbmsType);
								componentType=(componentType.split(",").length>1)?componentType.split(",")[1]:"tMSSqlOutput";
							}
							sbTgtComp.append("TYPE: \""+componentType+"\",\n");
							// Must equal the TARGET built in
							// msmt_getConnectionBetweenTmapAndTarget.
							String name = tgtTable.toLowerCase() + "_" + mmtable.getParentEnvironment().getEnvironmentName();
							// Runs of whitespace become underscores, so table "Orders" in
							// environment "Dev 1" is named orders_Dev_1. Only the table part is
							// lower-cased.
							sbTgtComp.append("NAME: \""+name.replaceAll("\\s+", "_")+"\",\n");
							// Every target component is placed at 736,128, to the right of tMap_1
							// at 512,128, so several targets overlap in the layout.
							sbTgtComp.append("POSITION: 736, "+(128)+",\n");
							sbTgtComp.append("SIZE: 32, 32,\n");
							sbTgtComp.append("OFFSETLABEL: 0, 0\n");
							sbTgtComp.append("}\n");
							sbTgtComp.append("setSettings {\n");
							sbTgtComp.append("END_OF_FLOW : \"true\",\n");
							sbTgtComp.append("USE_EXISTING_CONNECTION : \"false\",,\n");
							
							// CSV and DSV targets, matched without case, get file settings instead
							// of host and database settings.
							if(dbmsType.equalsIgnoreCase("CSV")||dbmsType.equalsIgnoreCase("DSV"))
							{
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
							}
							
							else{
								sbTgtComp.append("HOST : \"\\\""+hostName+"\\\"\",  \n");
								sbTgtComp.append("PORT : \"\\\""+portNo+"\\\"\",  \n");
								// A schema that is null, empty, or the text "null" in any case
								// becomes an empty schema. Any other schema is lower-cased.
								if(dbSchema!=null&&(!dbSchema.equalsIgnoreCase("null")&&!dbSchema.equalsIgnoreCase("")))dbSchema=dbSchema.toLowerCase();
								else dbSchema="";
								sbTgtComp.append("DB_SCHEMA : \"\\\""+dbSchema+"\\\"\",  \n");
								sbTgtComp.append("DBNAME :\"\\\""+dbName+"\\\"\",  \n");
								// Derives the database type from the component name: the text
								// between the leading character and the last capital O. For
								// tMSSqlOutput that is characters 1 to 5, "MSSql", which is
								// written as MSSQL.
								dbmsType=componentType.substring(1,componentType.lastIndexOf("O"));
								sbTgtComp.append("TYPE : \""+dbmsType.toUpperCase()+"\",\n");
								sbTgtComp.append("USER : \"\\\""+user+"\\\"\",  \n");
								sbTgtComp.append("PASS : \"7jvkFx/MvFw=Encrypt\",\n");
								sbTgtComp.append("TABLE : \"\\\""+tgtTable+"\\\"\",  \n");
								sbTgtComp.append("TABLE_ACTION : \"NONE\",\n");
								// IDENTITY_INSERT is written as whatever
								// TalendUtilCat.identityInsert returns for this table and mapping
								// id.
								identityFlag = TalendUtilCat.identityInsert(mmtable, mapping.getMappindId());
								sbTgtComp.append("IDENTITY_INSERT : \""+identityFlag+"\",\n");
								sbTgtComp.append("DATA_ACTION : \"INSERT\",\n");
								sbTgtComp.append("NOTE :\n");
								sbTgtComp.append("\"NOTE: batch size must be less than or equal to total number of parameter markers divided by number of columns\",\n");
								sbTgtComp.append("SPECIFY_IDENTITY_FIELD : \"false\",\n");
							}
							
							
							
							// The first column in column-map order is written as IDENTITY_FIELD,
							// whichever branch ran above. A table with no columns fails here on
							// the array access.
							Object colarray[] = mmtable.getColumnMap().values().toArray();
							String idField=((MMDBColumn)colarray[0]).getColumnName();
							sbTgtComp.append("IDENTITY_FIELD : \""+idField+"\",\n");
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
							
							// One FIELD_OPTIONS entry per non-null column. The entry for the final
							// array slot drops its trailing comma, so the block ends without a
							// separator.
							colarray = mmtable.getColumnMap().values().toArray();
							for(int p=0;p<colarray.length;p++){
								MMDBColumn mmcolumn = (MMDBColumn)colarray[p];
								if(mmcolumn==null) continue;							
									String columnName=mmcolumn.getColumnName();
									sbTgtComp.append("SCHEMA_COLUMN : \""+columnName+"\",\n");
									sbTgtComp.append("UPDATE_KEY : \"false\",\n");
									sbTgtComp.append("DELETE_KEY : \"false\",\n");
									sbTgtComp.append("UPDATABLE : \"true\",\n");
									if((p+1)==colarray.length)
										sbTgtComp.append("INSERTABLE : \"true\"\n");	
									else
										sbTgtComp.append("INSERTABLE : \"true\",\n");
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
							// Two schemas follow. The FLOW schema is named after the lower-cased
							// table. The REJECT schema has the same columns plus errorCode and
							// errorMessage, both strings of length 255.
							sbTgtComp.append("addSchema {\n");
							sbTgtComp.append("NAME: \""+tgtTable.toLowerCase()+"\",\n");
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
							
							// The first brace closes the REJECT addSchema block and the second
							// closes addComponent.
							sbTgtComp.append("}\n");					
							sbTgtComp.append("}\n");
						}
					}
				}
			}
			return sbTgtComp.toString();
		}
		
		/**
		 * Wraps each column's properties from dbToTalendDataTypeConversionWithProperties in an
		 * addColumn block, in column-map order. Unlike getAddColumns, it does not sort by name.
		 */
		private static String getTargetaddColumns(MMDBTable mmdbtable){
			StringBuffer sbtgtAdCols=new StringBuffer();
			for(MMDBColumn mmdbColumn : mmdbtable.getColumnMap().values())
			{
			sbtgtAdCols.append("addColumn {\n");
			sbtgtAdCols.append(dbToTalendDataTypeConversionWithProperties(mmdbColumn));
			sbtgtAdCols.append("}\n");
			}
			return sbtgtAdCols.toString();
		}
		
		/**
		 * Emits one FLOW connection from tMap_1 to each target table, walking the same system,
		 * environment and table order as getTargetComponent. NAME and UNIQUE_NAME are
		 * "SQLServer_output_" plus the table name as stored. That must equal the output schema and
		 * output table names that msmt_addtMap and addMappingBetweenIO give the same table.
		 */
		private static String msmt_getConnectionBetweenTmapAndTarget(MMMapping mapping){
			StringBuffer sb= new StringBuffer();
			String tgtTable="";
			MMDBSystem mmdbSystem;
			MMDBEnvironment mmdbEnv;
			MMDBTable mmtable;
			Object systemArr[] = mapping.getTargetSystems().values().toArray();
			for(int i=0;((systemArr!=null)&(i<systemArr.length));i++){
				mmdbSystem=(MMDBSystem) systemArr[i];
				if(mmdbSystem == null) continue;
				Object mmEnvironmentArr[] = mmdbSystem.getEnvironmentMap().values().toArray();
				for(int j=0;j<mmEnvironmentArr.length;j++){
					mmdbEnv=(MMDBEnvironment)mmEnvironmentArr[j];
					if(mmdbEnv==null) continue;
					Object tablearray[] = mmdbEnv.getTableMap().values().toArray();
					for(int k=0;k<tablearray.length;k++){
						mmtable = (MMDBTable)tablearray[k];					
						
								tgtTable=mmtable.getTableName();
								sb.append("addConnection {\n");
								sb.append(" TYPE: \"FLOW\",\n"); 
								sb.append(" NAME: \"SQLServer_output_"+tgtTable+"\",\n");
								sb.append(" METANAME: \"SQLServer_output_"+tgtTable+"\",\n");
								sb.append(" SOURCE: \"tMap_1\",\n");
								String target = tgtTable.toLowerCase() + "_" + mmtable.getParentEnvironment().getEnvironmentName();
								sb.append(" TARGET: \""+target.replaceAll("\\s+", "_")+"\",\n");
								sb.append(" OFFSETLABEL: 0, 0,\n");
								sb.append(" UNIQUE_NAME : \"SQLServer_output_"+tgtTable+"\",\n");
								sb.append(" TRACES_CONNECTION_FILTER {\n");
								// The trace filter lists the first output column of every
								// transformation in the mapping, not only those of this target
								// table, so each connection carries the same list.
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
								// The default advanced condition is one string literal spanning
								// four lines, including its sample comment lines, and is closed by
								// the lone quote that follows.
								sb.append(" ADVANCED_COND : \"// code sample : use input_row to define the condition.\n");
								sb.append("// input_row.columnName1.equals(\\\"foo\\\") ||!(input_row.columnName2.equals(\\\"bar\\\"))\n");
								sb.append("// replace the following expression by your own filter condition \n");
								sb.append("input_row.columnName1.equals(input_row.columnName2)\n");
								sb.append("      \"\n");
								sb.append("}\n");
							}
					}					
				}			
			
			return sb.toString();
		}
		
		
		/**
		 * For each non-null transformation that has an output column, adds a trace entry for its
		 * first output column, in transformation order. Duplicate names are kept.
		 */
		private static String getTargetTraceColumns(MMMapping mapping){
			String tgtColName="";
			StringBuffer sbTgtTraceCols=new StringBuffer();
			MMMappingTransformationMap transfArr=mapping.getTransformations();
			for(int i=0;i<transfArr.size();i++){
				MMMappingTransformation record = transfArr.get(i);
				if(record == null) continue;
				ArrayList<MMDBColumn> target = record.getOutputColumns();				
				if(target.size()>0){
					tgtColName=target.get(0).getColumnName();
					sbTgtTraceCols.append("     TRACE_COLUMN : \""+tgtColName+"\",\n");
					sbTgtTraceCols.append("     TRACE_COLUMN_CHECKED : \"true\",\n");
					sbTgtTraceCols.append("     TRACE_COLUMN_CONDITION : \"\",\n");
				}
							
			}
			// Removes the final comma, the one after the last TRACE_COLUMN_CONDITION, so the list
			// ends without a separator. If no transformation has an output column there is no
			// comma, lastIndexOf returns -1 and deleteCharAt throws.
			int index=sbTgtTraceCols.toString().lastIndexOf(',');
			sbTgtTraceCols=sbTgtTraceCols.deleteCharAt(index);
			return sbTgtTraceCols.toString();
		}
		
		
		/**
		 * Connects each source table to tMap_1, except the JOIN_CONDITION lookup table and every
		 * table named in any transformation's lookup condition; both checks ignore case.
		 * getAllLKPTbl is read once. getLookupTableFromExtendedProp is read again for each table
		 * but gives the same answer each time, because keyValuesMap does not change during this
		 * walk.
		 */
		private static String msmt_getConnectionBetweenSourceAndTmap(MMMapping mapping){
			MMDBSystem mmdbSystem;
			MMDBEnvironment mmdbEnv;
			MMDBTable mmdbtable;
			StringBuffer sbConBtSrcAndTMap=new StringBuffer();
			Set<String> tblSet = getAllLKPTbl(mapping);
			
			Object systemArr[] = mapping.getSourceSystems().values().toArray();
			for(int i=0;((systemArr!=null)&(i<systemArr.length));i++){
				mmdbSystem=(MMDBSystem) systemArr[i];
				if(mmdbSystem == null) continue;
				Object mmEnvironmentArr[] = mmdbSystem.getEnvironmentMap().values().toArray();
				for(int j=0;j<mmEnvironmentArr.length;j++){
					mmdbEnv=(MMDBEnvironment)mmEnvironmentArr[j];
					if(mmdbEnv==null) continue;
					Object tablearray[] = mmdbEnv.getTableMap().values().toArray();
					for(int k=0;k<tablearray.length;k++){
						mmdbtable = (MMDBTable)tablearray[k];
						if(mmdbtable==null) continue;
						
								String lkpTbl = getLookupTableFromExtendedProp(mapping);
								// lookup tables are connected separately, so only plain source tables are linked here
								if(lkpTbl == null || !lkpTbl.equalsIgnoreCase(mmdbtable.getTableName()))
								{
								    boolean isLookupTable = false;
								    Iterator itrSet = tblSet.iterator();
								    while (itrSet.hasNext())
								    {
								    	String str =  (String)itrSet.next();
								    	if(str != null && str.equalsIgnoreCase(mmdbtable.getTableName()))
								    	{
								    		isLookupTable = true;
								    		break;
								    	}
								    }
								    
								    // A table found in tblSet gets no plain connection. Its row
								    // reaches tMap_1 only through a lookup connection, if one is
								    // emitted for it.
								    if(!isLookupTable)
								    	sbConBtSrcAndTMap.append(addConnBetweenSrcAndTMap(mmdbtable,mapping));
								    
								    
								}
						
							}
						}					
					}
			return sbConBtSrcAndTMap.toString();
			}
	
		/**
		 * Builds the FLOW connection from one source component to tMap_1. Its NAME, rowN, uses the
		 * number addComponentToJobScript stored for this table. msmt_getInputTables gives the
		 * table's tMap input table the same name, which is what links the connection to that input
		 * table. A table that was never registered makes the unboxing throw.
		 */
		private static String addConnBetweenSrcAndTMap(MMDBTable mmdbtable, MMMapping mapping){
			StringBuffer sbConBtSrcAndTMap=new StringBuffer();
			String tabName=mmdbtable.getTableName();
			sbConBtSrcAndTMap.append("addConnection {\n");
			sbConBtSrcAndTMap.append(" TYPE: \"FLOW\",\n");
			int id = (row_idMap.get(tabName.toUpperCase())).intValue();
			sbConBtSrcAndTMap.append(" NAME: \"row"+id+"\",\n");
			sbConBtSrcAndTMap.append(" METANAME: \"ADS_MM_VERSION\",\n");
			// Same naming rule as the input component: the lower-cased table, an underscore, then
			// the environment name, with runs of whitespace turned into underscores.
			String source = tabName.toLowerCase() + "_" + mmdbtable.getParentEnvironment().getEnvironmentName();
			sbConBtSrcAndTMap.append(" SOURCE: \""+source.replaceAll("\\s+", "_")+"\",\n");
			sbConBtSrcAndTMap.append(" TARGET: \"tMap_1\",\n");
			sbConBtSrcAndTMap.append(" OFFSETLABEL: 0, 0,\n");
			sbConBtSrcAndTMap.append(" UNIQUE_NAME : \"row"+id+"\",\n");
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
			sbConBtSrcAndTMap.append("// input_row.columnName1.equals(\\\"foo\\\") ||!(input_row.columnName2.equals(\\\"bar\\\"))\n");
			sbConBtSrcAndTMap.append("// replace the following expression by your own filter condition \n");
			sbConBtSrcAndTMap.append("input_row.columnName1.equals(input_row.columnName2)\n");
			sbConBtSrcAndTMap.append("      \"\n");
			sbConBtSrcAndTMap.append("}\n");						
			return sbConBtSrcAndTMap.toString();
			}
		
		/**
		 * Lists the first input column of each non-null transformation that has one, in
		 * transformation order. Like the target list, it covers the whole mapping, so every source
		 * connection gets the same filter.
		 */
		private static String getSourceTraceColumns(MMMapping mapping){
			String srcColName="";
			StringBuffer sbSrcTraceCols=new StringBuffer();
			MMMappingTransformationMap transfArr=mapping.getTransformations();
			for(int i=0;i<transfArr.size();i++){
				MMMappingTransformation record = transfArr.get(i);
				if(record == null) continue;
				ArrayList<MMDBColumn> source = record.getInputColumns();				
				if(source.size()>0){
					srcColName=source.get(0).getColumnName();
					sbSrcTraceCols.append("     TRACE_COLUMN : \""+srcColName+"\",\n");
					sbSrcTraceCols.append("     TRACE_COLUMN_CHECKED : \"true\",\n");
					sbSrcTraceCols.append("     TRACE_COLUMN_CONDITION : \"\",\n");
				}
				// A blank line follows every transformation, even one with no input column. It
				// adds no comma, so the comma removal below still finds the comma after the last
				// condition.
				sbSrcTraceCols.append("\n");							
			}
			// Same rule as getTargetTraceColumns: at least one transformation needs an input column, or
			// deleteCharAt(-1) throws.
			int index=sbSrcTraceCols.toString().lastIndexOf(',');
			sbSrcTraceCols=sbSrcTraceCols.deleteCharAt(index);
			return sbSrcTraceCols.toString();
		}
		
		
		/**
		 * Builds the single key column of a lookup input table in tMap_1. The column is named
		 * lookupColumnName and takes mmdbColumn's type and nullability. When the column's
		 * transformation has a lookup condition, it also gets an EXPRESSION that joins it to the
		 * main row. msmt_getInputTables passes the parsed lookup-on column as the name.
		 */
		private static String msmt_addInputTablesIntoTMap_LKP(MMDBColumn mmdbColumn,MMMapping mapping, String lookupColumnName) {
			
			StringBuffer aitm=new StringBuffer();
			String lookupOn="";
			String transLookupCondition="";
		String mappingId=mapping.getMappindId();
		String pseudoCode="";		
        	pseudoCode= getPseudoCode(mmdbColumn,mappingId);	        	
        	// Strips the "(%1)" placeholder first. getPseudoCode never returns null, so contains
        	// is always called on a string.
        	if(pseudoCode.contains("(%1)")){	        		
        		pseudoCode=pseudoCode.replace("(%1)", "");        		
        	}       	        	
        	
        	// Only a rule with a "#" placeholder keeps a prefix. Each match of any character, "#",
        	// digits and any character is removed, so "TRIM(#1)" becomes "TRIM". A rule without
        	// "#" is dropped entirely.
        	if(pseudoCode!=null&&pseudoCode.contains("#")){	        		
        		pseudoCode=pseudoCode.replaceAll("(.#[0-9]*.)", "");				
			}
        	else
        		pseudoCode="";

		String srcDataType=dbmstoTalendDataType(mmdbColumn);
		aitm.append("addColumn { \n");
		aitm.append("         NAME: \""+lookupColumnName+"\",\n");
		aitm.append("         TYPE: \""+srcDataType+"\",\n");
		String nullable=mmdbColumn.getNullableFlag();
  	  // Any flag other than "Y", compared without case, is written as not nullable.
  	  if(nullable.equalsIgnoreCase("Y")){
  			 aitm.append("NULLABLE: true \n");
  		 }
  		 else{
  			 aitm.append("NULLABLE: false \n");
  		 }
		
		
		        	
        	lookupOn = parseColumnName(getLookupOn(mmdbColumn, mappingId));
        	String lkpSrcColumn="";
        	transLookupCondition = getTransLookupCondition(mmdbColumn, mappingId);
        	// Both values are non-null here, because parseColumnName and getTransLookupCondition
        	// turn null into "". The join expression is therefore added when either value is
        	// non-empty.
        	if((lookupOn != null || transLookupCondition != null) && (lookupOn.length() > 0 || transLookupCondition.length() >0))
        	{
                aitm.append(", \n");
                // The main-row column is the text after the last dot of the condition. For "select
                // id from dbo.Cust where id = src.custId" that is custId. If the column's own
                // table is row1 and the rule is "TRIM(#1)", the expression becomes
                // TRIM(row1.custId).
                lkpSrcColumn = transLookupCondition.substring(transLookupCondition.lastIndexOf(".")+1);   
                // The row number comes from the table that owns mmdbColumn, not from the lookup
                // table, so the expression reads the value from that table's row.
                int id = (row_idMap.get(mmdbColumn.getParentTable().getTableName().toUpperCase())).intValue();
                aitm.append("EXPRESSION: \""+pseudoCode + "(row"+id+"."+lkpSrcColumn+")\",\t\t\n");
                aitm.append("OPERATOR: \"=\" \n");
                
                
        	}
		
		aitm.append("         }\n");
		
		
		return aitm.toString();
		
		
	
			
			
	}
		
		/**
		 * Maps a column's type to a Talend type id through dbToTalendPropMap. The key is the DBMS
		 * type, an underscore and the upper-cased data type, for example SqlServer_VARCHAR. The
		 * DBMS type defaults to SqlServer when the table has no environment or the environment has
		 * no type. A missing map entry gives id_String.
		 */
		private static String dbmstoTalendDataType(MMDBColumn mmdbColumn){
			
			
			String dbmsType="SqlServer";
			if (mmdbColumn.getParentTable().getParentEnvironment()!=null && mmdbColumn.getParentTable().getParentEnvironment().getDBMSType()!=null)
				dbmsType=mmdbColumn.getParentTable().getParentEnvironment().getDBMSType();
			
			String srcDataType = TalendUtilCat.dbToTalendPropMap.get(dbmsType+"_"+mmdbColumn.getDataType().toUpperCase());
			if(srcDataType==null) return "id_String";
			else return srcDataType;
			
		}
		
		/**
		 * Builds one tMap input column for a source column, and adds the join expression when the
		 * column is the JOIN_CONDITION's right-hand column. Take the join
		 * "dbo.Orders.custId=dbo.Customer.id" with Orders registered as row1: column id of table
		 * Customer gets EXPRESSION row1.custId and OPERATOR =. Table and column names are compared
		 * case-sensitively.
		 */
		private static String msmt_addInputTablesIntoTMap(MMDBColumn mmdbColumn,MMMapping mapping, HashMap<String,String> joinDetailsMap) {
			
			StringBuffer aitm=new StringBuffer();
		String mappingId=mapping.getMappindId();
		String pseudoCode="";
		
		String srcTbl = joinDetailsMap.get("srcTbl");
		String srcCol = joinDetailsMap.get("srcCol");
		String tgtTbl = joinDetailsMap.get("tgtTbl");
		String tgtCol = joinDetailsMap.get("tgtCol");
		
        	// Same placeholder handling as the lookup variant, except that "(%1)" is not stripped
        	// first. Rules containing "#" lose each placeholder, and all other rules become empty.
        	pseudoCode= getPseudoCode(mmdbColumn,mappingId);	        	
        			
        	if(pseudoCode!=null&&pseudoCode.contains("#")){	        		
        		pseudoCode=pseudoCode.replaceAll("(.#[0-9]*.)", "");				
			}
        	else
        		pseudoCode="";

	String srcColName="";		
	srcColName=mmdbColumn.getColumnName();
	String srcDataType=dbmstoTalendDataType(mmdbColumn);
	aitm.append("addColumn { \n");
	aitm.append("         NAME: \""+srcColName+"\",\n");
	aitm.append("         TYPE: \""+srcDataType+"\",\n");
	String nullable=mmdbColumn.getNullableFlag();
	  if(nullable.equalsIgnoreCase("Y")){
			 aitm.append("NULLABLE: true \n");
		 }
		 else{
			 aitm.append("NULLABLE: false \n");
		 }
	
	        	
    	        	
    	if((mmdbColumn.getParentTable().getTableName().equals(tgtTbl)) && (mmdbColumn.getColumnName().equals(tgtCol)))
    	{
            aitm.append(", \n");
            // Once the match holds, srcTbl must be a registered table, or the unboxing throws.
            int id=row_idMap.get(srcTbl.toUpperCase());
            aitm.append("EXPRESSION: \"row"+id+"."+srcCol+"\","+"\t\t\n");
            aitm.append("OPERATOR: \"=\" \n");                      
    	}
	
	aitm.append("         }\n");
	return aitm.toString();
}
		
		/**
		 * Output schema columns of one target table in column-map order, each with the full set of
		 * properties.
		 */
		private static String msmt_addOutputSchemaColumns(MMDBTable mmdbTable){
			StringBuffer sbSchemaCols=new StringBuffer();
			for(MMDBColumn mmdbColumn : mmdbTable.getColumnMap().values())
			{
					sbSchemaCols.append("addColumn { \n");				
					sbSchemaCols.append(dbToTalendDataTypeConversionWithProperties(mmdbColumn));
					sbSchemaCols.append("         } \n");

			}
			return sbSchemaCols.toString();
		}		
		
		/**
		 * Writes the body of an addColumn block for one column: name, Talend type, key and
		 * nullable flags, default, length, comment, original name, date pattern, precision and
		 * source type. A missing comment, default, length or precision is written as a single
		 * space, so a column without a length gives "LENGTH:  ,".
		 */
		private static String dbToTalendDataTypeConversionWithProperties(MMDBColumn mmcolumn){
			
			StringBuffer sb=new StringBuffer();
			String columnName=mmcolumn.getColumnName();
			// A null data type becomes "". Later lookups then use a key that ends in an
			// underscore, and fall back to id_String and VARCHAR unless the maps hold such a key.
			String dataType = mmcolumn.getDataType()!=null? mmcolumn.getDataType().toUpperCase():"";
			String nullable = mmcolumn.getNullableFlag();
			String length=" ";
			String precision=" ";
			String talendType=" ";
			boolean primaryKeyFlag=mmcolumn.isPrimaryKey();
			String comment=" ";
			String defaultValue=" ";
			if(mmcolumn.getColumnComments()!=null)
				comment = mmcolumn.getColumnComments();
			if(mmcolumn.getDefaultValue()!=null)
				defaultValue = mmcolumn.getDefaultValue();
			if(mmcolumn.getLength()!=null)
				length=mmcolumn.getLength();
			if(mmcolumn.getPrecision()!=null)
				precision=mmcolumn.getPrecision();
			// Unlike dbmstoTalendDataType, only a missing environment triggers the SqlServer
			// default. An environment with no type puts the text "null" into the lookup keys.
			String dbmsType="SqlServer";
			if (mmcolumn.getParentTable().getParentEnvironment()!=null)
				dbmsType=mmcolumn.getParentTable().getParentEnvironment().getDBMSType();
			
			
			sb.append("NAME: \""+columnName+"\",\n");
			if(dataType!=null)			
			talendType = TalendUtilCat.dbToTalendPropMap.get(dbmsType+"_"+dataType);
			else
			talendType = TalendUtilCat.dbToTalendPropMap.get(dbmsType+"_"+"DEFAULT");
			
			if(talendType!=null)
			sb.append("TYPE: \""+talendType.trim()+"\",  \n");
			else
			sb.append("TYPE: \"id_String\",  \n");	
			
			
			if(primaryKeyFlag){
				sb.append("KEY: "+primaryKeyFlag+",  \n");
			}
			
			else{
				sb.append("KEY: "+primaryKeyFlag+",  \n");
			}
			if(nullable.equalsIgnoreCase("Y")){
				sb.append("NULLABLE: true,\n");
			}
			else{
				sb.append("NULLABLE: false,\n");
			}
			String sourceType="";
			if(dataType!=null)
			{
			// The default value is written without quotes, so its text goes into the script as it
			// is.
			sb.append("DEFAULTVALUE: "+defaultValue.trim()+",\n");
			sb.append("LENGTH: "+length+",\n");
			sb.append("COMMENT: \""+comment+"\",\n");
			sb.append("ORIGINALDBCOLUMNNAME: \""+columnName.trim()+"\",\n");
			
			// Date and time types, compared without case, get the day-month-year pattern. All
			// other types get an empty pattern.
			if(dataType.equalsIgnoreCase("Datetimeoffset")||dataType.equalsIgnoreCase("datetime")||dataType.equalsIgnoreCase("datetime2")||dataType.equalsIgnoreCase("smalldatetime")||dataType.equalsIgnoreCase("date")||dataType.equalsIgnoreCase("time")||dataType.equalsIgnoreCase("timestamp"))
				sb.append("PATTERN: \"\"dd-MM-yyyy\"\",\n");
			else
				sb.append("PATTERN: \"\",\n");
			
			sb.append("PRECISION: "+precision+",\n");
			// SOURCETYPE is looked up in dbTypeToTalendSourceType with the same DBMS-and-type key.
			// VARCHAR is written when there is no entry.
			sourceType=TalendUtilCat.dbTypeToTalendSourceType.get(dbmsType+"_"+dataType);
			}
			else{
				sourceType=TalendUtilCat.dbTypeToTalendSourceType.get(dbmsType+"_"+"DEFAULT");
			}
			if(sourceType!=null)
			sb.append("SOURCETYPE: "+sourceType.trim()+"\n");
			else
				sb.append("SOURCETYPE: \"VARCHAR\"\n");
				
			return sb.toString();
		}
		
		/**
		 * Decides whether msmt_getInputTables adds lookup input tables. Returns true as soon as
		 * one source table reports a lookup in use. Null entries are passed over, and so are
		 * systems and environments with empty names.
		 */
		private static boolean isLookupRequired(MMMapping mapping) {
			MMDBSystem mmdbSystem;
			MMDBEnvironment mmdbEnv;
			MMDBTable mmdbTable;
			Object sysArr[]=mapping.getSourceSystems().values().toArray();
			for(int i=0;(sysArr!=null&&i<sysArr.length);i++){
				mmdbSystem=(MMDBSystem) sysArr[i];
				if(mmdbSystem!=null&&mmdbSystem.getSystemName().length()>0){
					Object envArr[] = mmdbSystem.getEnvironmentMap().values().toArray();
					for(int j=0;(envArr!=null&j<envArr.length);j++){
						mmdbEnv=(MMDBEnvironment)envArr[j];
						if(mmdbEnv!=null&&mmdbEnv.getEnvironmentName().length()>0){
							Object tableArr[] = mmdbEnv.getTableMap().values().toArray();
							for(int k=0;(tableArr!=null&k<tableArr.length);k++){
								mmdbTable=(MMDBTable)tableArr[k];
								if(mmdbTable!=null){				
									if(mmdbTable.isLookupUsed()){
										return true;
									}
									else continue;
								}						
							}
						}
						else continue;
					}
				}
				else continue;
			}
			return false;
		}

	
		
		
		/**
		 * Emits an input component for each non-null source table, in system, environment and
		 * table order. That order fixes the row numbers: the first table becomes row1, the second
		 * row2, and lookup components built later continue the count.
		 */
		private static String addSourceComponent(MMMapping mapping){
			StringBuffer sbAsc=new StringBuffer();
			MMDBSystem mmdbSystem;
			MMDBEnvironment mmdbEnv;
			MMDBTable mmtable;
			Object systemArr[] = mapping.getSourceSystems().values().toArray();
			for(int i=0;((systemArr!=null)&(i<systemArr.length));i++){
				mmdbSystem=(MMDBSystem) systemArr[i];
				if(mmdbSystem == null) continue;
				Object mmEnvironmentArr[] = mmdbSystem.getEnvironmentMap().values().toArray();
				for(int j=0;j<mmEnvironmentArr.length;j++){
					mmdbEnv=(MMDBEnvironment)mmEnvironmentArr[j];
					if(mmdbEnv==null) continue;
					Object tablearray[] = mmdbEnv.getTableMap().values().toArray();
					for(int k=0;k<tablearray.length;k++){
						mmtable = (MMDBTable)tablearray[k];					
						if(mmtable!=null){								
								sbAsc.append(addComponentToJobScript(mmtable,mmdbEnv,mapping));
								}
						}
					}					
				}			
			return sbAsc.toString();
		}
		
		/**
		 * Builds one input component and, as a side effect, registers its row number and moves the
		 * layout down. It is used for source tables and for the temporary lookup tables, so
		 * lookups share the row numbering and layout column with the sources.
		 */
		private static String addComponentToJobScript(MMDBTable mmtable,MMDBEnvironment mmdbEnv,MMMapping mapping) {
			
			StringBuffer sbAsc=new StringBuffer();
			String componentType="tMSSqlInput";
			
						
			String tabName=mmtable.getTableName();		
			String hostName=mmdbEnv.getHostAddress();
			String dbmsType=mmdbEnv.getDBMSType();
			String portNo=mmdbEnv.getHostPort();
			String dbSchema=mmtable.getSchemaName();
			String dbName=mmdbEnv.getDBMSName();
			String user=mmdbEnv.getDbUserName();
			String sqlquery=getSourceExtractSQLQuery(mapping,mmtable);
			
			String name = "";
			if (mmtable.getParentEnvironment() != null)
			{
				// The table's own environment takes precedence over the one passed in. For a
				// lookup table, both are the same environment named TEST.
				name = tabName.toLowerCase() + "_" + mmtable.getParentEnvironment().getEnvironmentName();
			}
			else
			{
				name = tabName.toLowerCase() + "_" + mmdbEnv.getEnvironmentName();
			}
			sbAsc.append("addComponent {  \n");								
			sbAsc.append("setComponentDefinition {  \n");
			// The input type is the first comma-separated part of the componentPropMap entry.
			// Without an entry, tMSSqlInput is kept.
			if(dbmsType!=null&&TalendUtilCat.componentPropMap.get(dbmsType)!=null){
				componentType=TalendUtilCat.componentPropMap.get(dbmsType).split(",")[0];
			}
			sbAsc.append("TYPE: \""+componentType+"\",  \n");
			sbAsc.append("NAME:\""+name.replaceAll("\\s+", "_")+"\",  \n");
			// The row number is taken and recorded before POSITION is written. y is increased in
			// place, so this component is placed at the new value.
			int id=row_id++;			
			row_idMap.put(tabName.toUpperCase(),id);
			sbAsc.append("POSITION:"+src_pos_x+","+(src_pos_y+=100)+",  \n");
			sbAsc.append("SIZE: 32, 32,  \n");
			sbAsc.append("OFFSETLABEL: 0, 0  \n");
			sbAsc.append("}  \n");
			sbAsc.append("setSettings {  \n");
			sbAsc.append("START : \"true\",  \n");
			sbAsc.append("END_OF_FLOW : \"false\",  \n");
			sbAsc.append("USE_EXISTING_CONNECTION : \"false\",,  \n");
			sbAsc.append("HOST : \"\\\""+hostName+"\\\"\",  \n");
			dbmsType=componentType.substring(1,componentType.lastIndexOf("I"));
			sbAsc.append("TYPE : \""+dbmsType.toUpperCase()+"\",  \n");
			sbAsc.append("PORT : \"\\\""+portNo+"\\\"\",  \n");
			if(dbSchema!=null&&(!dbSchema.equalsIgnoreCase("null")&&!dbSchema.equalsIgnoreCase("")))dbSchema=dbSchema.toLowerCase();
			else dbSchema="";
			sbAsc.append("DB_SCHEMA : \"\\\""+dbSchema+"\\\"\",  \n");
			sbAsc.append("DBNAME :\"\\\""+dbName+"\\\"\",  \n");
			sbAsc.append("USER : \"\\\""+user+"\\\"\",  \n");
			sbAsc.append("PASS : \"7jvkFx/MvFw=Encrypt\",  \n");
			sbAsc.append("TABLE : \"\\\""+tabName+"\\\"\",  \n");
			sbAsc.append("QUERYSTORE : \"\\\"\\\"\",,  \n"); 
			sbAsc.append("QUERYSTORE:QUERYSTORE_TYPE : \"BUILT_IN\",  \n");
			sbAsc.append("GUESS_SCHEMA : \"\\\"\\\"\",  \n");
			// The query from getSourceExtractSQLQuery is placed inside escaped quotes, and its
			// newline is written as it is.
			sbAsc.append("QUERY : \"\\\""+sqlquery+"\\\"\",  \n");
			sbAsc.append("MAPPING : \"id_"+dbmsType.toUpperCase()+"\",  \n");
			sbAsc.append("PROPERTIES : \"\\\"noDatetimeStringSync=true\\\"\",  \n");
			sbAsc.append("ENCODING : \"\\\"ISO-8859-15\\\"\",  \n");
			sbAsc.append("ENCODING:ENCODING_TYPE : \"ISO-8859-15\",  \n");
			sbAsc.append("TRIM_ALL_COLUMN : \"false\",  \n");
			sbAsc.append("TRIM_COLUMN {                          \n");
			Object colarray[] = mmtable.getColumnMap().values().toArray();
			// One TRIM_COLUMN entry per non-null column, all set to false. The final array slot
			// has no trailing comma.
			for(int colarray_i=0;colarray_i<colarray.length;colarray_i++){
				MMDBColumn mmcolumn = (MMDBColumn)colarray[colarray_i];
				if(mmcolumn==null) continue;							
					String columnName=mmcolumn.getColumnName();
					sbAsc.append("SCHEMA_COLUMN : \""+columnName+"\",  \n");
					if((colarray_i+1)==colarray.length)
						sbAsc.append("TRIM : \"false\"  \n");	
					else
						sbAsc.append("TRIM : \"false\",  \n");
			}
			
			sbAsc.append("} ,  \n");
			sbAsc.append("CONNECTION_FORMAT : \"row\",  \n");
			sbAsc.append("INFORMATION : \"false\",  \n");
			sbAsc.append("VALIDATION_RULES : \"false\"  \n");
			sbAsc.append("}                          \n");					
			sbAsc.append("addSchema {                          \n");
			sbAsc.append("NAME: \""+tabName.toLowerCase()+"\",  \n");
			sbAsc.append("TYPE: \"FLOW\"  \n");					
			// getAddColumns returns the schema columns sorted by name, which matches the name
			// order of the generated select list.
			sbAsc.append(getAddColumns(Arrays.asList(mmtable.getColumnMap().values().toArray())));
			sbAsc.append("}                          \n");
			sbAsc.append("}                          \n");
			return sbAsc.toString();
		}
		
		
		
		/**
		 * Builds addColumn blocks for the given columns, sorted by column name in String order,
		 * where upper case comes before lower case. When columns share a name, only the last one's
		 * block is kept. getSourceExtractSQLQuery sorts its select list the same way, so query
		 * positions line up with schema positions.
		 */
		private static String getAddColumns(List source){
			StringBuffer sbAc=new StringBuffer();
			String srcColName="";
			SortedMap<String,String> srcColumnMap=new TreeMap<String,String>();
			for(int j=0;j<source.size();j++){
				MMDBColumn mmdbColumn=(MMDBColumn)source.get(j);
				srcColName=mmdbColumn.getColumnName();
				srcColumnMap.put(srcColName,dbToTalendDataTypeConversionWithProperties(mmdbColumn));
			}
			Set set=srcColumnMap.keySet();
			for (Iterator iter=set.iterator(); iter.hasNext();) {
				String str=(String)iter.next();
				sbAc.append("addColumn { \n");
				sbAc.append(srcColumnMap.get(str));
				sbAc.append("         } \n");
				}
			
			sbAc.append("\n");
			return sbAc.toString();			
		}		
		
				
		/**
		 * Builds a select of all the table's column names in sorted order. With columns b and a in
		 * table Orders, the TreeSet prints "[a, b]". Replacing the brackets gives "a, b ", so the
		 * query reads "select a, b from", a newline, then "[Orders]". A duplicate name appears
		 * once.
		 */
		private static String getSourceExtractSQLQuery(MMMapping mapping,MMDBTable mmtable){
			StringBuffer sb1=new StringBuffer();
			String sqlQuery = "";
			if(sqlQuery==null||(sqlQuery.trim().length()==0)||sqlQuery.trim().equals("")){
				sb1.append("select ");				
	
				SortedSet<String> columnSet = new TreeSet<String>();
		   	  
	        	  
		   	  for(MMDBColumn column : mmtable.getColumnMap().values())
         
	        	  {
	        	  	if(column == null) continue;
	        	  	columnSet.add(column.getColumnName());
	        	  	
	        	}
		   
		   	  // The closing bracket becomes a space so that "from" does not run into the last
		   	  // column name.
		   	  sb1.append(columnSet.toString().replace("[", "").replace("]", " "));
		   	  sb1.append("from \n[" + mmtable.getTableName() + "]");
	        	
	        				
			}
			
			else sb1.append(sqlQuery.replace("&nbsp;"," "));
			return sb1.toString();
		}
		
		/**
		 * Returns the business rule of the column's transformation for this mapping. When the rule
		 * has no "%" or "#" placeholder, it is cut at its first "(": "UPPER(x)" gives "UPPER",
		 * while "TRIM(#1)" is kept whole for the callers to strip. No transformation, or no rule,
		 * gives "".
		 */
		public static String getPseudoCode(MMDBColumn mmdbColumn, String mappingId)
		{	
			
			MMMappingTransformation transformation = mmdbColumn.getTransformation(mappingId);
			String pseudoCode = "";
			if(transformation!=null)
				pseudoCode = transformation.getBussinessRule();
			if(pseudoCode != null&&pseudoCode.contains("(")&&!pseudoCode.contains("%")&&!pseudoCode.contains("#"))
	    		pseudoCode = pseudoCode.substring(0,pseudoCode.indexOf("("));
			if(pseudoCode == null)
				pseudoCode = "";
	        return pseudoCode;
	    }
		
		
		/**
		 * Lookup-on text of the column's transformation for this mapping, or "" when there is
		 * none.
		 */
		private static String getLookupOn(MMDBColumn mmdbColumn, String mappingId)
		{	
			
			MMMappingTransformation transformation = mmdbColumn.getTransformation(mappingId);
			String lookupOn = "";
			if(transformation!=null)
				lookupOn = transformation.getLookupOn();
	        	
	        	if(lookupOn == null)
	        		lookupOn = "";
	        	return lookupOn;
	    }
		
		/**
		 * Lookup condition of the column's transformation for this mapping, or "" when there is
		 * none, so callers can test its length directly.
		 */
		private static String getTransLookupCondition(MMDBColumn mmdbColumn, String mappingId)
		{	
			
			MMMappingTransformation transformation = mmdbColumn.getTransformation(mappingId);
			String transLookupCondition = "";
			if(transformation!=null)
				transLookupCondition = transformation.getTransLookupCondition();
	        	
	        	if(transLookupCondition == null)
	        		transLookupCondition = "";
	        	return transLookupCondition;
	    }
		
		/**
		 * For each transformation with a lookup in use, builds a temporary table and emits an
		 * input component for it through addComponentToJobScript, which also registers its row
		 * number. The table is named after the FROM table of the lookup condition, without its
		 * schema. It belongs to an environment named TEST and holds a lookup-on column typed like
		 * a source column and, when the name differs, a lookup reference column typed like the
		 * first output column.
		 */
		private static StringBuffer lookupToJobScript(MMMapping mapping) {
			
			String lookupOn = null;
			String lookupColumn = null;
			String transLookupCondition = null;
			MMDBColumn targetColumn = null;
			String mappingId = mapping.getMappindId();
			String lookupTblName ="";
			StringBuffer lt=new StringBuffer();
			
			MMMappingTransformationMap transformations = mapping.getTransformations();
			MMDBEnvironment lkpenv = null;
			Iterator it = transformations.iterator();
			while(it.hasNext())
			{				
				MMMappingTransformation transformation = (MMMappingTransformation) it.next();
				if(transformation.isLookupUsed())
				{
					// build a lookup table holding the lookup-on and lookup reference columns
					ArrayList<MMDBColumn> colArr=transformation.getInputColumns();
					// The first input column's table supplies the columns walked below. A null
					// table skips the transformation.
					MMDBTable mmdbTable= colArr.get(0).getParentTable();							
					if (mmdbTable==null) continue;
					MMDBTable mmdbt=new MMDBTable(mapping.getMappingUtil(),mappingId);
					mmdbt.getColumnMap().clear();
					Object colarrayL[] = mmdbTable.getColumnMap().values().toArray();
					for(int l=0;l<colarrayL.length;l++){
						MMDBColumn mmdbColumn=(MMDBColumn)colarrayL[l];
						if(mmdbColumn==null) continue;
					
							// These values depend only on the transformation, so every pass sets
							// the same names and table name. The column being walked supplies only
							// the lookup-on column's type, length, precision and nullability.
							lookupOn = transformation.getLookupOn();
							lookupColumn = transformation.getLookupColumn();
							transLookupCondition = transformation.getTransLookupCondition();
							 targetColumn = transformation.getOutputColumns().get(0);
							
							lookupTblName = parseLookupTableName(transLookupCondition);
							
							// A transformation whose lookup-on text and lookup condition are both
							// blank after trimming adds no columns. When nothing is added, the
							// component is skipped below.
							if((lookupOn.equals("") && transLookupCondition.equals("")) || (lookupOn.trim().length() <= 0 && transLookupCondition.trim().length() <= 0))
								continue;
							
							// A fresh environment with the literal name TEST becomes the table's
							// parent, so addComponentToJobScript names the component after the
							// table followed by "_TEST".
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
							// A schema-qualified name keeps its second part, so "dbo.Cust" becomes
							// Cust. Upper-cased, that is the row_idMap key that
							// addConnectionBetLkpAndTMap and msmt_getInputTables look up.
							if(lookupTblName.split("\\.").length>1) 
							{
								mmdbt.setTableName(lookupTblName.split("\\.")[1]);
							}
							else
								mmdbt.setTableName(lookupTblName);
							
							mmdbt.getColumnMap().addColumn(lkpOnColumn);
							// When the lookup-on and lookup reference names are equal, only one
							// column is added.
							if(!lookupOn.equals(lookupColumn))
							{
								mmdbt.getColumnMap().addColumn(lkprefColumn);
							}						
						
					}
					// Only a table that received columns becomes a component, so skipped lookups
					// take no row number.
					if (!mmdbt.getColumnMap().isEmpty()) lt.append(addComponentToJobScript(mmdbt,lkpenv,mapping));
				}				
				
			}
			return lt;
			
		}
		
		/**
		 * Emits one FLOW connection into tMap_1 from each lookup component built by
		 * lookupToJobScript. It is named rowN with the number registered for the lookup table, and
		 * its SOURCE and METANAME are the lower-cased table plus "_TEST", which is the NAME
		 * addComponentToJobScript gave that component. Transformations are filtered and tables
		 * named as in lookupToJobScript, and lookupToJobScript must run first.
		 */
		private static String addConnectionBetLkpAndTMap(MMMapping mapping) {
				StringBuffer sbAcLkpToTMap=new StringBuffer();
				
				String lookupOn = null;
				String transLookupCondition = null;
				MMDBColumn targetColumn = null;
				String mappingId = mapping.getMappindId();
				String lookupTblName = "";
				String lookupTblNameasSource="";
				MMMappingTransformationMap transArr=mapping.getTransformations();
				Iterator it = transArr.iterator();
				while(it.hasNext())
				{
					MMMappingTransformation transformation = (MMMappingTransformation) it.next();
					if(transformation.isLookupUsed())
					{							
						// The real source columns are added to mmdbt only so that an empty result
						// can be detected. No component is built from them here.
						ArrayList<MMDBColumn> colArr=transformation.getInputColumns();
						MMDBTable mmdbTable= colArr.get(0).getParentTable();							
						if (mmdbTable==null) continue;
						MMDBTable mmdbt=new MMDBTable(mapping.getMappingUtil(),mappingId);
						mmdbt.getColumnMap().clear();
						Object colarrayL[] = mmdbTable.getColumnMap().values().toArray();
						for(int l=0;l<colarrayL.length;l++){
							MMDBColumn mmdbColumn=(MMDBColumn)colarrayL[l];
							if(mmdbColumn==null) continue;
								lookupOn = transformation.getLookupOn();
								transLookupCondition = transformation.getTransLookupCondition();
								 targetColumn = transformation.getOutputColumns().get(0);
								
								lookupTblName = parseLookupTableName(transLookupCondition);
								
								if((lookupOn.equals("") && transLookupCondition.equals("")) || (lookupOn.trim().length() <= 0 && transLookupCondition.trim().length() <= 0))
									continue;
								
								// Must reach the same table name as lookupToJobScript so the row
								// id lookup below finds it, and is lower-cased with or without a
								// schema prefix, as the lookup component's name is.
								if(!lookupTblName.equalsIgnoreCase("")) {
									if(lookupTblName.split("\\.").length>1) 
										{
									lookupTblName=lookupTblName.split("\\.")[1];
									
										}
										lookupTblName=lookupTblName.toLowerCase();										
								}
								// A parsed name "dbo.Cust" gives lookupTblName cust and SOURCE
								// cust_TEST.
								lookupTblNameasSource=lookupTblName+"_"+"TEST";
								if(lookupTblName.split("\\.").length>1) 
								{
									mmdbt.setTableName(lookupTblName.split("\\.")[1]);
								}
								else
									mmdbt.setTableName(lookupTblName);
								
								mmdbt.getColumnMap().addColumn(mmdbColumn);
					
						}
					
					// Transformations skipped above emit nothing, mirroring lookupToJobScript, so
					// every connection built here has a registered row number to find.
					if(mmdbt.getColumnMap().isEmpty()) continue;
					lookupTblName=mmdbt.getTableName();
					// Upper-casing gives the key addComponentToJobScript used, so cust finds the
					// entry CUST registered for the table named Cust.
					int id = (row_idMap.get(lookupTblName.toUpperCase())).intValue();
					sbAcLkpToTMap.append("addConnection { \n"); 		
					sbAcLkpToTMap.append("TYPE: \"FLOW\",\n");
					sbAcLkpToTMap.append("NAME: \"row"+id+"\",\n");
					sbAcLkpToTMap.append("LINESTYLE: 8,\n");
					sbAcLkpToTMap.append("METANAME: \""+lookupTblNameasSource.replaceAll("\\s+", "_")+"\",\n");
					sbAcLkpToTMap.append("SOURCE: \""+lookupTblNameasSource.replaceAll("\\s+", "_")+"\",\n");
					sbAcLkpToTMap.append("TARGET: \"tMap_1\",\n");
					sbAcLkpToTMap.append("OFFSETLABEL: 0, 0,,\n");
					sbAcLkpToTMap.append("MONITOR_CONNECTION : \"false\"\n");
					sbAcLkpToTMap.append("}\n");
					
				} 
					
				}
				
				return sbAcLkpToTMap.toString();
						
			}
		
		 /**
		  * Keeps the text after the last dot: "dbo.Cust.id" gives id. A name without dots is
		  * returned whole, and null gives "".
		  */
		 private static String parseColumnName(String str) 
		    {
		        if(str == null)
		            return "";
		        
		        int index = str.lastIndexOf(".");
		        
		        if (index > -1) 
		        {
		            return str.substring(index + 1);
		        }
		        else
		            return str;
		    }
		 
		 /**
		  * Lookup reference column of the column's transformation for this mapping, or "" when
		  * there is none.
		  */
		 private static String getLookupColumn(MMDBColumn mmdbColumn, String mappingId)
			{	
				
				MMMappingTransformation transformation = mmdbColumn.getTransformation(mappingId);
				String lookupOn = "";
				if(transformation!=null)
					lookupOn = transformation.getLookupColumn();
		        	
		        	if(lookupOn == null)
		        		lookupOn = "";
		        	return lookupOn;
		    }
		 
		 /**
		  * First output column of the column's transformation for this mapping. Falls back to the
		  * column itself when there is no transformation or it has no outputs.
		  */
		 private static MMDBColumn getTargetColumn(MMDBColumn mmdbColumn, String mappingId)
			{	
				
				MMMappingTransformation transformation = mmdbColumn.getTransformation(mappingId);
				ArrayList<MMDBColumn> targetColumns = null;
				if(transformation!=null)
				{
					targetColumns = transformation.getOutputColumns();
				}
				
		        if(targetColumns == null || targetColumns.size()==0)
		        	return mmdbColumn;
		        
		        else
		        	return targetColumns.get(0);
		    }
		 
		 /**
		  * Extracts the table named in a lookup query: the text after FROM and before WHERE, with
		  * both keywords matched without case. The text is trimmed and passed through
		  * TalendUtilCat.withoutDatabase. For "select name from dbo.Cust where id = src.custId",
		  * the part before WHERE splits on FROM into "select name " and " dbo.Cust ", so
		  * "dbo.Cust" is handed on.
		  */
		 private static String parseLookupTableName(String query) 
	    {
		    String schema = "";
			String srcTableName = "";
			String lkpTableName = "";
			List<String> colList = new ArrayList<String>();
			
			// The split ignores case, so "where", "WHERE" and "Where" all divide the query.
			String splittedLkpQuery[]=query.split("(?i)WHERE");
				
			if (splittedLkpQuery.length>1)
			{
				String srcTableNameArr[]=splittedLkpQuery[1].split("=");
				if(srcTableNameArr.length>1)
				{
					String srcTableNameArrData[] = srcTableNameArr[1].split("\\.");
					if(srcTableNameArrData.length==2) 
					{
						srcTableName = srcTableNameArrData[0];  
					}
		            else if(srcTableNameArrData.length>2) 
		            {
		            	srcTableName = srcTableNameArrData[1];
		            	schema = srcTableNameArrData[0];
		            }
				}
				String lkpTableNameArr[]=splittedLkpQuery[0].split("(?i)FROM");
				
				
		        if(lkpTableNameArr.length>1)
		        {
		        	lkpTableName = lkpTableNameArr[1];
		        	String lkpRefColArry[]=lkpTableNameArr[0].replace("SELECT", "").replace("select", "").split(",");
		        	colList=Arrays.asList(lkpRefColArry);
				}
			}
			return TalendUtilCat.withoutDatabase(lkpTableName.trim());
		}

		private enum MappingType {
			SSST, SSST_BR,SSST_LKP,SSST_BR_LKP,MSST,MSST_BR,MSST_LKP,MSST_BR_LKP,
			SSMT,SSMT_BR,SSMT_LKP,SSMT_BR_LKP,MSMT,MMSMT_BR,MSMT_LKP,MSMT_BR_LKP,
		}
		
		/**
		 * Emits the single tMap_1 component: fixed settings, one output schema per target table,
		 * then mapper data holding input tables, a minimized Var table and output tables. Each
		 * schema and output table is named "SQLServer_output_" plus the table name as stored, the
		 * same NAME the tMap-to-target connections carry. Target systems and environments with
		 * empty names are skipped here and in addMappingBetweenIO alike.
		 */
		private static String msmt_addtMap(MMMapping mapping){
			StringBuffer msmttmap=new StringBuffer();
			msmttmap.append("addComponent {\n");
			msmttmap.append(" setComponentDefinition {\n");
			msmttmap.append("     TYPE: \"tMap\",\n");
			msmttmap.append("     NAME: \"tMap_1\",\n");
			msmttmap.append("     POSITION: 512, 128,\n");
			msmttmap.append("     SIZE: 32, 32,\n");
			msmttmap.append("     OFFSETLABEL: 0, 0\n");
			msmttmap.append("}\n");
			msmttmap.append(" setSettings {\n");
			msmttmap.append("     MAP : \"\",\n");
			msmttmap.append("     LINK_STYLE : \"AUTO\",,\n");
			msmttmap.append("     PREVIEW : \"_qcyagHrCEeS565BvZTAhng-tMap_1-PREVIEW.bmp\",\n");
			msmttmap.append("     DIE_ON_ERROR : \"true\",\n");
			msmttmap.append("     LKUP_PARALLELIZE : \"false\",\n");
			msmttmap.append("     ROWS_BUFFER_SIZE : \"2000000\",\n");
			msmttmap.append("     CHANGE_HASH_AND_EQUALS_FOR_BIGDECIMAL : \"false\",\n");
			msmttmap.append("     CONNECTION_FORMAT : \"row\",\n");
			msmttmap.append("     INFORMATION : \"false\",,\n");
			msmttmap.append("     VALIDATION_RULES : \"false\"\n");
			msmttmap.append("  }\n");
			
			MMDBSystem mmdbSystem;
			MMDBEnvironment mmdbEnv;
			MMDBTable mmdbTable;
			
			Object systArr[]=mapping.getTargetSystems().values().toArray();
			for(int i=0;(systArr!=null&i<systArr.length);i++){					
				mmdbSystem=(MMDBSystem) systArr[i];
				if(mmdbSystem!=null&&mmdbSystem.getSystemName().length()>0){
					Object envArr[] = mmdbSystem.getEnvironmentMap().values().toArray();
					for(int j=0;(envArr!=null&j<envArr.length);j++){
						mmdbEnv=(MMDBEnvironment)envArr[j];
						if(mmdbEnv!=null&&mmdbEnv.getEnvironmentName().length()>0){
							Object tableArr[] = mmdbEnv.getTableMap().values().toArray();
							for(int k=0;(tableArr!=null&k<tableArr.length);k++){
								mmdbTable=(MMDBTable)tableArr[k];
								if(mmdbTable!=null){				
									msmttmap.append(" addSchema {\n");
									msmttmap.append(" NAME: \"SQLServer_output_"+mmdbTable.getTableName()+"\",\n");
									msmttmap.append("  TYPE: \"FLOW\"\n");
									msmttmap.append(msmt_addOutputSchemaColumns(mmdbTable));
									msmttmap.append("   }\n");
								}						
							}
						}
						else continue;
					}
				}
				else continue;
			}
			
			msmttmap.append("addMapperData {\n");
			msmttmap.append("         addUiProperties {\n");
			msmttmap.append("         SHELLMAXIMIZED: false\n");
			msmttmap.append("   }\n");
			
			
			msmttmap.append(msmt_getInputTables(mapping));
			msmttmap.append("    addVarTable {\n");
			msmttmap.append("           NAME: \"Var\",\n");
			msmttmap.append("           MINIMIZED: true,\n");
			msmttmap.append("           SIZESTATE: INTERMEDIATE\n");
			msmttmap.append("     }\n");					
			
			msmttmap.append(addMappingBetweenIO(mapping));							
			
			
			msmttmap.append("     }\n"); //addMapperData end			
			msmttmap.append("    }\n ");// addComponent tmap end
			
			return msmttmap.toString();
			
		}
		
		/**
		 * Emits one output table per target table in tMap_1, with columns and expressions from
		 * msmt_getTargetColumns. The walk and filters match those used for the output schemas in
		 * msmt_addtMap, so tables and schemas pair up by name.
		 */
		private static String addMappingBetweenIO(MMMapping mapping){
			StringBuffer sbMap=new StringBuffer();
			MMDBSystem mmdbSystem;
			MMDBEnvironment mmdbEnv;
			MMDBTable mmdbTable;
			
			Object systArr[]=mapping.getTargetSystems().values().toArray();
			for(int i=0;(systArr!=null&i<systArr.length);i++){					
				mmdbSystem=(MMDBSystem) systArr[i];
				if(mmdbSystem!=null&&mmdbSystem.getSystemName().length()>0){
					Object envArr[] = mmdbSystem.getEnvironmentMap().values().toArray();
					for(int j=0;(envArr!=null&j<envArr.length);j++){
						mmdbEnv=(MMDBEnvironment)envArr[j];
						if(mmdbEnv!=null&&mmdbEnv.getEnvironmentName().length()>0){
							Object tableArr[] = mmdbEnv.getTableMap().values().toArray();
							for(int k=0;(tableArr!=null&k<tableArr.length);k++){
								mmdbTable=(MMDBTable)tableArr[k];
								if(mmdbTable!=null){				
									sbMap.append("    addOutputTable {\n");
									sbMap.append("         ID: \"\",\n");
									sbMap.append("         NAME: \"SQLServer_output_"+mmdbTable.getTableName()+"\",\n");
									sbMap.append("         SIZESTATE: INTERMEDIATE\n");						
									sbMap.append(msmt_getTargetColumns(mapping,mmdbTable));
									sbMap.append("} \n");
								}
							}						
						}
						else continue;
					}
				}
				else continue;
			}
			return sbMap.toString();
		}		
		
			
		
		/**
		 * Builds tMap_1's input tables. First comes one per source table, named rowN after its
		 * registered number and holding all its columns with any join expression. Then, when
		 * isLookupRequired is true, comes one per lookup transformation, named after the lookup
		 * table's row number and holding the single lookup key column.
		 */
		private static String msmt_getInputTables(MMMapping mapping){
			String lookupOn = null;
			String transLookupCondition = null;
			String mappingId = mapping.getMappindId();
			String lookupTblName = "";
			StringBuffer sbInputTables=new StringBuffer();
			MMMappingTransformationMap transfArr=mapping.getTransformations();
			int id=-1;
			StringBuffer sbSourceCols = new StringBuffer();
	        // Parsed once. Only the last join in JOIN_CONDITION is held, so only columns that
	        // match that join's right-hand table and column get a join expression.
	        HashMap<String,String> joinDetailsMap = getLookupTableColumnFromExtendedProp(mapping);
			MMDBSystem mmdbSystem;
			MMDBEnvironment mmdbEnv;
			MMDBTable mmdbTable;
			
			Object systArr[]=mapping.getSourceSystems().values().toArray();
			for(int i=0;(systArr!=null&i<systArr.length);i++){					
				mmdbSystem=(MMDBSystem) systArr[i];
				if(mmdbSystem!=null&&mmdbSystem.getSystemName().length()>0){
					Object envArr[] = mmdbSystem.getEnvironmentMap().values().toArray();
					for(int j=0;(envArr!=null&j<envArr.length);j++){
						mmdbEnv=(MMDBEnvironment)envArr[j];
						if(mmdbEnv!=null&&mmdbEnv.getEnvironmentName().length()>0){
							Object tableArr[] = mmdbEnv.getTableMap().values().toArray();
							for(int k=0;(tableArr!=null&k<tableArr.length);k++){
								mmdbTable=(MMDBTable)tableArr[k];
								if(mmdbTable!=null){				
									Object colArr[] = mmdbTable.getColumnMap().values().toArray();
									for(int colArr_i=0;colArr_i<colArr.length;colArr_i++){
										MMDBColumn mmdbColumn=(MMDBColumn)colArr[colArr_i];
										if(mmdbColumn==null) continue;
				                             transLookupCondition = getTransLookupCondition(mmdbColumn, mappingId);
				                             lookupTblName = parseLookupTableName(transLookupCondition);
				                             if(lookupTblName!=null)
				                             {
				                            	 String tblSplit[] = lookupTblName.split("\\.");
				                                 if(tblSplit.length>1) 
				                                 {
				                            	   lookupTblName = tblSplit[1];
				                                 }
				                             }
				                         sbSourceCols.append(msmt_addInputTablesIntoTMap(mmdbColumn,mapping,joinDetailsMap));
								
									}
									                        // Read after the columns, but the number was fixed
									                        // earlier by addSourceComponent. An unregistered
									                        // table throws on unboxing.
									                        id=row_idMap.get(mmdbTable.getTableName().toUpperCase());
														sbInputTables.append("addInputTable {\n");
													   	sbInputTables.append("         NAME: \"row"+id+"\",\n");
													    sbInputTables.append("         SIZESTATE: INTERMEDIATE,\n");
													    sbInputTables.append("         MATCHINGMODE: \"UNIQUE_MATCH\",\n");
													    sbInputTables.append("         LOOKUPMODE: \"LOAD_ONCE\"\n");
			                                            sbInputTables.append(sbSourceCols.toString());													   
			                                            // Reset so the next table's input table starts with
			                                            // no columns.
			                                            sbSourceCols.setLength(0);
												        sbInputTables.append("    }\n ");
								}
							}
						}
						else continue;
					}
				}
				else continue;
			}
			
			
			StringBuffer sbLookupCols = new StringBuffer();
			// Lookup input tables are added only when some source table reports a lookup in use.
			// Each lookup transformation then gets its own input table, even when two of them
			// share a lookup table.
			if(isLookupRequired(mapping)){
			for(int i=0;i<transfArr.size();i++){
				MMMappingTransformation record = transfArr.get(i);
				if(record == null) continue;
				ArrayList<MMDBColumn> source = record.getInputColumns();
				if(source.size()>0 ){
					if(record.isLookupUsed()){
						MMDBColumn mmdbColumn=source.get(0);
						// The shared model column goes by the lookup column's name only while the
						// lookup values are read, so later steps, such as the output expressions
						// and connection traces, and later calls see its own name.
						String columnName=mmdbColumn.getColumnName();
						mmdbColumn.setColumnName(record.getLookupColumn());
						
			        	 lookupOn = parseColumnName(getLookupOn(mmdbColumn, mappingId));
			        	 transLookupCondition = getTransLookupCondition(mmdbColumn, mappingId);
			        	 mmdbColumn.setColumnName(columnName);
			        	 lookupTblName = parseLookupTableName(transLookupCondition);
			        	 
			        	 // Uses the same blank test as lookupToJobScript, so transformations that
			        	 // got no lookup component get no input table either.
			        	 if((lookupOn.equals("") && transLookupCondition.equals("")) || (lookupOn.trim().length() <= 0 && transLookupCondition.trim().length() <= 0))
								continue;
			        	 // Drops everything up to the first dot, so "dbo.Cust" gives Cust. A name
			        	 // without a dot is kept whole, because indexOf returns -1 and the
			        	 // substring starts at 0.
			        	 lookupTblName = lookupTblName.substring(lookupTblName.indexOf(".")+1, lookupTblName.length()).trim();
						 id=row_idMap.get(lookupTblName.toUpperCase());
						 
                         // lookupOn, the parsed lookup-on column, becomes the key column's name in
                         // this input table.
                         sbLookupCols.append(msmt_addInputTablesIntoTMap_LKP(mmdbColumn,mapping,lookupOn));
							sbInputTables.append("addInputTable {\n");
						   	sbInputTables.append("         NAME: \"row"+id+"\",\n");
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
		 * Builds the output columns of one target table in tMap_1, one per transformation whose
		 * first output column belongs to this table. Each gets an EXPRESSION built from the
		 * transformation's business rule and its source or lookup rows. A target column name
		 * already written is skipped, so the first transformation for a column wins.
		 */
		private static String msmt_getTargetColumns(MMMapping mapping,MMDBTable mmdbTable){
			StringBuffer sbTgtCols=new StringBuffer();			
			 Set set=new HashSet();
			String identityFlag="false";
			int id=-1;
			MMMappingTransformationMap transfArr=mapping.getTransformations();		
			String srcColName="";
			String trgDataType="";
			String bRule="";
			String tgtColName="";
			for(int i=0;i<transfArr.size();i++){
				MMMappingTransformation record = transfArr.get(i);
				if(record == null) continue;
				bRule="";
				ArrayList<MMDBColumn> source = record.getInputColumns();
				ArrayList<MMDBColumn> target = record.getOutputColumns();
				if(target.size()==0||target.get(0)==null||target.get(0).getParentTable()==null) continue;
				
				// Reference comparison: the output column's parent must be the very table object
				// walked from the target systems.
				if(mmdbTable==target.get(0).getParentTable()){
					// A null business rule counts as none.
					String pseudoCode=(record.getBussinessRule()!=null)?record.getBussinessRule():"";	        	
		        	// Placeholders are normalised. "(%1)" and "(%)" are removed, and a rule
		        	// holding "(#1)" or "(#)" is cleared entirely.
		        	if(pseudoCode.contains("(%1)")){	        		
		        		pseudoCode=pseudoCode.replace("(%1)", "");        		
		        	}
		        	if(pseudoCode.contains("(%)")){
		        		pseudoCode=pseudoCode.replace("(%)", "");
		        	}        	
		        	if(pseudoCode.contains("(#1)")){
		        		pseudoCode="";
		        	}
		        	if(pseudoCode.contains("(#)")){
		        		pseudoCode="";
		        	}
		        	String lkpColumn = (record.getLookupColumn() == null ? "" : record.getLookupColumn());
					// pseudoCode is non-null here, so this branch runs when a lookup column is set
					// and a "#" survived the cleaning above, as in "(#2)". The expression then
					// reads the lookup column from the lookup table's row: lookup column name on
					// table Cust registered as row3 gives "(row3.name )".
					if(((pseudoCode==null||(lkpColumn.length()>0))&&pseudoCode.contains("#")))	
					{
					for(int j=0;j<source.size();j++){
						srcColName=record.getLookupColumn();
						String lkpTbl = parseLookupTableName(record.getTransLookupCondition());
						if(lkpTbl != null)
						{
						    if (lkpTbl.contains("."))
						    {
						    	// The schema prefix is dropped up to the first dot, matching how
						    	// lookupToJobScript named the lookup table.
						    	lkpTbl = lkpTbl.substring(lkpTbl.indexOf(".") +1, lkpTbl.length());
						    }
							
							 id=row_idMap.get(lkpTbl.toUpperCase());
						}
						bRule = "(row"+ id +"." + srcColName + " )";				
					}
		        }
				else{	        	
					if(source.size()>0){
						if(pseudoCode!=null){
							// Sources are appended in input order. Rule "CONCAT" with sources A.x
							// (row1) and B.y (row2) builds "row1.x+row2.y+", loses its last "+",
							// and becomes "CONCAT(row1.x+row2.y)". An empty rule gives
							// "(row1.x+row2.y)".
							for(int j=0;j<source.size();j++) {
								srcColName=source.get(j).getColumnName();
								if(lkpColumn.equals(""))
								{
								id=row_idMap.get((source.get(j).getParentTable().getTableName()).toUpperCase());
								bRule = bRule + "row"+ id +"." + srcColName + "+";
								
								}
								else if (!record.getTransLookupCondition().equals("")){
									String lkpTableName = parseLookupTableName(record.getTransLookupCondition());
									if (lkpTableName.contains(".")){
										lkpTableName = lkpTableName.substring(lkpTableName.indexOf(".") +1);
									}
									id=row_idMap.get(lkpTableName.toUpperCase());
									bRule = "row"+ id +"." + lkpColumn + "+" + bRule;
								}
							}
							StringBuffer sb2 = new StringBuffer(bRule);
							int index=sb2.toString().lastIndexOf('+');
							sb2=sb2.deleteCharAt(index);
							bRule=sb2.toString();
							bRule = pseudoCode + "(" + bRule + ")";
						}							
						else{
							for(int j=0;j<source.size();j++) {
								srcColName=source.get(j).getColumnName();
								id=row_idMap.get(source.get(j).getParentTable().getTableName().toUpperCase());
								bRule = "(row"+ id +"." + srcColName + " )";
							}
						}
					}
					else{
						// Without source columns, the cleaned rule text itself becomes the
						// expression.
						bRule=pseudoCode;
						}
				}
				if(target.size()>0){
					tgtColName=target.get(0).getColumnName();
					if(set.contains(tgtColName)) continue;
					else set.add(tgtColName);
					trgDataType = dbmstoTalendDataType(target.get(0));
					sbTgtCols.append("         addColumn {\n");
					sbTgtCols.append("NAME: \""+tgtColName+"\",\n");
					sbTgtCols.append("TYPE: \""+trgDataType+"\",\n");
					String nullable=target.get(0).getNullableFlag();
			    	  if(nullable.equalsIgnoreCase("Y")){
			    			 sbTgtCols.append("NULLABLE: true,\n");
			    		 }
			    		 else{
			    			 sbTgtCols.append("NULLABLE: false,\n");
			    		 }						
					sbTgtCols.append("EXPRESSION: \""+bRule+" \"\n");
					bRule=" ";
					sbTgtCols.append("         }");
					sbTgtCols.append("\n");
					for(int m=0;m<target.size();m++){
						if(target.get(m).getIdentityFlag().equalsIgnoreCase("Y"))	
								identityFlag="true";			
					}
				}
			}
			}
			set.clear();
			return sbTgtCols.toString();
		}
		
	    /**
	     * Connects the JOIN_CONDITION lookup table, which is an ordinary source component, into
	     * tMap_1 as a lookup flow. An empty table name yields no connection, and a name with no
	     * registered row number is written as row0. SOURCE lower-cases the table and appends the
	     * environment name to match the source component's NAME, so Customer in Dev 1 gives
	     * customer_Dev_1. METANAME keeps the table's case.
	     */
	    private static String addConnectionBetweenLkpAndTmap(String lookupTblName,String lkpEnvName)
	    {
			if(lookupTblName==null||lookupTblName.length()==0){
				return "";
			}
    		int id=0;
 			if(row_idMap.get(lookupTblName.toUpperCase())==null){
 				id=0;
 			}
 			else{
 				id = (row_idMap.get(lookupTblName.toUpperCase())).intValue();
 			}
 			StringBuffer sbAcLkpToTMap=new StringBuffer();


 			sbAcLkpToTMap.append("addConnection { \n"); 		
 			sbAcLkpToTMap.append("TYPE: \"FLOW\",\n");
 			sbAcLkpToTMap.append("NAME: \"row"+id+"\",\n");
 			sbAcLkpToTMap.append("LINESTYLE: 8,\n");
 			sbAcLkpToTMap.append("METANAME: \""+(lookupTblName+"_"+lkpEnvName).replaceAll("\\s+", "_") + "\",\n");
			sbAcLkpToTMap.append("SOURCE: \""+(lookupTblName.toLowerCase()+"_"+lkpEnvName).replaceAll("\\s+", "_") + "\",\n");
 			sbAcLkpToTMap.append("TARGET: \"tMap_1\",\n");
 			sbAcLkpToTMap.append("OFFSETLABEL: 0, 0,,\n");
 			sbAcLkpToTMap.append("MONITOR_CONNECTION : \"false\"\n");
 			sbAcLkpToTMap.append("}\n");
 			return sbAcLkpToTMap.toString();
     }
	    

	    
/**
 * Reads JOIN_CONDITION from TalendUtilCat.keyValuesMap and returns the right-hand table of its
 * last join. Joins are split on commas, each join on "=", and each side on dots: three parts mean
 * schema, table, column, and two mean table, column. For "dbo.Orders.custId=dbo.Customer.id" this
 * returns Customer. A missing key gives "", and an exception while parsing returns the table found
 * so far.
 */
private static String getLookupTableFromExtendedProp(MMMapping mapping)
{
	String srcTbl="";
    String srcCol="";
    String tgtTbl="";
    String tgtCol="";
	 try{
		 if(TalendUtilCat.keyValuesMap.get("JOIN_CONDITION") == null) return tgtTbl;
	 String str=TalendUtilCat.keyValuesMap.get("JOIN_CONDITION").toString();
		
		 String[] joinArr = str.split(",");

		 // A side with a single part changes only the column, so the table from an earlier join
		 // stays in place.
		 for(int i=0;i<joinArr.length;i++) {
			 String[] splitArr= joinArr[i].split("=");
			 if(splitArr.length>1){
			 String[] srcSplit =splitArr[0].split("\\.");
			 String[] tgtSplit =splitArr[1].split("\\.");
		     if(srcSplit.length>2){
		        srcTbl=srcSplit[1];
		        srcCol=srcSplit[2];
		      }
		      else if(srcSplit.length==2){
		        srcTbl=srcSplit[0];
		        srcCol=srcSplit[1];
		      }
		      else if(srcSplit.length==1){	    	  
		        srcCol=srcSplit[0];
		      }
		     if(tgtSplit.length>2){
		    	tgtTbl=tgtSplit[1];
		    	tgtCol=tgtSplit[2];
		      }
		      else if(tgtSplit.length==2){
		        tgtTbl=tgtSplit[0];
		        tgtCol=tgtSplit[1];
		      }
		      else if(tgtSplit.length==1){	    	  
		        tgtCol=tgtSplit[0];
		      }
		 }	 
		 
		}
	 }
	 catch(Exception e){}
	 return tgtTbl;

}

/**
 * Collects the lookup table from every transformation's lookup condition, whether or not the
 * lookup is in use. msmt_getConnectionBetweenSourceAndTmap compares table names against this set
 * without case.
 */
private static Set<String> getAllLKPTbl(MMMapping mapping)
{	
    Set<String> tblSet = new HashSet<String>();
    String lkptbl = "";
    MMMappingTransformation mmTrans;
    MMMappingTransformationMap transMap = mapping.getTransformations();
    Iterator itrMapr = transMap.iterator();
    while (itrMapr.hasNext())
    {
    	mmTrans = (MMMappingTransformation)itrMapr.next();
    	// parseLookupTableName returns "" for conditions without FROM and WHERE, so the set can hold "".
    	// Of a dotted name the second part is kept, so "dbo.Customer" gives "Customer".
    	lkptbl = parseLookupTableName(mmTrans.getTransLookupCondition());
    	if(lkptbl != null) {
    		String[] splitArr = lkptbl.split("\\.");
    		if (splitArr.length>1){
		    tblSet.add(splitArr[1]);
    		}
    		else{
    			tblSet.add(splitArr[0]);
    		}
    	}
    	
  
    } 
	return tblSet;
	
}
/**
 * Parses JOIN_CONDITION the same way as getLookupTableFromExtendedProp, but returns all four parts
 * under srcTbl, srcCol, tgtTbl and tgtCol. With "a.x=b.y,c.z=d.w" only the last join counts:
 * srcTbl c, srcCol z, tgtTbl d, tgtCol w. Without the key every value is absent, so
 * msmt_addInputTablesIntoTMap compares against null and matches nothing.
 */
private static HashMap<String,String> getLookupTableColumnFromExtendedProp(MMMapping mapping)
{
	
    String srcTbl="";
    String srcCol="";
    String tgtTbl="";
    String tgtCol="";
    HashMap<String,String> joinDetailsMap = new HashMap<String,String>();
	 try{
		 if(TalendUtilCat.keyValuesMap.get("JOIN_CONDITION") == null) return joinDetailsMap;
	 String str=TalendUtilCat.keyValuesMap.get("JOIN_CONDITION").toString();
		
		 String[] joinArr = str.split(",");

		 for(int i=0;i<joinArr.length;i++) {
			 String[] splitArr= joinArr[i].split("=");
			 if(splitArr.length>1){
			 String[] srcSplit =splitArr[0].split("\\.");
			 String[] tgtSplit =splitArr[1].split("\\.");
		     if(srcSplit.length>2){
		        srcTbl=srcSplit[1];
		        srcCol=srcSplit[2];
		      }
		      else if(srcSplit.length==2){
		        srcTbl=srcSplit[0];
		        srcCol=srcSplit[1];
		      }
		      else if(srcSplit.length==1){	    	  
		        srcCol=srcSplit[0];
		      }
		     if(tgtSplit.length>2){
		    	tgtTbl=tgtSplit[1];
		    	tgtCol=tgtSplit[2];
		      }
		      else if(tgtSplit.length==2){
		        tgtTbl=tgtSplit[0];
		        tgtCol=tgtSplit[1];
		      }
		      else if(tgtSplit.length==1){	    	  
		        tgtCol=tgtSplit[0];
		      }
		 }	 
		 
		}
	 }
	 catch(Exception e){}
	 
	// Also reached after a parse failure, in which case the map holds the parts parsed so far,
	// with "" for any part never set.
	joinDetailsMap.put("srcTbl", srcTbl); 
	joinDetailsMap.put("srcCol", srcCol); 
	joinDetailsMap.put("tgtTbl", tgtTbl); 
	joinDetailsMap.put("tgtCol", tgtCol); 
	return joinDetailsMap;
}

		
}
