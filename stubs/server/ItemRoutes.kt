/*
 * Stand-in for the app backend's item service, written for this project: create, full update,
 * delete (HTTP 404 with code 4001 for a missing id), the visible list, one item, search by name
 * (exact and paged substring), items of a category or a group, and an item's location history.
 */
package stubs.server

fun Router.itemRoutes() {
    on("GET", "items") { c -> c.store.visibleItems(c.uid) }

    on("POST", "items") { c -> c.store.writeItem(c.uid, null, c.json) }

    // Absent gives code 200 with data null, so the app reads it as "not there" and may create.
    on("GET", "items/search/by-name") { c ->
        c.store.findByName(c.uid, c.q("name")?.trim().orEmpty().ifEmpty { throw badRequest("name 不能为空") })
    }

    on("POST", "items/search") { c ->
        val o = c.json
        val store = c.store
        val keyword = o.s("keyword")?.trim()?.lowercase().orEmpty()
        val category = o.s("category")?.trim()?.takeIf { it.isNotEmpty() }
        val location = o.s("location")?.trim()?.takeIf { it.isNotEmpty() }
        val groupId = o.s("groupId")?.takeIf { it.isNotBlank() }
        val status = o.i("status")
        val locationIds = o.s("locationId")?.let { id -> store.subtree(store.node(LOC, id, c.uid)).map { it.id }.toSet() }
        val categoryIds = o.s("categoryId")?.let { id -> store.subtree(store.node(CAT, id, c.uid)).map { it.id }.toSet() }
        val hits = store.visibleItems(c.uid).filter { item ->
            (keyword.isEmpty() || item.name.lowercase().contains(keyword) || item.tags?.lowercase()?.contains(keyword) == true) &&
                (category == null || item.category == category) &&
                (location == null || item.location?.startsWith(location) == true) &&
                (groupId == null || item.groupId == groupId) &&
                (status == null || item.status == status) &&
                (locationIds == null || item.locationId in locationIds) &&
                (categoryIds == null || item.categoryId in categoryIds)
        }.sortedBy { if (it.name.lowercase() == keyword) 0 else 1 }
        paged(hits, o.i("page") ?: 1, o.i("size") ?: 20, 1)
    }

    // Items whose category is that name, or that sit in a category node of that name or below it.
    on("GET", "items/category/{category}") { c ->
        val name = c.p("category").trim()
        val store = c.store
        val ids = store.nodes.values.filter { it.kind == CAT && it.name == name && name.isNotEmpty() }
            .flatMap { store.subtree(it) }.map { it.id }.toSet()
        store.visibleItems(c.uid).filter {
            if (name.isEmpty()) it.category.isNullOrBlank() else it.category == name || it.categoryId in ids
        }
    }

    on("GET", "items/group/{groupId}") { c ->
        c.store.member(c.p("groupId"), c.uid)
        c.store.visibleItems(c.uid).filter { it.groupId == c.p("groupId") }
    }

    on("GET", "items/{itemId}") { c -> c.store.item(c.uid, c.p("itemId")) }

    on("PUT", "items/{itemId}") { c -> c.store.writeItem(c.uid, c.store.item(c.uid, c.p("itemId")), c.json) }

    on("DELETE", "items/{itemId}") { c ->
        c.store.items.remove(c.store.item(c.uid, c.p("itemId")).id)
        null
    }

    on("GET", "items/{itemId}/location-history") { c ->
        val item = c.store.item(c.uid, c.p("itemId"))
        c.store.history.filter { it.itemId == item.id }.reversed()
    }
}
