/*
 * Stores each emitted room list on the renderer and redraws it.
 */
package com.example.itemfinder.ui.home.map

import com.example.itemfinder.network.LocationNode
import kotlinx.coroutines.flow.FlowCollector

/**
 * Rooms를 수집합니다. 새로고침 작업이 진행 중이면 업데이트를 무시하고,
 * 아니면 노드를 저장한 뒤 다시 렌더링합니다.
 */
internal class RoomsCollector(
    private val renderer: MapHomeRenderer,
) : FlowCollector<List<LocationNode>> {
    override suspend fun emit(value: List<LocationNode>) {
        // Emissions arriving while a refresh job is active are dropped, not queued.
        if (renderer.refreshJob?.isActive == true) return
        renderer.nodes = value
        // An empty list never sets loaded and never clears it.
        if (value.isNotEmpty()) renderer.loaded = true
        renderer.render()
    }
}
