// Stand-in for the base module's MultiLangEnumBridge: only what the project calls, written from its callers.
// A translatable text carried by an enum constant: the text, its resource key and project.
package kd.taxc.bdtaxr.common.i18n;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge {
    private final String description;
    private final String resourceKey;
    private final String project;

    public MultiLangEnumBridge(String description, String resourceKey, String project) {
        this.description = description;
        this.resourceKey = resourceKey;
        this.project = project;
    }

    /** The text in the current language (ResManager). */
    public String loadKDString() {
        return ResManager.loadKDString(description, resourceKey, project, new Object[0]);
    }
}
