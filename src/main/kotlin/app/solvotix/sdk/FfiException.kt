/*
 * Carries a numeric code: this SDK uses -1 for result failures and 1 for failed construction.
 */
package app.solvotix.sdk

class FfiException(val code: Int, message: String) : Exception(message)
