/*
 * The tab titles in display order; the player makes one tab for each.
 */
package app.glue

class TabTitleList(val titles: List<String>)
