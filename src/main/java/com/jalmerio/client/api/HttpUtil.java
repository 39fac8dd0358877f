/*
 * Wraps one shared Apache HttpClient for plain-HTTP GET and form POST calls and turns each
 * response into a String. getHttpClient builds the client lazily through makeClient, which reads
 * the static proxy and wifi flags only while building, so those flags must be set before the first
 * request or after closehttpclient has dropped the client. dohttpget and the doPost overloads add
 * browser-like headers, check Content-Encoding for gzip and decode the body, and doPost also
 * follows one 301 or 302 itself with a GET. Failures come back as status text, "doPostError" or an
 * exception message, not as thrown exceptions.
 */
package com.jalmerio.client.api;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * http请求辅助类
 */
public class HttpUtil {
    /**
     * When true, makeClient sets proxyHost:proxyPort as the default proxy for every request of the
     * client it builds.
     */
    public static boolean useProxy = false;
    public static String proxyHost = "10.0.0.172";

    public static int proxyPort = 80;

    /**
     * Picks the timeout set in makeClient: true gives a 1 s wait for a pooled connection and 20 s
     * connect and read timeouts, false gives a 20 s pool wait, a 20 s connect timeout and a 60 s
     * read timeout.
     */
    public static boolean usewifi = false;

    /**
     * Shared client handed out by getHttpClient; null before first use and again after
     * closehttpclient.
     */
    private static HttpClient custclient = null;

