// Stand-in for the host's IDataEntityType: only what the project calls, written from its callers.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/** The type of a data entity: its name and its properties. */
public interface IDataEntityType extends IMetadata {
    DataEntityPropertyCollection getProperties();
}
