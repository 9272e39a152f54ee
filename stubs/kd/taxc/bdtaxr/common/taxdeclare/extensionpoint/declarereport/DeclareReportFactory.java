// Stand-in for the base module's DeclareReportFactory: only what the project calls, written from its callers.
// Finds the DeclareReportService extension of a template type. Extensions come from the tax apps
// that file a declaration type; neither this project nor the base module ships one, so there is
// none for any type (callers check for null).
package kd.taxc.bdtaxr.common.taxdeclare.extensionpoint.declarereport;

import kd.taxc.bdtaxr.common.taxdeclare.extensionpoint.declarereport.service.DeclareReportService;

public final class DeclareReportFactory {
    private DeclareReportFactory() {
    }

    /** The extension for templateType; null when none is installed. */
    public static DeclareReportService createHandler(String templateType) {
        return null;
    }
}
