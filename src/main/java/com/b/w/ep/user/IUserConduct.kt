package com.b.w.ep.user

/** User-side actions of the EP SDK. */
interface IUserConduct {
    fun empowermentAuth(isEmpowerment: Boolean)

    /**
     * BWEP wraps this callback so that the config fetch and event flush follow a success.
     */
    fun agreedPrivacyAgreement(callback: LoginCallback)
}
