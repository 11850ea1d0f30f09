/*
 * Holds the registration fields and validates nickname and email. Each check returns an error
 * message, or null when the value passes.
 */
package jp.co.syrodex.secondscreen.feature.event.tadaya

class TadayaData(var nickname: String? = null, var email: String? = null, var number: Long? = null) {

    fun validateNickname(nickname: String?): String? {
        if (nickname.isNullOrEmpty()) {
            return "ニックネームを入力してください"
        } else if (nickname.length > 20) {
            return "20字以内で入力してください"
        }
        return null
    }

    fun validateEmail(email: String?): String? {
        val errorMessage = "メールアドレスを入力してください"
        if (email.isNullOrEmpty()) {
            return errorMessage
        }

        if (email.length > 120) {
            return "半角120字以内のメールアドレスをご利用ください"
        }

        // One or more printable ASCII characters on each side of a single @. The ranges leave out
        // @ and space, so "a@b" passes and "a@@b" fails.
        val emailRegex = "^[!-?A-~]+@[!-?A-~]+$".toRegex()
        if (!emailRegex.containsMatchIn(email)) {
            return "@を含む半角英数字で入力してください"
        }

        return null
    }

}
