// Stand-in for the base module's GetTemplateVo: only what the project calls, written from its callers.
// What building a declaration's spread needs: request and response, and what to hide or lock.
package kd.taxc.bdtaxr.formplugin.taxdeclare.vo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

/**
 * Holds a declaration request and response alongside lists and maps keyed by row, column, sheet,
 * note and cell strings. In this stub every collection starts empty rather than null, and each
 * getter returns the stored collection itself, so callers can add entries in place.
 */
public class GetTemplateVo {
    private DeclareRequestModel requestModel;
    private DeclareResponseModel responseModel;
    private List<String> hideRows = new ArrayList<String>();
    private Map<String, List<Integer>> hideRowByRowNum = new HashMap<String, List<Integer>>();
    private List<String> hideCols = new ArrayList<String>();
    private List<String> hideModificationNotes = new ArrayList<String>();
    private List<String> hideSheets = new ArrayList<String>();
    private List<String> lockCellKeys = new ArrayList<String>();
    private Map<String, String> currentMap = new HashMap<String, String>();
    private Map<String, EntityField> typeMap = new HashMap<String, EntityField>();

    public DeclareRequestModel getRequestModel() {
        return requestModel;
    }

    public void setRequestModel(DeclareRequestModel requestModel) {
        this.requestModel = requestModel;
    }

    public DeclareResponseModel getResponseModel() {
        return responseModel;
    }

    public void setResponseModel(DeclareResponseModel responseModel) {
        this.responseModel = responseModel;
    }

    public List<String> getHideRows() {
        return hideRows;
    }

    public void setHideRows(List<String> hideRows) {
        this.hideRows = hideRows;
    }

    public Map<String, List<Integer>> getHideRowByRowNum() {
        return hideRowByRowNum;
    }

    public void setHideRowByRowNum(Map<String, List<Integer>> hideRowByRowNum) {
        this.hideRowByRowNum = hideRowByRowNum;
    }

    public List<String> getHideCols() {
        return hideCols;
    }

    public void setHideCols(List<String> hideCols) {
        this.hideCols = hideCols;
    }

    public List<String> getHideModificationNotes() {
        return hideModificationNotes;
    }

    public void setHideModificationNotes(List<String> hideModificationNotes) {
        this.hideModificationNotes = hideModificationNotes;
    }

    public List<String> getHideSheets() {
        return hideSheets;
    }

    public void setHideSheets(List<String> hideSheets) {
        this.hideSheets = hideSheets;
    }

    public List<String> getLockCellKeys() {
        return lockCellKeys;
    }

    public void setLockCellKeys(List<String> lockCellKeys) {
        this.lockCellKeys = lockCellKeys;
    }

    public Map<String, String> getCurrentMap() {
        return currentMap;
    }

    public void setCurrentMap(Map<String, String> currentMap) {
        this.currentMap = currentMap;
    }

    public Map<String, EntityField> getTypeMap() {
        return typeMap;
    }

    public void setTypeMap(Map<String, EntityField> typeMap) {
        this.typeMap = typeMap;
    }
}
