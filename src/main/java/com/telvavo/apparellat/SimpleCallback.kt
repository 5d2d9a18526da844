/*
 * Callback with a single untyped completion argument.
 */
package com.telvavo.apparellat

interface SimpleCallback{
    fun onFinish(arg: Any?)
}
