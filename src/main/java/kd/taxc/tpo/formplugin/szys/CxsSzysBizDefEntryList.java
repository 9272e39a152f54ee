/*
 * List plugin that tailors a list's title, columns and fast-filter labels from custom parameters
 * supplied by the opener. A non-blank "caption" parameter replaces the form title. The "menu"
 * parameter decides which columns remain. For "watersource", the enable column is dropped, and the
 * projectname and value columns, plus the projectname fast filter, get their own labels. For any
 * other value, including none, the validfrom, expired and value columns are dropped.
 */
package kd.taxc.tpo.formplugin.szys;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.IListColumn;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class CxsSzysBizDefEntryList extends AbstractListPlugin implements FilterContainerInitListener {


    @Override
    public void initialize() {
        FilterContainer filterContainer = this.getView().getControl("filtercontainerap");
        // The container is wired to this class's own filterContainerInit, which relabels fast
        // filters once they have been built.
        filterContainer.addFilterContainerInitListener(event -> {
            // 事件处理逻辑
            filterContainerInit(event);
        });


    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        String caption = (String) e.getFormShowParameter().getCustomParam("caption");
        // A blank or missing caption leaves the form's configured title in place.
        if (StringUtil.isNotBlank(caption)) {
            e.getFormShowParameter().setCaption(caption);
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        String menu = (String) this.getView().getFormShowParameter().getCustomParam("menu");
        // Comparing against the literal means a missing menu parameter (null) takes this branch
        // instead of failing.
        if (!"watersource".equals(menu)) {
            List<IListColumn> listColumns = args.getListColumns();
            // The filtered copy is set back on the arguments, so only the columns kept here are
            // created for the list.
            List<IListColumn> collect = listColumns.stream().filter(c -> !"validfrom".equals(c.getListFieldKey()) && !"expired".equals(c.getListFieldKey()) && !"value".equals(c.getListFieldKey())).collect(Collectors.toList());
            args.setListColumns(collect);
        } else {
            List<IListColumn> listColumns = args.getListColumns();
            List<IListColumn> collect = listColumns.stream().filter(c -> !"enable".equals(c.getListFieldKey())).collect(Collectors.toList());
            // Captions are changed only on the columns that remain, so the relabelled projectname
            // and value columns are the ones actually shown.
            for (IListColumn iListColumn : collect) {
                if (iListColumn.getListFieldKey().equals("projectname")) {
                    iListColumn.setCaption(new LocaleString( ResManager.loadKDString("征收子目", "CxsSzysBizDefEntryList_0", "taxc-tpo", new Object[0])));
                }else if (iListColumn.getListFieldKey().equals("value")){
                    iListColumn.setCaption(new LocaleString( ResManager.loadKDString("适用税额", "CxsSzysBizDefEntryList_1", "taxc-tpo", new Object[0])));
                }
            }
            args.setListColumns(collect);
        }


    }

    //列表初始化filtercontianer的事件
    @Override
    public void filterContainerInit(FilterContainerInitEvent evt) {
        String menu = (String) this.getView().getFormShowParameter().getCustomParam("menu");
        List<FilterColumn> fastFilterColumns = evt.getFastFilterColumns();
        for (FilterColumn filterColumn : fastFilterColumns) {
            // Only the projectname fast filter is relabelled, and only for the watersource menu;
            // the loop stops at the first match, and for other menus it passes through without
            // change.
            if ("watersource".equals(menu) && filterColumn.getFieldName().equals("projectname")) {
                filterColumn.setCaption(new LocaleString( ResManager.loadKDString("征收子目", "CxsSzysBizDefEntryList_0", "taxc-tpo", new Object[0])));
                break;
            }
        }
    }
}
