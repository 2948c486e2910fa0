/*
 * Serializable shape of every server reply, holding status, message and result.
 */
package com.evdaria.altamac

import kotlinx.serialization.Serializable

@Serializable
data class JsonResult(val status: String,
                      val msg: String = "",
                      val result: String = "")
