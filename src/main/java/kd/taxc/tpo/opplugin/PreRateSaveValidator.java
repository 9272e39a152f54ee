/*
 * Rejects saving a general pre-levy rate whose validity dates overlap any other general record in
 * the same entity. For each data entity flagged general, validate queries every other general row,
 * with no filter on number or taxpayer type, and tests each row's startdate and enddate against
 * the entity's own. A missing enddate means the range never ends. The first overlapping row stops
 * the scan and yields one fatal error that names that row's number and name.
 */
package kd.taxc.tpo.opplugin;

import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 通用预征率有效性日期校验
 */
public class PreRateSaveValidator extends AbstractValidator {

  private static final String NUMBER = "number";

  private static final String STARTDATE = "startdate";
  private static final String ENDDATE = "enddate";
  private static final String ID = "id";
  private static final String NAME = "name";
  /**
   * Number and name are fetched only for the message, and the dates only for the overlap tests.
   */
  private static final String FILEDS = ID + "," + NAME + "," + NUMBER + "," + STARTDATE + "," + ENDDATE;
  private static final String GENERAL = "general";
  private String entryName;

  public PreRateSaveValidator(String entryName) {
    this.entryName = entryName;
  }

  @Override
  public void validate() {

    for (ExtendedDataEntity dataEntity : this.dataEntities) {
      StringBuilder errorMess = new StringBuilder();
      //是否为通用
      Boolean general = dataEntity.getDataEntity().getBoolean(GENERAL);
      if (general) {
        Long fid = dataEntity.getDataEntity().getLong(ID);
        Date startdate = dataEntity.getDataEntity().getDate(STARTDATE);
        Date enddate = dataEntity.getDataEntity().getDate(ENDDATE);
        // Leaves out the stored copy of the record being saved, so that it is not compared with
        // itself.
        QFilter idFilter = new QFilter(ID, "!=", fid);
        // Inside this branch general is true, so only rows stored with "1" are compared.
        QFilter generalFilter = new QFilter(GENERAL, "=", general ? "1" : "0");
        QFilter[] filters = new QFilter[] {idFilter, generalFilter};
        DynamicObjectCollection collection = QueryServiceHelper.query(entryName, FILEDS,
            filters);
        for (DynamicObject c : collection) {
          Date sdate = c.getDate(STARTDATE);
          Date edate = c.getDate(ENDDATE);
          String cnumber = c.getString(NUMBER);
          String cname = c.getString(NAME);
          String emsg = String.format(
              ResManager.loadKDString("已存在通用预征率(编码：%1$s,名称：%2$s),请先取消通用!",
                  "PreRateSaveValidator_0", "taxc-tpo"),
              cnumber, cname);
          // The existing range has no end. It clashes with a bounded new range unless it starts
          // after the new end: an existing range from day 10 against a new range of days 1 to 10
          // fails, and against days 1 to 9 it passes.
          if (Objects.isNull(edate) && Objects.nonNull(enddate) && !sdate.after(enddate)) {

            errorMess
                .append(ResManager.loadKDString(emsg, "GeneralDateRangeSaveValidator_1",
                    "PreRateSaveValidator_4"));
            break;

          } else if (Objects.isNull(enddate) && Objects.nonNull(edate) && !startdate.after(edate)) {
            // The new range has no end, so it clashes unless the new start is after the existing
            // end.
            errorMess
                .append(ResManager.loadKDString(emsg, "GeneralDateRangeSaveValidator_1",
                    "PreRateSaveValidator_4"));
            break;

          } else if (Objects.isNull(edate) && Objects.isNull(enddate)) {
            // Two ranges with no end always overlap.
            errorMess
                .append(ResManager.loadKDString(emsg, "GeneralDateRangeSaveValidator_1",
                    "PreRateSaveValidator_4"));
            break;
          } else if (DateUtils.isEffectiveDate(startdate, sdate, edate)) {
            // The new start lies within the existing range, as DateUtils.isEffectiveDate judges
            // it.
            errorMess
                .append(ResManager.loadKDString(emsg, "GeneralDateRangeSaveValidator_1",
                    "PreRateSaveValidator_4"));
            break;
          } else if (Objects.nonNull(enddate)) {
            // After the new start, the new end is tested against the existing range, and the
            // existing start against the new range, but only when the new end is set.
            if (DateUtils.isEffectiveDate(enddate, sdate, edate)
                || DateUtils.isEffectiveDate(sdate, startdate, enddate)) {
              errorMess.append(
                  ResManager.loadKDString(emsg, "GeneralDateRangeSaveValidator_2",
                      "PreRateSaveValidator_5"));
              break;
            }
          }
        }

        // Each branch breaks on its first hit, so at most one message is attached to each entity.
        if (errorMess.length() > 0) {
          this.addFatalErrorMessage(dataEntity, errorMess.toString());
        }
      }
    }
  }


}
