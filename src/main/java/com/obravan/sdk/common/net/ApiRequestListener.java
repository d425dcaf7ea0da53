package com.obravan.sdk.common.net;

import java.util.Map;

/**
 * Callback for an API request; the boolean returned by each method reports whether the result was
 * handled.
 */
public interface ApiRequestListener {

    /**
     * 请求完成
     * @param apiType 请求类型 (Api.ACTION_*)
     * @param dataMap 网络请求数据
     * @return 是否已处理
     */
    boolean onSuccess(int apiType, Map<String, Object> dataMap);

    /**
     * 请求返回错误
     * @param apiType 请求类型 (Api.ACTION_*)
     * @param errorCode 错误码
     * @return 是否已处理
     */
    boolean onError(int apiType, int errorCode);

}
