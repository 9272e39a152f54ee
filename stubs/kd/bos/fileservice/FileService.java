// Stand-in for the host's FileService: reads stored files by path (attachment files of
// host.Attachments).
package kd.bos.fileservice;

import java.io.InputStream;

public interface FileService {
    InputStream getInputStream(String path);
}
