/*
 * Carries a sign-in outcome: a nullable session plus a confirmation flag that defaults to false.
 */
package store.seo.nativeapp

data class SignInResult(
    val session: CustomerSession?,
    val confirmationRequired: Boolean = false
)
