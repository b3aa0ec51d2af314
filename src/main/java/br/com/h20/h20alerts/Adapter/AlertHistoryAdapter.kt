/*
 * Each card shows its entry's date and whether it fired, and each bind starts an IO-thread request
 * whose answer replaces the card's nested adapter on the main thread. childDataLoadingCount is
 * shared by every holder: each bind raises it, and each finished or dropped request lowers it. The
 * adapter's list and alert.histories are read at the same position, so they must have the same
 * length and order.
 */
package br.com.h20.h20alerts.Adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.h20.h20alerts.R
import br.com.h20.h20alerts.`object`.Alert
import br.com.h20.h20alerts.`object`.AlertHistory
import br.com.h20.h20alerts.rest.H20ApiClient

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Shows an alert's history entries and, for each row, fetches that entry's conditions into a
 * nested list; hierarchyDataLoading is told once every bound row has loaded.
 */
class AlertHistoryAdapter(private val context: Context, internal val list: List<AlertHistory>,
                          private val alert: Alert,
                          var hierarchyDataLoading: HierarchyDataLoading) : RecyclerView.Adapter<AlertHistoryAdapter.MyViewHolder>() {

    // Number of bound rows whose conditions are still loading
    var childDataLoadingCount: Int = 0

    private var clickListener: OnItemClickListener? = null
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    interface HierarchyDataLoading {
        fun finishedLoadingAllData()
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int, view: View)
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        clickListener = listener
    }

    /**
     * Declared inner so holders can reach the adapter's counter and hierarchyDataLoading. The
     * click listener is taken at creation, so it must be set before holders are made.
     */
    inner class MyViewHolder(itemView: View, clickListener: OnItemClickListener?) : RecyclerView.ViewHolder(itemView){
        private val dateTxtView : TextView = itemView.findViewById(R.id.dataValue)
        private val imgFired : ImageView = itemView.findViewById(R.id.imgFired)
        private val txtFired : TextView = itemView.findViewById(R.id.txtFired)
        private val constraint : ConstraintLayout = itemView.findViewById(R.id.conditionsConstraint)
        internal val recyclerViewConditions : RecyclerView = itemView.findViewById(R.id.recyclerViewConditions)
        private var conditionsRequest: Disposable? = null

        init {
            itemView.setOnClickListener {
                if (clickListener != null){
                    val position = adapterPosition
                    if(position != RecyclerView.NO_POSITION){
                        clickListener.onItemClick(position, itemView)
                    }
                }
            }
        }

        /**
         * position indexes alert.histories for the date and the request id, while current gives
         * the fired flag. A position past the end of alert.histories throws.
         */
        fun setData(current: AlertHistory, alert: Alert,position: Int, context: Context){
            dateTxtView.text = dataConfig(alert.histories[position].date)

            if(current.fired){
                txtFired.text = "Sim"
                imgFired.visibility = View.VISIBLE
            }else{
                txtFired.text = "Não"
                // INVISIBLE rather than GONE keeps the icon's space, so both states lay out alike.
                imgFired.visibility = View.INVISIBLE
            }

            // A new client is built on every bind. lazy delays nothing here, since the client is
            // read right below.
            val client  by lazy { H20ApiClient.create(context) }

            // A recycled holder drops the request of the row it showed before, so that answer
            // can't fill this row.
            conditionsRequest?.let { it.dispose(); childDataLoadingCount-- }
            // dispose does not run doOnTerminate, so the let above lowers the count by hand. For
            // example, with three rows loading the count is 3; rebinding one drops it to 2, and
            // this line raises it back to 3.
            childDataLoadingCount++

            conditionsRequest = client.getConditionAlertHistoryGroupById(alert.histories[position].id_)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnTerminate {
                    // finishedLoadingAllData fires whenever no bound row is loading any more; rows
                    // bound later, when the list scrolls, fill in once shown. A failed request
                    // counts as done too, so the list still shows.
                    conditionsRequest = null
                    // For example, binding rows 0, 1 and 2 gives a count of 3. As their answers
                    // arrive it goes to 2, then 1, then 0, and only the last one calls
                    // finishedLoadingAllData.
                    childDataLoadingCount--
                    if (childDataLoadingCount == 0) {
                        hierarchyDataLoading.finishedLoadingAllData()
                    }
                }
                .subscribe(
                    {
                        // Each success replaces both the nested adapter and its layout manager, so
                        // a rebound row shows only its newest conditions.
                        recyclerViewConditions.adapter = AlertHistoryConditionsAdapter(context, it.list)
                        recyclerViewConditions.layoutManager = LinearLayoutManager(context)
                    },
                    { error ->
                        print(error)
                    }
                )
        }

        // Converts "yyyy-MM-ddT..." into "dd/MM/yyyy"
        fun dataConfig(date: String) : String{
            // The text before the first T is split on dashes and the parts are reversed, so
            // "a-b-cTx" becomes "c/b/a". A string without a T is used whole, and one with fewer
            // than two dashes throws.
            val datePart = date.split("T")[0]
            return datePart.split("-")[2] + "/" + datePart.split("-")[1] + "/" + datePart.split("-")[0]
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, position: Int): MyViewHolder {
        val view = inflater.inflate(R.layout.alert_history_card, viewGroup, false)
        return MyViewHolder(view, clickListener)
    }

    override fun onBindViewHolder(myViewHolder: MyViewHolder, position: Int) {
        myViewHolder.setData(list[position], this.alert, position, this.context)
    }
}