    /**
     * 关闭单例connectionManager
     */
    public static void closehttpclient() {
        // Shutting down the manager closes its pooled connections, and nulling the field makes the
        // next getHttpClient build a new client; any exception from shutdown is swallowed.
        try {
            if (custclient != null) {
                custclient.getConnectionManager().shutdown();
                custclient = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Synchronized so two threads calling it at once cannot each build and store their own client.
     */
    public static synchronized HttpClient getHttpClient() {
        if (null == custclient) {
            custclient = makeClient();
            return custclient;
        }
        return custclient;
    }

    /**
     * 重新创建一个httpclient对象
     */
    public static HttpClient makeClient() {
        HttpParams params = new BasicHttpParams();
        // Allows 200 pooled connections overall and 10 per host route, limits the thread-safe
        // manager below enforces while the one shared client serves several threads.
        ConnManagerParams.setMaxTotalConnections(params, 200);
        ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(10));

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // Only the http scheme on port 80 is registered, so this client has no scheme to route
        // https URLs through.
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        if (useProxy) {
            params.setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(proxyHost, proxyPort));
        }

        if (!usewifi) {
            // ConnManagerParams timeout bounds the wait for a free pooled connection, the
            // connection timeout bounds the TCP connect, and SoTimeout bounds each wait for data
            // while reading.
            ConnManagerParams.setTimeout(params, 20000L);

            HttpConnectionParams.setConnectionTimeout(params, 20000);
            HttpConnectionParams.setSoTimeout(params, 60000);

        } else {
            ConnManagerParams.setTimeout(params, 1 * 1000L);

            HttpConnectionParams.setConnectionTimeout(params, 20 * 1000);
            HttpConnectionParams.setSoTimeout(params, 20 * 1000);
        }
        // http协议属性
        HttpClientParams.setRedirecting(params, true);
        HttpProtocolParams.setUserAgent(params, "Mozilla/4.0 (compatible; MSIE 6.1; Windows XP)");
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        // "compatibility" is the lenient cookie policy, keeping cookies the server sets across
        // requests on the shared client.
        HttpClientParams.setCookiePolicy(params, "compatibility");
        HttpProtocolParams.setUseExpectContinue(params, false);

        // Redirects are followed automatically for GET; the library does not follow 301 or 302 for
        // POST, which is why doPost follows them by hand.
        params.setParameter(ClientPNames.HANDLE_REDIRECTS, true);
        params.setParameter("http.protocol.expect-continue", false);

        // The thread-safe manager pools connections so concurrent callers can share the client
        // returned here.
        ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
        return new DefaultHttpClient(cm, params);
    }

    /**
     * Returns the body on 200 and "" when a 200 response has no entity. For any other status it
     * returns the status code as text, and "0" if execute or reading the answer threw. A body of
     * "404" therefore looks the same as a 404 status.
     */
    public static String dohttpget(String url) {
        HttpGet request = new HttpGet(url);

        request.setHeader("Accept", " text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        request.setHeader("Content-Type", "text/html; charset=UTF-8");
        // Advertising gzip lets the server compress the body; the Content-Encoding check below
        // then decides whether to unzip.
        request.setHeader("Accept-Encoding", "gzip, deflate");
        request.setHeader("Accept-Language", "zh-cn,zh;q=0.5");
        request.setHeader("Accept-Charset", "gbk,utf-8,ISO-8859-1;q=0.7,*;q=0.7");

        StringBuffer sb = new StringBuffer();
        int rtnCode = 0;
        try {
            HttpResponse response = getHttpClient().execute(request);
            rtnCode = response.getStatusLine().getStatusCode();
            if (HttpStatus.SC_OK == rtnCode) {
                HttpEntity entity = response.getEntity();
                if (entity == null) {
                    return "";
                }
                Header contentEncodingHeader = entity.getContentEncoding();
                boolean isGzip = false;
                if (null != contentEncodingHeader) {
                    // Content-Encoding may list several codings; any element named gzip, matched
                    // case-insensitively, sets isGzip.
                    HeaderElement[] hes = contentEncodingHeader.getElements();
                    for (int i = 0; i < hes.length; i++) {
                        if (hes[i].getName().equalsIgnoreCase("gzip")) {
                            isGzip = true;
                        }
                    }
                }
                InputStream in;
                if (isGzip) {
                    in = new BufferedInputStream(new GZIPInputStream(entity.getContent()));
                } else {
                    in = new BufferedInputStream(entity.getContent());
                }
                // The body is always decoded as UTF-8 whatever charset the response declares, and
                // readLine drops line terminators, so "a\nb" comes back as "ab".
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                return sb.toString();
            } else if (response.getEntity() != null) {
                // Consuming the entity returns the connection to the pool.
                response.getEntity().consumeContent();
            }
        } catch (Exception e) {
            e.printStackTrace();
            rtnCode = 0;
        }
        return rtnCode + "";
    }

    /**
     * Uses UTF-8 as the request charset.
     */
    public static String doPost(String url, List<NameValuePair> params) {
        return doPost(url, params, "UTF-8");
    }

    public static String doPost(String url, List<NameValuePair> params, String reqChar) {
        // Sends through the shared client from getHttpClient.
        return doPost(url, params, reqChar, getHttpClient());
    }

    private static String doPost(String url, List<NameValuePair> params, String reqChar, HttpClient httpClient) {
        if (httpClient == null) {
            return "";
        }
        String resultBody = "";
        // A null charset falls back to UTF-8; reqChar is used both to encode the form and to
        // decode the response.
        if (reqChar == null) {
            reqChar = "UTF-8";
        }
        HttpPost httpPost = new HttpPost(url);
        HttpGet reqHttpGet = null;

        httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=" + reqChar);
        httpPost.setHeader("Accept", " text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        httpPost.setHeader("Accept-Encoding", "gzip, deflate");
        httpPost.setHeader("Accept-Language", "zh-cn,zh;q=0.5");
        httpPost.setHeader("Accept-Charset", "gbk,utf-8,ISO-8859-1;q=0.7,*;q=0.7");
        httpPost.addHeader("Pragma", "no-cache");
        httpPost.addHeader("Cache-Control", "no-cache");
        HttpEntity entity = null;
        HttpEntity redirectEntity = null;
        try {
            // Form pairs are URL-encoded, for example [("a","1"),("b","x y")] becomes a=1&b=x+y.
            httpPost.setEntity(new UrlEncodedFormEntity(params, reqChar));
            HttpResponse response = httpClient.execute(httpPost);
            if (null == response) {
                abort(null);
                abort(httpPost);
                return "";
            }
            entity = response.getEntity();
            int stateCode = response.getStatusLine().getStatusCode();
            System.out.println("executing request " + stateCode);
            // Only 301 and 302 take this branch; other 3xx codes fall to the else branch and
            // return "doPostError".
            if (stateCode == HttpStatus.SC_MOVED_TEMPORARILY || stateCode == HttpStatus.SC_MOVED_PERMANENTLY) {
                Header header = response.getFirstHeader("location");
                if (header != null) {
                    String newuri = header.getValue();
                    if (!newuri.startsWith("http")) {
                        newuri = httpPost.getURI().resolve(newuri).toString();
                    }
                    // The redirect target is fetched with GET and without the form body.
                    reqHttpGet = new HttpGet(newuri);
                    reqHttpGet.setHeader("Accept", " text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
                    reqHttpGet.setHeader("Accept-Encoding", "gzip, deflate");
                    reqHttpGet.setHeader("Accept-Language", "zh-cn,zh;q=0.5");
                    reqHttpGet.setHeader("Accept-Charset", "gbk,utf-8,ISO-8859-1;q=0.7,*;q=0.7");
                    reqHttpGet.addHeader("Pragma", "no-cache");
                    reqHttpGet.addHeader("Cache-Control", "no-cache");
                    HttpResponse redirectResponse = httpClient.execute(reqHttpGet);
                    if (null == redirectResponse) {
                        abort(reqHttpGet);
                        abort(httpPost);
                        return "";
                    }
                    redirectEntity = redirectResponse.getEntity();
                    if (redirectResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        Header contentEncodingHeader = redirectEntity.getContentEncoding();
                        boolean isGzip = false;
                        if (null != contentEncodingHeader) {
                            HeaderElement[] hes = contentEncodingHeader.getElements();
                            for (int i = 0; i < hes.length; i++) {
                                if (hes[i].getName().equalsIgnoreCase("gzip")) {
                                    isGzip = true;
                                }
                            }
                        }
                        // The redirected body is decoded with the request charset reqChar.
                        resultBody = getStreamAsString(redirectEntity.getContent(), reqChar, isGzip);
                        return resultBody;
                    }
                }
                abort(reqHttpGet);
                abort(httpPost);
                return "doPostError";
            } else {
                if (stateCode == HttpStatus.SC_OK) {
                    Header contentEncodingHeader = entity.getContentEncoding();
                    boolean isGzip = false;
                    if (null != contentEncodingHeader) {
                        HeaderElement[] hes = contentEncodingHeader.getElements();
                        for (int i = 0; i < hes.length; i++) {
                            if (hes[i].getName().equalsIgnoreCase("gzip")) {
                                isGzip = true;
                            }
                        }
                    }
                    resultBody = getStreamAsString(entity.getContent(), reqChar, isGzip);
                    return resultBody;
                } else {
                    abort(httpPost);
                    return "doPostError";
                }
            }
        } catch (Exception e) {
            resultBody = String.valueOf(e.getMessage());
            e.printStackTrace();
        } finally {
            // Consuming both entities releases their pooled connections; each cleanup step has its
            // own try so one failure does not skip the rest.
            try {
                if (entity != null)
                    entity.consumeContent();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (redirectEntity != null)
                    redirectEntity.consumeContent();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (null != reqHttpGet) {
                try {
                    abort(reqHttpGet);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                if (null != httpPost) {
                    abort(httpPost);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return resultBody;
    }

    /**
     * 获取返回流字符串，isGzip 为真时先按gzip解压。
     */
    private static String getStreamAsString(InputStream stream, String charset, boolean isGzip) throws IOException {
        // Reads with the given charset, unzipping first when isGzip is set.
        BufferedReader reader = null;
        if (isGzip) {
            reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(stream), charset));
        } else {
            reader = new BufferedReader(new InputStreamReader(stream, charset));
        }
        StringWriter writer = new StringWriter();

        char[] chars = new char[1024];
        int count = 0;
        // Copies 1024 chars at a time and keeps line breaks, unlike dohttpget; the loop ends when
        // read returns -1 at end of stream.
        while ((count = reader.read(chars)) > 0) {
            writer.write(chars, 0, count);
        }

        return writer.toString();
    }

    public static void abort(HttpRequestBase request) {
        // 不做任何处理
    }
}
