// Stand-in for the base module's DeclareReportTraceFactory: only what the project calls, written from its callers.
// Gives the handler that finds a traced cell's source declaration. Every template type gets the
// base module's own handler, which reads the store:
// - the source head is in the head table of the request's model (MultiTableEnum; TSCOO1's when the
//   model is unknown), of template type srcTemplateType (templatetype.number);
// - srcOrgType "1" means the request's own org; for any other org type the trace names no org, so
//   no declaration is found;
// - srcPeriodType "1" means the request's own period; otherwise the period is the request's period
//   moved by srcPeriodOffset periods of the same length (a monthly request with offset -1 looks at
//   the month before; a quarterly one at the quarter before). The period-type codes themselves are
//   not in the project, so the length is taken from the request's own period.
// The latest such head (highest id) is the source; null when there is none.
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporttrace;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporttrace.service.DeclareReportTraceService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.dto.DeclareTable;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.DeclareTraceVo;

public final class DeclareReportTraceFactory {
    private static final DeclareReportTraceService HANDLER = new StoreTraceService();

    private DeclareReportTraceFactory() {
    }

    /** The handler for templateType (never null). */
    public static DeclareReportTraceService createHandler(String templateType) {
        return HANDLER;
    }

    private static final class StoreTraceService implements DeclareReportTraceService {
        private static final String SAME = "1";

        @Override
        public DynamicObject loadDecalre(DeclareRequestModel requestModel, DeclareTraceVo traceVo) {
            if (requestModel == null || traceVo == null || traceVo.getSrcTemplateType() == null
                    || !SAME.equals(traceVo.getSrcOrgType()) || requestModel.getOrgId() == null) {
                return null;
            }
            Date start = DateUtils.stringToDate(requestModel.getSkssqq());
            Date end = DateUtils.stringToDate(requestModel.getSkssqz());
            if (start == null || end == null) {
                return null;
            }
            if (!SAME.equals(traceVo.getSrcPeriodType()) && traceVo.getSrcPeriodOffset() != 0) {
                int months = monthIndex(end) - monthIndex(start) + 1;
                int shift = traceVo.getSrcPeriodOffset() * months;
                boolean endIsMonthEnd = DateUtils.format(end).equals(DateUtils.format(DateUtils.getLastDateOfMonth(end)));
                start = addMonths(start, shift);
                end = addMonths(end, shift);
                if (endIsMonthEnd) {
                    end = DateUtils.getLastDateOfMonth(end);
                }
            }
            DeclareTable table = MultiTableEnum.getDeclareTable(requestModel.getModelId());
            String mainTable = table != null ? table.getMainTable() : MultiTableEnum.TSCOO1.getDeclareMainTable();
            QFilter filter = new QFilter("templatetype.number", "=", traceVo.getSrcTemplateType())
                    .and(new QFilter("org", "=", requestModel.getOrgId()))
                    .and(new QFilter("skssqq", "=", start))
                    .and(new QFilter("skssqz", "=", end));
            DynamicObject[] heads = BusinessDataServiceHelper.load(mainTable, "id,templatetype,org,skssqq,skssqz",
                    new QFilter[]{filter});
            DynamicObject latest = null;
            if (heads != null) {
                for (DynamicObject head : heads) {
                    if (latest == null || head.getLong("id") > latest.getLong("id")) {
                        latest = head;
                    }
                }
            }
            return latest;
        }

        private static int monthIndex(Date date) {
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            return c.get(Calendar.YEAR) * 12 + c.get(Calendar.MONTH);
        }

        private static Date addMonths(Date date, int months) {
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            c.add(Calendar.MONTH, months);
            return c.getTime();
        }
    }
}
