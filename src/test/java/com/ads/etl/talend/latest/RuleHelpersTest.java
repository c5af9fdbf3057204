/*
 * Calls the public static rule helpers of SSST, MSST, SSMT and MSMT directly, without rendering a
 * script. One test checks which table name getLookUptableName takes after FROM. The other sets
 * three rule forms on one transformation and compares how each helper cuts them.
 */
package com.ads.etl.talend.latest;

import static com.ads.etl.talend.latest.MappingFixture.column;
import static org.junit.Assert.assertEquals;

import com.ads.mm.etl.xml.mapping.MMDBColumn;
import com.ads.mm.etl.xml.mapping.MMDBTable;
import com.ads.mm.etl.xml.mapping.MMMappingTransformation;

import org.junit.Test;

/**
 * The public rule helpers of the generators.
 */
public class RuleHelpersTest {

	@Test
	public void lookupTableNameFollowsFromWithoutSchema() {
		assertEquals("Customer", SSST.getLookUptableName("SELECT ID, NAME FROM dbo.Customer WHERE dbo.Customer.ID = dbo.Orders.CUST_ID"));
		// Both the database and schema prefixes are dropped, and the keyword case does not matter.
		assertEquals("CUST", SSST.getLookUptableName("select ID from sales.dbo.CUST"));
		assertEquals("Customer", SSST.getLookUptableName("SELECT NAME FROM Customer WHERE ID = 1"));
		// With no FROM clause the expected result is "".
		assertEquals("", SSST.getLookUptableName("SELECT 1"));
	}

	@Test
	public void businessRulesAreCutAtTheirArguments() {
		MappingFixture f = new MappingFixture();
		MMDBTable customer = f.source("SqlServer", "Customer", "NAME");
		MMDBTable client = f.target("SqlServer", "Client", "CLIENT_NAME");
		MMDBColumn name = column(customer, "NAME");
		MMMappingTransformation transformation = f.transform("UPPER(%1)", column(client, "CLIENT_NAME"), name);

		// SSST drops "(%1)" first; the others keep a rule with a placeholder whole.
		assertEquals("UPPER", SSST.getBusinessRule(name, "M1"));
		assertEquals("UPPER(%1)", MSST.getBusinessRule(name, "M1"));
		assertEquals("UPPER(%1)", SSMT.getBusinessRule(name, "M1"));
		assertEquals("UPPER(%1)", MSMT.getPseudoCode(name, "M1"));

		// Without a placeholder, all four helpers are expected to cut the rule at its opening
		// parenthesis.
		transformation.setBussinessRule("TRIM(NAME)");
		assertEquals("TRIM", SSST.getBusinessRule(name, "M1"));
		assertEquals("TRIM", MSST.getBusinessRule(name, "M1"));
		assertEquals("TRIM", SSMT.getBusinessRule(name, "M1"));
		assertEquals("TRIM", MSMT.getPseudoCode(name, "M1"));

		// A #1 placeholder followed by a second argument is expected to stay whole in SSST and
		// MSMT alike.
		transformation.setBussinessRule("LPAD(#1,5)");
		assertEquals("LPAD(#1,5)", SSST.getBusinessRule(name, "M1"));
		assertEquals("LPAD(#1,5)", MSMT.getPseudoCode(name, "M1"));

		// A column is found by identity in the named mapping only.
		assertEquals("", SSST.getBusinessRule(name, "OTHER"));
		// The fresh column shares util and name with NAME but sits in no transformation's lists.
		assertEquals("", MSST.getBusinessRule(new MMDBColumn(f.util, "NAME"), "M1"));
	}
}
