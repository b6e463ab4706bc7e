package org.valmetro.fhir.test.gui;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Row with a read-only path field and a button that picks the definitions file (igpack.zip) of one
 * version. The pack and jar rows have the same shape and extend it.
 */
public class ValidatorIGChooser extends JPanel implements ActionListener {
	private static final long serialVersionUID = 1L;
	JButton openButton;
	JTextField igField;
	String igFile;
	JFileChooser fc;

	public ValidatorIGChooser(String version) {
		this("IG " + version + "...", JFileChooser.FILES_ONLY);
	}

	protected ValidatorIGChooser(String buttonText, int selectionMode) {
		super();
		setLayout(new GridBagLayout());

		igField = new JTextField();
		igField.setMargin(new Insets(5,5,5,5));
		igField.setEditable(false);
		igField.setBackground(Color.white);

		fc = new JFileChooser("C:");
		fc.setFileSelectionMode(selectionMode);

		openButton = new JButton(buttonText);
		openButton.addActionListener(this);

		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.weightx = 1;
		c.insets = new Insets( 5,5,5,5 );
		c.fill = GridBagConstraints.HORIZONTAL;
		add(igField,c);
		GridBagConstraints c2 = new GridBagConstraints();
		c2.gridx = 1;
		c2.insets = new Insets( 5,0,5,5 );
		add(openButton,c2);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == openButton && fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			setValidatorIGFieldText(fc.getSelectedFile().getAbsolutePath());
		}
	}

	/**
	 * null until a file has been approved.
	 */
	public String getValidatorIGFile() {
		return igFile;
	}

	public void setValidatorIGFieldText(String path) {
		igField.setText(path);
		igFile = path;
	}
}
