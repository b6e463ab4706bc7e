package org.valmetro.fhir.validation;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;

import org.hl7.fhir.r4.elementmodel.Manager;
import org.hl7.fhir.r4.model.OperationOutcome;
import org.hl7.fhir.r4.validation.ValidationEngine;

public class Validator {
	
	private ValidationEngineHolder vEngHolder = null;
	private ValidationEngine ve = null;
    private boolean enableBackwardCompatibility = false;

	public Validator() {
		try {
			vEngHolder = ValidationEngineHolder.getInstance();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Creates a Validator using the engine stored for the given version; backward compatibility is enabled for older versions
	 * @param versionName the name of the stored engine to use
	 */
	public Validator(String versionName) throws Exception {
		vEngHolder = ValidationEngineHolder.getInstance();
		getValidationEngineByVersion(versionName);
	}
	
	/**
	 * Stores a new engine but does not set ve, so validate keeps using the previously selected
	 * engine until getValidationEngineByVersion selects it. A load that fails throws.
	 */
	public void loadDefinitions(String version, String definitions, String ig) throws Exception {
		vEngHolder = ValidationEngineHolder.getInstance();
		vEngHolder.storeEngine(version, definitions, ig);
	}

	/**
	 * Get the validation engine for given version
	 * 
	 * @param version The version name of the stored engine
	 */
	public ValidationEngine getValidationEngineByVersion(String version) throws Exception {
		// Also replaces the engine that validate uses.
		ve = vEngHolder.getValidationEngine(version);
		if (ve == null)
			throw new Exception("Engine \"" + version + "\" not found.");
		
		// The listed versions, and a null name, turn on removal of known issue texts in validate.
		if (version == null || "MedDialog1.0".equals(version) || "eRx1.5".equals(version) || "eRx1.0".equals(version) || "Common1.5".equals(version))
			enableBackwardCompatibility = true;
		else
			enableBackwardCompatibility = false;
		return ve;
	}

	/**
	 * Get the validation engine
	 * 
	 * @return The validation engine
	 */
	public ValidationEngine getValidationEngine() {
		return ve;
	}
	
	public OperationOutcome validate(String message) throws Exception {
		return validate(message, null, null, null);
	}
	
	public OperationOutcome validate(String message, String contentType) throws Exception {
		return validate(message, null, null, contentType);
	}
	
	public OperationOutcome validate(String message, List<String> profiles, String tsServer, String cntType) throws Exception {
		OperationOutcome outcome = null;
		
		// "XMLString" (any case) means message holds raw XML content. Otherwise message is passed
		// as the source argument.
		if ("XMLString".equalsIgnoreCase(cntType))
			outcome = ve.validate(null, message.getBytes(StandardCharsets.UTF_8), Manager.FhirFormat.XML, profiles);
		else
			outcome =  ve.validate(message, profiles);
		
		// Removing through the iterator edits the outcome's issue list in place, without a
		// ConcurrentModificationException.
		Iterator<OperationOutcome.OperationOutcomeIssueComponent> issues = outcome.getIssue().iterator();
		while (issues.hasNext()) {
			OperationOutcome.OperationOutcomeIssueComponent issue = issues.next();
			if (enableBackwardCompatibility && ValidationUtils.backwardCompatibilityIssue_r2_0(issue)) {
				issues.remove();
			}
		}
		
		return outcome;
	}
}
