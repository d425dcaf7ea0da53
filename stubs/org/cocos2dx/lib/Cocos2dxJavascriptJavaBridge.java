/*
 * Stand-in for the Cocos2d-x engine's JS bridge: not the real engine; there is no JS engine. A call
 * of the form obj.fn("url-encoded value") is recorded as (fn, decoded value) in GameCallLog; any other
 * code as ("evalString", code).
 */
package org.cocos2dx.lib;

import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Cocos2dxJavascriptJavaBridge {
    private static final Pattern CALL = Pattern.compile("^(?:[\\w$]+\\.)*([\\w$]+)\\(\"(.*)\"\\)$", Pattern.DOTALL);

    public static int evalString(String value) {
        Matcher m = value == null ? null : CALL.matcher(value);
        if (m != null && m.matches()) {
            try {
                GameCallLog.record(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
                return 1;
            } catch (Exception ignored) {
            }
        }
        GameCallLog.record("evalString", value);
        return 1;
    }
}
