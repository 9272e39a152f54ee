// Stand-in for the host's UrlService: the base URL of the host's web context. It is the system
// property host.url, "http://localhost" when not set (this host serves nothing; the URLs
// only name stored files, see host.TempFiles and host.Attachments).
package kd.bos.url;

public class UrlService {
    private UrlService() {
    }

    public static String getDomainContextUrl() {
        String url = System.getProperty("host.url", "http://localhost").trim();
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
