/*
 * Checks lookup handling in all four combinations of union all on the source and multicast on the
 * target. Each case builds Orders to Sales through MappingFixture: ORDER_ID is copied, possibly
 * under a rule, and CUST_ID looks up NAME in Customer. The condition is spelled in one of several
 * forms. The shared assertions expect exactly one Customer component, linked as row2, whose query
 * selects only its own columns.
 */
package com.ads.etl.talend.latest;

import static com.ads.etl.talend.latest.JobScriptTest.between;
import static com.ads.etl.talend.latest.MappingFixture.column;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ads.mm.etl.xml.mapping.MMDBTable;
import com.ads.mm.etl.xml.mapping.MMMappingTransformation;

import org.junit.Test;

/**
 * One test for each lookup job, with and without a business rule: Orders.CUST_ID looks up NAME
 * in Customer for the target column CUST_NAME.
 */
public class LookupJobTest {

	/**
	 * The three conditions differ only in qualification and keyword case. RuleHelpersTest shows
	 * getLookUptableName taking Customer from QUALIFIED.
	 */
	private static final String QUALIFIED = "SELECT ID, NAME FROM dbo.Customer WHERE dbo.Customer.ID = dbo.Orders.CUST_ID";
	private static final String WITH_DATABASE = "SELECT ID, NAME FROM sales.dbo.Customer WHERE sales.dbo.Customer.ID = dbo.Orders.CUST_ID";
	private static final String LOWER_CASE = "select ID, NAME from dbo.Customer where dbo.Customer.ID = dbo.Orders.CUST_ID";

	/**
	 * The rule applies only to the ORDER_ID transformation, never to the lookup.
	 */
	private static String script(boolean unionAll, boolean multiCast, String rule, String condition) {
		MappingFixture f = new MappingFixture();
		MMDBTable orders = f.source("SqlServer", "Orders", "ORDER_ID:INT", "CUST_ID:INT", "AMOUNT");
		orders.setUnionAllRequired(unionAll);
		MMDBTable sales = f.target("SqlServer", "Sales", "ORDER_ID:INT", "CUST_NAME");
		sales.setMultiCastRequired(multiCast);
		f.transform(rule, column(sales, "ORDER_ID"), column(orders, "ORDER_ID"));
		f.lookup(column(orders, "CUST_ID"), column(sales, "CUST_NAME"), condition);
		return f.script();
	}

	/** The single source is row1, so the lookup component is row2. */
	private static void assertOneLookupNamedByItsConnections(String script) {
		// With limit -1, split keeps trailing empty pieces, so a length of 2 means the name occurs
		// exactly once, even at the very end.
		assertEquals(2, script.split("NAME:\"customer_TEST\"", -1).length);
		assertTrue(between(script, "NAME: \"row2\",\nLINESTYLE: 8,", "TARGET").contains("SOURCE: \"customer_TEST\",\n"));
		assertTrue(script.contains("addInputTable {\n         NAME: \"row2\","));
		assertTrue(script.contains("EXPRESSION: \"(row2.NAME) \""));
		// The lookup component selects its own columns, and the source keeps its own column names.
		String query = script.substring(script.lastIndexOf("QUERY", script.indexOf("[Customer]")), script.indexOf("[Customer]"));
		assertTrue(query.contains("NAME") && !query.contains("ORDER_ID") && !query.contains("CUST_ID"));
		assertTrue(script.contains("TRACE_COLUMN : \"CUST_ID\""));
	}

	/** Orders.CUST_ID looks up CUST_NAME, in scenario 0 to 3: SSST, MSST, SSMT or MSMT. */
	private static MMMappingTransformation lookupOnly(MappingFixture f, int scenario) {
		// Scenario 0 sets neither flag, 1 sets union all, 2 sets multicast and 3 sets both.
		MMDBTable orders = f.source("SqlServer", "Orders", "CUST_ID:INT");
		orders.setUnionAllRequired(scenario % 2 == 1);
		MMDBTable sales = f.target("SqlServer", "Sales", "CUST_NAME");
		sales.setMultiCastRequired(scenario > 1);
		return f.lookup(column(orders, "CUST_ID"), column(sales, "CUST_NAME"), QUALIFIED);
	}

