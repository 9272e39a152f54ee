// Stand-in for the base module's SheetVo: only what the project calls, written from its callers.
// One sheet of a declaration template as shown: ids, names, and whether it shows and calculates
// (with the flags and the visibility formula those come from).
package kd.taxc.bdtaxr.common.refactor.formula.model;

public class SheetVo {
    private Long id;
    private Long parentId;
    private String number;
    private String name;
    private String showName;
    private boolean visiable;
    private String visiableFlag;
    private boolean calulate;
    private String calulateFlag;
    private String visiableFormula;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShowName() {
        return showName;
    }

    public void setShowName(String showName) {
        this.showName = showName;
    }

    public boolean isVisiable() {
        return visiable;
    }

    public void setVisiable(boolean visiable) {
        this.visiable = visiable;
    }

    public String getVisiableFlag() {
        return visiableFlag;
    }

    public void setVisiableFlag(String visiableFlag) {
        this.visiableFlag = visiableFlag;
    }

    public boolean isCalulate() {
        return calulate;
    }

    public void setCalulate(boolean calulate) {
        this.calulate = calulate;
    }

    public String getCalulateFlag() {
        return calulateFlag;
    }

    public void setCalulateFlag(String calulateFlag) {
        this.calulateFlag = calulateFlag;
    }

    public String getVisiableFormula() {
        return visiableFormula;
    }

    public void setVisiableFormula(String visiableFormula) {
        this.visiableFormula = visiableFormula;
    }
}
