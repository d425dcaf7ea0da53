/*
 * Turns a JSON login reply into a LoginSnapshot. A top-level integer becomes the version, and five
 * nested objects supply the values wrapped into FeatureToggle, Level, IntHolder, Stamp and an
 * IntPairList, whose list is copied from a JSON array. Integer keys that are absent read as 0
 * through optInt.
 */
package app.login

import app.strings.decode
import org.json.JSONObject

internal fun parse(responseData: String): LoginSnapshot {
    val rootObject = JSONObject(responseData)

    // 각 필드를 하나씩 파싱
    val errorCode = rootObject.optInt(decode(byteArrayOf(), byteArrayOf()))

    // When this nested object is absent, this line or the next throws, so each of the five nested
    // objects is required.
    val codeObjStr = rootObject.optJSONObject(decode(byteArrayOf(), byteArrayOf())).toString()
    val codeValue = JSONObject(codeObjStr).optInt(decode(byteArrayOf(), byteArrayOf()))
    val code = FeatureToggle(codeValue)

    val levelObjStr = rootObject.optJSONObject(decode(byteArrayOf(), byteArrayOf())).toString()
    val levelValue = JSONObject(levelObjStr).optInt(decode(byteArrayOf(), byteArrayOf()))
    val level = Level(levelValue)

    val appObjStr = rootObject.optJSONObject(decode(byteArrayOf(), byteArrayOf())).toString()
    val appValue = JSONObject(appObjStr).optInt(decode(byteArrayOf(), byteArrayOf()))
    val app = IntHolder(appValue)

    val stamObjStr = rootObject.optJSONObject(decode(byteArrayOf(), byteArrayOf())).toString()
    val stamValue = JSONObject(stamObjStr).optInt(decode(byteArrayOf(), byteArrayOf()))
    val stam = Stamp(stamValue)

    val saInObjStr = rootObject.optJSONObject(decode(byteArrayOf(), byteArrayOf())).toString()
    val saInObj = JSONObject(saInObjStr)
    val firstInt = saInObj.optInt(decode(byteArrayOf(), byteArrayOf()))
    val secondInt = saInObj.optInt(decode(byteArrayOf(), byteArrayOf()))
    val listIntValues = saInObj.optJSONArray(decode(byteArrayOf(), byteArrayOf()))

    val arrayList = ArrayList<Int>()
    var idx = 0
    // A missing array makes length() fail, so the list key is required; each element is read with
    // optInt, so non-numeric entries become 0.
    val arrayListSize = listIntValues.length()
    while (idx < arrayListSize) {
        arrayList.add(listIntValues.optInt(idx))
        idx++
    }
    val saIn = IntPairList(firstInt, secondInt, arrayList)

    return LoginSnapshot(
        version = errorCode,
        code = code,
        level = level,
        window = app,
        stamp = stam,
        extra = saIn
    )
}
