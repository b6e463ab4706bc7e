/*
 * Command-line check that builds three named validation engines from shared definitions plus
 * per-version packs, then validates one sample message against each and prints the error and fatal
 * issues. The engines are stored in the ValidationEngineHolder singleton before any Validator is
 * constructed. Each Validator is created with the same name string used when storing. The first
 * argument chooses whether the validator receives a file path or the file's text.
 */
package org.valmetro.fhir.test;

import java.io.File;
import java.io.FileInputStream;

import org.apache.commons.io.IOUtils;
import org.hl7.fhir.r4.model.OperationOutcome;
import org.hl7.fhir.r4.validation.ValidationEngine;
import org.valmetro.fhir.validation.ValidationEngineHolder;
import org.valmetro.fhir.validation.Validator;

public class TestValidator {
	
	public static void main(String[] args) throws Exception{
		String definitions = "C:/fhir/validator/Jan17_2017/igpack.zip";
		
		String igSrc_1 = "C:/fhir/validator/Jan17_2017/eRx1.0_validator.pack";
		String igSrc_15 = "C:/fhir/validator/Jan17_2017/eRx1.5_validator.pack";	
		String igSrc_MD_1 = "C:/fhir/validator/Jan17_2017/MedDialog1.0_validator.pack";		
		String igSrc_common = "C:/fhir/validator/Jan17_2017/common_validator.pack";
		
		String message_v1 = "C:/fhir/validator/version1.5/version1.0/Bundle-example-organization-search.xml";		
		String message_v15 = "C:/fhir/validator/version1.5/version1.5/Bundle-example-organization-search.xml";
		String message_md1 = "C:/Users/devuser/eRx/Release1.5/Test_Message/Bundle-example-f1-301-single-destination.xml";
		
		
		FileInputStream fisTargetFile = null;
		OperationOutcome outcome=null;
		String targetFileStr = null;		
		ValidationEngineHolder vEngHolder = null;
		
		Validator validator_1 = null;
		Validator validator_15 = null;
		Validator validator_MD1 = null;
		int count = 0;
		
		try{
			vEngHolder = ValidationEngineHolder.getInstance();
			System.out.println("  .. load FHIR from " + definitions);
			// eRx1.0 loads only its own pack, while the other two engines also load the common
			// pack after their own.
			vEngHolder.storeEngine("eRx1.0", definitions, igSrc_1);
			vEngHolder.storeEngine("eRx1.5", definitions, igSrc_15, igSrc_common);
			vEngHolder.storeEngine("MedDialog1.0", definitions, igSrc_MD_1, igSrc_common);
			
			validator_MD1 = new Validator("MedDialog1.0");
			// args[0] is read unguarded, so at least one argument is required. "TEST_FILE" in any
			// case passes the path with a null type; anything else reads the file and passes its
			// text with type "XMLString".
			if("TEST_FILE".equalsIgnoreCase(args[0]))
				outcome = validator_MD1.validate(message_md1,null);
			else{
				fisTargetFile = new FileInputStream(new File(message_md1));
				targetFileStr = IOUtils.toString(fisTargetFile, "UTF-8");		
				fisTargetFile.close();
				outcome = validator_MD1.validate(targetFileStr, "XMLString");
			}
			
			// This count includes every issue. Success below depends only on ERROR and FATAL
			// issues, so warnings alone still print " ...success".
			System.out.println("Validating " + message_md1 + ": "+ Integer.toString(outcome.getIssue().size()) + " messages");
			count = 0;
			for (OperationOutcome.OperationOutcomeIssueComponent issue : outcome.getIssue()) {
				if (issue.getSeverity() == OperationOutcome.IssueSeverity.ERROR || issue.getSeverity() == OperationOutcome.IssueSeverity.FATAL){
					System.out.println(ValidationEngine.issueSummary(issue));
					count++;
				}
			}
			if(count==0)
				System.out.println(" ...success");
			else
				System.out.println(" ...failure");
			
			/** erx 1.5 validation */
			
			validator_15 = new Validator("eRx1.5");
			if("TEST_FILE".equalsIgnoreCase(args[0]))
				outcome = validator_15.validate(message_v15,null);
			else{
				fisTargetFile = new FileInputStream(new File(message_v15));
				targetFileStr = IOUtils.toString(fisTargetFile, "UTF-8");		
				fisTargetFile.close();
				outcome = validator_15.validate(targetFileStr, "XMLString");
			}
			
			System.out.println("Validating " + message_v15 + ": "+ Integer.toString(outcome.getIssue().size()) + " messages");
			count = 0;
			for (OperationOutcome.OperationOutcomeIssueComponent issue : outcome.getIssue()) {
				if (issue.getSeverity() == OperationOutcome.IssueSeverity.ERROR || issue.getSeverity() == OperationOutcome.IssueSeverity.FATAL){
					System.out.println(ValidationEngine.issueSummary(issue));
					count++;
				}
			}
			if(count==0)
				System.out.println(" ...success");
			else
				System.out.println(" ...failure");
			
			/** erx 1.0 validation */
			validator_1 = new Validator("eRx1.0");			
			
			if("TEST_FILE".equalsIgnoreCase(args[0]))
				outcome = validator_1.validate(message_v1,null);
			else{
				// This stream is not closed inline; the finally block closes it.
				fisTargetFile = new FileInputStream(new File(message_v1));
				targetFileStr = IOUtils.toString(fisTargetFile, "UTF-8");		
				outcome = validator_1.validate(targetFileStr, "XMLString");
			}
			
			
			System.out.println("Validating " + message_v1 + ": "+ Integer.toString(outcome.getIssue().size()) + " messages");
			count = 0;
			
			for (OperationOutcome.OperationOutcomeIssueComponent issue : outcome.getIssue()) {
				if (issue.getSeverity() == OperationOutcome.IssueSeverity.ERROR || issue.getSeverity() == OperationOutcome.IssueSeverity.FATAL){
					
					count++;
					System.out.println(ValidationEngine.issueSummary(issue));
				}					
			}
			if(count==0)
				System.out.println(" ...success");
			else
				System.out.println(" ...failure");		

		}finally{
			// Only the stream last assigned to fisTargetFile is closed here. The earlier ones were
			// already closed inline, and closing a FileInputStream a second time has no effect.
			if(fisTargetFile!=null)
				fisTargetFile.close();
		}
						
	}

}
