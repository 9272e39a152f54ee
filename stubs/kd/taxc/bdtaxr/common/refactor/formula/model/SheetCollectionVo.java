// Stand-in for the base module's SheetCollectionVo: only what the project calls, written from its callers.
// The sheets of a declaration template as shown.
package kd.taxc.bdtaxr.common.refactor.formula.model;

import java.util.ArrayList;
import java.util.List;

public class SheetCollectionVo {
    private List<SheetVo> sheetVos;

    public SheetCollectionVo() {
        this.sheetVos = new ArrayList<SheetVo>();
    }

    public SheetCollectionVo(List<SheetVo> sheetVos) {
        this.sheetVos = sheetVos == null ? new ArrayList<SheetVo>() : sheetVos;
    }

    public List<SheetVo> getSheetVos() {
        return sheetVos;
    }

    public void setSheetVos(List<SheetVo> sheetVos) {
        this.sheetVos = sheetVos;
    }

    public boolean isEmpty() {
        return sheetVos == null || sheetVos.isEmpty();
    }
}
