// Stand-in for the web resource cache library ren.yale.android.cachewebviewlib (CacheWebView): only the members this app calls.
package ren.yale.android.cachewebviewlib;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Keeps static web resources on disk: the first request for a static file (chosen by its
 * extension) downloads it into the cache folder, later requests are served from there. Other
 * requests, and any failure, give null so that the web view loads them itself.
 */
public class WebViewCacheInterceptorInst {

    private static WebViewCacheInterceptorInst instance = new WebViewCacheInterceptorInst();

    /** Static resource extensions and the mime types they are served with. */
    private static final Map<String, String> STATIC_TYPES = new HashMap<>();

    static {
        STATIC_TYPES.put("js", "application/javascript");
        STATIC_TYPES.put("css", "text/css");
        STATIC_TYPES.put("png", "image/png");
        STATIC_TYPES.put("jpg", "image/jpeg");
        STATIC_TYPES.put("jpeg", "image/jpeg");
        STATIC_TYPES.put("gif", "image/gif");
        STATIC_TYPES.put("webp", "image/webp");
        STATIC_TYPES.put("svg", "image/svg+xml");
        STATIC_TYPES.put("ico", "image/x-icon");
        STATIC_TYPES.put("woff", "font/woff");
        STATIC_TYPES.put("woff2", "font/woff2");
        STATIC_TYPES.put("ttf", "font/ttf");
        STATIC_TYPES.put("mp3", "audio/mpeg");
    }

    private File cacheDir;

    private WebViewCacheInterceptorInst() {}

    public static WebViewCacheInterceptorInst getInstance() {
        return instance;
    }

    /** Sets the folder the resources are kept in; nothing is cached until this is called. */
    public void init(File cacheDir) {
        cacheDir.mkdirs();
        this.cacheDir = cacheDir;
    }

    public WebResourceResponse interceptRequest(WebResourceRequest request) {
        if (!"GET".equalsIgnoreCase(request.getMethod())) {
            return null;
        }
        return interceptRequest(request.getUrl().toString());
    }

    public WebResourceResponse interceptRequest(String url) {
        String mimeType = getMimeType(url);
        if (cacheDir == null || mimeType == null) {
            return null;
        }
        File file = new File(cacheDir, md5(url));
        try {
            if (!file.exists()) {
                download(url, file);
            }
            Map<String, String> headers = new HashMap<>();
            // The origin's CORS headers are not kept, so the cached copy allows every origin
            // (game textures and fonts are often read across origins).
            headers.put("Access-Control-Allow-Origin", "*");
            return new WebResourceResponse(mimeType, "UTF-8", 200, "OK", headers,
                    new FileInputStream(file));
        } catch (IOException e) {
            return null;
        }
    }

    /** The mime type of an http(s) URL whose path ends in a static extension, else null. */
    private static String getMimeType(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String path = uri.getPath();
        if (path == null || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
            return null;
        }
        int dot = path.lastIndexOf('.');
        if (dot < 0 || dot < path.lastIndexOf('/')) {
            return null;
        }
        return STATIC_TYPES.get(path.substring(dot + 1).toLowerCase(Locale.ROOT));
    }

    /**
     * Fetches url into file. The body goes to a temporary file first and is renamed when complete,
     * so a failed or concurrent download never leaves a partial file under the final name.
     */
    private void download(String url, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        File tmp = null;
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            tmp = File.createTempFile(file.getName(), ".tmp", cacheDir);
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(tmp)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            if (!tmp.renameTo(file) && !file.exists()) {
                throw new IOException("cannot store " + file);
            }
        } finally {
            connection.disconnect();
            if (tmp != null) {
                tmp.delete();
            }
        }
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
