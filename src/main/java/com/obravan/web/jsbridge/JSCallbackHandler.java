package com.obravan.web.jsbridge;

/**
 * Hands a bridge method's late answer back to the page that called it.
 */
public interface JSCallbackHandler {
    /**
     * A null value reaches the page as JS null. Each call sends a result under the same callback
     * id.
     */
    void complete(String value);
}
