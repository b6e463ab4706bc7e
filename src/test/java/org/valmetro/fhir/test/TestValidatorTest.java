/*
 * Runs TestValidator with the argument TEST_FILE in a child JVM. Its working directory mirrors the
 * absolute paths the program reads: the definitions and four copies of the test pack under one
 * validator folder, the good message at two version paths, and the bad message at a release path.
 * Every pack is the same test pack, so only the message contents decide each result.
 */
package org.valmetro.fhir.test;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.valmetro.fhir.FhirTestData;

public class TestValidatorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void validatesItsThreeMessages() throws Exception {
		File dir = tmp.getRoot();
		String packs = "C:/fhir/validator/Jan17_2017/";
		FhirTestData.copy(FhirTestData.igpack(), dir, packs + "igpack.zip");
		for (String pack : new String[] { "eRx1.0", "eRx1.5", "MedDialog1.0", "common" })
			FhirTestData.copy(FhirTestData.resource("valmetro.pack"), dir, packs + pack + "_validator.pack");
		String good = FhirTestData.resource("messages/good.xml");
		FhirTestData.copy(good, dir, "C:/fhir/validator/version1.5/version1.0/Bundle-example-organization-search.xml");
		FhirTestData.copy(good, dir, "C:/fhir/validator/version1.5/version1.5/Bundle-example-organization-search.xml");
		FhirTestData.copy(FhirTestData.resource("messages/bad.xml"), dir, "C:/Users/devuser/eRx/Release1.5/Test_Message/Bundle-example-f1-301-single-destination.xml");

		String out = FhirTestData.runMain(TestValidator.class, dir, "TEST_FILE");

		// The regex fixes the output order. The single-destination message comes first, with its
		// message count and at least one ERROR line naming the missing Organization.name, then
		// failure. The version1.5 and then version1.0 good messages follow, each with 0 messages
		// and success. The (?s) flag lets .* span the lines before, between and after.
		assertTrue(out, out.matches("(?s).*single-destination.xml: \\d+ messages\n(ERROR @ [^\n]*\n)*"
				+ "ERROR @ [^\n]*'Organization.name': minimum required = 1[^\n]*\n(ERROR @ [^\n]*\n)* \\.\\.\\.failure\n"
				+ ".*version1.5/Bundle-example-organization-search.xml: 0 messages\n \\.\\.\\.success\n"
				+ ".*version1.0/Bundle-example-organization-search.xml: 0 messages\n \\.\\.\\.success\n.*"));
	}
}
