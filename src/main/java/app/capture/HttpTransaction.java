package app.capture;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Contains request/response data of an HTTP transaction.
 * 包含 HTTP 事务的请求/响应数据。
 */
public interface HttpTransaction {

    /**
     * @return The URL.
     * @return 网址。
     */
    URL getUrl();

    /**
     * @return Start time of the request transaction in milliseconds since epoch.
     * @return 请求交易起始时间（以毫秒为单位）（以时间戳的形式）。
     */
    long getRequestStartTime();

    /**
     * @return The stream capturing the request body if it is available. null otherwise.
     * @return 捕获请求正文的流（如果有）。 否则为空。
     */
    CapturingOutputStream getRequestBody();

    /**
     * @return Request content length.
     * @return 请求内容长度
     */
    long getRequestContentLength();

    /**
     * @return The request method.
     * @return 请求方法。
     */
    String getRequestMethod();

    /**
     * @return The response code.
     * @return 响应代码。
     */
    int fetchResponseCode() throws IOException;

    /**
     * @return Response content length.
     * @return 响应内容长度。
     */
    long getResponseContentLength();

    /**
     * @return Map of request headers.
     * @return 请求标头的映射。
     */
    Map<String, List<String>> getRequestHeaders();

    /**
     * @return Map of response headers.
     * @return 响应标头的映射。
     */
    Map<String, List<String>> getResponseHeaders();

    /**
     * @return Timestamp at which the response was recorded, in milliseconds since epoch.
     *             记录响应的时间戳（以毫秒为单位）
     */
    long getResponseTime();
}
