/*
 * Lists Cognito user groups, with one client_card for each GroupType showing its description in
 * textUserName. Clicks report only the row's position, so the caller maps it back into the same
 * list it passed in.
 */
package br.com.h20.h20alerts.Adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.h20.h20alerts.R

import com.amazonaws.services.cognitoidentityprovider.model.GroupType

class UserAdapter(
    context: Context,
    private val list: List<GroupType>
) : RecyclerView.Adapter<UserAdapter.MyViewHolder>() {
    private var clickListener: OnItemClickListener? = null
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        clickListener = listener
    }

    /**
     * The listener is read when the holder is created, so set it before the list lays out. Holders
     * created earlier keep null and ignore clicks.
     */
    class MyViewHolder(itemView: View, clickListener: OnItemClickListener?) : RecyclerView.ViewHolder(itemView) {
        private val textUserName: TextView = itemView.findViewById(R.id.textUserName)
        init {
            itemView.setOnClickListener {
                if (clickListener != null) {
                    val position = adapterPosition
                    // Clicks on a row that is being removed or rebound have no position and are
                    // dropped.
                    if (position != RecyclerView.NO_POSITION) {
                        clickListener.onItemClick(position)
                    }
                }
            }
        }

        /**
         * Requires a non-null string, and onBindViewHolder passes the group's description as it
         * is.
         */
        fun setData(current: String) {
            textUserName.text = current
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, position: Int): MyViewHolder {
        val view = inflater.inflate(R.layout.client_card, viewGroup, false)
        return MyViewHolder(view, clickListener)
    }

    override fun onBindViewHolder(myViewHolder: MyViewHolder, position: Int) {
        // The row shows the group's description, not its name.
        val group = list[position]
        val description = group.description
        myViewHolder.setData(description)
    }
}
