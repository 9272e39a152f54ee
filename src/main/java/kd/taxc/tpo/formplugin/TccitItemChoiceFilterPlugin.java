/*
 * Lists items to choose from, narrowed by the type, template and skssqq custom parameters; it can
 * show a tip on the number column and drops rows whose filter JSON does not match the
 * organisation. All parameters come from the form's show parameters. setFilter and
 * buildTreeListFilter shape the queries, and the provider registered in initialize then prunes
 * each page it fetches.
 */
package kd.taxc.tpo.formplugin;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

import org.apache.commons.lang3.StringUtils;

public class TccitItemChoiceFilterPlugin extends StandardTreeListPlugin
		implements CreateListDataProviderListener {

	@Override
	public void initialize() {
		BillList billlistap = this.getControl("billlistap");
		billlistap.addCreateListDataProviderListener(this);
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		// The type filter is added to list rows whenever the parameter is set, but
		// buildTreeListFilter adds it to the tree only when template is also set.
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		if (customParams.get("type") != null) {
			QFilter qFilter = new QFilter("type", "=", customParams.get("type"));
			e.getQFilters().add(qFilter);
		}
		this.getView().setVisible(Boolean.FALSE, "iscontainnow");
	}

	// 设置编码列提示
	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		// Only the first number column that is a ListColumn is changed: its tip is set when
		// needTips is the string "true" and cleared otherwise, so a Boolean true value also clears
		// it.
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		List<IListColumn> columns = args.getListColumns();
		for (IListColumn listColumn : columns) {
			if (!StringUtils.equals("number", listColumn.getListFieldKey())) {
				continue;
			}
			if (!(listColumn instanceof ListColumn)) {
				continue;
			}

			//是否提示
			if ("true".equals(customParams.get("needTips"))) {
				// 设置提示信息
				Tips tips = new Tips();
				tips.setContent(new LocaleString(ResManager.loadKDString("选择是否为小型微利企业可切换对应的优惠项目",
                        "TccitItemChoiceFilterPlugin_0", "taxc-tpo", new Object[0])));
				tips.setType("text");
				((ListColumn) listColumn).setCtlTips(tips);
			} else {
				((ListColumn) listColumn).setCtlTips(null);
			}
			break;
		}
	}

	@Override
	public void buildTreeListFilter(BuildTreeListFilterEvent e) {
		super.buildTreeListFilter(e);
		this.getView().setVisible(Boolean.FALSE, "iscontainnow");
		this.getView().setVisible(Boolean.FALSE, "isshowdisabled");
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		Object template = customParams.get("template");
		// Without template no tree filter is added at all, even when type or skssqq is present.
		if (template != null) {
			TreeListModel source = (TreeListModel) e.getSource();
			source.getTreeFilter().add(new QFilter("template", "=", template));
			Object type = customParams.get("type");
			if (type != null) {
				source.getTreeFilter().add(new QFilter("type", "=", type));
			}

			Object skssqq = customParams.get("skssqq");
			if (skssqq != null) {
				// Keeps nodes whose end date is on or after the skssqq date, parsed from its
				// string form, or whose end date is unset.
				source.getTreeFilter().add(new QFilter("end", ">=", DateUtils.stringToDate(skssqq.toString())).or(QFilter.isNull("end")));
			}
		}
	}

	@Override
	public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
		args.setListDataProvider(new ListDataProvider() {

			@Override
			public DynamicObjectCollection getData(int start, int limit) {
				Map<String, Object> customParams = TccitItemChoiceFilterPlugin.this.getView().getFormShowParameter().getCustomParams();
				Object	orgid = customParams.get("orgid");

				// Rows are removed after the page is fetched, so a page can hold fewer than limit
				// rows. A row with a blank filter is kept; otherwise the organisation's main data
				// is checked against the filter JSON, and the row is dropped when it does not
				// match. orgid must have a numeric string form.
				DynamicObjectCollection data = super.getData(start, limit);
				data.removeIf(d -> {
					String filter = d.getString("filter");
					if (StringUtil.isNotBlank(filter)) {
						boolean exists = (Boolean) TaxcMainDataServiceHelper.queryTaxcMainByOrgIdAndWhereJson(Long.parseLong(String.valueOf(orgid)), filter).getData();
						return !exists;

					}
					return false;
				});
				return data;
			}
		});
	}

}
