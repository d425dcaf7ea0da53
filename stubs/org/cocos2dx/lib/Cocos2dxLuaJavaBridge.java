/*
 * Stand-in for the Cocos2d-x engine's Lua bridge: not the real engine; there is no Lua. Each call the
 * game would receive is recorded (name, value) in GameCallLog, in order.
 */
package org.cocos2dx.lib;

public class Cocos2dxLuaJavaBridge {

    public static int callLuaGlobalFunctionWithString(String luaFunctionName, String value) {
        GameCallLog.record(luaFunctionName, value);
        return 0;
    }

    public static int releaseLuaFunction(int luaFunctionId) {
        GameCallLog.record("releaseLuaFunction", String.valueOf(luaFunctionId));
        return 0;
    }
}
