/*
 * Builds mappings through MappingFixture, renders them with TalendUtilCat.toJobScript, and checks
 * the script text with substring assertions. Expected strings must therefore match spacing,
 * newlines and escaped quotes exactly. The tests expect source inputs named row1 and row2 in the
 * order the tables were added. Cases cover a single source, a pair joined by JOIN_CONDITION,
 * multicast targets, two sources into one multicast target, and a source environment with an empty
 * name that must be refused.
 */
package com.ads.etl.talend.latest;

import static com.ads.etl.talend.latest.MappingFixture.column;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ads.mm.etl.xml.mapping.MMDBTable;

import org.junit.Test;

/**
 * One test for each job that uses no lookup, through TalendUtilCat.toJobScript.
 */
public class JobScriptTest {

	@Test
	public void singleSourceToSingleTargetWithBusinessRule() {
		MappingFixture f = new MappingFixture();
		// "ID:INT" gives type INT; a bare "NAME" defaults to VARCHAR.
		MMDBTable customer = f.source("SqlServer", "Customer", "ID:INT", "NAME");
		MMDBTable client = f.target("SqlServer", "Client", "CLIENT_NAME");
		// column returns the objects held by the tables, which the identity-based transformation
		// lookup needs.
		f.transform("UPPER(%1)", column(client, "CLIENT_NAME"), column(customer, "NAME"));

		String script = f.script();

		assertTrue(script.startsWith("SCRIPT_VERSION=4.2"));
		// The expected component name joins the table name, first letter lowered, to the
		// environment name: Customer and DEV give customer_DEV.
		assertTrue(script.contains("TYPE: \"tMSSqlInput\",  \nNAME:\"customer_DEV\""));
		// Only NAME is expected in the select, because ID feeds no transformation.
		assertTrue(script.contains("QUERY : \"\\\"select \nNAME     from    \n[Customer]\\\"\""));
		// The placeholder %1 is expected to become row1.NAME, the source column read from the
		// first row link.
		assertTrue(script.contains("EXPRESSION: \"UPPER(row1.NAME) \""));
		assertTrue(script.contains("TYPE: \"tMSSqlOutput\",\nNAME: \"client_DEV\""));
		assertTrue(script.contains(" NAME: \"row1\",\n METANAME: \"ADS_MM_VERSION\",\n SOURCE: \"customer_DEV\",\n TARGET: \"tMap_1\""));
		assertTrue(script.contains(" SOURCE: \"tMap_1\",\n TARGET: \"client_DEV\""));
	}

	/** Orders (union all) and Customer joined on CUST_ID, into Sales or, multicast, Sales and Names. */
	private static String joinScript(boolean multiCast) {
		// Only Orders carries the union-all flag; Customer is the second source.
		MappingFixture f = new MappingFixture();
		MMDBTable orders = f.source("SqlServer", "Orders", "ORDER_ID:INT", "CUST_ID:INT");
		orders.setUnionAllRequired(true);
		MMDBTable customer = f.source("SqlServer", "Customer", "ID:INT", "NAME");
		// In the multicast form Sales keeps only ORDER_ID, and CUST_NAME moves to the second
		// target Names.
		MMDBTable sales = f.target("SqlServer", "Sales", multiCast ? new String[] {"ORDER_ID:INT"} : new String[] {"ORDER_ID:INT", "CUST_NAME"});
		sales.setMultiCastRequired(multiCast);
		// Without multicast, names is the same table as sales, so both transformations write into
		// Sales.
		MMDBTable names = multiCast ? f.target("SqlServer", "Names", "CUST_NAME") : sales;
		f.transform("", column(sales, "ORDER_ID"), column(orders, "ORDER_ID"));
		f.transform("", column(names, "CUST_NAME"), column(customer, "NAME"));
		// The condition names schema-qualified columns. The tests expect Customer's ID to read
		// CUST_ID from row1 because of it.
		f.keyValues.put("JOIN_CONDITION", "dbo.Orders.CUST_ID=dbo.Customer.ID");
		return f.script();
	}

	@Test
	public void multipleSourcesToSingleTargetWithJoinCondition() {
		String script = joinScript(false);

		// The joined table's input table holds its own columns, and ID reads CUST_ID of row1.
		String joined = between(script, "NAME: \"row2\",\n         SIZESTATE", "addVarTable");
		assertTrue(joined.contains("NAME: \"ID\",\n         TYPE: \"id_Integer\",\nNULLABLE: true \n, \nEXPRESSION: \"(row1.CUST_ID)\""));
		assertFalse(joined.contains("ORDER_ID"));
		assertTrue(script.contains("EXPRESSION: \"(row1.ORDER_ID) \""));
		assertTrue(script.contains("EXPRESSION: \"(row2.NAME) \""));
		// Orders flows in as row1; Customer is connected as the lookup of the join.
		assertTrue(script.contains(" NAME: \"row1\",\n METANAME: \"ADS_MM_VERSION\",\n SOURCE: \"orders_DEV\""));
		// Customer must not have a plain row link into tMap_1; it is expected only as the
		// LINESTYLE 8 connection below.
		assertFalse(script.contains("SOURCE: \"customer_DEV\",\n TARGET"));
		assertTrue(script.contains("NAME: \"row2\",\nLINESTYLE: 8,\nMETANAME: \"Customer_DEV\",\nSOURCE: \"customer_DEV\",\nTARGET: \"tMap_1\""));
		assertTrue(script.contains(" SOURCE: \"tMap_1\",\n TARGET: \"sales_DEV\""));
	}

