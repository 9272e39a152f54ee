// Stand-in for the host's SpreadPostDataInfo: only what the project calls, written from its callers.
// What the spreadsheet posts with an event: the selected rows and columns, the cell values and the
// parameters of a custom call. A plain bean, so it goes to JSON and back (the callers cache it).
package kd.bos.form.spread;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class SpreadPostDataInfo {

    private List<Integer> selRows = new ArrayList<>();
    private List<Integer> selCols = new ArrayList<>();
    private List<LinkedHashMap<String, Object>> values = new ArrayList<>();
    private LinkedHashMap<String, Object> invokeParams = new LinkedHashMap<>();

    public List<Integer> getSelRows() {
        return selRows;
    }

    public void setSelRows(List<Integer> selRows) {
        this.selRows = selRows;
    }

    public List<Integer> getSelCols() {
        return selCols;
    }

    public void setSelCols(List<Integer> selCols) {
        this.selCols = selCols;
    }

    public List<LinkedHashMap<String, Object>> getValues() {
        return values;
    }

    public void setValues(List<LinkedHashMap<String, Object>> values) {
        this.values = values;
    }

    public LinkedHashMap<String, Object> getInvokeParams() {
        return invokeParams;
    }

    public void setInvokeParams(LinkedHashMap<String, Object> invokeParams) {
        this.invokeParams = invokeParams;
    }
}
