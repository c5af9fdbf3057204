/*
 * Builds the text of a Talend job script from an MMMapping. toJobScript first copies four property
 * maps into public static fields. It then has findScenario sort the mapping into one of sixteen
 * MappingType values and appends a fixed parameter block followed by the body from the matching
 * method of SSST, MSST, SSMT or MSMT. The scenario name joins a source part, a target part, an
 * optional business-rule suffix and an optional lookup suffix. identityInsert and withoutDatabase
 * are package-level helpers that the rest of this file does not call.
 */
package com.ads.etl.talend.latest;

import com.ads.mm.etl.xml.mapping.MMDBColumn;
import com.ads.mm.etl.xml.mapping.MMDBEnvironment;
import com.ads.mm.etl.xml.mapping.MMDBSystem;
import com.ads.mm.etl.xml.mapping.MMDBTable;
import com.ads.mm.etl.xml.mapping.MMMapping;
import com.ads.mm.etl.xml.mapping.MMMappingTransformation;
import com.ads.mm.etl.xml.mapping.MMMappingTransformationMap;

import java.util.HashMap;

public class TalendUtilCat {

	private static int src_pos_x = 352;
	private static int src_pos_y = 28;
	private static int tgt_pos_x = 352;
	private static int tgt_pos_y = 28;
	private static int tmap_pos_x = 352;
	private static int tmap_pos_y = 28;

	private static int row_id = 1;

	private static HashMap<String, Integer> row_idMap = new HashMap<String, Integer>();
	private static HashMap<String, String> tMapComMap = new HashMap<String, String>();

	public static HashMap<String, String> dbTypeToTalendSourceType = null;
	public static HashMap<String, String> keyValuesMap = null;
	public static HashMap<String, String> dbToTalendPropMap = null;
	public static HashMap<String, String> componentPropMap = null;

	public static String toJobScript(MMMapping mapping, HashMap<String, HashMap<String, String>> propertyMap) {

		StringBuffer sb = new StringBuffer();

		// Each call overwrites these static maps with the entries stored under the four keys, so a
		// missing key leaves its field null. The assignments sit before the try block, so the maps
		// are set before findScenario or any generator runs.
		dbToTalendPropMap = propertyMap.get("dbToTalendPropMap");

		componentPropMap = propertyMap.get("componentPropMap");

		dbTypeToTalendSourceType = propertyMap.get("dbTypeToTalendSourceType");

		keyValuesMap = propertyMap.get("keyValueUtil");

		try {
			// Any exception from here on, including an unmatched scenario name, is passed on to the
			// caller, so no script that stops part way is returned.
			MappingType mType = findScenario(mapping);

			// addHeader returns an empty string, so the script starts directly with the parameter
			// block.
			sb.append(addHeader());
			sb.append(addParameters());

			// The enum has sixteen values and each has a case, so exactly one generator runs. For
			// example, a union-all source, a plain target, a business rule and no lookup give
			// MSST_BR, which calls MSST.MSST_BR.
			switch(mType) {
			case SSST:
				sb.append(SSST.SSST(mapping));
				break;
			case SSST_BR:
				sb.append(SSST.SSST_BR(mapping));
				break;
			case SSST_LKP:
				sb.append(SSST.SSST_LKP(mapping));
				break;
			case SSST_BR_LKP:
				sb.append(SSST.SSST_BR_LKP(mapping));
				break;
			case MSST:
				sb.append(MSST.MSST(mapping));
				break;
			case MSST_BR:
				sb.append(MSST.MSST_BR(mapping));
				break;
			case MSST_LKP:
				sb.append(MSST.MSST_LKP(mapping));
				break;
			case MSST_BR_LKP:
				sb.append(MSST.MSST_BR_LKP(mapping));
				break;
			case SSMT:
				sb.append(SSMT.ssmt(mapping));
				break;
			case SSMT_BR:
				sb.append(SSMT.ssmt_BR(mapping));
				break;
			case SSMT_LKP:
				sb.append(SSMT.ssmt_LKP(mapping));
				break;
			case SSMT_BR_LKP:
				sb.append(SSMT.ssmt_BR_LKP(mapping));
				break;
			case MSMT:
				sb.append(MSMT.msmt(mapping));
				break;
			case MSMT_BR:
				sb.append(MSMT.msmt_BR(mapping));
				break;
			case MSMT_LKP:
				sb.append(MSMT.msmt_LKP(mapping));
				break;
			case MSMT_BR_LKP:
				sb.append(MSMT.msmt_BR_LKP(mapping));
				break;
			}
		} catch (Exception e) {
			// Failures from findScenario or a generator end up here and are rethrown with the
			// mapping id in the message and the original exception as the cause.
			throw new IllegalArgumentException("No job script for mapping " + mapping.getMappindId(), e);
		}
		return sb.toString();
	}

	private static String addHeader() {
		return "";
	}

