// Stand-in for the base module's DeclareReportOpenFactory: only what the project calls, written from its callers.
// Finds the DeclareReportOpenService extension of a template type. Extensions come from the tax apps
// that file a declaration type; neither this project nor the base module ships one, so there is
// none for any type (callers check for null).
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportopen;

import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportopen.service.DeclareReportOpenService;

public final class DeclareReportOpenFactory {
    private DeclareReportOpenFactory() {
    }

    /** The extension for templateType; null when none is installed. */
    public static DeclareReportOpenService createHandler(String templateType) {
        return null;
    }
}
