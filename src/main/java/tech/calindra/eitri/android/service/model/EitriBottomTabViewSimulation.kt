/*
 * A list of apps, each with a slug and a tab title.
 */
package tech.calindra.eitri.android.service.model

data class EitriBottomTabViewSimulation(val eitriApps: List<EitriApp>) {
    data class EitriApp(val slug: String, val title: String)
}
