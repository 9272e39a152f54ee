// Stand-in for the base module's DeclareReportSaveHisFactory: only what the project calls, written from its callers.
// Finds the DeclareReportSaveHisService extension of a template type. Extensions come from the tax
// apps that file a declaration type; neither this project nor the base module ships one, so there is
// none for any type (callers check for null).
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsavehis;

import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsavehis.service.DeclareReportSaveHisService;

public final class DeclareReportSaveHisFactory {
    private DeclareReportSaveHisFactory() {
    }

    /** The extension for templateType; null when none is installed. */
    public static DeclareReportSaveHisService createHandler(String templateType) {
        return null;
    }
}
