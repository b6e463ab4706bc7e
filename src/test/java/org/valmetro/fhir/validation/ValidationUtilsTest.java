/*
 * Tests the static helpers of ValidationUtils against small XML and JSON messages and the shared
 * eRx1.5 engine. Messages are either written into a temporary folder or built as text. bundle
 * builds a message Bundle whose meta lists profiles under the SD base. errorOf asserts that an
 * outcome holds exactly one error and returns its text. issue wraps text in a bare issue for the
 * classifier checks.
 */
package org.valmetro.fhir.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.hl7.fhir.r4.model.OperationOutcome;
import org.hl7.fhir.r4.utils.ToolingExtensions;
import org.hl7.fhir.r4.validation.ValidationEngine;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.valmetro.fhir.FhirTestData;

public class ValidationUtilsTest {

    private static final String SD = "http://valmetro.com/fhir/StructureDefinition/";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File write(String name, String content) throws Exception {
        File file = tmp.newFile(name);
        FileUtils.writeStringToFile(file, content, "UTF-8");
        return file;
    }

    private static String bundle(String... profiles) {
        StringBuilder meta = new StringBuilder();
        // With no arguments the meta element is left empty, which validateProfiles reports as a
        // missing profile.
        for (String profile : profiles)
            meta.append("<profile value=\"").append(SD).append(profile).append("\"/>");
        return "<Bundle xmlns=\"http://hl7.org/fhir\"><meta>" + meta + "</meta><type value=\"message\"/></Bundle>";
    }

    private static String errorOf(OperationOutcome outcome) {
        // Any extra issue, even a warning, fails here.
        assertEquals(1, outcome.getIssue().size());
        assertEquals(OperationOutcome.IssueSeverity.ERROR, outcome.getIssueFirstRep().getSeverity());
        return outcome.getIssueFirstRep().getDetails().getText();
    }

    private static OperationOutcome.OperationOutcomeIssueComponent issue(String text) {
        OperationOutcome.OperationOutcomeIssueComponent issue = new OperationOutcome.OperationOutcomeIssueComponent();
        issue.getDetails().setText(text);
        return issue;
    }

    @Test
    public void valmetroVersionFromXmlOrJson() throws Exception {
        // Built once per JVM and cached, so every test here reuses the same engine.
        ValidationEngine ve = FhirTestData.engine();

        // The version comes from a tag in the message, and good.xml carries eRx1.5. In the JSON
        // the tag is picked by its system, not its position: the first tag is skipped and the
        // second gives MedDialog1.0. An untagged message gives null, and non-FHIR text throws.
        assertEquals("eRx1.5", ValidationUtils.getValmetroVersion(FhirTestData.resource("messages/good.xml"), ve));
        File json = write("message.json", "{\"resourceType\":\"Organization\",\"meta\":{\"tag\":["
                + "{\"system\":\"http://valmetro.com/fhir/CodeSystem/other\",\"code\":\"x\"},"
                + "{\"system\":\"https://fhir.infoway-inforoute.ca/CodeSystem/sharedspecificationversion\",\"code\":\"MedDialog1.0\"}]}}");
        assertEquals("MedDialog1.0", ValidationUtils.getValmetroVersion(json.getPath(), ve));
        File untagged = write("untagged.xml", "<Organization xmlns=\"http://hl7.org/fhir\"><name value=\"x\"/></Organization>");
        assertNull(ValidationUtils.getValmetroVersion(untagged.getPath(), ve));
        File text = write("message.txt", "x");
        assertThrows(Exception.class, () -> ValidationUtils.getValmetroVersion(text.getPath(), ve));
    }