	/**
	 * The block is the same for every mapping. It sets the job's JVM arguments, Oracle 10 as the
	 * DB version, ISO-8859-15 encoding and the list of routines the job imports; each line ends
	 * with two spaces and a newline.
	 */
	private static String addParameters() {
		StringBuffer sb = new StringBuffer();
		sb.append("SCRIPT_VERSION=4.2,  \n");
		sb.append("DEFAULT_CONTEXT: Default,  \n");
		sb.append("ContextType {  \n");
		sb.append("NAME: Default  \n");
		sb.append("}  \n");
		sb.append("addParameters {  \n");
		sb.append("addElementParameters {  \n");
		sb.append("JOB_RUN_VM_ARGUMENTS : \" -Xms256M -Xmx1024M\",  \n");
		sb.append("JOB_RUN_VM_ARGUMENTS_OPTION : \"false\",  \n");
		sb.append("SCREEN_OFFSET_X : \"0\",  \n");
		sb.append("SCREEN_OFFSET_Y : \"0\",  \n");
		sb.append("SCHEMA_OPTIONS : \"none\",,,  \n");
		sb.append("IMPLICITCONTEXT_USE_PROJECT_SETTINGS : \"true\",  \n");
		sb.append("STATANDLOG_USE_PROJECT_SETTINGS : \"true\",  \n");
		sb.append("MULTI_THREAD_EXECATION : \"false\",  \n");
		sb.append("IMPLICIT_TCONTEXTLOAD_FILE : \"\\\"\\\"\",  \n");
		sb.append("FIELDSEPARATOR : \"\\\"\\\"\",  \n");
		sb.append("DB_VERSION_IMPLICIT_CONTEXT : \"ORACLE_10\",  \n");
		sb.append("DISABLE_WARNINGS : \"false\",  \n");
		sb.append("DISABLE_INFO : \"false\",  \n");
		sb.append("ENCODING:ENCODING_TYPE : \"ISO-8859-15\",  \n");
		sb.append("DB_VERSION : \"ORACLE_10\"  \n");
		sb.append("}  \n");
		sb.append("addRoutinesParameters {  \n");
		sb.append("addRoutinesParameter {  \n");
		sb.append("NAME: \"DataOperation\"  \n");
		sb.append("}  \n");
		sb.append("addRoutinesParameter {  \n");
		sb.append("NAME: \"Mathematical\"  \n");
		sb.append("}  \n");
		sb.append("addRoutinesParameter {  \n");
		sb.append("NAME: \"Numeric\"  \n");
		sb.append("}  \n");
		sb.append("addRoutinesParameter {  \n");
		sb.append("NAME: \"Relational\"  \n");
		sb.append("}  \n");
		sb.append("addRoutinesParameter {  \n");
		sb.append("NAME: \"SQLike\"  \n");
		sb.append("}  \n");
		sb.append("addRoutinesParameter {  \n");
		sb.append("NAME: \"StringHandling\"  \n");
		sb.append("}  \n");
		sb.append("addRoutinesParameter {  \n");
		sb.append("NAME: \"TalendDataGenerator\"  \n");
		sb.append("}  \n");
		sb.append("addRoutinesParameter {  \n");
		sb.append("NAME: \"TalendDate\"  \n");
		sb.append("}  \n");
		sb.append("addRoutinesParameter {  \n");
		sb.append("NAME: \"TalendString\"  \n");
		sb.append("}  \n");
		sb.append("}  \n");
		sb.append("}  \n");
		return sb.toString();
	}

	/**
	 * findScenario builds a name in the order source, target, _BR, _LKP and looks it up with
	 * valueOf, so each name here must match that order exactly, such as SSMT_BR_LKP and never
	 * SSMT_LKP_BR.
	 */
	private enum MappingType{
		SSST,
		SSST_BR,
		SSST_LKP,
		SSST_BR_LKP,
		MSST,
		MSST_BR,
		MSST_LKP,
		MSST_BR_LKP,
		SSMT,
		SSMT_BR,
		SSMT_LKP,
		SSMT_BR_LKP,
		MSMT,
		MSMT_BR,
		MSMT_LKP,
		MSMT_BR_LKP;
	}

