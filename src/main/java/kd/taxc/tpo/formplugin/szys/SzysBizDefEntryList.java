/*
 * Lists tax-policy business definition entries and shapes the list from the form's custom
 * parameters. An optional "caption" parameter retitles the form. An optional "orgid" parameter
 * narrows the row check. The "menu" parameter decides which columns are shown and how they are
 * labelled. Each data page is post-filtered: a row whose stored filter text matches no
 * tctb_tax_main record in the CHN taxation system is dropped. initialize must run before the
 * filter container initializes, so that filterContainerInit is registered in time to relabel the
 * fast filter column.
 */
package kd.taxc.tpo.formplugin.szys;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.IListColumn;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;
import kd.taxc.bdtaxr.common.util.FilterBuilderUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class SzysBizDefEntryList extends AbstractListPlugin implements FilterContainerInitListener {

    /**
     * Registers filterContainerInit as a lambda on the "filtercontainerap" control, so the fast
     * filter captions are adjusted when that container initializes.
     */
    public void initialize() {
        FilterContainer filterContainer = (FilterContainer)this.getView().getControl("filtercontainerap");
        filterContainer.addFilterContainerInitListener((event) -> {
            this.filterContainerInit(event);
        });
    }

    /**
     * The caption parameter only overrides the form title when it is non-blank; otherwise the form
     * keeps its configured title.
     */
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        String caption = (String)e.getFormShowParameter().getCustomParam("caption");
        if (StringUtil.isNotBlank(caption)) {
            e.getFormShowParameter().setCaption(caption);
        }

    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProvider() {
            // These instance fields of the anonymous provider are read once, when the provider is
            // created; a null orgid means the existence check below has no organisation condition.
            Map<String, Object> customParams = SzysBizDefEntryList.this.getView().getFormShowParameter().getCustomParams();
            Object orgid = this.customParams.get("orgid");

            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection data = super.getData(start, limit);
                DynamicObjectType dynamicObjectType = data.getDynamicObjectType();
                // Adds an empty-default String "status" property to the row type of each page that
                // super.getData returns, before any rows are removed.
                DynamicSimpleProperty status = new DynamicSimpleProperty("status", String.class, "");
                dynamicObjectType.addProperty(status);
                // drop rows whose filter matches no tax main record
                data.removeIf((d) -> {
                    // Rows with a blank largefilter_tag are always kept, because the lambda
                    // returns false for them.
                    String filter = d.getString("largefilter_tag");
                    if (StringUtil.isNotBlank(filter)) {
                        QFilter taxFilter = FilterBuilderUtils.buildFilter(filter, "tctb_tax_main");
                        QFilter taxationsys = new QFilter("taxationsys", "=", TaxationsysMappingEnum.CHN.getId());
                        if (this.orgid != null) {
                            // The org id is normalised through String.valueOf and then
                            // Long.parseLong, so a Long 100 and a String "100" both become 100L; a
                            // non-numeric value throws NumberFormatException.
                            taxFilter = taxFilter.and((new QFilter("orgid", "=", Long.valueOf(Long.parseLong(String.valueOf(this.orgid))))));
                        }
                        // One exists query runs for each row that has a non-blank filter, each
                        // time a page is loaded.
                        return !QueryServiceHelper.exists("tctb_tax_main", new QFilter[]{taxFilter, taxationsys});
                    } else {
                        return false;
                    }
                });
                return data;
            }
        });
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        String menu = (String)this.getView().getFormShowParameter().getCustomParam("menu");
        // Any menu value other than "watersource", including a missing one, hides the validfrom,
        // expired and value columns.
        if (!"watersource".equals(menu)) {
            List<IListColumn> listColumns = args.getListColumns();
            List<IListColumn> collect = (List)listColumns.stream().filter((c) -> {
                return !"validfrom".equals(c.getListFieldKey()) && !"expired".equals(c.getListFieldKey()) && !"value".equals(c.getListFieldKey());
            }).collect(Collectors.toList());
            args.setListColumns(collect);
        } else {
            // In the watersource menu only the enable column is hidden, and the kept projectname
            // and value columns get localized captions.
            List<IListColumn> listColumns = args.getListColumns();
            List<IListColumn> collect = (List)listColumns.stream().filter((c) -> {
                return !"enable".equals(c.getListFieldKey());
            }).collect(Collectors.toList());
            Iterator<IListColumn> iterator = collect.iterator();

            while(iterator.hasNext()) {
                IListColumn iListColumn = (IListColumn)iterator.next();
                if (iListColumn.getListFieldKey().equals("projectname")) {
                    iListColumn.setCaption(new LocaleString(ResManager.loadKDString("征收子目", "SzysBizDefEntryList_0", "taxc-tpo", new Object[0])));
                } else if (iListColumn.getListFieldKey().equals("value")) {
                    iListColumn.setCaption(new LocaleString(ResManager.loadKDString("适用税额", "SzysBizDefEntryList_1", "taxc-tpo", new Object[0])));
                }
            }

            args.setListColumns(collect);
        }
    }

    public void filterContainerInit(FilterContainerInitEvent evt) {
        String menu = (String)this.getView().getFormShowParameter().getCustomParam("menu");
        List<FilterColumn> fastFilterColumns = evt.getFastFilterColumns();
        Iterator<FilterColumn> iterator = fastFilterColumns.iterator();

        while(iterator.hasNext()) {
            FilterColumn filterColumn = (FilterColumn)iterator.next();
            // The caption is changed only for the watersource menu, and the loop stops at the
            // first projectname column; for other menus the loop changes nothing.
            if ("watersource".equals(menu) && filterColumn.getFieldName().equals("projectname")) {
                filterColumn.setCaption(new LocaleString(ResManager.loadKDString("征收子目", "SzysBizDefEntryList_0", "taxc-tpo", new Object[0])));
                break;
            }
        }

    }
}
