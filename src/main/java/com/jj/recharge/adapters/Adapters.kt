/*
 * Turns each model list into rows of one shared layout with a title, an optional description and
 * an optional amount. RowAdapter does the inflating, binding and click wiring, while each subclass
 * only maps its item to the three texts. Screens tell which row was tapped by reading the clicked
 * view's tag, which holds the row's position.
 */
package com.jj.recharge.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jj.recharge.models.BBPSReport
import com.jj.recharge.models.Commission
import com.jj.recharge.models.FundReport
import com.jj.recharge.models.Ledger
import com.jj.recharge.models.Operator
import com.jj.recharge.models.Plan
import com.jj.recharge.models.RechargeHistory
import com.jj.recharge.models.Roles
import com.recharge.jj.R

/** A list of rows (title, description, amount); a tapped row hands its view, tagged with its position, to the listener. */
abstract class RowAdapter<T>(private val items: List<T>, private val listener: View.OnClickListener) :
    RecyclerView.Adapter<RowAdapter.Row>() {

    /**
     * Looks up the three text views once per holder, so binding a recycled row does not search the
     * layout again.
     */
    class Row(view: View) : RecyclerView.ViewHolder(view) {
        val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        val tvDesc: TextView = view.findViewById(R.id.tvDesc)
        val tvAmount: TextView = view.findViewById(R.id.tvAmount)
    }

    /** title, description (may be empty), amount (may be empty) */
    abstract fun texts(item: T): Triple<String, String, String>

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Row(LayoutInflater.from(parent.context).inflate(R.layout.item_list, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Row, position: Int) {
        val (title, desc, amount) = texts(items[position])
        holder.tvTitle.text = title
        holder.tvDesc.text = desc
        // An empty text hides its view without leaving space. Setting VISIBLE in the other case
        // matters because a recycled row may have been hidden for an earlier item.
        holder.tvDesc.visibility = if (desc.isEmpty()) View.GONE else View.VISIBLE
        holder.tvAmount.text = amount
        holder.tvAmount.visibility = if (amount.isEmpty()) View.GONE else View.VISIBLE
        // Reset on every bind, since a recycled view would otherwise carry the position of the
        // item it showed before.
        holder.itemView.tag = position
        holder.itemView.setOnClickListener(listener)
    }
}

/**
 * Two decimals after a rupee sign: 1250.5 becomes "₹ 1250.50".
 */
private fun money(amount: Double) = String.format("₹ %.2f", amount)

class OptionAdapter(items: List<String>, listener: View.OnClickListener) : RowAdapter<String>(items, listener) {
    override fun texts(item: String) = Triple(item, "", "")
}

class RoleAdapter(items: List<Roles>, listener: View.OnClickListener) : RowAdapter<Roles>(items, listener) {
    override fun texts(item: Roles) = Triple(item.name, "", "")
}

class OperatorAdapter(items: List<Operator>, listener: View.OnClickListener) : RowAdapter<Operator>(items, listener) {
    override fun texts(item: Operator) = Triple(item.operatorName, "", "")
}

class PlanAdapter(items: List<Plan>, listener: View.OnClickListener) : RowAdapter<Plan>(items, listener) {
    /**
     * The amount is a String and is shown unformatted, with the validity in the amount slot.
     */
    override fun texts(item: Plan) = Triple("₹ " + item.amount, item.description, item.validity)
}

class HistoryAdapter(items: List<RechargeHistory>, listener: View.OnClickListener) : RowAdapter<RechargeHistory>(items, listener) {
    override fun texts(item: RechargeHistory) = Triple(item.mobileNo + " · " + item.provider, item.date + " · " + item.status, money(item.amount))
}

class ReportAdapter(items: List<BBPSReport>, listener: View.OnClickListener) : RowAdapter<BBPSReport>(items, listener) {
    override fun texts(item: BBPSReport) = Triple(item.consumerNumber + " · " + item.operatorName, item.date + " · " + item.status, money(item.billAmount))
}

class FundReportAdapter(items: List<FundReport>, listener: View.OnClickListener) : RowAdapter<FundReport>(items, listener) {
    override fun texts(item: FundReport) = Triple(item.payer + " · " + item.depositType, item.requestDate + " · " + item.status, money(item.amount))
}

class LedgerAdapter(items: List<Ledger>, listener: View.OnClickListener) : RowAdapter<Ledger>(items, listener) {
    /**
     * A debit above zero wins: debit 200 shows "- ₹ 200.00". Otherwise the credit is shown with a
     * plus, so a row with both at zero reads "+ ₹ 0.00".
     */
    override fun texts(item: Ledger) = Triple(item.particulars, item.date + " · Balance " + money(item.balance),
        if (item.debit > 0) "- " + money(item.debit) else "+ " + money(item.credit))
}

class ItemAdapter(items: List<Commission>, listener: View.OnClickListener) : RowAdapter<Commission>(items, listener) {
    /**
     * The commission is a String from the server and is shown exactly as received.
     */
    override fun texts(item: Commission) = Triple(item.operatorName, "", item.commission)
}