	private static MappingType findScenario(MMMapping mapping) {
		String val = "";
		String lkpStr = "";
		String brStr = "";
		String tgt = "";
		String src = "";
		// The lookup suffix depends only on source tables, as isLookupRequired below shows.
		if (isLookupRequired(mapping)) {
			lkpStr = "_LKP";
		} else {
			lkpStr = "";
		}

		MMMappingTransformationMap transfArr = mapping.getTransformations();
		for(int i=0; i<transfArr.size(); i++) {
			MMMappingTransformation record = transfArr.get(i);
			// A single transformation with a non-empty business rule is enough to add _BR, so the
			// loop stops at the first one.
			if(record.getBussinessRule() != null && record.getBussinessRule().length()>0) {
				brStr = "_BR";
				break;
			}
		}

		Object[] systArr = mapping.getSourceSystems().values().toArray();
		// Only the first non-null table decides the source part, and it is reached through a
		// system with a non-empty name and an environment with a non-empty name. src is always
		// non-empty once assigned, so the labelled break always fires on that table, and any later
		// tables are never checked.
		source:for (int i=0; systArr != null & i<systArr.length; i++) {
			MMDBSystem mmdbSystem = (MMDBSystem)systArr[i];
			if(mmdbSystem!=null && mmdbSystem.getSystemName().length() > 0) {
				Object[] envArr = mmdbSystem.getEnvironmentMap().values().toArray();
				for(int j=0; envArr !=null & j<envArr.length; j++) {
					MMDBEnvironment mmdbEnv = (MMDBEnvironment)envArr[j];
					if(mmdbEnv != null && mmdbEnv.getEnvironmentName().length() > 0) {
						Object[] tblArr = mmdbEnv.getTableMap().values().toArray();
						for(int k=0; tblArr != null & k<tblArr.length; k++) {
							MMDBTable mmdbTable = (MMDBTable)tblArr[k];
							if(mmdbTable != null) {
								if(mmdbTable.isUnionAllRequired()) {
									src ="MS";
								}else {
									src ="SS";
								}
								if(src.length() > 0) {
									break source;
								}
							}
						}
					}
				}
			}
		}

		// The target part follows the same rule as the source part: the first non-null table under
		// a named system and a named environment sets MT if it needs multicast, and ST otherwise.
		Object[] tgtSystArr = mapping.getTargetSystems().values().toArray();
		target:for (int i=0; tgtSystArr != null & i<tgtSystArr.length; i++) {
			MMDBSystem mmdbSystem = (MMDBSystem)tgtSystArr[i];
			if(mmdbSystem!=null && mmdbSystem.getSystemName().length() > 0) {
				Object[] envArr = mmdbSystem.getEnvironmentMap().values().toArray();
				for(int j=0; envArr !=null & j<envArr.length; j++) {
					MMDBEnvironment mmdbEnv = (MMDBEnvironment)envArr[j];
					if(mmdbEnv != null && mmdbEnv.getEnvironmentName().length() > 0) {
						Object[] tblArr = mmdbEnv.getTableMap().values().toArray();
						for(int k=0; tblArr != null & k<tblArr.length; k++) {
							MMDBTable mmdbTable = (MMDBTable)tblArr[k];
							if(mmdbTable != null) {
								if(mmdbTable.isMultiCastRequired()) {
									tgt ="MT";
								}else {
									tgt ="ST";
								}
								if(tgt.length() > 0) {
									break target;
								}
							}
						}
					}
				}
			}
		}
		// If no qualifying source or target table is found, src or tgt stays empty and valueOf
		// throws IllegalArgumentException, which toJobScript passes on.
		val = src+tgt+brStr+lkpStr;
		return MappingType.valueOf(val);
	}

	/**
	 * Returns true as soon as any non-null source table under a named system and a named
	 * environment reports isLookupUsed, and false otherwise. Target systems are not checked.
	 */
	private static boolean isLookupRequired(MMMapping mapping) {
		Object[] sysArr = mapping.getSourceSystems().values().toArray();
		for (int i=0; i<sysArr.length && sysArr!=null; i++) {
			MMDBSystem mmdbSystem = (MMDBSystem)sysArr[i];
			if(mmdbSystem!=null && mmdbSystem.getSystemName().length() > 0) {
				Object[] envArr = mmdbSystem.getEnvironmentMap().values().toArray();
				for(int j=0; j<envArr.length && envArr!=null; j++) {
					MMDBEnvironment mmdbEnv = (MMDBEnvironment)envArr[j];
					if(mmdbEnv != null && mmdbEnv.getEnvironmentName().length() > 0) {
						Object[] tableArr = mmdbEnv.getTableMap().values().toArray();
						for(int k=0; k<tableArr.length && tableArr!=null; k++) {
							MMDBTable mmdbTable = (MMDBTable)tableArr[k];
							if(mmdbTable!=null && mmdbTable.isLookupUsed()) {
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
	 * The IDENTITY_INSERT setting of a target component: "true" when a column of the table that a
	 * transformation of the mapping writes is an identity column, otherwise "false".
	 */
	static String identityInsert(MMDBTable table, String mappingId) {
		// The flag is compared to "Y" ignoring case, so "y" also counts. A column qualifies only
		// if it also has a transformation for this mapping id, so identity columns the mapping
		// never writes leave the result at "false".
		for (MMDBColumn column : table.getColumnMap().values()) {
			if (column.getIdentityFlag().equalsIgnoreCase("Y") && column.getTransformation(mappingId) != null) {
				return "true";
			}
		}
		return "false";
	}

	/**
	 * Of a lookup table name "database.schema.table" only "schema.table" is returned, the form
	 * whose schema the generators cut off; a shorter name is returned as it is.
	 */
	static String withoutDatabase(String tableName) {
		// The split takes a regex, so the dot is escaped. "db.dbo.CUSTOMER" gives "dbo.CUSTOMER",
		// "a.b.c.d" gives "c.d", since only the last two parts are kept, and "dbo.CUSTOMER" comes
		// back unchanged.
		String[] parts = tableName.split("\\.");
		return (parts.length > 2) ? parts[parts.length - 2] + "." + parts[parts.length - 1] : tableName;
	}
}
