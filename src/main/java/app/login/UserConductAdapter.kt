/*
 * Adapts IUserConduct so that privacy consent is stored in FlagStore and then starts pre-login.
 */
package app.login

import app.device.identity.FlagStore
import com.b.w.ep.user.IUserConduct
import com.b.w.ep.user.LoginCallback

internal class UserConductAdapter : IUserConduct {

    override fun empowermentAuth(isEmpowerment: Boolean) {
        // no-op
    }

    override fun agreedPrivacyAgreement(callback: LoginCallback) {
        // Consent is recorded before pre-login begins.
        FlagStore.onPrivacyConsent()
        LoginManager.preLogin(callback, null)
    }
}
