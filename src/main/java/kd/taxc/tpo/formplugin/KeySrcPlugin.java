/*
 * Keeps a key tax source record's type consistent with its parent record in tpo_keytaxsrc. The
 * parent picker is filtered by the current type and a validity window, and picking a parent fills
 * an empty type. Changing a type that already had a value clears the parent. A new record with a
 * preset parent takes the parent's type, and a save is cancelled when the child and parent types
 * differ.
 */
package kd.taxc.tpo.formplugin;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tpo.business.keysrc.KeySrcBusiness;

/**
 * 关键税源表单插件
 * */
public class KeySrcPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // Registers this plugin as the parent field's F7 listener so that beforeF7Select filters
        // the pick list.
        BasedataEdit parent = this.getView().getControl("parent");
        parent.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The type check runs only for the Save operation.
        if (args.getSource() instanceof Save) {
            //保存时验证 父级项目只能选择相同类型的
            if (null != this.getModel().getValue("parent")) {
                // The parent's type is read from the database by its primary key, not from the
                // loaded parent object.
                QFilter filter = new QFilter("id","=", ((DynamicObject)this.getModel().getValue("parent")).getPkValue());
                DynamicObject parent = BusinessDataServiceHelper.loadSingle("tpo_keytaxsrc", "type", filter.toArray());
                String type = (String)getModel().getValue("type");
                // A mismatch shows an error and cancels the save, so a child record cannot be
                // saved under a parent of another type.
                if(!type.equals(parent.getString("type"))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("子报表项目需与上级同一类型。", "KeySrcPlugin_0", "taxc-tpo"));
                    args.setCancel(true);
                }
            }
        }
    }

    //过滤 类别一样并且日期范围内
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String type = (String)this.getModel().getValue("type");
        Date cur = new Date();
        QFilter typeFilter = new QFilter("type","=",type);
        QFilter validFromFilter = new QFilter("validfrom","<=",cur);
        // The window keeps records with validfrom at or before now and with validto empty or no
        // earlier than 24 hours before now; with now at noon, a validto of noon the day before
        // still passes.
        QFilter validToFilter = new QFilter("validto",">=", DateUtils.addDay(cur,-1));
        QFilter noValidToFilter = new QFilter("validto", "=", null);
        QFilter filter;
        // With no type chosen yet only the date window applies, so parents of any type are listed.
        if(type==null){
             filter = validFromFilter.and(validToFilter.or(noValidToFilter));
        }else {
             filter = typeFilter.and(validFromFilter.and(validToFilter.or(noValidToFilter)));
        }
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(filter);
    }

    //选择上级项目时，自动填入类型
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Runs on every property change: whenever a parent is set, it is reloaded, and its type is
        // copied only into an empty type field.
        if (null != this.getModel().getValue("parent")) {
            QFilter filter = new QFilter("id","=", ((DynamicObject)this.getModel().getValue("parent")).getPkValue());
            DynamicObject parent = BusinessDataServiceHelper.loadSingle("tpo_keytaxsrc", "type", filter.toArray());
            String type = (String)getModel().getValue("type");
            if (null != parent && null == type) {
                this.getModel().setValue("type", parent.getString("type"));
            }
        }
        // Changing a filled type clears parent, because a parent of another type would fail the save check.
        if ("type".equalsIgnoreCase(e.getProperty().getName()) && null != e.getChangeSet()[0].getOldValue()) {
            this.getModel().setValue("parent", null);
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // When a new record already carries a parent, the type is set from
        // KeySrcBusiness.queryParentType, replacing any type value that was already there.
        if (!ObjectUtils.isEmpty(this.getModel().getValue("parent"))) {
            Long id = ((DynamicObject) this.getModel().getValue("parent")).getLong("id");
            String type = KeySrcBusiness.queryParentType(id);
            this.getModel().setValue("type", type);
        }
    }
}