	@Test
	public void singleSourceToSingleTargetWithLookup() {
		assertOneLookupNamedByItsConnections(script(false, false, "", QUALIFIED));
		// The rule here touches only ORDER_ID; it is paired with the database-qualified condition.
		assertOneLookupNamedByItsConnections(script(false, false, "UPPER(%1)", WITH_DATABASE));
		assertOneLookupNamedByItsConnections(script(false, false, "", LOWER_CASE));
	}

	@Test
	public void multipleSourcesToSingleTargetWithLookup() {
		assertOneLookupNamedByItsConnections(script(true, false, "", QUALIFIED));
		assertOneLookupNamedByItsConnections(script(true, false, "UPPER(%1)", WITH_DATABASE));
	}

	@Test
	public void singleSourceToMultipleTargetsWithLookup() {
		assertOneLookupNamedByItsConnections(script(false, true, "", QUALIFIED));
		assertOneLookupNamedByItsConnections(script(false, true, "UPPER(%1)", WITH_DATABASE));
		assertOneLookupNamedByItsConnections(script(false, true, "", LOWER_CASE));
	}

	@Test
	public void multipleSourcesToMultipleTargetsWithLookup() {
		assertOneLookupNamedByItsConnections(script(true, true, "", QUALIFIED));
		assertOneLookupNamedByItsConnections(script(true, true, "UPPER(%1)", WITH_DATABASE));
		// The unqualified condition is tried only in this scenario.
		assertOneLookupNamedByItsConnections(script(true, true, "", "SELECT ID, NAME FROM Customer WHERE Customer.ID = Orders.CUST_ID"));
	}

	@Test
	public void eachLookupInputTableHoldsItsOwnColumn() {
		for (int scenario = 0; scenario < 4; scenario++) {
			MappingFixture f = new MappingFixture();
			MMDBTable orders = f.source("SqlServer", "Orders", "CUST_ID:INT", "PROD_ID:INT");
			orders.setUnionAllRequired(scenario % 2 == 1);
			MMDBTable sales = f.target("SqlServer", "Sales", "CUST_NAME", "PROD_NAME");
			sales.setMultiCastRequired(scenario > 1);
			f.lookup(column(orders, "CUST_ID"), column(sales, "CUST_NAME"), QUALIFIED);
			// The lookups are added Customer first, then Product. With Orders as row1 and Customer
			// as row2, Product's input table is expected as row3.
			f.lookup(column(orders, "PROD_ID"), column(sales, "PROD_NAME"), "SELECT ID, NAME FROM dbo.Product WHERE dbo.Product.ID = dbo.Orders.PROD_ID");

			String product = between(f.script(), "addInputTable {\n         NAME: \"row3\"", "addVarTable");

			// Product's input table must read its own source column PROD_ID and nothing of the
			// Customer lookup.
			assertTrue(product.contains("EXPRESSION: \"(row1.PROD_ID)\""));
			assertFalse(product.contains("CUST_ID"));
		}
	}

	@Test
	public void aRuleOnALookupWrapsTheSourceColumnItJoins() {
		for (int scenario = 0; scenario < 4; scenario++) {
			MappingFixture f = new MappingFixture();
			// The #1 placeholder is expected to take the joined source column, giving
			// TRIM(row1.CUST_ID) and never an empty TRIM().
			lookupOnly(f, scenario).setBussinessRule("TRIM(#1)");

			String script = f.script();

			assertTrue(script.contains("EXPRESSION: \"TRIM(row1.CUST_ID)\""));
			assertFalse(script.contains("TRIM()"));
		}
	}

	@Test
	public void aLookupWithoutLookupValuesReadsItsSourceColumn() {
		for (int scenario = 0; scenario < 4; scenario++) {
			MappingFixture f = new MappingFixture();
			MMMappingTransformation lookup = lookupOnly(f, scenario);
			// lookupUsed stays true while the three lookup strings are cleared. The test then
			// expects no lookup component and a plain read of row1.CUST_ID.
			lookup.setLookupOn("");
			lookup.setLookupColumn("");
			lookup.setTransLookupCondition("");

			String script = f.script();

			assertTrue(script.contains("EXPRESSION: \"(row1.CUST_ID) \""));
			assertFalse(script.contains("_TEST"));
		}
	}
}
