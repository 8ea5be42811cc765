/*
 * Shows the signed-in user's profile summary and sends taps on its entries to other screens. Each
 * onResume asks MineViewModel for the profile. The observer stores the result in mineData, and
 * setData fills the nickname, unread badge and avatar, then copies mobile and openid into the
 * stored user info. initUI makes this fragment the one click listener for every entry, and onClick
 * picks a screen from the tapped view's id. Only the authentication entry reads mineData, so that
 * entry does nothing until a profile has arrived.
 */
package com.raltazo.jewelry.ui.mine

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.raltazo.common.base.ViewModelFragment
import com.raltazo.common.extension.loadCircleImage
import com.raltazo.common.extension.userInfo
import com.raltazo.jewelry.R
import com.raltazo.jewelry.entity.mine.MineData
import com.raltazo.jewelry.ui.mine.address.AddressActivity
import com.raltazo.jewelry.ui.mine.agent.AddProxyActivity
import com.raltazo.jewelry.ui.mine.agent.AgentCenterActivity
import com.raltazo.jewelry.ui.mine.auth.AuthActivity
import com.raltazo.jewelry.ui.mine.auth.AuthDoneActivity
import com.raltazo.jewelry.ui.mine.auth.AuthSecondActivity
import com.raltazo.jewelry.ui.order.MineBillActivity
import com.raltazo.jewelry.ui.order.OrderListActivity
import com.raltazo.jewelry.viewmodel.MineViewModel

class MineFragment : ViewModelFragment<MineViewModel>(R.layout.fragment_mine),
    View.OnClickListener {

    /**
     * Latest profile delivered by myInfoData; it is null until the first delivery and is replaced
     * whole on each later one.
     */
    private var mineData: MineData? = null


    /**
     * Fragment-scoped view model, so it is a different instance from the one NewsActivity creates.
     */
    override val viewModel: Lazy<MineViewModel> = viewModels()

    override fun initViewModel() {
        // Each emission overwrites mineData before setData reads it, so the views always show the
        // newest profile.
        viewModel.value.myInfoData.observe(
            this,
            Observer {
                mineData = it
                setData()
            }
        )
    }


    override fun initUI() {
        // Every id registered here needs a matching branch in onClick or taps on it do nothing;
        // all of these views share this fragment as their listener.
        requireView().findViewById<ImageView>(R.id.img_mine_message).setOnClickListener(this)

        requireView().findViewById<ImageView>(R.id.img_mine_more).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_mine_order).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_mine_examine).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_mine_delivery).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_mine_received).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_mine_bill).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_mine_auth).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_mine_credit).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_mine_address).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_mine_collection).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_mine_call).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_mine_set).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_mine_superior).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_mine_agent).setOnClickListener(this)


    }

    /**
     * Left empty because the profile is loaded in onResume, not once at setup.
     */
    override fun initData() {

    }

    override fun onResume() {
        super.onResume()
        // Refetching on every resume means that returning from a launched screen, such as the
        // authentication flow, shows any updated nickname, badge or status.
        viewModel.value.getMyInfo()
    }

    private fun setData() {
        requireView().findViewById<TextView>(R.id.tv_mine_nick).text = mineData?.nickname
        // Only the exact string "0" hides the badge: countUnread "0" gives GONE, "3" gives
        // VISIBLE, and a null count or a null mineData also gives VISIBLE.
        requireView().findViewById<View>(R.id.view_mine_news).visibility =
            if (mineData?.countUnread == "0") View.GONE else View.VISIBLE


        // A null avatar skips the load, leaving whatever image the view already shows.
        mineData?.avatar?.let {
            requireView().findViewById<ImageView>(R.id.img_mine_avatar).loadCircleImage(it)
        }

        // Copies mobile and openid from the fetched profile into the stored user info and writes
        // it back. If no user info is stored, setUserInfo receives null.
        context?.run {
            userInfo = context?.userInfo?.apply {
                mobile = mineData?.mobile
                openid = mineData?.openid
            }
        }
    }

    override fun onClick(v: View?) {
        // A null view, or an id with no branch, falls through the when without doing anything.
        when (v?.id) {
            R.id.img_mine_message -> NewsActivity.startActivity(requireContext())
            R.id.img_mine_more -> AccountActivity.startActivity(requireContext())
            // The four order entries open the same list screen and differ only in the Status
            // filter they pass.
            R.id.tv_mine_order -> OrderListActivity.start(
                requireContext(),
                OrderListActivity.Status.ALL
            )
            R.id.tv_mine_examine -> OrderListActivity.start(
                requireContext(),
                OrderListActivity.Status.AUDIT
            )
            R.id.tv_mine_delivery -> OrderListActivity.start(
                requireContext(),
                OrderListActivity.Status.SEND
            )
            R.id.tv_mine_received -> OrderListActivity.start(
                requireContext(),
                OrderListActivity.Status.RECEIVE
            )
            R.id.tv_mine_bill -> this.startActivity(
                Intent(
                    requireContext(),
                    MineBillActivity::class.java
                )
            )
            R.id.tv_mine_auth -> {
                // Status 0, 1 and 2 open the first auth step, the second step and the done screen;
                // any other value, or a tap before the profile has loaded, opens nothing.
                mineData?.let { it ->
                    when (it.authentication_status) {
                        0 -> AuthActivity.startActivity(requireContext())
                        1 -> AuthSecondActivity.startActivity(requireContext())
                        2 -> AuthDoneActivity.startActivity(requireContext())
                        else -> {
                        }
                    }
                }

            }
            R.id.tv_mine_credit -> CreditActivity.startActivity(requireContext())
            R.id.tv_mine_address -> AddressActivity.startActivity(requireContext())
            R.id.tv_mine_collection -> CollectionActivity.startActivity(requireContext())
            R.id.tv_mine_call -> CallActivity.startActivity(requireContext())
            R.id.tv_mine_set -> SetActivity.startActivity(requireContext())
            R.id.tv_mine_superior -> {
                AddProxyActivity.startActivity(requireContext())
            }
            R.id.tv_mine_agent -> {
                AgentCenterActivity.startActivity(requireContext())
            }
        }
    }


}
