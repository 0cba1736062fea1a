/*
 * Runs the referral screen. It loads the invite codes, the user's commission and the config's
 * withdrawal methods, then offers two actions: moving commission into the balance, and asking for
 * a withdrawal. Both go through dialogs whose confirm clicks check the input before calling the
 * presenter. The presenter answers through onTransfer and onWithdraw with the dialog attached, so
 * only a success dismisses it. A successful transfer reloads the user, which refreshes the
 * commission shown.
 */
package com.pelmelio.ui.mine

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.gyf.immersionbar.ImmersionBar
import com.pelmelio.app.toPriceShow
import com.pelmelio.app.toastError
import com.pelmelio.app.toastSuccess
import com.pelmelio.base.BaseActivity
import com.pelmelio.mvp.contract.InviteContract
import com.pelmelio.mvp.presenter.InvitePresenter
import com.pelmelio.mvp.response.InviteBean
import com.pelmelio.mvp.response.UserConfigBean
import com.pelmelio.mvp.response.UserInfoBean
import com.pelmelio.net.ApiException
import com.pelmelio.view.MyImageButton
import com.pelmelio.view.MyTextView
import com.pelmelio.yueshen.R
import kotlin.math.roundToInt

//邀请返利：邀请码、佣金划转与提现
class InviteActivity : BaseActivity<InvitePresenter>(), InviteContract.View {
    private val rvAdapter = InviteAdapter()
    /**
     * The commission as the panel reports it, passed unchanged to the transfer dialog; it is 0
     * until the user loads.
     */
    private var mCommission = 0
    /**
     * The withdrawal method names from the config. They stay empty until the config loads, and
     * until then the method picker lists nothing.
     */
    private var mMethods = listOf<String>()

    override fun initLayoutId() = R.layout.activity_invite

    override fun createPresenter() = InvitePresenter(this)

    override fun initStatusBar() {
        super.initStatusBar()
        ImmersionBar.setStatusBarView(this, findViewById<View>(R.id.status_bar_view))
    }

    override fun initView() {
        findViewById<MyTextView>(R.id.tv_title).text = "邀请返利"
        findViewById<MyImageButton>(R.id.ib_back).setOnClickListener { onBackPressed() }
        findViewById<MyImageButton>(R.id.ib_right).visibility = View.GONE
        findViewById<RecyclerView>(R.id.recycler_view).run {
            layoutManager = LinearLayoutManager(this@InviteActivity)
            adapter = rvAdapter
        }
        findViewById<MyTextView>(R.id.tv_transfer).setOnClickListener { transfer() }
        findViewById<MyTextView>(R.id.tv_withdraw).setOnClickListener { withdraw() }
        findViewById<MyTextView>(R.id.tv_record).setOnClickListener {
            startActivity(Intent(this, ReleaseRecordActivity::class.java))
        }
        mPresenter?.invite()
        mPresenter?.userInfo()
        mPresenter?.userConfig()
    }

    /** The amount is typed in currency units and sent in cents. */
    private fun transfer() = TransferDialog(this).show {
        balance(mCommission)
        positive { dialog, amount ->
            val cents = amount.toDoubleOrNull()?.let { (it * 100).roundToInt() }
            if (cents == null || cents <= 0) toastError("请输入划转金额") else mPresenter?.transfer(cents, dialog)
        }
    }

    private fun withdraw() = WithdrawDialog(this).show {
        onType {
            // The list is read at click time, so it reflects the latest config, and the picked
            // name is written into the dialog through type.
            AlertDialog.Builder(this@InviteActivity).setTitle("提现方式")
                .setItems(mMethods.toTypedArray()) { _, which -> type(mMethods[which]) }
                .show()
        }
        positive { method, account ->
            when {
                method.isEmpty() -> toastError("请选择提现方式")
                account.isEmpty() -> toastError("请输入提现账号")
                else -> mPresenter?.withdraw(method, account, this)
            }
        }
    }

    override fun onInvite(bean: InviteBean) {
        rvAdapter.setList(bean.codes)
    }

    override fun onUserInfo(bean: UserInfoBean) {
        // A missing commission counts as 0.
        mCommission = bean.commission_balance ?: 0
        findViewById<MyTextView>(R.id.tv_balance).text = "佣金余额：${mCommission.toPriceShow()}"
    }

    override fun onUserConfig(bean: UserConfigBean) {
        mMethods = bean.withdraw_methods ?: listOf()
    }

    override fun onTransfer(success: Boolean, dialog: TransferDialog) {
        if (!success) {
            toastError("划转失败，请重试")
            return
        }
        toastSuccess("划转成功")
        dialog.dismiss()
        // On failure the dialog stays open, so the amount can be corrected and sent again.
        mPresenter?.userInfo()
    }

    override fun onWithdraw(success: Boolean, dialog: WithdrawDialog) {
        if (!success) {
            toastError("提现失败，请重试")
            return
        }
        toastSuccess("提现申请已提交")
        dialog.dismiss()
    }

    override fun onError(e: ApiException.RespException) {
        toastError(e.errMsg)
    }
}
