/*
 * Builds the main window body as a vertical split. The top holds the XML chooser and two rows,
 * each pairing an IG chooser with a pack chooser, tagged 1.5 and 1.0; the bottom holds the log
 * panel. The log panel and the choosers reach paths and engines only through this class. It reads
 * chooser fields on demand and forwards engine loading and lookup to the ValidatorFrame.
 */
package org.valmetro.fhir.test.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BoxLayout;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

import org.hl7.fhir.r4.validation.ValidationEngine;

public class ValidatorSplit extends JSplitPane {
	private static final long serialVersionUID = 1L;
	JPanel topPanel;
	JPanel bottomPanel;
	JPanel topLeftPanel;
	JPanel topRightPanel;
	
	ValidatorLogPanel logPane;
	ValidatorXmlChooser xmlChooser;
	ValidatorJarChooser jarChooser;
	ValidatorIGChooser igChooser;
	ValidatorPackChooser packChooser;
	ValidatorIGChooser igChooser2;
	ValidatorPackChooser packChooser2;
	ValidatorFrame mainFrame;	
	
	public ValidatorSplit(ValidatorFrame mainFrame) {
		super(JSplitPane.VERTICAL_SPLIT);
		this.mainFrame = mainFrame;
		topLeftPanel = new JPanel();
		topLeftPanel.setLayout(new BoxLayout(topLeftPanel, BoxLayout.X_AXIS));
		//top left
		xmlChooser = new ValidatorXmlChooser(this);
		packChooser = new ValidatorPackChooser(this,"1.5");
		packChooser2 = new ValidatorPackChooser(this,"1.0");

		topLeftPanel.add(xmlChooser);
		JPanel packsPane1 = new JPanel();
		JPanel packsPane2 = new JPanel();

	    //top right
		topRightPanel = new JPanel();
		topRightPanel.setLayout(new BoxLayout(topRightPanel, BoxLayout.Y_AXIS));

		igChooser = new ValidatorIGChooser("1.5");
		igChooser2 = new ValidatorIGChooser("1.0");
		packsPane1.setLayout(new BoxLayout(packsPane1, BoxLayout.X_AXIS));
		packsPane1.add(igChooser);
		packsPane1.add(packChooser);
		packsPane2.setLayout(new BoxLayout(packsPane2, BoxLayout.X_AXIS));
		packsPane2.add(igChooser2);
		packsPane2.add(packChooser2);
		topRightPanel.add(packsPane1);
		topRightPanel.add(packsPane2);
		
		topPanel = new JPanel();
		topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.Y_AXIS));
		topPanel.add(topLeftPanel);
		topPanel.add(topRightPanel);

		bottomPanel = new JPanel();
		// logPane is created after the choosers that already hold this. ValidatorXmlChooser
		// reaches it only through activateValidateBtn from its button handler, so this order works
		// as long as no chooser calls back during construction.
		logPane = new ValidatorLogPanel(this);
		GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        bottomPanel.setLayout(gridbag);
        
        c.gridwidth = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weightx = 1;
        c.weighty = 1;
        c.fill = GridBagConstraints.BOTH;
        c.gridheight = 1;
        bottomPanel.add(logPane,c);
        
        setOneTouchExpandable(true);
        // A weight of 0 gives all extra height to the bottom log panel when the window grows.
        setResizeWeight(.0);
        
		setLeftComponent(topPanel);
        setRightComponent(bottomPanel);
		
	}
	
	public long getLoadingTime(){
		return mainFrame.getLoadingTime();
	}
	
	/**
	 * Does the same as enableValidateBtn.
	 */
	protected void activateValidateBtn(boolean enable){
		logPane.activateBtn(enable);
	}

	/**
	 * @return the logArea
	 */
	public JEditorPane getLogArea() {
		return logPane.getTextArea();
	}
	
	/**
	 * Null until a file or folder has been approved in the chooser.
	 */
	protected String getXmlFile(){
		return xmlChooser.getXmlFile();
	}

	protected String getValidatorJarFile(){
		return jarChooser.getValidatorJarFile();
	}

	/**
	 * This IG and the pack from getValidatorPackFile form the first pair, which ValidatorLogPanel
	 * loads as engine eRx1.5.
	 */
	protected String getIGFile(){
		return igChooser.getValidatorIGFile();
	}

	protected String getValidatorPackFile(){
		return packChooser.getValidatorPackFile();
	}
	
	public ValidationEngine getValidationEngine(String version){
		return mainFrame.getValidationEngine(version);
	}

	public void reloadValidationEngine(String definitions, String ig) throws Exception{
		mainFrame.reloadValidationEngine(definitions, ig);
	}

	public void loadSecondDefinitions(String definitions, String ig) throws Exception{
		mainFrame.loadSecondDefinitions(definitions, ig);
	}

	/**
	 * @return the mainFrame
	 */
	public ValidatorFrame getMainFrame() {
		return mainFrame;
	}

	/**
	 * @param mainFrame the mainFrame to set
	 */
	public void setMainFrame(ValidatorFrame mainFrame) {
		this.mainFrame = mainFrame;
	}

	/**
	 * The second pair, loaded as eRx1.0, and only when both its IG and its pack are set.
	 */
	public String getIGFile2() {
		return igChooser2.getValidatorIGFile();
	}

	public void setIGFile2(String igpack) {
		igChooser2.setValidatorIGFieldText(igpack);
	}

	public String getValidatorPackFile2() {
		return packChooser2.getValidatorPackFile();
	}

	/**
	 * true makes the next Validate press reload the engines.
	 */
	public void reloadPacks(boolean flag) {
		logPane.reloadPacks( flag );
	}

	public void enableValidateBtn(boolean enable) {
		logPane.activateBtn(enable);
	}
	
	/**
	 * ValidatorLogPanel calls this with eRx1.5 or eRx1.0, and getEngineUsingValmetroValidator
	 * later looks the engine up by the version string read from a file's tag.
	 */
	public void loadDefinitionsUsingValmetroValidator( String version, String definitions, String ig) throws Exception{
		mainFrame.initEngineUsingValmetroValidator(version, definitions, ig);
	}
	
	public ValidationEngine getEngineUsingValmetroValidator( String version ) throws Exception{
		return mainFrame.getEngineUsingValmetroValidator(version);
	}

}
