/*
 * Builds a bottom tab view from the simulation's list of apps and runs it on the given Eitri
 * machine. Each app entry yields one tab that starts with its slug, and the entry's title goes
 * into the tab layout.
 */
package app.glue

import android.content.Context
import android.content.Intent
import tech.calindra.eitri.android.EitriMachine
import tech.calindra.eitri.android.customNavigation.EitriBottomTabView
import tech.calindra.eitri.android.publicModels.RunInput
import tech.calindra.eitri.android.publicModels.TabViewInput
import tech.calindra.eitri.android.publicModels.TabViewItem
import tech.calindra.eitri.android.publicModels.TabViewLayout
import tech.calindra.eitri.android.service.model.EitriBottomTabViewSimulation

class BottomTabLoader(
    private val machine: EitriMachine,
    private val simulation: EitriBottomTabViewSimulation,
    private val context: Context,
) {
    suspend fun load() {
        val tabView = EitriBottomTabView(machine = machine)
        // One TabViewItem per app entry in list order. The title list below is mapped from the
        // same list, so items and titles keep the same count and order.
        val tabItems: Array<TabViewItem> = simulation.eitriApps.map { slugItem ->
            TabViewItem(
                initialAppInput = RunInput(
                    context = context,
                    slug = slugItem.slug
                )
            )
        }.toTypedArray()
        // The third argument passes the no-animation intent flag along with the layout and items.
        val tabsInput = TabViewInput(
            tabViewLayout = TabViewLayout(TabTitleList(simulation.eitriApps.map { it.title })),
            tabItems = tabItems,
            Intent.FLAG_ACTIVITY_NO_ANIMATION,
        )

        tabView.run(tabsInput)
    }
}
