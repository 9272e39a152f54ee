// Stand-in for the base module's HistoryRecordSaveDto: only what the project calls, written from its callers.
// What a cell-edit history save needs besides the values: the old changed values, the shown
// values and the second->third version cell mapping.
package kd.taxc.bdtaxr.common.dto;

import java.util.Map;

public class HistoryRecordSaveDto {
    private Map<String, String> oldChangedData;
    private Map<String, String> showData;
    private Map<String, String> secondToThirdMappingInfo;

    public Map<String, String> getOldChangedData() {
        return oldChangedData;
    }

    public void setOldChangedData(Map<String, String> oldChangedData) {
        this.oldChangedData = oldChangedData;
    }

    public Map<String, String> getShowData() {
        return showData;
    }

    public void setShowData(Map<String, String> showData) {
        this.showData = showData;
    }

    public Map<String, String> getSecondToThirdMappingInfo() {
        return secondToThirdMappingInfo;
    }

    public void setSecondToThirdMappingInfo(Map<String, String> secondToThirdMappingInfo) {
        this.secondToThirdMappingInfo = secondToThirdMappingInfo;
    }
}
