/*
 * Builds a zip archive in memory from a map of file names to contents, one entry per map key, and
 * returns its bytes.
 */
package kd.taxc.tpo.common.dataexport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.exception.KDBizException;

/**
 * 资料导出工具
 */
public class DataExportUtil {

    private DataExportUtil() {
    }

    /**
     * 打包文件：每个键一个压缩条目（文件名 → 内容）
     * @param files 文件名与内容
     * @return zip 字节
     */
    public static byte[] zipFiles(Map<String, byte[]> files) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The try-with-resources closes the zip stream, which writes the archive's central
        // directory, before toByteArray runs. Reading out earlier would give an incomplete
        // archive.
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue());
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        return out.toByteArray();
    }
}
