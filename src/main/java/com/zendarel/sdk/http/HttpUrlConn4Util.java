/*
 * Sends HTTP GET and POST requests through HttpURLConnection and wraps the status code in an
 * HttpResp, adding the full body bytes for a 200 reply. GET appends the basic parameters to the
 * URL as an encoded query string. POST writes them as a form string, a JSON object or multipart
 * parts, depending on the Content-Type header and whether file parameters exist. Both methods set
 * the caller's headers before writing any body, read the response code last and disconnect in
 * finally. Exceptions inside the request block are printed rather than thrown, so callers must
 * check the returned result.
 */
package com.zendarel.sdk.http;

import com.zendarel.sdk.FileUtil;
import com.zendarel.sdk.GsonUtil;
import com.zendarel.sdk.MimeTypeUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

public class HttpUrlConn4Util {

    /**
     * Starts every boundary line; the closing boundary also ends with it, as in --id--.
     */
    public static final String PREFIX = "--";
  //换行符:转化为ASCII 10进制即为13和10 
    public static final String CRLF = "\r\n";
    
    /**
     * Timeouts are in milliseconds, as HttpURLConnection's setters expect: 10 s to connect and 30
     * s between reads.
     */
    public static final int CONNECT_TIME_OUT = 10*1000 ;
    public static final int READ_TIME_OUT = 30*1000 ;
    
    /**
     * http get 方式请求
     */
    public HttpResp doGet(String url) throws Exception,IOException {
        // With no parameters the URL is used as given, so the null encoding never reaches
        // URLEncoder.
        return doGet(url,null,null);
    }
    
