/*
 * Gson targets for the backend's collection responses. Each wrapper reads _embedded and takes the
 * list under one rel name.
 */
package br.com.h20.h20alerts.`object`

import com.google.gson.annotations.SerializedName

// The backend's collections come in HAL form: {"_embedded": {"<rel>": [...]}, "_links": {...}}.

data class AlertsEmbedded(@SerializedName("_embedded") val list: AlertList = AlertList()) {
    /**
     * Gson matches the alerts rel by this property's name, so renaming the property breaks
     * parsing.
     */
    data class AlertList(val alerts: List<Alert> = listOf())
}

data class AlertHistoryEmbedded(@SerializedName("_embedded") val data: AlertHistoryList = AlertHistoryList()) {
    /**
     * The rel is alertHistories, which differs from the property name, so SerializedName maps it.
     */
    data class AlertHistoryList(@SerializedName("alertHistories") val alertHistoryList: List<AlertHistory> = listOf())
}

data class ConditionEmbedded(@SerializedName("_embedded") val list: ConditionList = ConditionList())

/**
 * Unlike the other lists, this one is top-level rather than nested; it is filled from the
 * alertHistoryGroupConditions rel.
 */
data class ConditionList(@SerializedName("alertHistoryGroupConditions") val list: List<AlertHistoryGroupCondition> = listOf())

data class UserEmbedded(@SerializedName("_embedded") val data: UserList = UserList()) {
    data class UserList(val users: List<User> = listOf())
}
