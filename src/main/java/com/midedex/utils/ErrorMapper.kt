/*
 * Turns a throwable whose message contains a known phrase into a new Throwable that carries only
 * that phrase's short code.
 */
package com.midedex.utils

class ErrorMapper {
    companion object {
        private val errorMessages = hashMapOf(
            "01" to "No address associated with hostname",
            "02" to "failed to connect to"
        )

        fun getErrorMessages(): HashMap<String, String> {
            return errorMessages
        }

        fun mapError(t: Throwable): Throwable {

            // HashMap order is unspecified, so if both phrases match, either code may come back.
            getErrorMessages().forEach { error ->
                if (t.message?.contains(error.value) == true) {
                    return Throwable("Code: "+error.key)
                }
            }

            return t
        }
    }
}
