/*
 * One condition's outcome in a history group, with display helpers.
 */
package br.com.h20.h20alerts.`object`

import java.util.Locale

data class AlertHistoryGroupCondition(
    val conditionText: String = "",
    val executionValue: Double = 0.0,
    val fired: Boolean = false
) {
    val isFiredAsText: String
        get() = if (fired) "Sim" else "Não"

    /**
     * The value uses two decimals and a comma: 18.5 gives 18,50.
     */
    fun formattedExecutionValue(): String = String.format(Locale("pt", "BR"), "%.2f", executionValue)
}
