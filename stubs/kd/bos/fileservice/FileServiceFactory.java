// Stand-in for the host's FileServiceFactory: the file service of attachments (host.Attachments).
package kd.bos.fileservice;

import host.Attachments;

public class FileServiceFactory {
    private static final FileService ATTACHMENTS = Attachments::open;

    private FileServiceFactory() {
    }

    public static FileService getAttachmentFileService() {
        return ATTACHMENTS;
    }
}
