package com.telvavo.apparellat

/**
 * data is untyped and may be null; caller and implementer must agree on what it holds.
 */
interface Callback {

    /**
     * This is used to report a successful operation
     */
    fun onSuccess(data: Any?)

    /**
     * This is used to report an unsuccessful operation
     */
    fun onFailure(data: Any?)
}
