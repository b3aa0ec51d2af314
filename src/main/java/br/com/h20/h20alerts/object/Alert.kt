package br.com.h20.h20alerts.`object`

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * An alert as the backend sends it; Serializable so it can travel in an Intent extra.
 */
data class Alert(
    @SerializedName("id") val id_: Long = 0,
    val title: String = "",
    val type: AlertType = AlertType(),
    val message: String = "",
    var histories: List<AlertHistory> = listOf()
) : Serializable

data class AlertType(val title: String = "") : Serializable
