/*
 * Swing window for running FHIR validation, holding up to two directly built ValidationEngine
 * instances plus a Validator that manages engines by version. main schedules createAndShowGUI on
 * the event-dispatching thread; it sizes and shows the frame and then calls loadProfiles.
 * loadProfiles builds the first engine from the default definitions and pack paths and writes the
 * load time into the split pane's log area. displayOO prints a severity summary and every issue of
 * an OperationOutcome to System.out.
 */
package org.valmetro.fhir.test.gui;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.hl7.fhir.r4.model.OperationOutcome;
import org.hl7.fhir.r4.utils.ToolingExtensions;
import org.hl7.fhir.r4.validation.ValidationEngine;
import org.valmetro.fhir.validation.Validator;

public class ValidatorFrame extends JFrame {

	private static final long serialVersionUID = 1L;

	/**
	 * Created in the constructor with this frame; loadProfiles reaches its log area.
	 */
	ValidatorSplit splitPane;
	ValidationEngine ve;
	/**
	 * Assigned only by loadSecondDefinitions, so it stays null until that method runs.
	 */
	ValidationEngine ve2;
	String definitions = "C:\\FHIR\\fhir_validator\\igpack.zip";
	String igFile = "C:\\FHIR\\fhir_validator\\validator.pack";
	
	/**
	 * Captured in loadProfiles so timing can still be printed to the console.
	 */
	private PrintStream standardOut;
	
	long loadingTime;
	/**
	 * Backs the two *UsingValmetroValidator methods and is built before the constructor body runs.
	 */
	Validator valmetroValidator = new Validator();


	public ValidatorFrame(boolean doProfileLookup) throws Exception {
		super("My Validator");
		setDefaultCloseOperation(EXIT_ON_CLOSE);

		splitPane = new ValidatorSplit(this);
		add(splitPane);
		
		System.out.println("  .. MY using MyValidator ...");

	}
	
	
	public void  loadProfiles(){
		try {
			long startTime = System.currentTimeMillis();
			standardOut = System.out;

			long start = System.currentTimeMillis();
			reloadValidationEngine(definitions, igFile);
			
			// Measures only the engine build; the console figure below also includes updating the
			// log area.
			loadingTime = (System.currentTimeMillis() - start);
			splitPane.getLogArea().setText("Loading resources took: " + loadingTime + "ms. "+"\n");

			standardOut.println("Loading profiles took : "+(System.currentTimeMillis()-startTime));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public long getLoadingTime(){
		return loadingTime;
	}
	
	/**
	 * FATAL and ERROR count as errors, WARNING as warnings, and every other severity as info. For
	 * issues [ERROR, WARNING, INFORMATION] it prints "*FAILURE* ... error:1 warn:1 info:1" and
	 * then all three summaries.
	 */
	public void displayOO(OperationOutcome oo){
		int error = 0;
		int warn = 0;
		int info = 0;

		String file = ToolingExtensions.readStringExtension(oo, "http://hl7.org/fhir/StructureDefinition/operationoutcome-file");
		for (OperationOutcome.OperationOutcomeIssueComponent issue : oo.getIssue()) {
			if (issue.getSeverity() == OperationOutcome.IssueSeverity.FATAL || issue.getSeverity() == OperationOutcome.IssueSeverity.ERROR)
				error++;
			else if (issue.getSeverity() == OperationOutcome.IssueSeverity.WARNING)
				warn++;
			else
				info++;
		}
		System.out.println((error == 0 ? "Success..." : "*FAILURE* ")+"validating "+file+":  error:"+Integer.toString(error)+" warn:"+Integer.toString(warn)+" info:"+Integer.toString(info));
		for (OperationOutcome.OperationOutcomeIssueComponent issue : oo.getIssue()) {
			System.out.println(ValidationEngine.issueSummary(issue));
		}
		System.out.println();			
	}

	/**
	 * Non-null versions not ending in "1.0" get ve; null and, for example, "eRx1.0" get ve2, while
	 * "eRx1.5" gets ve.
	 */
	public ValidationEngine getValidationEngine(String version){
		if(version != null && !version.endsWith("1.0"))
			return ve;
		else
			return ve2;
	}
	
	public void initEngineUsingValmetroValidator(String version, String definitions, String ig) throws Exception{
		valmetroValidator.loadDefinitions(version, definitions, ig);
	}
	
	public ValidationEngine getEngineUsingValmetroValidator(String version)throws Exception{		
		return valmetroValidator.getValidationEngineByVersion(version);
	}

	/**
	 * Replaces ve with a fresh engine each call; the definitions load first, then the IG pack on
	 * top.
	 */
	public void reloadValidationEngine(String definitions, String ig) throws Exception {
		ve = new ValidationEngine(definitions, null, null, null);
		ve.loadIg(ig);
	}
	
	public void loadSecondDefinitions(String definitions, String ig) throws Exception {
		ve2 = new ValidationEngine(definitions, null, null, null);
		ve2.loadIg(ig);
	}

	/**
	 * Create the GUI and show it. For thread safety, this method should be
	 * invoked from the event-dispatching thread.
	 */
	private static void createAndShowGUI(boolean doProfileLookup) {

		try {

			//Create and set up the window.
			ValidatorFrame frame = new ValidatorFrame(doProfileLookup);			

			// Size the window slightly smaller than the screen and center it
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			// For a 1920x1080 screen the window is 1620x880. The location below is then (960-810,
			// 540-440) = (150, 100), centred.
			frame.setSize(screenSize.width-300, screenSize.height-200);
			frame.setLocation(
					(int) screenSize.getWidth() / 2 - frame.getSize().width / 2,
					(int) screenSize.getHeight() / 2 - frame.getSize().height / 2);

			//Display the window.
			frame.setVisible(true);

			// Runs after the window is visible and on the same event-dispatching thread, so the
			// log area already exists when the timing text is set.
			frame.loadProfiles();

		} catch (Exception e) {
			System.out.println("ValidatorFrame Exception");
			e.printStackTrace();

		}
	}

	/**
	 * Main method to start the window with main gui elements on it.
	 * 
	 * @param args
	 */
	public static void main(String[] args) {

		final boolean doProfileLookup;
		// "-prolook" sets the flag to false; any other or no argument sets it to true.
		if(args.length > 0 && args[0].equals("-prolook")){
			doProfileLookup = false;
		} else {
			doProfileLookup = true;
		}

		//Schedule a job for the event-dispatching thread:
		//creating and showing this application's GUI.		
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				createAndShowGUI(doProfileLookup);
			}
		});
	}

	/**
	 * Each byte written is cast to a single char and appended. The caret is then moved to the end
	 * so the text area scrolls with new output.
	 */
	public class CustomOutputStream extends OutputStream {
		private JTextArea textArea;

		public CustomOutputStream(JTextArea textArea) {
			this.textArea = textArea;
		}

		@Override
		public void write(int b) throws IOException {
			// redirects data to the text area
			textArea.append(String.valueOf((char)b));
			// scrolls the text area to the end of data
			textArea.setCaretPosition(textArea.getDocument().getLength());
		}
	}

}
