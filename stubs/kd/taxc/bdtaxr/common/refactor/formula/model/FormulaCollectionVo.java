// Stand-in for the base module's FormulaCollectionVo: only what the project calls, written from its callers.
// The formulas of a declaration, parsed and sorted: every formula by cell key, and the parsed groups
// (c, r, m, cp, q, p formulas) and cell-type formulas. Every getter answers a map, never null.
package kd.taxc.bdtaxr.common.refactor.formula.model;

import java.util.HashMap;
import java.util.Map;

public class FormulaCollectionVo {
    private Map<String, FormulaVo> formulas = new HashMap<String, FormulaVo>();
    private Map<String, String> cformulas = new HashMap<String, String>();
    private Map<String, String> rformulas = new HashMap<String, String>();
    private Map<String, String> mformulas = new HashMap<String, String>();
    private Map<String, String> cpformulas = new HashMap<String, String>();
    private Map<String, Map<String, String>> qformulas = new HashMap<String, Map<String, String>>();
    private Map<String, String> pformulas = new HashMap<String, String>();
    private Map<String, FormulaVo> celltypeFormulas = new HashMap<String, FormulaVo>();

    public FormulaCollectionVo() {
    }

    public FormulaCollectionVo(Map<String, FormulaVo> formulas, Map<String, String> cformulas, Map<String, String> rformulas,
            Map<String, String> mformulas, Map<String, String> cpformulas, Map<String, Map<String, String>> qformulas,
            Map<String, String> pformulas) {
        setFormulas(formulas);
        setCformulas(cformulas);
        setRformulas(rformulas);
        setMformulas(mformulas);
        setCpformulas(cpformulas);
        setQformulas(qformulas);
        setPformulas(pformulas);
    }

    /** A copy of other: new maps holding the same entries (the q groups copied one level down). */
    public FormulaCollectionVo(FormulaCollectionVo other) {
        if (other == null) {
            return;
        }
        this.formulas = new HashMap<String, FormulaVo>(other.getFormulas());
        this.cformulas = new HashMap<String, String>(other.getCformulas());
        this.rformulas = new HashMap<String, String>(other.getRformulas());
        this.mformulas = new HashMap<String, String>(other.getMformulas());
        this.cpformulas = new HashMap<String, String>(other.getCpformulas());
        this.qformulas = new HashMap<String, Map<String, String>>();
        for (Map.Entry<String, Map<String, String>> e : other.getQformulas().entrySet()) {
            this.qformulas.put(e.getKey(), e.getValue() == null ? null : new HashMap<String, String>(e.getValue()));
        }
        this.pformulas = new HashMap<String, String>(other.getPformulas());
        this.celltypeFormulas = new HashMap<String, FormulaVo>(other.getCelltypeFormulas());
    }

    public Map<String, FormulaVo> getFormulas() {
        return formulas;
    }

    public void setFormulas(Map<String, FormulaVo> formulas) {
        this.formulas = formulas == null ? new HashMap<String, FormulaVo>() : formulas;
    }

    public Map<String, String> getCformulas() {
        return cformulas;
    }

    public void setCformulas(Map<String, String> cformulas) {
        this.cformulas = cformulas == null ? new HashMap<String, String>() : cformulas;
    }

    public Map<String, String> getRformulas() {
        return rformulas;
    }

    public void setRformulas(Map<String, String> rformulas) {
        this.rformulas = rformulas == null ? new HashMap<String, String>() : rformulas;
    }

    public Map<String, String> getMformulas() {
        return mformulas;
    }

    public void setMformulas(Map<String, String> mformulas) {
        this.mformulas = mformulas == null ? new HashMap<String, String>() : mformulas;
    }

    public Map<String, String> getCpformulas() {
        return cpformulas;
    }

    public void setCpformulas(Map<String, String> cpformulas) {
        this.cpformulas = cpformulas == null ? new HashMap<String, String>() : cpformulas;
    }

    public Map<String, Map<String, String>> getQformulas() {
        return qformulas;
    }

    public void setQformulas(Map<String, Map<String, String>> qformulas) {
        this.qformulas = qformulas == null ? new HashMap<String, Map<String, String>>() : qformulas;
    }

    public Map<String, String> getPformulas() {
        return pformulas;
    }

    public void setPformulas(Map<String, String> pformulas) {
        this.pformulas = pformulas == null ? new HashMap<String, String>() : pformulas;
    }

    public Map<String, FormulaVo> getCelltypeFormulas() {
        return celltypeFormulas;
    }

    public void setCelltypeFormulas(Map<String, FormulaVo> celltypeFormulas) {
        this.celltypeFormulas = celltypeFormulas == null ? new HashMap<String, FormulaVo>() : celltypeFormulas;
    }
}
