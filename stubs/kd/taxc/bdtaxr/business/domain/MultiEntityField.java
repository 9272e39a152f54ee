// Stand-in for the base module's MultiEntityField: only what the project calls, written from its callers.
// The description of a column member's cells (type, length, default, formats, name): an EntityField.
package kd.taxc.bdtaxr.business.domain;

import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

public class MultiEntityField extends EntityField {
}
