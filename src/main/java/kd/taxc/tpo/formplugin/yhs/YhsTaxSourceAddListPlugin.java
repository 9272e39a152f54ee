/*
 * Narrows a stamp-duty tax-rate list to the rates set up for one organisation, and adds each
 * rate's validity dates to the rows shown. setFilter and the custom list data provider both call
 * getTaxList. getTaxList reads the organisation id from the form's custom parameters and queries
 * that organisation's stamp-duty main data again on each call. A null result means nothing usable
 * is configured, so setFilter reports an error to the parent view and closes this list. An empty
 * result means no organisation id key was passed, and the list is left unfiltered.
 */
package kd.taxc.tpo.formplugin.yhs;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;

/**
 * 印花税-税源数据新增
 */
public class YhsTaxSourceAddListPlugin extends AbstractListPlugin{

    @Override
    public void setFilter(SetFilterEvent e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        String orgName = (String) customParams.get("orgName");
        List<QFilter> filter = e.getQFilters();
        DynamicObjectCollection taxList = getTaxList();
        // A null list means the organisation has no usable stamp-duty entries; the error is shown
        // on the parent view because this view is closed right after.
        if (null == taxList){
            getView().getParentView().showErrorNotification(String.format(ResManager.loadKDString("【%s】未维护印花税税目，请先在基础设置进行维护。", "YhsTaxSourceAddListPlugin_0", "taxc-tpo"), orgName));
            getView().close();
            return;
        }
        // An empty collection adds no restriction, so every rate stays visible.
        if (taxList.size() > 0){
            // Each entry's taxrate reference supplies one id, so with entries on rates 5 and 7
            // only rows with id 5 or 7 are listed.
            List<Long> taxRateIdList = (List<Long>) taxList.stream().map(v -> v.getDynamicObject("taxrate").getLong("id")).collect(Collectors.toList());
            filter.add(new QFilter("id", "in", taxRateIdList));
        }
    }

    private DynamicObjectCollection getTaxList(){
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Object orgid = customParams.get("orgid");
        // The key is checked rather than the value: a missing key yields an empty collection (no
        // filtering), while a key present with a null value yields null (error).
        if (!customParams.containsKey("orgid")) {
            return new DynamicObjectCollection();
        }
        if (null == orgid) {
            return null;
        }
        TaxResult<List<DynamicObject>> taxResult = TaxcMainDataServiceHelper.queryTaxcMainYhsByOrgId(Collections.singletonList(Long.parseLong(String.valueOf(orgid))));
        // Only the first returned main-data record is used.
        if (EmptyCheckUtils.isEmpty(taxResult.getData()) || EmptyCheckUtils.isEmpty(taxResult.getData().get(0).getDynamicObjectCollection("yhsentity"))){
            return null;
        }
        DynamicObjectCollection yhsentity = taxResult.getData().get(0).getDynamicObjectCollection("yhsentity");
        // Entries whose declaretype is acsb are removed from the queried collection itself; if
        // that leaves nothing, the organisation counts as having no entries.
        yhsentity.removeIf(d -> "acsb"
                .equals(d.getString("declaretype")));
        if (yhsentity.size() <= 0) {
            return null;
        }
        return yhsentity;
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Wraps the standard provider so that each loaded page is decorated after the normal
        // query.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection data = super.getData(start, limit);
                // Queried again on every page load; a null or empty result leaves the rows without
                // dates.
                DynamicObjectCollection taxList = getTaxList();
                if (null == taxList || taxList.size() <= 0){
                    return data;
                }
                for (Object o : data) {
                    DynamicObject taxItem = (DynamicObject) o;
                    long id = taxItem.getLong("id");
                    // Every entry is compared, so when several entries point to the same rate, the
                    // last one's dates stay on the row.
                    for (Object l : taxList) {
                        DynamicObject tax = (DynamicObject) l;
                        long aLong = tax.getDynamicObject("taxrate").getLong("id");
                        if (id == aLong){
                            taxItem.set("startDate", tax.getDate("effectivedate"));
                            taxItem.set("endDate", tax.getDate("expirydate"));
                        }
                    }
                }
                return data;
            }
        });
    }
}
