// Stand-in for the base module's MultiDeclareReportCalculateService: only what the project calls, written from its callers.
// Completes a declaration request from the host store where it lacks them: the model (the tpo_model
// of MultiTableEnum.TSCOO1's model number) and the template (the latest enabled, status "C"
// tpo_multi_template of the request's template type number valid over skssqq..skssqz). The request's
// dimensions are left as given.
package kd.taxc.bdtaxr.business.multidideclare.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.helper.tpo.declare.DeclareBaseDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class MultiDeclareReportCalculateService {

    private MultiDeclareReportCalculateService() {
    }

    public static void initRequestModel(DeclareRequestModel requestModel) {
        if (requestModel == null) {
            return;
        }
        if (requestModel.getModelId() == null) {
            requestModel.setModelId(DeclareBaseDataServiceHelper.queryModelIdByNumber(MultiTableEnum.TSCOO1.getModel()).getData());
        }
        if (requestModel.getTemplateId() == null && StringUtil.isNotBlank(requestModel.getTemplateType())) {
            List<QFilter> filters = new ArrayList<>(5);
            filters.add(new QFilter("templatetype.number", QCP.equals, requestModel.getTemplateType()));
            filters.add(new QFilter("enable", QCP.equals, "1"));
            filters.add(new QFilter("status", QCP.equals, "C"));
            Date start = DateUtils.stringToDate(requestModel.getSkssqq());
            Date end = DateUtils.stringToDate(requestModel.getSkssqz());
            if (start != null) {
                filters.add(new QFilter("startdate", QCP.less_equals, start));
            }
            if (end != null) {
                filters.add(new QFilter("enddate", QCP.large_equals, end).or(new QFilter("enddate", "is null", null)));
            }
            DynamicObjectCollection templates = QueryServiceHelper.query("tpo_multi_template", "id,startdate",
                    filters.toArray(new QFilter[0]), "startdate desc");
            if (!templates.isEmpty()) {
                DynamicObject template = templates.get(0);
                requestModel.setTemplateId(template.getLong("id"));
            }
        }
    }
}
