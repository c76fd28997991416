package tech.calindra.eitri.android.customNavigation

import android.content.Intent
import app.player.PlayerActivity
import tech.calindra.eitri.android.EitriMachine
import tech.calindra.eitri.android.publicModels.TabViewInput

/**
 * Starts the player as a tab view: one tab per title, the first tab's app running at start.
 */
class EitriBottomTabView(val machine: EitriMachine) {
    suspend fun run(input: TabViewInput) {
        // first() throws on an empty tabItems. The first item's context starts the player, and its
        // slug runs at start.
        val first = input.tabItems.first().initialAppInput
        val intent = Intent(first.context, PlayerActivity::class.java)
            .putExtra(PlayerActivity.EXTRA_SLUG, first.slug)
            .putExtra(PlayerActivity.EXTRA_TAB_SLUGS, input.tabItems.map { it.initialAppInput.slug }.toTypedArray())
            .putExtra(PlayerActivity.EXTRA_TAB_TITLES, input.tabViewLayout.tabTitles.titles.toTypedArray())
            .addFlags(input.flags)
        first.context.startActivity(intent)
    }
}
