/*
 * Lets the user pick the file or folder to validate: a read-only text field shows the choice, and
 * a button opens a dialog that lists XML files and accepts folders. Approving a choice stores its
 * absolute path and enables the Validate button through ValidatorSplit; cancelling shows a message
 * and disables the button.
 */
package org.valmetro.fhir.test.gui;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

public class ValidatorXmlChooser extends JPanel implements ActionListener {
	private static final long serialVersionUID = 1L;
	JButton openButton;
	JTextField xmlField;
	static final private String newline = "\n";
	/**
	 * Null until the first approved choice. A cancel leaves the previous path in place, though the
	 * Validate button is then disabled.
	 */
	String xmlFile;
	JFileChooser fc;
	ValidatorSplit mainForm;
	
	public ValidatorXmlChooser(ValidatorSplit mainForm) {
		super();
		GridBagLayout gridbag = new GridBagLayout();

        setLayout(gridbag);
        this.mainForm = mainForm;

        xmlField = new JTextField();
        xmlField.setMargin(new Insets(5,5,5,5));
        xmlField.setEditable(false);
        xmlField.setBackground(Color.white);

        // The dialog opens in C:, and with the all-files filter removed it lists only .xml files
        // besides folders.
        fc = new JFileChooser("C:");
        fc.setAcceptAllFileFilterUsed(false);
        FileNameExtensionFilter filter = new FileNameExtensionFilter("Validator XML Files to Validate", "xml");
        fc.addChoosableFileFilter(filter);
        // Folders are allowed so that a whole directory can be validated in one run.
        fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);

        //Create the open button.
        openButton = new JButton("XML Folder/File...");
        openButton.addActionListener(this);

        GridBagConstraints  c =new GridBagConstraints();
        
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weightx = 1;
        c.weighty = 0;
        c.insets = new Insets( 5,5,5,5 );
        c.fill = GridBagConstraints.HORIZONTAL;
        add(xmlField,c);
    	GridBagConstraints  c2 =new GridBagConstraints();

        c2.gridx = 1;
        c2.gridy = 0;
        c2.gridwidth = 1;
        c2.gridheight = 1;
        c2.anchor = GridBagConstraints.WEST;
        c2.weightx = 0;
        c2.weighty = 0;
        c2.insets = new Insets( 5,0,5,5 );
        c2.fill = GridBagConstraints.NONE;
        add(openButton,c2);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
        
		if (e.getSource() == openButton) {
            int returnVal = fc.showOpenDialog(this);

            if (returnVal == JFileChooser.APPROVE_OPTION) {
                File file = fc.getSelectedFile();
                // The button is enabled and the path stored in the same handler, so both are set
                // before any Validate press can read the path.
                mainForm.activateValidateBtn(true); 
                xmlField.setText(file.getAbsolutePath());
                xmlFile = file.getAbsolutePath();

            } else {
            	xmlField.setText("Open command cancelled by user." + newline);
            	mainForm.activateValidateBtn(false);
            }
            // Moves the caret to the end so the tail of a long path stays visible.
            xmlField.setCaretPosition(xmlField.getDocument().getLength());

        } 
    }

	public String getXmlFile() {
		return xmlFile;
	}
}
