/*
 * An empty theme type and a config that pairs a light and a dark theme.
 */
package tech.calindra.eitri.android.publicModels

class Theme

data class ThemeConfig(val light: Theme, val dark: Theme)