    /**
     * http get 方式请求
     */
    public HttpResp doGet(String paramUrl,HttpParameter params,String encoding) throws IOException {
        
        StringBuilder urlBuilder = new StringBuilder(paramUrl);
        if(params != null && !params.isAllParameterEmpty() ){
            //没有参数的情况
            if(paramUrl.indexOf("?") == -1){
                urlBuilder.append("?");
            }
            //参数情况
            if(urlBuilder.charAt(urlBuilder.length()-1) != '?'){
                urlBuilder.append("&");
            }
            for(BasicParameter param : params.getBasicParameters()){
                urlBuilder.append(URLEncoder.encode(param.getName(), encoding));
                urlBuilder.append("=");
                urlBuilder.append(URLEncoder.encode(param.getValue(), encoding));
                urlBuilder.append("&");
            }
            // Drops the trailing & that the loop leaves after the last pair.
            if(urlBuilder.length() > 0){
                urlBuilder.deleteCharAt(urlBuilder.length()-1);
            }
        }
        // Created before the try so the caller gets an object even when the request fails; in that
        // case this method sets neither its status code nor its bytes.
        HttpResp result = new HttpResp();
        HttpURLConnection urlConn = null;
        try {
            URL url = new URL(urlBuilder.toString());
            urlConn = (HttpURLConnection) url.openConnection();
            //设置请求方法为GET
            urlConn.setRequestMethod("GET");
            urlConn.setReadTimeout(READ_TIME_OUT);
            urlConn.setConnectTimeout(CONNECT_TIME_OUT);
            //添加header
            if(params != null && !params.isEmptyHeader()){
                // Headers must be added before getResponseCode, which sends the request;
                // properties set after the connection is made are rejected.
                Iterator<Entry<String, String>> iterVal = params.getHeaderMap().entrySet().iterator();
                while (iterVal.hasNext()) {
                    Entry<String, String> entry = iterVal.next();
                    urlConn.addRequestProperty(entry.getKey(),entry.getValue()); 
                }
            }
            // 获取服务器端返回的响应码
            int resultCode = urlConn.getResponseCode();
            result.setStatusCode(resultCode);
            // Only a 200 reply has its body read; other codes leave the bytes unset, and the error
            // stream is not read.
            if (HttpURLConnection.HTTP_OK == resultCode) {
                InputStream _in = urlConn.getInputStream();
                result.setBytes(getBytesFromInputStream(_in));
            }
        }catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (urlConn != null) {
                urlConn.disconnect();
            }
        }
        return result;
    }
 

    /**
     * http post 请求
     */
    public HttpResp doPost(String paramUrl,HttpParameter params,String encoding) throws IOException,SocketTimeoutException {
        // Stays null unless the response code is reached, so any exception before that point makes
        // the method return null.
        HttpResp result = null ;
        HttpURLConnection urlConn = null ;
        try {
            URL url = new URL(paramUrl);
            urlConn = (HttpURLConnection) url.openConnection();
            urlConn.setRequestMethod("POST");
            urlConn.setRequestProperty("Connection", "Keep-Alive");// 维持长连接
            urlConn.setRequestProperty("Charset", encoding);
            urlConn.setReadTimeout(READ_TIME_OUT);
            urlConn.setConnectTimeout(CONNECT_TIME_OUT);
            // Needed to obtain an output stream and send a request body.
            urlConn.setDoOutput(true);
            
            //添加header
            if(params != null && !params.isEmptyHeader()){
                // Caller headers go in first because the branch below reads Content-Type back from
                // the connection to choose the body format.
                Iterator<Entry<String, String>> iterVal = params.getHeaderMap().entrySet().iterator();
                while (iterVal.hasNext()) {
                    Entry<String, String> entry = iterVal.next();
                    urlConn.addRequestProperty(entry.getKey(),entry.getValue()); 
                }
            }
            OutputStream out = null ;
            if (params == null)
                params = new HttpParameter();
            // Without files, the body format follows the caller's Content-Type. With no such
            // header it counts as multipart/form-data, but it is still written as a name=value&...
            // string rather than as multipart parts.
            if(params.isFileParameterEmpty()){
                out = urlConn.getOutputStream();
                String contentType = urlConn.getRequestProperty("Content-Type");
                if(contentType == null){
                    contentType = "multipart/form-data";
                }else{
                    contentType = contentType.toLowerCase();
                }
                if(contentType.startsWith("multipart/form-data")){
                    StringBuffer content = new StringBuffer();
                    
                    for(BasicParameter param : params.getBasicParameters()){
                        // Values are percent-encoded in the given encoding, but names are written
                        // as they are. getBytes below uses the platform default charset.
                        String value = URLEncoder.encode(param.getValue(), encoding);
                        content.append(param.getName()).append("=").append(value).append("&");
                    }
                    if (content.length() > 0)
                        content.deleteCharAt(content.length() - 1);
                
                    out.write(content.toString().getBytes());
                }else if(contentType.startsWith("application/json")){
                    // Builds a flat JSON object of strings; a repeated name keeps only its last
                    // value.
                    Map<String, String> map = new HashMap<String, String>();
                    for(BasicParameter param : params.getBasicParameters()){
                        map.put(param.getName(), param.getValue());
                    }
                    out.write(GsonUtil.toJson(map).getBytes("utf-8"));
                    out.flush();
                }else{
                    // Any other content type gets the same encoded name=value string as the form
                    // branch.
                    StringBuffer content = new StringBuffer();
                    
                    for(BasicParameter param : params.getBasicParameters()){
                        String value = URLEncoder.encode(param.getValue(), encoding);
                        content.append(param.getName()).append("=").append(value).append("&");
                    }
                    if (content.length() > 0)
                        content.deleteCharAt(content.length() - 1);
                
                    out.write(content.toString().getBytes());
                }
                out.flush();
            }else{
                // A new random boundary for each request. It replaces any Content-Type the caller
                // set, because the parts below are separated by this boundary.
                String BOUNDARY = UUID.randomUUID().toString();  //边界标识 随机生成
                final String CONTENT_TYPE= "multipart/form-data"; //内容类型
                //添加请求头  
                urlConn.setRequestProperty("Content-Type", CONTENT_TYPE + ";" + "boundary="
                        + BOUNDARY);
                urlConn.setRequestProperty("Cache-Control", "no-cache"); 
                // Chunked mode sends the body in 10240-byte chunks, so its total length need not
                // be known in advance; it must be set before getOutputStream.
                urlConn.setChunkedStreamingMode(10240);
                out = urlConn.getOutputStream();
                
                StringBuilder sb = new StringBuilder();
                //添加文本内容 
                for(BasicParameter param : params.getBasicParameters()){
                    // Each text field becomes one part: boundary line, Content-Disposition with
                    // the name, a text/plain header in the given charset, a blank line, then the
                    // raw value and CRLF.
                    sb.delete(0, sb.length());
                    URLEncoder.encode(param.getValue(), encoding);
                    sb.append(PREFIX)
                        .append(BOUNDARY)
                        .append(CRLF)
                        .append(
                                "Content-Disposition: form-data; name=\""
                                        + param.getName() + "\"")
                        .append(CRLF)
                        .append("Content-Type: text/plain; charset=" + encoding)
                        .append(CRLF)
                        .append(CRLF)
                        .append(param.getValue())
                        .append(CRLF);
                    out.write(sb.toString().getBytes(encoding));
                }
                // Wraps the same stream. DataOutputStream.writeBytes keeps only the low eight bits
                // of each char, so the file part headers are written one byte per char.
                DataOutputStream fout = new DataOutputStream(out);
                //添加文件内容
                //创建流数据缓冲区
                int bufferSize = 8192; 
                File fileUpload = null ;
                FileInputStream fin=null;
                byte[] buffer = new byte[bufferSize]; 
                String fileName = null ;
                // Each part's content comes from getFile() and its field name from getName(); the
                // filename attribute is the file's own name.
                for(FileParameter param : params.getFileParameters()){
                    //文件上传表单项     
                    fileName = param.getName();
                    fileUpload = param.getFile() ;
                    // Opened once per file and closed after its bytes are copied in 8192-byte
                    // reads.
                    fin = new FileInputStream(fileUpload); 
                    fout.writeBytes(PREFIX + BOUNDARY + CRLF);
                    fout.writeBytes("Content-Disposition: form-data; name=\"" + fileName + "\"; filename=\"" + fileUpload.getName() + "\"") ;
                    fout.writeBytes(CRLF);
                    String ext = FileUtil.getFileExtensionFromName(fileUpload.getName()) ;
                    String mimeType = MimeTypeUtil.getSingleton().getMimeTypeFromExtension(ext) ;
                    // The type known for the extension; else png, gif, otherwise image/jpg.
                    fout.writeBytes("Content-Type: "+(mimeType != null ? mimeType : getMIMEType(fileUpload))) ;
                    fout.writeBytes(CRLF);
                    fout.writeBytes(CRLF);
                    int bytes = 0 ;
                    //开始向网络传输文件流 
                    while((bytes = fin.read(buffer)) != -1) { 
                        fout.write(buffer, 0, bytes); 
                    }
                    fout.writeBytes(CRLF); // 换行 
                    fout.flush();      // 清空缓冲区     
                    fin.close();       // 关闭文件流     
                }
                // The closing boundary --id-- ends the multipart body. Closing fout also closes
                // the underlying connection stream.
                fout.writeBytes(PREFIX + BOUNDARY + PREFIX); 
                fout.writeBytes(CRLF);
                fout.flush();
                fout.close();
            }
            out.close() ; //关闭输出流

            // 获取服务器端返回的响应码 ， 如果请求OK，那么 result 就不是null
            int resultCode = urlConn.getResponseCode();
            // getResponseCode, just above, completes the request and waits for the reply headers;
            // the result object exists only from this point on.
            result = new HttpResp();
            result.setStatusCode(resultCode);
            if (HttpURLConnection.HTTP_OK == resultCode) {
                InputStream _in = urlConn.getInputStream();
                result.setBytes(getBytesFromInputStream(_in));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (urlConn != null) {
                // Disconnect releases the connection whether or not the request succeeded.
                urlConn.disconnect();
                urlConn = null;
            }
        }
        return result;
    }
    
    
    
    
    /**
     * Reads the stream to its end, decodes it with the platform default charset and closes it.
     */
    private static String getStringFromInputStream(InputStream is)
            throws IOException {  
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();  
        // 将网络流写入到buffer中  
        int len = -1;  
        byte[] buffer = new byte[1024];  
        while ((len = is.read(buffer)) != -1) {  
            outputStream.write(buffer, 0, len);  
        }  
        // 关闭网络流  
        is.close();  
        // 在网络流中现需要转化成字符流，因此会用到ByteArrayOutputStream()来转换  
        String result = outputStream.toString();  
        outputStream.close();  
        return result;  
    } 
    
    /**
     * Collects everything into one array in 1024-byte reads until read returns -1, then closes the
     * stream; this is how every 200 body is read.
     */
    private static byte[] getBytesFromInputStream(InputStream is)
            throws IOException {  
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();  
        // 将网络流写入到buffer中  
        int len = -1;  
        byte[] buffer = new byte[1024];  
        while ((len = is.read(buffer)) != -1) {  
            outputStream.write(buffer, 0, len);  
        }  
        // 关闭网络流  
        is.close();  
        byte[] result = outputStream.toByteArray();  
        outputStream.close();  
        return result;  
    } 
    
    /**
     * Takes the text after the last dot in lower case, or the whole name when there is no dot. For
     * example, photo.PNG gives png and image/png, while notes.txt gives image/jpg.
     */
    private static String getMIMEType(File f){
        String type = "";
        String fName = f.getName();
        String end = fName.substring(fName.lastIndexOf(".") + 1, fName.length())
                .toLowerCase();
        if (end.endsWith("png")) {
            type = "image/png";
        } else if (end.endsWith("gif")) {
            type = "image/gif";
        } else {
            type = "image/jpg";
        }
        return type;
    }


}
