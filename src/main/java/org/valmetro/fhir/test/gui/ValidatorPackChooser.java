package org.valmetro.fhir.test.gui;

import javax.swing.JFileChooser;

/**
 * Row that picks a validator pack, a .pack zip or a .pack folder. A new pack makes the next
 * Validate reload the packs.
 */
public class ValidatorPackChooser extends ValidatorIGChooser {
	private static final long serialVersionUID = 1L;
	ValidatorSplit mainForm;

	public ValidatorPackChooser(ValidatorSplit mainForm, String version) {
		super("Pack " + version + "...", JFileChooser.FILES_AND_DIRECTORIES);
		// Only stored: the split assigns its logPane after this row is built.
		this.mainForm = mainForm;
	}

	@Override
	public void setValidatorIGFieldText(String path) {
		super.setValidatorIGFieldText(path);
		mainForm.reloadPacks(true);
	}

	public String getValidatorPackFile() {
		return getValidatorIGFile();
	}
}
