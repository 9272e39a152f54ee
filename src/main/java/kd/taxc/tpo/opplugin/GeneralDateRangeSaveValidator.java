/*
 * Blocks saving a general tax item and rate whose validity dates overlap another general record in
 * the same entity with the same taxpayer type and, unless uniqueNumber is set, the same number.
 * validate takes each data entity flagged general, queries the other matching general rows and
 * compares their startdate and enddate with the entity's own, where a missing enddate means the
 * range never ends. The first overlap stops the scan and becomes one fatal error on that entity.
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
 * 通用税目及税率有效性日期校验
 */
public class GeneralDateRangeSaveValidator extends AbstractValidator {
  private static final String NUMBER = "number";

  private static final String STARTDATE = "startdate";
  private static final String ENDDATE = "enddate";
  private static final String TAX_TYPE = "taxpayertype";
  private static final String ID = "id";
  private static final String NAME = "name";
  /**
   * These columns are read back for each matching row: number and name go into the message, and
   * the dates go into the overlap tests.
   */
  private static final String FILEDS = ID + "," + NAME + "," + NUMBER + "," + STARTDATE + "," + ENDDATE;
  private static final String GENERAL = "general";
  private String entryName;
  /**
   * When true, the number filter is dropped, so every other general record of the same taxpayer
   * type is compared, whatever its number.
   */
  private boolean uniqueNumber = false;

  public GeneralDateRangeSaveValidator(String entryName) {
    this.entryName = entryName;
  }

  public GeneralDateRangeSaveValidator(String entryName, boolean uniqueNumber) {
    this.entryName = entryName;
    this.uniqueNumber = uniqueNumber;
  }

  @Override
  public void validate() {

    for (ExtendedDataEntity dataEntity : this.dataEntities) {
      StringBuilder errorMess = new StringBuilder();
      //是否为通用
      Boolean general = dataEntity.getDataEntity().getBoolean(GENERAL);
      if (general) {
        String fid = dataEntity.getDataEntity().getString(ID);
        String number = dataEntity.getDataEntity().getString(NUMBER);
        String taxType = dataEntity.getDataEntity().getString(TAX_TYPE);
        Date startdate = dataEntity.getDataEntity().getDate(STARTDATE);
        Date enddate = dataEntity.getDataEntity().getDate(ENDDATE);

        QFilter numberFilter = new QFilter(NUMBER, "=", number);
        // Leaves out the record being saved, so that re-saving it does not clash with its own
        // stored copy. fid must parse as a long.
        QFilter idFilter = new QFilter(ID, "!=", Long.valueOf(fid));
        QFilter taxTypeFilter = new QFilter(TAX_TYPE, "=", taxType);
        // Inside this branch general is true, so this always filters on "1".
        QFilter generalFilter = new QFilter(GENERAL, "=", general ? "1" : "0");
        QFilter[] filters = new QFilter[] {numberFilter, idFilter, taxTypeFilter, generalFilter};
        if (uniqueNumber) {
          filters = new QFilter[] {idFilter, taxTypeFilter, generalFilter};
        }
        DynamicObjectCollection collection = QueryServiceHelper.query(entryName, FILEDS,
            filters);
        for (DynamicObject c : collection) {
          Date sdate = c.getDate(STARTDATE);
          Date edate = c.getDate(ENDDATE);
          String cnumber = c.getString(NUMBER);
          String cname = c.getString(NAME);
          String emsg = String.format(
              ResManager.loadKDString("已存在通用税目及税率(编码：%1$s,名称：%2$s),请先关闭开关!",
                  "GeneralDateRangeSaveValidator_0", "taxc-tpo"),
              cnumber, cname);
          // The existing range has no end and the new range has one. They overlap unless the
          // existing start is after the new end: with the existing range open from day 10, a new
          // range of days 1 to 9 passes and days 1 to 10 fails.
          if (Objects.isNull(edate) && Objects.nonNull(enddate) && !sdate.after(enddate)) {

            errorMess
                .append(ResManager.loadKDString(emsg, "GeneralDateRangeSaveValidator_1",
                    "GeneralDateRangeSaveValidator_4"));
            break;

          } else if (Objects.isNull(enddate) && Objects.nonNull(edate) && !startdate.after(edate)) {
            // This mirrors the case above: the new range has no end, so it overlaps unless the new
            // start is after the existing end.
            errorMess
                .append(ResManager.loadKDString(emsg, "GeneralDateRangeSaveValidator_1",
                    "GeneralDateRangeSaveValidator_4"));
            break;

          } else if (Objects.isNull(edate) && Objects.isNull(enddate)) {
            // Two ranges that both have no end always overlap.
            errorMess
                .append(ResManager.loadKDString(emsg, "GeneralDateRangeSaveValidator_1",
                    "GeneralDateRangeSaveValidator_4"));
            break;
          } else if (DateUtils.isEffectiveDate(startdate, sdate, edate)) {
            // The new start falls inside the existing range, as DateUtils.isEffectiveDate judges
            // it.
            errorMess
                .append(ResManager.loadKDString(emsg, "GeneralDateRangeSaveValidator_1",
                    "GeneralDateRangeSaveValidator_4"));
            break;
          } else if (Objects.nonNull(enddate)) {
            if (DateUtils.isEffectiveDate(enddate, sdate, edate)
                || DateUtils.isEffectiveDate(sdate, startdate, enddate)) {
              // The new end lies inside the existing range, or the existing start lies inside the
              // new range. The second test catches an existing range that sits wholly within the
              // new one.
              errorMess
                  .append(ResManager.loadKDString(emsg, "GeneralDateRangeSaveValidator_2",
                      "GeneralDateRangeSaveValidator_5"));
              break;
            }
          }
        }

        // Each hit breaks the scan, so an entity gets at most one message. An empty builder means
        // no overlap was found.
        if (errorMess.length() > 0) {
          this.addFatalErrorMessage(dataEntity, errorMess.toString());
        }
      }
    }
  }


}
