/*
 * Shows validation results as HTML in a read-only pane and runs validation when the Validate
 * button is pressed. A press reads the chosen path and the IG and pack files from the owning
 * ValidatorSplit. If packLoaded is false, it also loads up to two engines through that class. It
 * then validates either one file or every XML file in a folder. For each file, getVersionTag picks
 * an engine version from the file's tag element, and processFile validates the file and appends a
 * block of HTML to the log. The run ends with an error count and the elapsed time, and packLoaded
 * decides whether the next press reloads the engines.
 */
package org.valmetro.fhir.test.gui;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.hl7.fhir.r4.model.OperationOutcome;
import org.hl7.fhir.r4.validation.ValidationEngine;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ValidatorLogPanel extends JPanel implements ActionListener {
	private static final long serialVersionUID = 1L;

	JEditorPane logArea;
	/**
	 * False until a run has loaded the engines, and while it is false the next Validate press
	 * reloads them; a failed run sets it back to false.
	 */
	boolean packLoaded = false;
	/**
	 * When true, processFile also writes every issue summary, of any severity, to a _result.txt
	 * file next to the input file.
	 */
	boolean logToFile = false;
	
	JButton validateBtn;
	ValidatorSplit splitForm;
	static final String newline = "\n";
	
	/**
	 * @return the logArea
	 */
	public JEditorPane getTextArea() {
		return logArea;
	}

	public ValidatorLogPanel(ValidatorSplit splitForm) {
		super();
		try {
			this.splitForm = splitForm;
			GridBagLayout gridbag = new GridBagLayout();
	        GridBagConstraints c = new GridBagConstraints();

	        setLayout(gridbag);
	        
	        c.gridx = 0;
	        c.gridy = 0;
	        c.gridwidth = 1;
	        c.gridheight = 1;
	        c.anchor = GridBagConstraints.WEST;
	        // Weights of 1 with BOTH fill let the log row take all spare space, while the button
	        // row below has zero weights and keeps its preferred size.
	        c.weightx = 1;
	        c.weighty = 1;
	        c.fill = GridBagConstraints.BOTH;
	        
	        //log area
	        logArea = new JEditorPane();
	        logArea.setEditable(false);
	        logArea.setFont(new Font("Serif", Font.ITALIC, 16));
	        logArea.setContentType("text/html");
	        logArea.setText("Validation Result will be displayed in this field.<BR>");
	        JScrollPane areaScrollPane = new JScrollPane(logArea);
	        areaScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
	        areaScrollPane.setBorder(BorderFactory.createCompoundBorder(
	                BorderFactory.createCompoundBorder(
	                                 BorderFactory.createTitledBorder("Validation Log"),
	                                 BorderFactory.createEmptyBorder(5,5,5,5)),
	                areaScrollPane.getBorder()));
	        
	        JPanel leftPane = new JPanel(gridbag);
	        leftPane.add(areaScrollPane,c);
	        
	        GridBagConstraints c2 = new GridBagConstraints();
	        setLayout(gridbag);
	        
	        c2.gridx = 0;
	        c2.gridy = 1;
	        c2.gridwidth = 1;
	        c2.gridheight = 1;
	        c2.anchor = GridBagConstraints.EAST;
	        c2.weightx = 0;
	        c2.weighty = 0;
	        c2.fill = GridBagConstraints.NONE;
	        
	        //Create validate Button
	        validateBtn = new JButton("Validate");
	        // Stays disabled until a file or folder is chosen; ValidatorXmlChooser turns it on or
	        // off through ValidatorSplit.
	        validateBtn.setEnabled(false);
	        validateBtn.setActionCommand("validate");
	        validateBtn.addActionListener(this);
	        JPanel btnPan = new JPanel();
	        btnPan.add(validateBtn);

	        add(leftPane,c);
	        add(btnPan,c2);
		} catch (Exception e) {e.printStackTrace();}
	}
	
	protected void activateBtn(boolean enable){
		validateBtn.setEnabled(enable);
	}
	
	// a true flag forces the packs to be reloaded on the next validation
	protected void reloadPacks(boolean flag){
		packLoaded = !flag;
	}
	
	private String getVersionTag(String xmlFile)
	{
	    // This default is returned when the file has no tag element or cannot be parsed; a parse
	    // exception is only printed.
	    String version = "eRx1.0";
		try {
			File fXmlFile = new File(xmlFile);
	    	DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
	    	dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    	dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    	dbFactory.setExpandEntityReferences(false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(fXmlFile);
			if( xmlFile.contains("Bundle-example-e2-101-e120-e161-e162-e163-e164") ) System.out.println( "found 1.5" );
			// Every tag element is visited and each one overwrites version, so the code value of
			// the last tag in document order wins. Each tag is expected to hold system and code
			// children; if one throws, the scan stops and keeps whatever version was set so far.
			NodeList nList = doc.getElementsByTagName("tag");
			for (int temp = 0; temp < nList.getLength(); temp++) {

			    Node nNode = nList.item(temp);

			    System.out.println("\nCurrent Element :" + nNode.getNodeName());

			    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
			        Element eElement = (Element) nNode;
			        System.out.println("system : " + ((Element)eElement.getElementsByTagName("system").item(0)).getAttribute("value"));
			        System.out.println("code : " + ((Element)eElement.getElementsByTagName("code").item(0)).getAttribute("value"));
			        version = ((Element)eElement.getElementsByTagName("code").item(0)).getAttribute("value");
			    }
			}
		} catch (Exception ex) {ex.printStackTrace();}
	    return version;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// Only the Validate button's command is handled.
		if (e.getActionCommand().equals("validate")) {
			// Records which engine load was under way, 1 for the first pair and 2 for the second,
			// so the failure message can name it; 0 means no load started in this run.
			int veError = 0;
			try{
				splitForm.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				String selectedFile = splitForm.getXmlFile();
				File selectedDirectory = new File(selectedFile);
				boolean isDirectory = false;
	            if (selectedDirectory.exists() && selectedDirectory.isDirectory()) {
	            	isDirectory=true;
	            }
				//Validation Engine
				String definitions = splitForm.getIGFile();
				String packFile = splitForm.getValidatorPackFile();
				String definitions2 = splitForm.getIGFile2();
				String packFile2 = splitForm.getValidatorPackFile2();
				// Engines load only when a reload is pending and both the first IG and the first
				// pack are chosen. The first pair loads as eRx1.5. The second pair loads as
				// eRx1.0, and only if both of its files are set too.
				if( !packLoaded && definitions != null && packFile != null ){
					logArea.setText("<font color=\"red\"> RELOADING PACK( IG and VALIDATOR ) FILES </font><BR>");
					veError = 1;
					splitForm.loadDefinitionsUsingValmetroValidator("eRx1.5",definitions, packFile);
					if( definitions2 != null && packFile2 != null )
					{
						veError = 2;
						splitForm.loadDefinitionsUsingValmetroValidator("eRx1.0",definitions2, packFile2);
					}
					packLoaded = true;
				}
				StringBuffer genMsg = new StringBuffer("  .. MY validator<BR>LOADED PACK( IG and VALIDATOR ) FILES<BR>");
				genMsg.append("Definition 1: " + definitions).append("<BR>");
				genMsg.append("Pack 1: " + packFile).append("<BR><BR>");
				if( definitions2 != null )
				{
					genMsg.append("Definition 2: " + definitions2).append("<BR>");
					genMsg.append("Pack 2: " + packFile2).append("<BR><BR>");
				}
				// setText replaces everything shown so far, so each run starts a fresh log; all
				// later output is appended at the document end with insertHTML.
				logArea.setText("<font color=\"red\"> " + genMsg + " </font><BR>");
				System.out.println("  .. MY validator");
				long start = System.currentTimeMillis();
				String version = null;
				int nbFiles = 0;
				boolean isError = false;
				int countErrorMsg = 0;
				if(isDirectory){
					File[] fileList = selectedDirectory.listFiles();
					for ( int i=0;i<fileList.length;i++) {
						File aFile = fileList[i];
						// Only plain files whose names end in xml are taken, in listFiles order.
						// For a folder holding a.xml, b.xml and notes.txt, nbFiles ends at 2.
						if(aFile.isFile() && aFile.getName().endsWith("xml"))
						{
							System.out.println("****   Processing file: " + aFile.getPath() + "   ********" );
							nbFiles++;
							// each file may have different version, getting it from the current file
							version = getVersionTag(aFile.getPath());
							// countErrorMsg counts files with at least one ERROR or FATAL issue,
							// not issues. A file that throws is logged, counted and the next one
							// follows.
							try {
								isError = processFile(aFile.getPath(), version);
							} catch (Exception fileErr) {
								fileErr.printStackTrace();
								((HTMLEditorKit) logArea.getEditorKit()).insertHTML((HTMLDocument) logArea.getDocument(), logArea.getDocument().getLength(), "<font color=\"red\"> Validating file [ " + aFile.getPath() + " ] throws EXCEPTION<BR><BR>" + fileErr.getMessage() + " </font><BR><BR>", 0, 0, null);
								isError = true;
							}
							if( isError ) countErrorMsg++;

						}
					}
				}
				else{
					// A single path is validated directly, with no per-file catch, so an exception
					// goes to the outer handler.
					version = getVersionTag(selectedFile); 
					nbFiles = 1;
					isError = processFile(selectedFile, version);
					if( isError ) countErrorMsg++;
				}
				HTMLDocument doc = (HTMLDocument) logArea.getDocument();
		        HTMLEditorKit kit = (HTMLEditorKit) logArea.getEditorKit();
		        // For example, with three files where one had an ERROR issue and one threw, this
		        // shows 2/3.
		        kit.insertHTML(doc, doc.getLength(), "<br><font color=\"red\">" + countErrorMsg +"/" + nbFiles + " message(s) contains errors</font>", 0, 0, null);
		        kit.insertHTML(doc, doc.getLength(), "<br><font color=\"blue\">" + nbFiles + " file(s) validated in: " + (System.currentTimeMillis() - start) + " ms. </font>", 0, 0, null);
 			}  catch (Exception err) {
				err.printStackTrace();
				// The same text is shown for any failure in the run, whether in loading or in
				// validating a single file.
				StringBuffer errorMsg = new StringBuffer("LOADING PACK( IG and VALIDATOR ) FILES for Engine: " + veError + " throws EXCEPTION<BR><BR>");
				errorMsg.append(err.getMessage());
				logArea.setText("<font color=\"red\"> " + errorMsg + " </font><BR>");
				// Forces the engines to reload on the next press.
				packLoaded = false;
				
			} finally {splitForm.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));}
		}
	}
	
	/**
	 * Validates one file with the engine chosen by version, appends its HTML block to the log and
	 * returns true when any issue is ERROR or FATAL. Exceptions from the engine or from writing
	 * the result file go to the caller.
	 */
	private boolean processFile(String xmlFile, String version) throws Exception{
        // Taken before validate is called, so the time shown includes the validation itself.
        long start = System.currentTimeMillis();
        boolean isError = false;
		OperationOutcome outcome = splitForm.getEngineUsingValmetroValidator(version).validate(xmlFile, null);
		// The result file name cuts at the last .xml, so C:/in/a.xml becomes C:/in/a_result.txt; a
		// path without .xml just gets _result.txt appended.
		int extIndex = xmlFile.lastIndexOf(".xml");
		if( extIndex < 0 ) extIndex = xmlFile.length();
		String outputFile = xmlFile.substring(0,extIndex) + "_result.txt";
		if( version != null ) System.out.println( "@@@ in processFile version: " + version );
		// A null version is shown as 1.0.
		StringBuffer text = new StringBuffer("<font color=\"red\"> Validating file [ " + xmlFile + " ] ... </font> <font color=\"green\"> (FHIR-" + (version!=null?version:"1.0") +")</font><BR>");
		text.append(newline);
		text.append("<font color=\"red\"> File validated in: " + (System.currentTimeMillis() - start) + "ms. </font><BR>");
		FileOutputStream fos = null;
		BufferedWriter bw = null;
		if( logToFile ){
			text.append("Log file: [ " + outputFile + " ] was created.<BR>");
			fos = new FileOutputStream(outputFile);
			bw = new BufferedWriter(new OutputStreamWriter(fos));
		}
		int count=0;
		for (OperationOutcome.OperationOutcomeIssueComponent issue : outcome.getIssue()) {
			String summary = ValidationEngine.issueSummary(issue);

			// Only ERROR and FATAL issues are shown in the log pane and counted. Warnings and
			// information go only to the console and, when enabled, the result file.
			if (issue.getSeverity() == OperationOutcome.IssueSeverity.ERROR || issue.getSeverity() == OperationOutcome.IssueSeverity.FATAL) {
				count++;
				text.append("<BR><font color=\"red\"> Error: </font><BR>");
				text.append("&emsp;" + summary + " <BR><BR>");
				isError = true;
			}
			if( logToFile ) {
				bw.write(summary);
				bw.newLine();
				bw.newLine();
			}
			System.out.println(summary);
		}
		
		// bw is null when logToFile is off.
		if( bw != null ) bw.close();
		// count is zero exactly when isError is false, so SUCCESS here matches a false return.
		if( count == 0 )
			text.append("... Validation file: " + xmlFile + " returns <font color=\"green\"> SUCCESS </font><BR>" );
		else
			text.append("... Validation file: " + xmlFile + " returns <font color=\"red\"> FAILURE</font><BR>" );
		
		text.append("============================================================================================= <BR><BR>");
		HTMLDocument doc = (HTMLDocument) logArea.getDocument();
        HTMLEditorKit kit = (HTMLEditorKit) logArea.getEditorKit();
        // Appended after the blocks of earlier files in the same run.
        kit.insertHTML(doc, doc.getLength(), text.toString(), 0, 0, null);

		return isError;

	}

}