    @Test
    public void senderApplicationOfTheMessageHeader() throws Exception {
        String message = "<Bundle xmlns=\"http://hl7.org/fhir\"><type value=\"message\"/><entry><resource><MessageHeader>"
                + "<source><name value=\"Pharmacy\"/><software value=\"RxSoft\"/><version value=\"2.1\"/>"
                + "<endpoint value=\"http://valmetro.com/rx\"/></source></MessageHeader></resource></entry></Bundle>";

        // The sender is the source name, software and version joined by single spaces, and the
        // endpoint is left out. With no MessageHeader each part prints as null.
        assertEquals("Pharmacy RxSoft 2.1", ValidationUtils.getSenderApplication(message, FhirTestData.engine()));
        assertEquals("null null null", ValidationUtils.getSenderApplication(bundle(), FhirTestData.engine()));
    }

    @Test
    public void profilesMustFormOneListedGroup() throws Exception {
        assertNull(ValidationUtils.validateProfiles(bundle("profile-messageheader-md", "profile-bundle-md"), "MedDialog1.0", null));

        // The bundle profile alone only starts the MedDialog1.0 group, which gives the "missed"
        // wording. The file name passed in is stored in the operationoutcome-file extension.
        OperationOutcome partway = ValidationUtils.validateProfiles(bundle("profile-bundle-md"), "MedDialog1.0", "message.xml");
        assertEquals("Bundle.meta.profile element missed for message version MedDialog1.0", errorOf(partway));
        assertEquals("message.xml", ToolingExtensions.readStringExtension(partway, "http://hl7.org/fhir/StructureDefinition/operationoutcome-file"));
        assertEquals("Bundle.meta.profile element missed for message version MedDialog1.0",
                errorOf(ValidationUtils.validateProfiles(bundle(), "MedDialog1.0", null)));
        // An unlisted profile gives "missed or invalid". An unknown version gives the same wording
        // even with only a listed-looking profile.
        assertEquals("Bundle.meta.profile element missed or invalid for message version eRx1.0",
                errorOf(ValidationUtils.validateProfiles(bundle("profile-bundle", "profile-unknown"), "eRx1.0", null)));
        assertEquals("Bundle.meta.profile element missed or invalid for message version eRx9.9",
                errorOf(ValidationUtils.validateProfiles(bundle("profile-bundle"), "eRx9.9", null)));
    }

    @Test
    public void groupThatStartsALongerGroupIsValid() throws Exception {
        // eRx1.5 lists the groups {profile-bundle} and {profile-bundle, profile-bundle-erx}.
        assertNull(ValidationUtils.validateProfiles(bundle("profile-bundle"), "eRx1.5", null));
        // Profile order does not matter: erx then bundle still matches the longer group. The erx
        // profile alone matches no group and counts as missed.
        assertNull(ValidationUtils.validateProfiles(bundle("profile-bundle-erx", "profile-bundle"), "eRx1.5", null));
        assertEquals("Bundle.meta.profile element missed for message version eRx1.5",
                errorOf(ValidationUtils.validateProfiles(bundle("profile-bundle-erx"), "eRx1.5", null)));
    }

    @Test
    public void issueClasses() {
        // The profile and the message shape are the same in both cases, and only the element path
        // differs. The recipient reference extension counts as a backward-compatibility issue;
        // payload does not.
        assertTrue(ValidationUtils.backwardCompatibilityIssue_r2_0(issue("Profile " + SD + "profile-communication-md, "
                + "Element 'Bundle.entry[3].resource.recipient[12].reference.extension': minimum required = 1, but only found 0")));
        assertFalse(ValidationUtils.backwardCompatibilityIssue_r2_0(issue("Profile " + SD + "profile-communication-md, "
                + "Element 'Bundle.entry[3].resource.payload': minimum required = 1, but only found 0")));
        // Only the "None of the codes provided" wording is classed as a coding issue, not the
        // "Coding provided is not in the value set" wording.
        assertTrue(ValidationUtils.codingOperationOutcomeIssue(issue("None of the codes provided are in the value set http://x (codes = a#b)")));
        assertFalse(ValidationUtils.codingOperationOutcomeIssue(issue("The Coding provided is not in the value set http://x")));
    }
}
