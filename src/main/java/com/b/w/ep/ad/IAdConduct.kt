/*
 * Contract for ad reporting: two record calls keyed by ActionType, one keyed by a string type, and
 * one call that reports a value.
 */
package com.b.w.ep.ad

/** Ad reporting to the EP backend. */
interface IAdConduct {
    fun adActiveRecord(type: ActionType, id: String, gi: Int, tp: Int, ci: Int, bi: String, ri: Int, si: String, mi: Int, ri2: Int, ti: Long, zi: String)

    fun amRecord(type: String, si: Int, gi: Int, uid: Int, cg: String, ct: Int, ua: String, ua2: Int, ip: Int, ts: String)

    fun feedsAdActiveRecord(type: ActionType, id: String, fi: Int, ai: Int, ti: Int, gi: String, ci: Int, si: String, gi2: Int, ri: Int, ti2: Long, zi: String)

    fun keyAdValue(id: Int, type: Int, sub: String, sub1: Int)
}
