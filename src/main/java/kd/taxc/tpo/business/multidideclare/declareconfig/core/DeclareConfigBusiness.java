/*
 * Static entry points for importing, exporting and clearing declaration configuration data. Each
 * of the three batch methods packs its arguments into an options object through a builder and
 * hands it to a newly created DeclareConfigService, so no state is kept between calls.
 * getSheetCodeList works out which tpo_template numbers such calls should act on. It reads them
 * from the selected sheet references or, when none are selected, from the sheet entries of a
 * multi-sheet template.
 */
package kd.taxc.tpo.business.multidideclare.declareconfig.core;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tpo.business.multidideclare.declareconfig.clear.DeclareConfigClearOptions;
import kd.taxc.tpo.business.multidideclare.declareconfig.export.DeclareConfigExportOptions;
import kd.taxc.tpo.business.multidideclare.declareconfig.imports.DeclareConfigImportOptions;

public class DeclareConfigBusiness {

    /**
     * Row and column parent ids and both append flags are passed through unchanged; how they shape
     * imported member codes is decided by the import service.
     */
    public static void importBatchData(String excelFileURL, Long rowParentId, Long colParentId, boolean rowCodeAppendParent, boolean colCodeAppendParent) {
        DeclareConfigImportOptions options = DeclareConfigImportOptions.builder()
                .rowParentId(rowParentId)
                .colParentId(colParentId)
                .rowCodeAppendParent(rowCodeAppendParent)
                .colCodeAppendParent(colCodeAppendParent)
                .build();
        DeclareConfigService service = new DeclareConfigService();
        service.importBatchData(excelFileURL, options);
    }

    public static String exportBatchData(List<String> sheetNumbers, boolean simplifyMemberCode, String fileNamePrefix) {
        DeclareConfigExportOptions options = DeclareConfigExportOptions.builder()
                .sheetNumbers(sheetNumbers)
                .simplifyMemberCode(simplifyMemberCode)
                .fileNamePrefix(fileNamePrefix)
                .build();
        DeclareConfigService service = new DeclareConfigService();
        return service.exportBatchData(options);
    }

    public static void clearBatchData(List<String> sheetCodes, Long creatorId, Date createTimeAfter, Boolean deleteparentmember) {

        // 规范化时间为当天零点，确保能包含当天创建的数据
        Date baseDate = (createTimeAfter != null) ? createTimeAfter : new Date();

        // A null cutoff falls back to the current moment. Either way the time is truncated to
        // midnight in the JVM default time zone, so 14:35:20.500 on some day becomes 00:00:00.000
        // of that same day. Records created earlier that day therefore still match.
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.setTime(baseDate);
        cal.set(java.util.Calendar.HOUR_OF_DAY, 0);
        cal.set(java.util.Calendar.MINUTE, 0);
        cal.set(java.util.Calendar.SECOND, 0);
        cal.set(java.util.Calendar.MILLISECOND, 0);
        Date normalizedTime = cal.getTime();

        // The parent-member deletion flag is a boxed Boolean that may be null, and it is forwarded
        // as given.
        DeclareConfigClearOptions options = DeclareConfigClearOptions.builder()
                .creatorId(creatorId)
                .createTimeAfter(normalizedTime)
                .deleteParentMember(deleteparentmember)
                .build();

        DeclareConfigService service = new DeclareConfigService();
        service.clearBatchData(sheetCodes, options);
    }

    /**
     * Selected sheets take precedence. When the collection is non-empty, only its fbasedataid.id
     * values are used and the template is ignored, even if every id is 0 and the result ends up
     * empty. Only a null or empty collection falls back to the template.
     */
    public static List<String> getSheetCodeList(DynamicObject template, DynamicObjectCollection sheets) {
        List<String> result = new ArrayList<>();
        if (sheets != null && !sheets.isEmpty()) {
            Set<Long> sheetIds = new HashSet<>();
            for (DynamicObject sheet : sheets) {
                long sheetId = sheet.getLong("fbasedataid.id");
                // Zero ids are skipped and the set drops duplicates, so a sheet picked twice
                // yields one number.
                if (sheetId != 0L) {
                    sheetIds.add(sheetId);
                }
            }

            if (!sheetIds.isEmpty()) {
                // A single IN query fetches all numbers. The result follows the query's order
                // rather than the selection order, and sheets with an empty number are left out.
                DynamicObjectCollection tplList = QueryServiceHelper.query("tpo_template", "number", (new QFilter("id", "in", sheetIds)).toArray());

                for (DynamicObject tpl : tplList) {
                    String number = tpl.getString("number");
                    if (StringUtils.isNotEmpty(number)) {
                        result.add(number);
                    }
                }
            }

            return result;
        } else {
            // With neither sheets nor a template, the empty list is returned.
            if (template != null) {
                long modelId = template.getLong("id");
                // Reads the sheet entries of the multi-sheet template by its id, one row per
                // entry, each carrying the referenced sheet id.
                DynamicObjectCollection sheetEntries = QueryServiceHelper.query("tpo_multi_template", "sheetentry.entrysheet.id", new QFilter("id", "=", modelId).toArray());
                Set<Long> sheetIds = new HashSet<>();

                for (DynamicObject entry : sheetEntries) {
                    long sheetId = entry.getLong("sheetentry.entrysheet.id");
                    if (sheetId != 0L) {
                        sheetIds.add(sheetId);
                    }
                }

                if (!sheetIds.isEmpty()) {
                    DynamicObjectCollection tplList = QueryServiceHelper.query("tpo_template", "number", (new QFilter("id", "in", sheetIds)).toArray());

                    for (DynamicObject tpl : tplList) {
                        String number = tpl.getString("number");
                        if (StringUtils.isNotEmpty(number)) {
                            result.add(number);
                        }
                    }
                }
            }

            return result;
        }
    }
}
