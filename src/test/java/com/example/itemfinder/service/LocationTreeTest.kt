/*
 * The location tree the pickers and the manage screen draw: paths, subtrees, folding, search.
 */
package com.example.itemfinder.service

import com.example.itemfinder.network.LocationNode
import org.junit.Assert.assertEquals
import org.junit.Test

class LocationTreeTest {

    /**
     * Node 5 is its own parent, and node 4 has sortOrder -1. Both cases shape the roots below.
     */
    private val tree = LocationTree(
        listOf(
            LocationNode(id = "1", name = "卧室"),
            LocationNode(id = "2", parentId = "1", name = "抽屉"),
            LocationNode(id = "3", parentId = "2", name = "左格"),
            LocationNode(id = "4", name = "玄关", sortOrder = -1),
            LocationNode(id = "5", parentId = "5", name = "自环"),
        )
    )

    @Test
    fun pathsFollowParentsAndBadParentsBecomeRoots() {
        assertEquals("卧室/抽屉/左格", tree.pathOf("3"))
        // The self-parented node 5 becomes a root. Node 4's sortOrder -1 puts it ahead of 卧室.
        assertEquals(listOf("玄关", "卧室", "自环"), tree.roots().map { it.name })
        // An unknown id gives an empty path, not an error.
        assertEquals("", tree.pathOf("missing"))
    }

    @Test
    fun subtreeAndFoldedFlattening() {
        // A subtree includes the node it starts from.
        assertEquals(setOf("2", "3"), tree.subtreeIds("2"))
        val folded = tree.flatten(expanded = setOf("1"))
        // With only 1 expanded, its child 2 is listed at indent 1, but 2's own child 3 stays
        // folded away.
        assertEquals(listOf("4", "1", "2", "5"), folded.map { it.node.id })
        assertEquals(1, folded.first { it.node.id == "2" }.indent)
        // Excluding 1 also removes its whole subtree (2 and 3).
        assertEquals(listOf("4", "5"), tree.flatten(excluded = setOf("1")).map { it.node.id })
    }

    @Test
    fun searchRanksNameHitsBeforePathHits() {
        // 抽屉 matches node 2 by name and node 3 only through its path 卧室/抽屉/左格, so 2 ranks first.
        assertEquals(listOf("2", "3"), tree.search("抽屉").map { it.id })
        // A blank query returns no matches.
        assertEquals(emptyList<LocationNode>(), tree.search("  "))
    }
}
