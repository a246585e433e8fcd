/*
 * Names the two search groupings that choose the see-all search mode.
 */
package com.obvotec.agylia.agylia.HomeActivity.Search

enum class SearchType() {
    TYPE,
    CATEGORY
}
