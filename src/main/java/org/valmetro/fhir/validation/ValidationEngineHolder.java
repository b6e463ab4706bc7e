/*
 * Keeps one shared registry of R4 validation engines keyed by a version name. getInstance lazily
 * creates the single holder. storeEngine builds an engine from a definitions pack, loads one or
 * two IG packs into it and files it under the name. getValidationEngine returns that engine, or
 * null if nothing was stored under the name.
 */
package org.valmetro.fhir.validation;

import java.io.IOException;
import java.util.HashMap;

import org.hl7.fhir.r4.validation.ValidationEngine;

public final class ValidationEngineHolder {

    /**
     * volatile lets the double-checked locking in getInstance hand other threads a fully built
     * holder.
     */
    private static volatile ValidationEngineHolder instance = null;
    private HashMap<String, ValidationEngine> vEngHolder = new HashMap<String, ValidationEngine>();

    public static ValidationEngineHolder getInstance() throws Exception {
        if (instance == null) {
            synchronized (ValidationEngineHolder.class) {
                if (instance == null) {
                    instance = new ValidationEngineHolder();
                }
            }
        }
        return instance;
    }

    public void storeEngine(String versionName, String igPack, String validatorPack)
            throws Exception {

        ValidationEngine ve = new ValidationEngine(igPack, null, null, null);

        ve.loadIg(validatorPack);

        //STORE VALIDATION ENGINE
        vEngHolder.put(versionName, ve);
    }

    public void storeEngine(String versionName, String igPack, String validatorPack, String validateCommonPack)
            throws Exception {

        ValidationEngine ve = new ValidationEngine(igPack, null, null, null);

        // The common pack is loaded before the version's own pack, so both sit in one engine.
        ve.loadIg(validateCommonPack);
        ve.loadIg(validatorPack);

        //STORE VALIDATION ENGINE
        vEngHolder.put(versionName, ve);
    }

    protected ValidationEngine getValidationEngine(String versionName)
            throws ClassNotFoundException, IOException {
        return vEngHolder.get(versionName);

    }
}
