// Stand-in for the base module's SheetCheckFixOptions: only what the project calls, written from its callers.
// What the model check looks at: the sheets, and whether the row/column mapping is checked too.
package kd.taxc.bdtaxr.common.dto;

import java.util.List;

public class SheetCheckFixOptions {
    private List<Long> sheetIds;
    private boolean checkRowColMaping;

    public SheetCheckFixOptions(List<Long> sheetIds, boolean checkRowColMaping) {
        this.sheetIds = sheetIds;
        this.checkRowColMaping = checkRowColMaping;
    }

    public List<Long> getSheetIds() {
        return sheetIds;
    }

    public void setSheetIds(List<Long> sheetIds) {
        this.sheetIds = sheetIds;
    }

    public boolean ischeckRowColMaping() {
        return checkRowColMaping;
    }

    public void setCheckRowColMaping(boolean checkRowColMaping) {
        this.checkRowColMaping = checkRowColMaping;
    }
}
