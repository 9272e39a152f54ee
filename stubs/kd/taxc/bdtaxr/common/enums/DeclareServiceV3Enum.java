// Stand-in for the base module's DeclareServiceV3Enum: only what the project calls, written from its callers.
// Names the declaration services a caller dispatches to with getMethod. GET_DYNROWLISTDATA (arguments:
// request model, cell values) builds the dynamic-row models of a declaration; its smallest honest
// stand-in builds none (an empty List<DynamicRowModel>).
package kd.taxc.bdtaxr.common.enums;

import java.util.ArrayList;

import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

public enum DeclareServiceV3Enum {

    GET_DYNROWLISTDATA;

    /** Runs the named service on the arguments and gives its answer. */
    public static Object getMethod(DeclareServiceV3Enum service, Object... args) {
        if (service == GET_DYNROWLISTDATA) {
            return new ArrayList<DynamicRowModel>();
        }
        throw new UnsupportedOperationException("DeclareServiceV3Enum.getMethod " + service);
    }
}
