/*
 * Tests Validator in two setups. In the first it wraps the engine stored as eRx1.5 in
 * ValidationEngineHolder; in the second, one Validator loads definitions per version and switches
 * between them. hasIssue matches by substring of the issue text. Both use the bad message: the raw
 * engine reports the value-set-as-system issue, and whether Validator keeps it depends on the
 * selected version.
 */
package org.valmetro.fhir.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.hl7.fhir.r4.model.OperationOutcome;
import org.junit.Test;
import org.valmetro.fhir.FhirTestData;

public class ValidatorTest {

    private static final String NAME_MISSING = "Element 'Organization.name': minimum required = 1";
    private static final String VALUE_SET_SYSTEM = "The Coding references a value set, not a code system ";

    static boolean hasIssue(OperationOutcome outcome, String text) {
        for (OperationOutcome.OperationOutcomeIssueComponent issue : outcome.getIssue()) {
            if (issue.getDetails().getText().contains(text))
                return true;
        }
        return false;
    }

    @Test
    public void storedEngineValidatesWithoutBackwardCompatibilityIssues() throws Exception {
        FhirTestData.engine();
        String bad = FhirTestData.resource("messages/bad.xml");
        Validator validator = new Validator("eRx1.5");

        // The raw engine reports the value-set issue. Both entry points, by path and by XML text
        // tagged "XMLString", keep the name error but drop that issue.
        assertTrue(hasIssue(validator.getValidationEngine().validate(bad, null), VALUE_SET_SYSTEM));
        OperationOutcome byPath = validator.validate(bad);
        OperationOutcome byText = validator.validate(FileUtils.readFileToString(new File(bad), "UTF-8"), "XMLString");
        for (OperationOutcome outcome : new OperationOutcome[] { byPath, byText }) {
            assertTrue(hasIssue(outcome, NAME_MISSING));
            assertFalse(hasIssue(outcome, VALUE_SET_SYSTEM));
        }

        // Building a Validator for a version with no stored engine throws, naming the version in
        // quotes.
        Exception unknown = assertThrows(Exception.class, () -> new Validator("eRx9.9"));
        assertEquals("Engine \"eRx9.9\" not found.", unknown.getMessage());
    }

    @Test
    public void loadDefinitionsThenSelectByVersion() throws Exception {
        String bad = FhirTestData.resource("messages/bad.xml");
        Validator validator = new Validator();
        // eRx2.0 is not a backward-compatible version: loading MedDialog1.0 while it is selected
        // keeps every issue, until MedDialog1.0 is selected.
        validator.loadDefinitions("eRx2.0", FhirTestData.igpack(), FhirTestData.resource("valmetro.pack"));
        // Selecting by version also makes that engine the one validate uses.
        validator.getValidationEngineByVersion("eRx2.0");
        validator.loadDefinitions("MedDialog1.0", FhirTestData.igpack(), FhirTestData.resource("valmetro.pack"));
        assertTrue(hasIssue(validator.validate(bad), VALUE_SET_SYSTEM));

        // The selected engine is the very instance getValidationEngine returns.
        assertSame(validator.getValidationEngineByVersion("MedDialog1.0"), validator.getValidationEngine());
        assertTrue(hasIssue(validator.validate(bad), NAME_MISSING));
        assertFalse(hasIssue(validator.validate(bad), VALUE_SET_SYSTEM));

        // Switching back to eRx2.0 brings the value-set issue back.
        validator.getValidationEngineByVersion("eRx2.0");
        assertTrue(hasIssue(validator.validate(bad), VALUE_SET_SYSTEM));
        // A pack path that does not exist makes loadDefinitions throw.
        assertThrows(Exception.class, () -> validator.loadDefinitions("eRx1.0", FhirTestData.igpack(), new File("missing.pack").getPath()));
    }
}
