/*
 * Outcome of checking a pass: Valid and Expired carry the pass, Invalid carries none.
 */
package com.lorroto.core

sealed interface ProPassCheck {
    data class Valid(val pass: ProPass) : ProPassCheck
    data class Expired(val pass: ProPass) : ProPassCheck
    data object Invalid : ProPassCheck
}
