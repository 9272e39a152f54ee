// Stand-in for the host's IMetadata: only what the project calls, written from its callers.
package kd.bos.dataentity.metadata;

/** Anything of the stand-in's metadata that has a name. */
public interface IMetadata {
    String getName();
}
