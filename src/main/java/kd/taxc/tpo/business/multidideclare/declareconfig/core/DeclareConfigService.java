/*
 * Single front for the three batch operations on declaration configuration. Import and export are
 * passed straight to their services, while clearing loops over sheet codes and clears them one at
 * a time. Each instance creates its own clear, export and import service objects when it is
 * constructed.
 */
package kd.taxc.tpo.business.multidideclare.declareconfig.core;

import java.util.List;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tpo.business.multidideclare.declareconfig.clear.DeclareConfigClearOptions;
import kd.taxc.tpo.business.multidideclare.declareconfig.clear.DeclareConfigClearService;
import kd.taxc.tpo.business.multidideclare.declareconfig.export.DeclareConfigExportOptions;
import kd.taxc.tpo.business.multidideclare.declareconfig.export.DeclareConfigExportService;
import kd.taxc.tpo.business.multidideclare.declareconfig.imports.DeclareConfigImportOptions;
import kd.taxc.tpo.business.multidideclare.declareconfig.imports.DeclareConfigImportService;

/**
 * 申报配置公用服务类
 * 提供批次数据清理、导出、导入的公用方法
 */
public class DeclareConfigService {
    private static final Log logger = LogFactory.getLog(DeclareConfigService.class);

    // 服务类实例
    private final DeclareConfigClearService clearService = new DeclareConfigClearService();
    private final DeclareConfigExportService exportService = new DeclareConfigExportService();
    private final DeclareConfigImportService importService = new DeclareConfigImportService();

    /**
     * 导入申报配置批量数据
     *
     * @param excelFileURL  Excel 文件地址
     * @param options 导入配置选项
     */
    public void importBatchData(String excelFileURL, DeclareConfigImportOptions options) {
        importService.importBatchData(excelFileURL, options);
    }

    /**
     * 清理申报配置
     *
     * @param sheetNumbers  表单编码列表
     * @param options       清理配置选项
     */
    public void clearBatchData(List<String> sheetNumbers, DeclareConfigClearOptions options) {
        // An empty sheet list only logs a warning and returns, so no clear call is made.
        if (ObjectUtils.isEmpty(sheetNumbers)) {
            logger.warn("页签编码列表为空，无需清理");
            return;
        }

        // Sheets are cleared in list order, all with the same options object, and a duplicate code
        // is cleared twice. An exception from one sheet ends the loop, leaving later sheets
        // untouched.
        for (String sheetNumber : sheetNumbers) {
            logger.info("开始清理页签: {}", sheetNumber);
            clearService.clearSingleSheetData(sheetNumber, options);
        }

        // Reached only after every sheet has been cleared without throwing.
        logger.info("批量数据清理完成");
    }

    /**
     * 导出申报配置数据
     *
     * @param options 导出配置选项
     * @return 导出结果
     */
    public String exportBatchData(DeclareConfigExportOptions options) {
        return exportService.exportBatchData(options);
    }
}
