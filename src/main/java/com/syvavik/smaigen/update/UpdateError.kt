/*
 * Plain exception type that carries just a message string.
 */
package com.syvavik.smaigen.update

class UpdateError(msg: String) : Exception(msg)
