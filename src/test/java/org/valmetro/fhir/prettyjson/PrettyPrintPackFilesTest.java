/*
 * Checks PrettyPrintPackFiles end to end. It copies one profile JSON from the test pack into four
 * pack folders under a temporary working directory, runs the program in a child JVM there, then
 * parses each rewritten file. The Windows-style absolute paths become plain relative folders under
 * the temporary root, so each copy sits at a path the program reads.
 */
package org.valmetro.fhir.prettyjson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.valmetro.fhir.FhirTestData;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class PrettyPrintPackFilesTest {

	private static final String FILE = File.separator + "StructureDefinition-profile-organization.json";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void stripsTheListedElementsInEachPackFolder() throws Exception {
		File dir = tmp.getRoot();
		String[] packs = {
				"C:\\Users\\devuser\\Documents\\SVN\\ClientProject\\old\\validator-common.pack",
				"C:\\Users\\devuser\\Documents\\SVN\\ClientProject\\old\\validator-erx.pack",
				"C:\\Users\\devuser\\Documents\\SVN\\ClientProject\\new\\validator-common.pack",
				"C:\\Users\\devuser\\Documents\\SVN\\ClientProject\\new\\validator-erx.pack" };
		for (String pack : packs)
			FhirTestData.copy(FhirTestData.resource("valmetro.pack") + FILE, dir, pack + FILE);

		// The child's stderr is merged into this output, so any printed error text is included in
		// the assertion message source, but only "Done" is required.
		assertTrue(FhirTestData.runMain(PrettyPrintPackFiles.class, dir).contains("Done"));

		for (String pack : packs) {
			String json = FileUtils.readFileToString(new File(dir, pack + FILE), "UTF-8");
			JsonObject sd = new JsonParser().parse(json).getAsJsonObject();
			JsonObject element = sd.getAsJsonObject("differential").getAsJsonArray("element").get(0).getAsJsonObject();
			assertFalse(sd.has("version"));
			// The first differential element must keep exactly path and min, in that order. The
			// keySet of a parsed JsonObject follows the key order in the file, so extra or
			// reordered keys fail here.
			assertEquals("[path, min]", element.keySet().toString());
			// Starting with a newline and a two-space indent after the opening brace shows the
			// file was written back pretty-printed.
			assertTrue(json, json.startsWith("{\n  \"resourceType\": \"StructureDefinition\",\n"));
		}
	}
}
