/*
 * Shows one conditions_card for each condition of a history entry, filling in the condition text,
 * the formatted execution value and the fired text from each AlertHistoryGroupCondition. The items
 * live in the list property of the ConditionList passed in, which both the count and binding read.
 * AlertHistoryAdapter builds a new one of these for a history row whenever that row's conditions
 * arrive.
 */
package br.com.h20.h20alerts.Adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.h20.h20alerts.R
import br.com.h20.h20alerts.`object`.AlertHistoryGroupCondition
import br.com.h20.h20alerts.`object`.ConditionList

class AlertHistoryConditionsAdapter(context: Context,
                                    private val list: ConditionList) : RecyclerView.Adapter<AlertHistoryConditionsAdapter.MyViewHolder>() {

    private var clickListener: OnItemClickListener? = null
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        clickListener = listener
    }

    /**
     * The click listener is captured at creation, so it must be set before holders are made.
     * AlertHistoryAdapter never sets one, so clicks on those rows are ignored.
     */
    class MyViewHolder(itemView: View, clickListener: OnItemClickListener?) : RecyclerView.ViewHolder(itemView){
        private val conditionTxt : TextView = itemView.findViewById(R.id.conditionTxt)
        private val executionValue : TextView = itemView.findViewById(R.id.executionValue)
        private val txtFired : TextView = itemView.findViewById(R.id.txtFired)

        init {
            itemView.setOnClickListener {
                if (clickListener != null){
                    val position = adapterPosition
                    // Clicks that arrive while the row has no adapter position are dropped.
                    if(position != RecyclerView.NO_POSITION){
                        clickListener.onItemClick(position)
                    }
                }
            }
        }

        fun setData(current: AlertHistoryGroupCondition){
            executionValue.text = current.formattedExecutionValue()
            conditionTxt.text = current.conditionText
            txtFired.text = current.isFiredAsText
        }
    }

    override fun getItemCount(): Int {
        return list.list.size
    }

    /**
     * The second argument is the view type, not a position. There is only one layout, so it is
     * ignored.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, position: Int): MyViewHolder {
        val view = inflater.inflate(R.layout.conditions_card, viewGroup, false)
        return MyViewHolder(view, clickListener)
    }

    override fun onBindViewHolder(myViewHolder: MyViewHolder, position: Int) {
        myViewHolder.setData(list.list[position])
    }
}
