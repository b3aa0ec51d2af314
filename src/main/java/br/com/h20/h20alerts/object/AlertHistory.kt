/*
 * One past run of an alert; Gson fills id_ from the JSON field id.
 */
package br.com.h20.h20alerts.`object`

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class AlertHistory(
    @SerializedName("id") val id_: Long = 0,
    val date: String = "",
    val fired: Boolean = false
) : Serializable
