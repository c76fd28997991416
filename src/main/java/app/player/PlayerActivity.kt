/*
 * The player screen starts a machine for the slug in its intent when it is created. When both tab
 * extras are present, it also builds a bar of tabs, and each tab switches the machine's slug and
 * reloads the app. Titles and slugs are matched by position.
 */
package app.player

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import app.machine.EitriMachine
import tech.calindra.eitri.eitri_android.R

/**
 * The player screen: runs the app whose slug is in its intent, or, started as a tab view, one app
 * per tab.
 */
class PlayerActivity : BasePlayerActivity() {
    private var machine: EitriMachine? = null

    override fun getMachine(): EitriMachine? = machine

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        val webView = findViewById<WebView>(R.id.web_view)
        webView.settings.javaScriptEnabled = true
        // A missing slug extra becomes an empty slug. Starting the machine creates its super app,
        // so from here on getMachine returns a machine with services.
        machine = EitriMachine(intent.getStringExtra(EXTRA_SLUG) ?: "").also { it.start(this, webView) }
        onBackPressedDispatcher.addCallback(this, backPressCallback)
        attachShakeListener()
        val titles = intent.getStringArrayExtra(EXTRA_TAB_TITLES)
        val slugs = intent.getStringArrayExtra(EXTRA_TAB_SLUGS)
        // Tabs appear only when both the titles extra and the slugs extra are present.
        if (titles != null && slugs != null) {
            showTabs(titles, slugs)
        }
    }

    private fun showTabs(titles: Array<String>, slugs: Array<String>) {
        val tabBar = findViewById<LinearLayout>(R.id.tab_bar)
        tabBar.visibility = View.VISIBLE
        titles.forEachIndexed { index, title ->
            val tab = TextView(this)
            tab.text = title
            tab.setPadding(0, 24, 0, 24)
            tab.textAlignment = View.TEXT_ALIGNMENT_CENTER
            // The selected state set comes first because the empty set matches any state. Selected
            // tabs are black and the others are gray.
            tab.setTextColor(ColorStateList(arrayOf(intArrayOf(android.R.attr.state_selected), intArrayOf()), intArrayOf(Color.BLACK, Color.GRAY)))
            tab.isSelected = index == 0
            tab.setOnClickListener {
                for (position in 0 until tabBar.childCount) {
                    tabBar.getChildAt(position).isSelected = position == index
                }
                // Assumes slugs has an entry for every title index.
                machine?.slug = slugs[index]
                RefreshAppAction(this).invoke()
            }
            // Zero width with weight 1 splits the bar equally, so three tabs get a third each.
            tabBar.addView(tab, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
    }

    companion object {
        const val EXTRA_SLUG = "slug"
        const val EXTRA_TAB_TITLES = "tab_titles"
        const val EXTRA_TAB_SLUGS = "tab_slugs"
    }
}
