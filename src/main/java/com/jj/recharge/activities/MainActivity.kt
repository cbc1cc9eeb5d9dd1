/*
 * Shows the home screen as a list of labelled rows, each of which opens one screen. Labels and
 * target activities come from one ordered list of pairs. OptionAdapter shows the labels in that
 * order and tags each row with its position. The click handler uses that tag to look the activity
 * back up in the same list.
 */
package com.jj.recharge.activities

import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jj.recharge.adapters.OptionAdapter
import com.jj.recharge.utils.AppUtils
import com.recharge.jj.R

/** The home screen: one entry a screen. */
class MainActivity : BaseActivity() {
    /**
     * Order matters: a row's position indexes this list. Tapping the fourth row (tag 3) opens
     * RechargeHistoryActivity, so inserting a pair shifts every screen after it.
     */
    private val screens = listOf(
        R.string.prepaid_recharge to PrepaidActivity::class.java,
        R.string.postpaid_recharge to PostpaidActivity::class.java,
        R.string.dth_plans to DTHPlansActivity::class.java,
        R.string.recharge_history to RechargeHistoryActivity::class.java,
        R.string.b_b_p_s_report to BBPSReportActivity::class.java,
        R.string.ledger to LedgerActivity::class.java,
        R.string.commission_slab to CommissionActivity::class.java,
        R.string.request_fund to RequestFundActivity::class.java,
        R.string.fund_report to FundReportActivity::class.java,
        R.string.help to HelpActivity::class.java,
        R.string.domain to DomainActivity::class.java
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        title = getString(R.string.app_name)
        AppUtils.applyTheme(this)
        val rvList = findViewById<RecyclerView>(R.id.rvList)
        rvList.layoutManager = LinearLayoutManager(this)
        rvList.adapter = OptionAdapter(screens.map { getString(it.first) }) {
            // The tag is the Int position that RowAdapter.onBindViewHolder set on the tapped row.
            startActivity(Intent(this, screens[it.tag as Int].second))
        }
    }
}
