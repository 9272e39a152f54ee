/*
 * A list plugin that swaps in a data provider adding a "dimensionshow" text to each page of rows.
 * For every page it makes one batch alias lookup by that page's ids through
 * DimensionMemberBusiness.
 */
package kd.taxc.tpo.formplugin.multidimension;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.taxc.bdtaxr.common.utils.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.utils.string.StringUtil;
import kd.taxc.tpo.business.multidideclare.DimensionMemberBusiness;

/**
 * @description: 维度成员列表插件
 */
public class DimensionMemberListPlugin extends AbstractListPlugin {

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // The page is first fetched by the standard provider; an empty page returns before
                // any lookup.
                DynamicObjectCollection rows = super.getData(start, limit);
                if (rows.isEmpty()) {
                    return rows;
                }
                List<Object> ids = new ArrayList<>(10);
                rows.forEach(v -> {
                    ids.add(v.get("id"));
                });
                // The alias map is keyed by the row id as a string, so row ids are read with
                // getString below to match. If the map is empty, the rows are returned unchanged.
                Map<String, String> dimensionMemberAliasMap = DimensionMemberBusiness.getBatchDimensionMemberAliasMap(this.getEntityType().getName(), ids);
                if (EmptyCheckUtils.isNotEmpty(dimensionMemberAliasMap)) {
                    for (DynamicObject row : rows) {
                        String id = row.getString("id");
                        // A missing or blank alias becomes "".
                        String dimensionMemberAlias = StringUtil.isBlank(dimensionMemberAliasMap.get(id)) ? "" : dimensionMemberAliasMap.get(id);
                        row.set("dimensionshow", dimensionMemberAlias);
                    }
                }
                return rows;
            }
        });
    }
}
