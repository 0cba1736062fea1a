/*
 * Renders one page of the welcome walkthrough from values that instance places in its argument
 * bundle, which initData reads back and initView draws. Each page shows its picture, title and
 * text plus a row of dots with the current page highlighted. Only the page whose index equals size
 * - 1 shows sl_done instead of the dots and runs the done callback when tapped.
 */
package com.pelmelio.ui

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.LinearLayoutCompat
import com.pelmelio.app.getDp
import com.pelmelio.base.BaseFragment
import com.pelmelio.base.BasePresenter
import com.pelmelio.view.MyImageView
import com.pelmelio.yueshen.R
import kotlinx.android.synthetic.main.fragment_welcome.*

class WelcomeFragment : BaseFragment<BasePresenter<*>>() {

    private var mIndex = 0
    private var mPic = R.drawable.pic_welcome_1
    // Set directly by instance rather than through the bundle; when null, tapping sl_done does
    // nothing.
    var done: (() -> Unit)? = null
    private var mSize = 0
    private var mTitle = ""
    private var mText = ""

    override fun createPresenter(): BasePresenter<*>? {
        return null
    }

    override fun initLayoutId(): Int {
        return R.layout.fragment_welcome
    }

    companion object {

        fun instance(
            index: Int,
            pic: Int,
            size: Int,
            title: String,
            text: String,
            done: (() -> Unit)? = null
        ): WelcomeFragment {
            val fragment = WelcomeFragment()
            fragment.done = done
            val args = Bundle()
            args.putInt("index", index)
            args.putInt("pic", pic)
            args.putInt("size", size)
            args.putString("title", title)
            args.putString("text", text)
            fragment.arguments = args
            return fragment
        }
    }

    // Missing arguments keep the defaults; with size 0, index 0 never equals size - 1, and the
    // loop in initView adds no dots.
    override fun initData(arguments: Bundle?) {
        super.initData(arguments)
        arguments?.let {
            mIndex = it.getInt("index", 0)
            mPic = it.getInt("pic", R.drawable.pic_welcome_1)
            mSize = it.getInt("size", 0)
            mTitle = it.getString("title", "")
            mText = it.getString("text", "")
        }
    }

    override fun initView() {
        iv.setImageResource(mPic)
        tv_title.text = mTitle
        tv_text.text = mText
        // INVISIBLE keeps sl_done's space on earlier pages, while the dot row is removed with GONE
        // only on the last page.
        sl_done.visibility = if (mSize - 1 == mIndex) View.VISIBLE else View.INVISIBLE

        ll_point.visibility = if (mSize - 1 == mIndex) View.GONE else View.VISIBLE
        val layoutParams = LinearLayoutCompat.LayoutParams(
            LinearLayoutCompat.LayoutParams.WRAP_CONTENT,
            LinearLayoutCompat.LayoutParams.WRAP_CONTENT
        )
        layoutParams.width = getDp(10)
        layoutParams.height = getDp(10)
        layoutParams.marginStart = getDp(6)
        layoutParams.marginEnd = getDp(6)
        // Adds one dot per page, all sharing one layoutParams instance; for index 1 of 3 the dots
        // are off, on, off.
        for (index in 0 until mSize) {
            // The !! throws if mActivity is null when the views are built.
            val image = MyImageView(mActivity!!)
            image.layoutParams = layoutParams
            image.setBackgroundResource(
                if (index == mIndex) {
                    R.drawable.ic_welcome_radio_true
                } else {
                    R.drawable.ic_welcome_radio_false
                }
            )
            ll_point.addView(image)
        }
        sl_done.setOnClickListener {
            // Repeats the last-page test so done fires only from the final page.
            if ((mSize - 1) == mIndex) {
                done?.invoke()
            }
        }
    }
}
