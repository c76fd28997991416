package tech.calindra.eitri.android.publicModels

import android.content.Context
import app.glue.TabTitleList

class RunInput(val context: Context, val slug: String)

/**
 * The slug of initialAppInput is the app this tab loads. EitriBottomTabView uses only the first
 * item's context.
 */
class TabViewItem(val initialAppInput: RunInput)

class TabViewLayout(val tabTitles: TabTitleList)

/**
 * flags are the Intent flags of the player's start.
 */
class TabViewInput(val tabViewLayout: TabViewLayout, val tabItems: Array<TabViewItem>, val flags: Int)
