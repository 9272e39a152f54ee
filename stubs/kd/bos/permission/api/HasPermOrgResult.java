// Stand-in for the host's HasPermOrgResult: the orgs a user holds a permission in -- every org,
// or those listed.
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HasPermOrgResult {
    private final boolean allOrgPerm;
    private final List<Long> hasPermOrgs;

    public HasPermOrgResult(boolean allOrgPerm, List<Long> hasPermOrgs) {
        this.allOrgPerm = allOrgPerm;
        this.hasPermOrgs = Collections.unmodifiableList(new ArrayList<>(hasPermOrgs));
    }

    public boolean hasAllOrgPerm() {
        return allOrgPerm;
    }

    /** The orgs held when not every org is. */
    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }
}
