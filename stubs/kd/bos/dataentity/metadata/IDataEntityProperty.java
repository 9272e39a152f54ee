// Stand-in for the host's IDataEntityProperty: only what the project calls, written from its callers.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

/** One property (field, reference or entry) of an entity type. */
public interface IDataEntityProperty extends IMetadata {
    /** The storage column name; blank when the property is not stored. */
    String getAlias();

    /** The caption; null when the metadata gives none. */
    LocaleString getDisplayName();

    /** The Java type of the property's value. */
    Class<?> getPropertyType();
}
