/*
 * Wraps Apache HttpClient for form, JSON and GET requests and turns each response into a Message.
 * The public post, get and postJson overloads only build the request and its body, then hand it to
 * request. That method opens a fresh default client for each call, executes the request and closes
 * the client. sendPostWithCert works apart from the others: it builds a client that presents a
 * PKCS12 client certificate and returns the raw body string instead of a Message.
 */
package com.elsazo.framework.common.tools;

import com.elsazo.framework.common.message.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Http 工具类
 *
 */
public class HttpTools {

    private static Logger log = LoggerFactory.getLogger(HttpTools.class);

    private HttpTools() {
    }

    public static <T> Message<T> post(String url, String params, Class<T> resultType) {

        HttpPost post = new HttpPost(url);
        // The string is sent as is with the form content type, so the caller must already have
        // URL-encoded it.
        post.setEntity(new StringEntity(params, ContentType.APPLICATION_FORM_URLENCODED));
        return request(post, resultType);
    }

    public static Message<String> post(String url, String params) {
        return post(url, params, String.class);
    }

    public static <T> Message<T> post(String url, Map<String, String> params, Class<T> resultType) {
        HttpPost post = new HttpPost(url);

        // With null params the POST goes out with no body at all; otherwise the values are
        // form-encoded as UTF-8.
        if (params != null) {
            List<NameValuePair> pairs = new ArrayList<>();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }
            post.setEntity(new UrlEncodedFormEntity(pairs, StringTools.UTF8));
        }
        return request(post, resultType);
    }


    public static Message<String> post(String url, Map<String, String> params) {
        return post(url, params, String.class);
    }

    public static <T> Message<T> get(String url, Class<T> resultType) {

        HttpGet get = new HttpGet(url);
        return request(get, resultType);
    }

    public static Message<String> get(String url) {
        return get(url, String.class);
    }

    public static <T> Message<T> request(HttpRequestBase request, Class<T> resultType) {

        log.debug("[request] " + "\n\tURI:" + request + "\n\t" + request.getMethod() + "\n"
                + "\tHeaders:" + JsonTools.beanToJson(request.getAllHeaders()));
        String responseContent = "";
        // Stays 500 if execute throws before a status line is read, so that is the code the
        // failure Message reports.
        int statusCode = HttpStatus.SC_INTERNAL_SERVER_ERROR;
        final Message success = Message.success();

        CloseableHttpClient client = HttpClients.createDefault();
        try {
            CloseableHttpResponse response = client.execute(request);
            statusCode = response.getStatusLine().getStatusCode();
            // Only a 200 fills data. Any other status still returns the Message from
            // Message.success(), with no data and the real status code, so callers must check the
            // code.
            if (statusCode == HttpStatus.SC_OK) {
                HttpEntity entity = response.getEntity();
                responseContent = EntityUtils.toString(entity, StringTools.UTF8.name());

                // A null or String resultType keeps the raw body; any other type is parsed from
                // JSON through JsonTools.
                if (resultType != null && resultType != String.class) {
                    success.setData(JsonTools.jsonToBean(responseContent, resultType));
                }else{
                    success.setData(responseContent);
                }
            }
            success.setCode(response.getStatusLine().getStatusCode());
            log.debug("[response] " + responseContent);
            return success;
        } catch (IOException e) {
            log.error("[request error] code:[" + statusCode + "], " +
                    "response:[" + responseContent + "], error:[" + e.getMessage() + "]", e);
            // Network and read errors become a fail Message that carries the status known so far
            // and the exception text.
            return Message.fail(statusCode, e.getMessage());
        } finally {
            try {
                // The client is closed on every path, so no connections are pooled between calls.
                client.close();
            } catch (IOException e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    /**
     * json 提交
     *
     * @param url
     * @param json
     * @param resultType
     * @return
     */
    public static <T> Message<T> postJson(String url, String json, Class<T> resultType) {

        return postJson(url, json, null, resultType);
    }

    /**
     * json 提交
     *
     * @param url
     * @param json
     * @param headers
     * @param resultType
     * @return
     */
    public static <T> Message<T> postJson(String url, String json, Map<String, String> headers, Class<T> resultType) {

        HttpPost post = new HttpPost(url);

        post.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
        // setHeaders replaces the request's header list, while the content type still comes from
        // the entity.
        if (ObjectTools.isNotBlank(headers)) {
            List<Header> list = new ArrayList<>();
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                list.add(new BasicHeader(entry.getKey(), entry.getValue()));
            }
            post.setHeaders(list.toArray(new Header[]{}));
        }
        return request(post, resultType);
    }

    /**
     * json 提交
     *
     * @param url
     * @param json
     * @return
     */
    public static Message<String> postJson(String url, String json) {
        return postJson(url, json, String.class);
    }

    //post请求，带证书
    public static String sendPostWithCert(String url, String data, String certPath, String certPwd) throws Exception {

        // The SSL factory is built before the try, so a bad path or password throws before any
        // request is made and nothing needs closing.
        CloseableHttpClient client = HttpClients.custom().setSSLSocketFactory(getSslConnectionSocketFactory(certPath, certPwd)).build();

        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(data, ContentType.APPLICATION_JSON));

        String responseContent = null;
        CloseableHttpResponse response = null;
        try {
            response = client.execute(post);
            // A non-200 response yields null. Exceptions from execute reach the caller after the
            // finally block closes the response and the client.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                HttpEntity entity = response.getEntity();
                responseContent = EntityUtils.toString(entity, StringTools.UTF8.name());
            }
        } finally {
            // The nested finally closes the client even when closing the response throws.
            try {
                if (response != null) {
                    response.close();
                }
            } catch (IOException e) {
                log.error(e.getMessage(), e);
            } finally {
                try {
                    if (client != null) {
                        client.close();
                    }
                } catch (IOException e) {
                    log.error(e.getMessage(), e);
                }
            }
        }
        return responseContent;
    }

    private static SSLConnectionSocketFactory getSslConnectionSocketFactory(String filePath, String password) throws Exception {

        final SSLContext sslcontext;

        // The same password unlocks both the PKCS12 store and the private key inside it.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        FileInputStream instream = new FileInputStream(new File(filePath));
        keyStore.load(instream, password.toCharArray());
        instream.close();
        // Only key material is loaded, so the server certificate is checked against the default
        // trust store.
        sslcontext = SSLContexts.custom()
                .loadKeyMaterial(keyStore, password.toCharArray()).build();
        return new SSLConnectionSocketFactory(sslcontext);
    }

}
