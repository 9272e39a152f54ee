/*
 * When the bill's type field changes, refills the tableentity combo with the tables registered for
 * the new type, leaving out the taxpayer-information table.
 */
package kd.taxc.tpo.formplugin.template;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;

public class TemplateFloatPlugin extends AbstractBillPlugIn  {


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("type".equals(name)) {
            // Only the first change is read. The new value's primary key is used as the type id; a
            // cleared type offers no tables.
            ChangeData changeData = e.getChangeSet()[0];
            DynamicObject object = (DynamicObject) changeData.getNewValue();

            Map<String, String> tableMap = TemplateUtils.queryEntityByTypeId(object == null ? null : object.getPkValue().toString());
            Set<Map.Entry<String, String>> entitySet = tableMap.entrySet();
            Iterator<Map.Entry<String, String>> it = entitySet.iterator();
            // Items follow the iteration order of the map returned for the type, and each key
            // serves as both id and value.
            List<ComboItem> combos = new ArrayList<>(tableMap.size());



            while (it.hasNext()) {
                Map.Entry<String, String> entry = it.next();
                //去除纳税人信息
                if("tcvat_nsrxx".equals(entry.getKey())){
                    continue;
                }
                ComboItem item = new ComboItem();
                item.setId(entry.getKey());
                item.setValue(entry.getKey());
                item.setCaption(new LocaleString(entry.getValue()));
                combos.add(item);

            }

            // All items are replaced, but the value currently held in tableentity is not cleared
            // here.
            ComboEdit comboEdit = this.getView().getControl("tableentity");
            comboEdit.setComboItems(combos);
        }
    }
}
