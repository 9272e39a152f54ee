/*
 * Exports article records as a zip download. saveDyoFiles writes each record's GBK-encoded,
 * html-wrapped rich text as the WordDocument stream of an OLE2 file named by billno, then copies
 * the record's attachments, fetched through getInputStreamByFileService, into a localized
 * subfolder. downloadZip must then run with the same uuidBasePath: it zips that folder, stores the
 * zip in the temp file cache, registers permission, starts the download, and deletes the zip and
 * the folder. isInsideFolder keeps each output name within its folder.
 */
package kd.taxc.tpo.business.tctf.article;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.url.UrlService;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

public class ArticalService {

    private static final Log logger = LogFactory.getLog(ArticalService.class);

    /**
     * Ends with a separator, so downloadZip appends seqNo directly to build the zip path.
     */
    public static final String BASE_PATH = System.getProperty("user.home") + File.separator +"article" + File.separator;

    /**
     * uuidBasePath must end with a separator because names are appended directly; without one the
     * document path falls beside the folder and fails the isInsideFolder check. A failure on one
     * record is logged, and the loop goes on.
     */
    public static void saveDyoFiles(DynamicObject[] load, String uuidBasePath) {
        for (DynamicObject dyo : load) {
            String richTextEditor = dyo.getString("largetext_tag");
            String text = "<html>" + richTextEditor + "</html>";
            String billno = dyo.getString("billno");
            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("tpo_tax_article", dyo.getLong("id"), "attachmentpanel");
            byte[] buf = text.getBytes(Charset.forName("GBK"));
            FileOutputStream fout = null;
            try {
                try (ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(buf); POIFSFileSystem poifsFileSystem = new POIFSFileSystem()) {
                    String docPath = FilenameUtils.normalize(uuidBasePath+ billno + ".doc");
                    // normalize returns null when .. segments climb above the root; a null result,
                    // or a path outside the folder such as billno "../x", throws and skips this
                    // record's document.
                    if (docPath == null || !isInsideFolder(new File(uuidBasePath), new File(docPath))) {
                        throw new IOException("invalid file name: " + billno);
                    }
                    File file = new File(docPath);
                    if (!file.exists()) {
                        // 创建父目录
                        file.getParentFile().mkdirs();
                    }
                    // This stream is opened outside the try-with-resources, so the finally block
                    // closes it.
                    fout = new FileOutputStream(file);
                    DirectoryEntry directoryEntry = poifsFileSystem.getRoot();
                    directoryEntry.createDocument("WordDocument", byteArrayInputStream);
                    poifsFileSystem.writeFilesystem(fout);
                }
            } catch (Exception ex) {
                logger.info("下载正文失败{}",ex.getMessage());
            } finally {
                try {
                    if (fout != null) {
                        fout.close();
                    }
                } catch (IOException ignored) {
                }
            }
            // Runs even when the document write failed, since the attachment list was fetched at
            // the top of the loop.
            saveAttach(uuidBasePath, billno, attachments);
        }
    }

    private static void saveAttach(String uuidBasePath, String number, List<Map<String, Object>> list) {
        if(CollectionUtils.isEmpty(list)){
            return;
        }
        try {
            String dirName = String.format(ResManager.loadKDString("%s_附件","ArticalService_0","taxc-tpo"), number);
            String dirPath = FilenameUtils.normalize(uuidBasePath + dirName + File.separator);
            if (dirPath == null || !isInsideFolder(new File(uuidBasePath), new File(dirPath))) {
                logger.info("下载附件失败");
                return;
            }
            File dirFile = new File(dirPath);
            if (!dirFile.exists()) {
                // 创建父目录
                dirFile.getParentFile().mkdirs();
            }
            for(Map<String,Object> map:list){
                // String.valueOf turns a missing name or url into the text "null" instead of
                // failing.
                String name = String.valueOf(map.get("name"));
                String url = String.valueOf(map.get("url"));
                String attachPath = FilenameUtils.normalize(uuidBasePath + dirName + File.separator + name);
                // Checked against the subfolder itself, so a name whose .. or separators leave it
                // is skipped alone while the other attachments continue.
                if (attachPath == null || !isInsideFolder(dirFile, new File(attachPath))) {
                    logger.info("下载附件失败");
                    continue;
                }
                File aatachFile = new File(attachPath);
                if (!dirFile.exists()) {
                    // 创建父目录
                    aatachFile.getParentFile().mkdirs();
                }
                FileOutputStream attachOut = new FileOutputStream(aatachFile);
                byte[] buffer = new byte[512];
                int readLength = 0;
                // A read failure is swallowed and keeps the bytes copied so far; an IOException
                // from opening the output file ends the whole loop through the outer catch.
                try (InputStream inputStream = getInputStreamByFileService(url)) {
                    while ((readLength = inputStream.read(buffer, 0, 512))!=-1){
                        attachOut.write(buffer,0,readLength);
                    }
                } catch (IOException ignored) {
                }
                attachOut.close();
            }
        } catch (IOException ex) {
            logger.info("下载附件失败");
        }
    }

