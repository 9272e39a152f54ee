/*
 * Drives a sheet bill form with two tabs, base info and sheet style. Each tab switch shows the
 * matching container and shows or hides the sheet-style buttons on the parent view, and the chosen
 * tab is kept in the parent's page cache so the next load reopens it. A new bill takes dimension
 * members from the "dimensionMemberIdMap" custom parameter. The "appendupdateitem" item syncs
 * report item dimensions through MultiSheetBillHelper only when nothing is unsaved, and the closed
 * callback with the same action id writes the returned item numbers back.
 */
package kd.taxc.tpo.formplugin.multidimension;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.DimensionCollectionVo;
import kd.taxc.tpo.business.multidideclare.DimensionMemberBusiness;
import kd.taxc.tpo.business.multidideclare.MultiSheetBillHelper;

public class MultiSheetEditPlugin extends AbstractBillPlugIn implements TabSelectListener {
    private static Log logger = LogFactory.getLog(MultiSheetEditPlugin.class);

    /**
     * Parent-view toolbar keys that are visible only while the sheet-style tab is active;
     * initComponents switches all of them together.
     */
    private static final String[] SHEETSTYLE_BTNS = {"btn_setting","batchsetting","btn_viewall","btn_setformula","btn_delete_formula","btn_dynrow",
            "btn_dynrowdel","btn_cellset","importformulas","downloadformulas"};
    /**
     * Key in the parent view's page cache, not this view's, so the selected tab outlives this form
     * and is read back in afterLoadData.
     */
    private static final String CURRENTTAB = "currentTab";
    private static final String TABBASEINFO = "tabbaseinfo";
    public static final String TABSHEETSTYLE = "tabsheetstyle";
    public static final String BASEINFOCONTAINER = "baseinfocontainer";
    public static final String SHEETSTYLECONTAINER = "sheetstylecontainer";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new bill always starts on the base-info tab, whatever tab was remembered.
        initComponents(TABBASEINFO);
        //带出维度
        createWithDimension();
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // Defaults to base info; a remembered non-blank tab key from the parent is activated
        // instead, and without a parent view the default stays.
        String tabkey = TABBASEINFO;
        if (getView().getParentView() != null) {
            String currentTab = (String) getView().getParentView().getPageCache().get(CURRENTTAB);
            if (StringUtil.isNotBlank(currentTab)) {
                tabkey = currentTab;
                Tab tab = getView().getControl("tabsheet");
                tab.activeTab(tabkey);
            }
        }
        initComponents(tabkey);
        //加载完后，重置数据变更属性
        getModel().setDataChanged(false);
    }

    @Override
    public void registerListener(EventObject e) {
        Tab tab = getView().getControl("tabsheet");
        tab.addTabSelectListener(this);
        addItemClickListeners("advcontoolbarap");
    }

    @Override
    public void tabSelected(TabSelectEvent event) {
        initComponents(event.getTabKey());
        if (getView().getParentView() != null) {
            // Stores the key after switching, so a later afterLoadData reopens this tab.
            getView().getParentView().getPageCache().put(CURRENTTAB, event.getTabKey());
        }
    }

    /**
     * Any key other than the two known tabs leaves visibility untouched. After the parent's
     * buttons change, sendFormAction passes those changes to the parent view.
     */
    private void initComponents(String currentTab) {
        if (TABBASEINFO.equals(currentTab)) {
            getView().setVisible(Boolean.TRUE, BASEINFOCONTAINER);
            getView().setVisible(Boolean.FALSE, SHEETSTYLECONTAINER);
            if(getView().getParentView() != null) {
                getView().getParentView().setVisible(Boolean.FALSE, SHEETSTYLE_BTNS);
                getView().sendFormAction(getView().getParentView());
            }
        } else if (TABSHEETSTYLE.equals(currentTab)) {
            getView().setVisible(Boolean.FALSE, BASEINFOCONTAINER);
            getView().setVisible(Boolean.TRUE, SHEETSTYLECONTAINER);
            if(getView().getParentView() != null) {
                getView().getParentView().setVisible(Boolean.TRUE, SHEETSTYLE_BTNS);
                getView().sendFormAction(getView().getParentView());
            }
        }
    }

    /**
     * 新建时带维度
     */
    private void createWithDimension() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // Runs only when the form was opened with this parameter. The value must be a fastjson
        // JSONObject, or the cast throws ClassCastException.
        if (customParams.containsKey("dimensionMemberIdMap")){
            //带出维度
            DynamicObject dataEntity = getModel().getDataEntity(true);
            JSONObject paramsJSON = (JSONObject) customParams.get("dimensionMemberIdMap");
            DimensionCollectionVo dimensionCollectionVo =  paramsJSON.toJavaObject(DimensionCollectionVo.class);
            DimensionMemberBusiness.setDynamicObjectDimension(dataEntity, dimensionCollectionVo);
            // Values were written straight into the data entity, so the dimension grid is
            // refreshed to show them.
            getView().updateView("dimensionentry");
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();

        // Only a Yes on the "dimensionchanged" confirm box starts the sync; No or any other
        // callback id does nothing.
        if ("dimensionchanged".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult()) ) {
                MultiSheetBillHelper.handleItemDimensionAppendUpdate(this, getView(), getModel());
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if ("appendupdateitem".equals(key)) {
            // Sync is refused while the model has unsaved changes; the user must save first.
            if(getModel().getDataChanged()){
                this.getView().showTipNotification(ResManager.loadKDString("同步报表项维度前，需要先保存当前页签数据。", "MultiSheetEditPlugin_1", "taxc-tpo"));
                return;
            } else {
                MultiSheetBillHelper.handleItemDimensionAppendUpdate(this, getView(),getModel());
            }
        }

    }


    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // A copied bill also opens on the base-info tab.
        initComponents(TABBASEINFO);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        if ("appendupdateitem".equals(event.getActionId())) {
            Set<String> selectedNumbers = (Set<String>) event.getReturnData();
            // Null or empty return data means nothing was chosen, so it exits without any message.
            if (CollectionUtils.isEmpty(selectedNumbers)) {
                return;
            }

            try {
                DimensionMemberBusiness.updateItemDimensionBySingleSheet(getModel().getDataEntity(true), new ArrayList<>(selectedNumbers));
            } catch (KDException e) {
                logger.error("报表项同步维度失败", e);
                return;
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("报表项同步维度成功。", "MultiTemplateEditPlugin_21", "taxc-tpo"));
            // Refreshes the sheet grid so the updated item dimensions appear.
            this.getView().updateView("sheetentry");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Reads only the first entry of the change set.
        Object oldProject = e.getChangeSet()[0].getOldValue();
        Object newProject = e.getChangeSet()[0].getNewValue();
        // Only a non-null new member sets the flag, stored as the string "true" in this view's
        // page cache; clearing the field does not set it.
        if ("dimensionmember".equals(propName) && newProject != null) {
            this.getView().getPageCache().put("dimensionChanged", String.valueOf(true));
        }
    }
}
