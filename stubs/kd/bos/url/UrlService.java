// Stand-in for the host's UrlService: the base URL of the host's web context. It is the system
// property host.url, "http://localhost/ierp" when not set (this host serves nothing; the URLs
// only name stored files, see host.TempFiles and host.Files).
package kd.bos.url;

public class UrlService {
    private UrlService() {
    }

    public static String getDomainContextUrl() {
        String url = System.getProperty("host.url", "http://localhost/ierp").trim();
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