    /**
     * Compares canonical paths, which resolve . and .. and symbolic links. The appended separator
     * stops a sibling such as /tmp/ab matching base /tmp/a, and a target equal to the base returns
     * false.
     */
    private static boolean isInsideFolder(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.startsWith(prefix);
    }

    public static InputStream getInputStreamByFileService(String url) {
        url=url.replace(UrlService.getDomainContextUrl(),"");
        // Addresses containing tempfile come from the temporary file cache, and all others come
        // from the attachment file service.
        if(url.contains("tempfile")){
            TempFileCache tfc = CacheFactory.getCommonCacheFactory().getTempFileCache();
            return tfc.getInputStream(url);
        }else {
            FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
            // The path is the text after the first path=/ up to the first &, so
            // .../download?path=/a/b.txt&x=1 gives a/b.txt; a URL without path=/ has no element 1
            // and throws.
            String[] urlParam = url.split("path=/");
            String filePath = urlParam[1];
            if(filePath.contains("&")){
                String[] split = filePath.split("&");
                filePath=split[0];
            }
            return attachmentFileService.getInputStream(filePath);
        }

    }

    public static void zipFolder(String folderPath, String zipFilePath) throws IOException {
        FileOutputStream fos = null;
        ZipOutputStream zos = null;
        try {
            fos = new FileOutputStream(zipFilePath);
            zos = new ZipOutputStream(fos);
            addFolderToZip("", new File(FilenameUtils.normalize(folderPath)), zos);
        } finally {
            if (zos != null) {
                zos.close();
            }
            if (fos != null) {
                fos.close();
            }
        }
    }

    /**
     * Entries are named by the immediate folder and the file only, so base/B1.doc and, from a
     * subfolder, B1_附件/x.pdf keep a single directory level.
     */
    private static void addFolderToZip(String parentPath, File folder, ZipOutputStream zos) throws IOException {
        // listFiles returns null for a missing folder or a non-directory, and requireNonNull turns
        // that into a NullPointerException.
        for (File file : Objects.requireNonNull(folder.listFiles())) {
            if (file.isDirectory()) {
                addFolderToZip("" + folder.getName() + File.separator, file, zos);
            } else {
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(file);
                    String path=folder.getName() + File.separator + file.getName();
                    if(path.contains("\\")){
                        path=path.replace("\\", File.separator);
                    }
                    ZipEntry zipEntry = new ZipEntry(path);
                    zos.putNextEntry(zipEntry);
                    byte[] bytes = new byte[1024];
                    int length;
                    while ((length = fis.read(bytes)) >= 0) {
                        zos.write(bytes, 0, length);
                    }
                } finally {
                    if (fis != null) {
                        fis.close();
                    }
                }
            }
        }
    }

    /**
     * The zip file is named by seqNo, but the user receives it under a localized name carrying
     * today's date. The finally block deletes the zip and the whole uuidBasePath folder whether or
     * not the export succeeded.
     */
    public static void downloadZip(String seqNo, String uuidBasePath, IFormView formView) {
        String format = DateUtils.format(new Date(), "yyyy-MM-dd");
        String zipFilePath = FilenameUtils.normalize(BASE_PATH + seqNo + ".zip");
        String fileName=String.format(ResManager.loadKDString("数据_%s","ArticalService_1","taxc-tpo"),format);
        FileInputStream fileInputStream = null;

        try {
            zipFolder(uuidBasePath,zipFilePath);
            File zipFile = new File(zipFilePath);
            fileInputStream = new FileInputStream(zipFile);
            String sqlurl = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".zip", fileInputStream, 5000);
            sqlurl = downControlByurls(sqlurl, formView);
            formView.download(sqlurl);
        } catch (Exception ex) {
            logger.error("导出zip失败{}",ex.getMessage());
        }finally {
            try{
                if(fileInputStream!=null){
                    fileInputStream.close();
                }
                // If deleting the zip throws, the folder deletion is skipped and the error is only
                // logged.
                FileUtils.delete(new File(zipFilePath));
                FileUtils.deleteDirectory(new File(FilenameUtils.normalize(uuidBasePath)));
            }catch (IOException ex){
                logger.error("删除数据失败{}",ex.getMessage());
            }
        }
    }

    /**
     * Caches a temp-file permission for the URL under the form's service app, the tpo_tax_article
     * entity and a fixed ID, then returns the URL unchanged.
     */
    private static String downControlByurls(String url, IFormView formView){
        String serviceAppId = formView.getFormShowParameter().getServiceAppId();
        String entityNum = "tpo_tax_article";
        String ID="4730fc9f000007ae";
        PermissionUtils.putTempFilePermissionCache(url, serviceAppId, entityNum, ID);
        return url;
    }
}
