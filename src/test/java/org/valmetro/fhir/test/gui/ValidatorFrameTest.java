/*
 * Drives one shared window for all tests. startWindow copies the definitions and pack to the
 * frame's default paths under the working directory, launches ValidatorFrame.main, and snapshots
 * the start log and the Validate state. It then points the IG and pack choosers at the test files.
 * validate bypasses the file dialog by setting the XML chooser's file directly, clicks Validate on
 * the event thread, and returns the whole log. Because every test appends to the same log,
 * assertions check with contains rather than equality.
 */
package org.valmetro.fhir.test.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import javax.swing.SwingUtilities;
import javax.swing.text.Document;

import org.apache.commons.io.FileUtils;
import org.hl7.fhir.r4.model.OperationOutcome;
import org.hl7.fhir.r4.utils.ToolingExtensions;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.valmetro.fhir.FhirTestData;

/**
 * Drives the real window under a display (xvfb-run). The working directory holds the definitions
 * and pack at the default paths written in ValidatorFrame.
 */
public class ValidatorFrameTest {

	private static ValidatorFrame frame;
	private static ValidatorSplit split;
	private static String startLog;
	private static boolean validateEnabledAtStart;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startWindow() throws Exception {
		// A new File("") made absolute is the JVM's working directory, where the copies below land
		// under the same path strings the frame uses as defaults.
		File workingDir = new File("").getAbsoluteFile();
		FhirTestData.copy(FhirTestData.igpack(), workingDir, "C:\\FHIR\\fhir_validator\\igpack.zip");
		FhirTestData.copy(FhirTestData.resource("valmetro.pack"), workingDir, "C:\\FHIR\\fhir_validator\\validator.pack");

		ValidatorFrame.main(new String[0]);
		// Queued behind main's start, so the window is shown and has loaded when this returns.
		SwingUtilities.invokeAndWait(() -> { });
		// main returns no reference, so the frame is found among all open frames. If none is a
		// ValidatorFrame, frame stays null and the next line throws.
		for (Frame shown : Frame.getFrames()) {
			if (shown instanceof ValidatorFrame)
				frame = (ValidatorFrame) shown;
		}
		split = frame.splitPane;
		// These are taken before the choosers are set, so they record the state right after
		// startup.
		startLog = logText(frame);
		validateEnabledAtStart = split.logPane.validateBtn.isEnabled();

		String definitions = FhirTestData.igpack();
		String pack = FhirTestData.resource("valmetro.pack");
		// Setting the pack through the chooser also calls reloadPacks(true) on the split, so the
		// next Validate reloads packs.
		SwingUtilities.invokeAndWait(() -> {
			split.igChooser.setValidatorIGFieldText(definitions);
			split.packChooser.setValidatorIGFieldText(pack);
		});
	}

	private static String logText(ValidatorFrame shown) throws Exception {
		Document doc = shown.splitPane.getLogArea().getDocument();
		return doc.getText(0, doc.getLength());
	}

	/** Writes the good message tagged with version eRx9.9, for which no engine is loaded. */
	private static void writeUnknownVersion(File file) throws Exception {
		String good = FileUtils.readFileToString(new File(FhirTestData.resource("messages/good.xml")), "UTF-8");
		FileUtils.writeStringToFile(file, good.replace("eRx1.5", "eRx9.9"), "UTF-8");
	}

	/** Approves the file or folder as the XML chooser does, then clicks Validate. */
	private static String validate(String xmlFile) throws Exception {
		// One invokeAndWait holds all three steps, so the click has been handled on the event
		// thread before the log is read. A disabled button ignores doClick, hence
		// activateValidateBtn(true) first.
		SwingUtilities.invokeAndWait(() -> {
			split.xmlChooser.xmlFile = xmlFile;
			split.activateValidateBtn(true);
			split.logPane.validateBtn.doClick();
		});
		return logText(frame);
	}

	@Test
	public void startLoadsTheDefaultDefinitionsAndPack() {
		assertEquals("My Validator", frame.getTitle());
		assertTrue(startLog, startLog.contains("Loading resources took: "));
		assertNotNull(frame.getValidationEngine("eRx1.5"));
		// Validate must start disabled, before any message has been chosen.
		assertFalse(validateEnabledAtStart);
	}

