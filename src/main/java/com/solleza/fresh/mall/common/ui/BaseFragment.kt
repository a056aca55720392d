/*
 * Inflates the subclass's layout once per fragment instance and returns that same root view on
 * later onCreateView calls, after detaching it from any previous parent. The first inflation also
 * sets the toolbar title from getTitle, turns on status bar tinting and creates the loading
 * dialog. initData runs from onActivityCreated. findCachedView memoizes findViewById results in
 * viewCache, which onDestroyView empties.
 */
package com.solleza.fresh.mall.common.ui

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.solleza.common.utils.StatusBarHelper
import com.solleza.common.widget.LoadingDialog
import com.solleza.fresh.mall.R

abstract class BaseFragment : Fragment() {
    protected var rootView: View? = null
        private set
    private var toolbar: View? = null
    protected var progressDialog: LoadingDialog? = null
        private set
    private var viewCache: HashMap<Int, View?>? = null

    protected abstract fun getLayoutId(): Int

    protected abstract fun getTitle(): String

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Setup runs only while rootView is null, so status bar tinting and dialog creation happen
        // once even when the view is recreated.
        if (rootView == null) {
            rootView = inflater.inflate(getLayoutId(), container, false)
            toolbar = rootView?.findViewById(R.id.toolbar)

            // A layout with a toolbar must contain a TextView with id tv_title, or the cast
            // throws.
            if (toolbar != null) {
                val title = toolbar?.findViewById<View>(R.id.tv_title) as TextView
                title.text = getTitle()
            }

            val statusBarTintHelper = StatusBarHelper(activity)
            statusBarTintHelper.setStatusBarTintEnabled(true)
            statusBarTintHelper.setStatusBarTintColor(0)
            progressDialog = LoadingDialog(context, true)


        }

        // A reused rootView can still be attached to an earlier container, and removing it lets
        // the framework attach it again.
        val parent = rootView?.parent as ViewGroup?
        parent?.removeView(rootView)

        return rootView
    }

    /**
     * A cached null counts as a miss and is looked up again, and the method returns null until the
     * fragment has a view.
     */
    open fun findCachedView(viewId: Int): View? {
        if (viewCache == null) viewCache = HashMap()
        var view: View? = viewCache!![viewId]
        if (view == null) {
            val fragmentView = this.view ?: return null
            view = fragmentView.findViewById(viewId)
            viewCache!![viewId] = view
        }

        return view
    }

    protected abstract fun initData()

    fun getContentView() = rootView

    fun getLoadingDialog() = progressDialog

    fun getResString(resId: Int): String {
        return context.resources.getString(resId)
    }

    open fun clearViewCache() {
        if (viewCache != null) {
            viewCache!!.clear()
        }
    }

    /**
     * The lookups are dropped with the view and are filled again by later findCachedView calls.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Subclasses load their data here, after the activity exists and the view has been
        // created.
        initData()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }
}
