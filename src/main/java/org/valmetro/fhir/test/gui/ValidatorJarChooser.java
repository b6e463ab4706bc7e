package org.valmetro.fhir.test.gui;

import javax.swing.JFileChooser;

/**
 * Row that picks a validator jar. ValidatorSplit declares it but does not build it.
 */
public class ValidatorJarChooser extends ValidatorIGChooser {
	private static final long serialVersionUID = 1L;

	public ValidatorJarChooser() {
		super("Jar...", JFileChooser.FILES_ONLY);
	}

	public String getValidatorJarFile() {
		return getValidatorIGFile();
	}
}
