/*
 * Runs the data-export form end to end: it picks an entity in the stdx field, selects a row, runs
 * the zlexport operation, then takes the newest temp file, passes its bytes through
 * FileEncryptorUtil.encryptDecryptFile and reads every zip entry as UTF-8 SQL text. The second
 * test covers the tip messages and the visibility of flexpanelap when no row is selected or the
 * entity is not supported.
 */
package kd.taxc.tpo.formplugin.zldc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

import host.TempFiles;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.FileEncryptorUtil;
import kd.taxc.tpo.HostRun;

/** Job 7-19: configuration data exported as an SQL zip. */
class DataExportPlugineTest {

    @Test
    void exportsTheSelectedRecordsAsSql() throws IOException {
        HostRun host = new HostRun().data("articles.json").run("open tpo_dataexport_main", "set stdx tpo_szys_bizdef",
                "select 700", "form tpo_dataexport_main", "op zlexport");
        List<TempFiles.TempFile> files = TempFiles.all();
        // The export's file is taken to be the last one in TempFiles.all(), so nothing may write a
        // temp file after the export.
        TempFiles.TempFile zip = files.get(files.size() - 1);
        assertTrue(zip.getName().startsWith("导出文件_水资源税目定义_"));
        Map<String, String> entries = new LinkedHashMap<>();
        // The saved bytes go through encryptDecryptFile first, and the zip stream reads the
        // result.
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(FileEncryptorUtil.encryptDecryptFile(zip.getBytes())))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                entries.put(e.getName(), new String(IOUtils.toByteArray(in), StandardCharsets.UTF_8));
            }
        }
        // Entries are matched by name prefix because the test does not fix the rest of the name;
        // findFirst().get() fails the test when no such entry exists.
        String sql = entries.entrySet().stream().filter(e -> e.getKey().startsWith("tpo_szys_bizdef_")).findFirst().get().getValue();
        assertTrue(sql.contains("'SZ'"), sql);
        assertTrue(sql.contains("'地表水'") && sql.contains("'工业'"), sql);
        // Exactly one operation log row is expected after the export.
        assertEquals(1, QueryServiceHelper.query("bos_operationlog", "opdescription", null).size());
    }

    @Test
    void exportNeedsASupportedEntityAndASelectedRow() {
        HostRun host = new HostRun().data("articles.json").run("open tpo_dataexport_main", "op zlexport");
        assertEquals("请选择要执行的数据。", host.messages("tip").get(0));
        // After a refresh, choosing tpo_tax_article gives the unsupported tip and hides
        // flexpanelap; choosing a supported entity shows the panel again, and zlexport still needs
        // a selected row.
        host.run("op refresh", "set stdx tpo_tax_article");
        assertEquals("当前“实体对象”暂不支持此功能。", host.messages("tip").get(1));
        assertEquals(Boolean.FALSE, host.view().getVisibleStates().get("flexpanelap"));
        host.run("set stdx tpo_szys_bizdef", "form tpo_dataexport_main", "op zlexport");
        assertEquals("请选择要执行的数据。", host.messages("tip").get(2));
        assertEquals(Boolean.TRUE, host.view().getVisibleStates().get("flexpanelap"));
    }
}