	@Test
	public void startWithoutDefinitionsStillOpens() throws Exception {
		// A second frame is pointed at a definitions file that does not exist. loadProfiles must
		// then return without an engine and without the timing line.
		ValidatorFrame empty = new ValidatorFrame(true);
		empty.definitions = new File(tmp.getRoot(), "igpack.zip").getPath();
		empty.loadProfiles();

		assertNull(empty.getValidationEngine("eRx1.5"));
		assertFalse(logText(empty).contains("Loading resources took"));
	}

	@Test
	public void validateOneFile() throws Exception {
		String log = validate(FhirTestData.resource("messages/bad.xml"));

		assertTrue(log, log.contains("Element 'Organization.name': minimum required = 1"));
		assertTrue(log, log.contains("bad.xml returns FAILURE"));
		assertTrue(log, log.contains("1/1 message(s) contains errors"));
	}

	@Test
	public void validateFolder() throws Exception {
		// The parent folder of good.xml holds both test messages, so one of two fails, giving 1/2.
		String log = validate(new File(FhirTestData.resource("messages/good.xml")).getParent());

		assertTrue(log, log.contains("good.xml returns SUCCESS"));
		assertTrue(log, log.contains("bad.xml returns FAILURE"));
		assertTrue(log, log.contains("1/2 message(s) contains errors"));

		// A fresh folder adds a message tagged eRx9.9. It throws rather than returning, and the
		// count 2/3 shows the exception is counted along with the failure.
		File folder = tmp.newFolder("messages");
		FhirTestData.copy(FhirTestData.resource("messages/good.xml"), folder, "good.xml");
		FhirTestData.copy(FhirTestData.resource("messages/bad.xml"), folder, "bad.xml");
		writeUnknownVersion(new File(folder, "unknown.xml"));
		log = validate(folder.getPath());
		assertTrue(log, log.contains("unknown.xml ] throws EXCEPTION"));
		assertTrue(log, log.contains("good.xml returns SUCCESS"));
		assertTrue(log, log.contains("bad.xml returns FAILURE"));
		assertTrue(log, log.contains("2/3 message(s) contains errors"));
		assertTrue(split.logPane.packLoaded);
	}

	@Test
	public void versionWithoutEngineThrowsAndNewPackReloads() throws Exception {
		File unknownVersion = tmp.newFile("unknown.xml");
		writeUnknownVersion(unknownVersion);

		String log = validate(unknownVersion.getPath());
		assertTrue(log, log.contains("throws EXCEPTION"));
		assertTrue(log, log.contains("Engine \"eRx9.9\" not found."));

		// After a normal validation packLoaded is still true. Re-approving the pack through the
		// chooser must clear it.
		validate(FhirTestData.resource("messages/good.xml"));
		assertTrue(split.logPane.packLoaded);
		String pack = FhirTestData.resource("valmetro.pack");
		SwingUtilities.invokeAndWait(() -> split.packChooser.setValidatorIGFieldText(pack));
		assertFalse(split.logPane.packLoaded);
	}

	@Test
	public void displayOOSummarisesTheOutcome() throws Exception {
		// One error and one warning, plus the file extension, exercise the failure summary. The
		// second, empty outcome checks the success line and that a missing file name prints as
		// null. System.out is restored in finally even if displayOO throws.
		OperationOutcome outcome = new OperationOutcome();
		outcome.addIssue().setSeverity(OperationOutcome.IssueSeverity.ERROR).getDetails().setText("Name is missing");
		outcome.addIssue().setSeverity(OperationOutcome.IssueSeverity.WARNING).getDetails().setText("Check the name");
		ToolingExtensions.addStringExtension(outcome, "http://hl7.org/fhir/StructureDefinition/operationoutcome-file", "a.xml");
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream standardOut = System.out;
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			frame.displayOO(outcome);
			frame.displayOO(new OperationOutcome());
		} finally {
			System.setOut(standardOut);
		}

		String out = printed.toString("UTF-8");
		// Counts are per severity, here error:1 warn:1 info:0. The two spaces after the file name
		// are part of the expected format.
		assertTrue(out, out.contains("*FAILURE* validating a.xml:  error:1 warn:1 info:0"));
		assertTrue(out, out.contains("Name is missing"));
		assertTrue(out, out.contains("Check the name"));
		assertTrue(out, out.contains("Success...validating null:  error:0 warn:0 info:0"));
	}
}
