/*
 * Lists alerts in a RecyclerView, with one card_alerts card for each Alert showing its title and
 * its type's title. The adapter inflates the cards, and each holder looks up its views once and
 * rebinds them per position. A click goes back to the screen through OnItemClickListener with the
 * row's position and the card's views.
 */
package br.com.h20.h20alerts.Adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.h20.h20alerts.R
import br.com.h20.h20alerts.`object`.Alert

class AlertAdapter(
    context: Context,
    private val list: List<Alert>
) : RecyclerView.Adapter<AlertAdapter.MyViewHolder>() {
    private var clickListener: OnItemClickListener? = null
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    interface OnItemClickListener {
        // Hands over the clicked card's own views along with its position. The icon view is passed
        // as it is, since setData never sets it.
        fun onItemClick(position: Int, img: ImageView, txtTitle: TextView, txtType: TextView)
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        clickListener = listener
    }

    /**
     * The listener is captured when the holder is created, so setOnItemClickListener must be
     * called before the list first lays out. Holders made earlier keep a null listener and ignore
     * clicks.
     */
    class MyViewHolder(itemView: View, clickListener: OnItemClickListener?) : RecyclerView.ViewHolder(itemView) {
        private val icAlert: ImageView = itemView.findViewById(R.id.icAlert)
        private val txtTitle: TextView = itemView.findViewById(R.id.txtTitle)
        private val txtType: TextView = itemView.findViewById(R.id.txtType)

        init {
            itemView.setOnClickListener {
                if (clickListener != null) {
                    val position = adapterPosition
                    // adapterPosition is NO_POSITION while the row is being removed or the data is
                    // changing, so such clicks are dropped.
                    if (position != RecyclerView.NO_POSITION) {
                        clickListener.onItemClick(position, icAlert, txtTitle, txtType)

                    }
                }
            }
        }

        fun setData(current: Alert) {
            txtTitle.text = current.title
            txtType.text = current.type.title
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * The second argument is really the view type, not a position. There is only one layout, so it
     * is ignored.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, position: Int): MyViewHolder {
        val view = inflater.inflate(R.layout.card_alerts, viewGroup, false)
        return MyViewHolder(view, clickListener)
    }

    override fun onBindViewHolder(myViewHolder: MyViewHolder, position: Int) {
        myViewHolder.setData(list[position])
    }

}