	@Test
	public void singleSourceToTwoMulticastTargets() {
		MappingFixture f = new MappingFixture();
		MMDBTable orders = f.source("SqlServer", "Orders", "ORDER_ID:INT", "AMOUNT");
		MMDBTable sales = f.target("SqlServer", "Sales", "ORDER_ID:INT");
		sales.setMultiCastRequired(true);
		// table puts Audit under the TGT system in a second environment, "Dev Env". The test
		// expects the space to become an underscore in SQLServer_output_Audit_Dev_Env and
		// audit_Dev_Env.
		MMDBTable audit = f.table(f.mapping.getTargetSystems(), "TGT", "Dev Env", "SqlServer", "Audit", "AMOUNT");
		f.transform("", column(sales, "ORDER_ID"), column(orders, "ORDER_ID"));
		f.transform("", column(audit, "AMOUNT"), column(orders, "AMOUNT"));

		String script = f.script();

		// INT maps to id_Integer through the fixture's dbToTalend map.
		assertTrue(script.contains("NAME: \"SQLServer_output_Sales_DEV\",\n         SIZESTATE: INTERMEDIATE\n         addColumn {\nNAME: \"ORDER_ID\",\nTYPE: \"id_Integer\",\nNULLABLE: true,\nEXPRESSION: \"(row1.ORDER_ID) \""));
		assertTrue(script.contains("NAME: \"SQLServer_output_Audit_Dev_Env\",\n         SIZESTATE: INTERMEDIATE\n         addColumn {\nNAME: \"AMOUNT\",\nTYPE: \"id_String\",\nNULLABLE: true,\nEXPRESSION: \"(row1.AMOUNT) \""));
		assertTrue(script.contains(" addSchema {\n NAME: \"SQLServer_output_Audit_Dev_Env\","));
		assertTrue(script.contains(" SOURCE: \"tMap_1\",\n TARGET: \"sales_DEV\""));
		assertTrue(script.contains(" NAME: \"SQLServer_output_Audit_Dev_Env\",\n METANAME: \"SQLServer_output_Audit_Dev_Env\",\n SOURCE: \"tMap_1\",\n TARGET: \"audit_Dev_Env\""));
	}

	@Test
	public void twoSourceTablesToMulticastTargets() {
		MappingFixture f = new MappingFixture();
		MMDBTable orders = f.source("SqlServer", "Orders", "ORDER_ID:INT");
		// Each source holds a different single column, so each query can be checked on its own.
		MMDBTable customer = f.source("SqlServer", "Customer", "NAME");
		MMDBTable sales = f.target("SqlServer", "Sales", "ORDER_ID:INT", "CUST_NAME");
		sales.setMultiCastRequired(true);
		f.transform("", column(sales, "ORDER_ID"), column(orders, "ORDER_ID"));
		f.transform("", column(sales, "CUST_NAME"), column(customer, "NAME"));

		String script = f.script();

		// Each source table selects and hands on its own columns only.
		assertTrue(script.contains("QUERY : \"\\\"select ORDER_ID from \n[Orders]"));
		assertTrue(script.contains("QUERY : \"\\\"select NAME from \n[Customer]"));
		assertFalse(between(script, "NAME: \"row2\",\n         SIZESTATE", "addVarTable").contains("ORDER_ID"));
		assertTrue(script.contains("EXPRESSION: \"(row2.NAME) \""));
	}

	@Test
	public void multipleSourcesToMultipleTargetsWithJoinCondition() {
		String script = joinScript(true);

		String joined = between(script, "NAME: \"row2\",\n         SIZESTATE", "addVarTable");
		// Unlike the single-target join, the expected expression here has no surrounding
		// parentheses.
		assertTrue(joined.contains("NAME: \"ID\",\n         TYPE: \"id_Integer\",\nNULLABLE: true \n, \nEXPRESSION: \"row1.CUST_ID\""));
		assertFalse(joined.contains("ORDER_ID"));
		assertTrue(script.contains("NAME: \"SQLServer_output_Sales\",\n         SIZESTATE: INTERMEDIATE\n         addColumn {\nNAME: \"ORDER_ID\",\nTYPE: \"id_Integer\",\nNULLABLE: true,\nEXPRESSION: \"(row1.ORDER_ID) \""));
		assertTrue(script.contains("NAME: \"SQLServer_output_Names\",\n         SIZESTATE: INTERMEDIATE\n         addColumn {\nNAME: \"CUST_NAME\",\nTYPE: \"id_String\",\nNULLABLE: true,\nEXPRESSION: \"(row2.NAME) \""));
		assertTrue(script.contains("NAME: \"row2\",\nLINESTYLE: 8,\nMETANAME: \"Customer_DEV\",\nSOURCE: \"customer_DEV\""));
		assertTrue(script.contains(" SOURCE: \"tMap_1\",\n TARGET: \"sales_DEV\""));
		assertTrue(script.contains(" SOURCE: \"tMap_1\",\n TARGET: \"names_DEV\""));
	}

	@Test(expected = IllegalArgumentException.class)
	public void sourceWithoutNamedEnvironmentIsRefused() {
		MappingFixture f = new MappingFixture();
		// The environment name "" is absent from the new system, so table creates an environment
		// under that key. Only the script call is expected to throw.
		MMDBTable customer = f.table(f.mapping.getSourceSystems(), "SRC", "", "SqlServer", "Customer", "NAME");
		MMDBTable client = f.target("SqlServer", "Client", "CLIENT_NAME");
		f.transform("", column(client, "CLIENT_NAME"), column(customer, "NAME"));

		f.script();
	}

	/**
	 * Returns the text from the first occurrence of from up to the next occurrence of to. If to is
	 * missing, indexOf gives -1 and substring throws StringIndexOutOfBoundsException rather than
	 * failing the assertion.
	 */
	static String between(String script, String from, String to) {
		int start = script.indexOf(from);
		assertTrue("missing " + from, start >= 0);
		return script.substring(start, script.indexOf(to, start));
	}
}
