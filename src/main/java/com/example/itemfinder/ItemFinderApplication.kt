/*
 * Holds the app-wide repositories and sets up networking at start; as Coil's ImageLoaderFactory it
 * also builds the shared image loader. The location and category repositories are created lazily
 * on top of the single item repository, so all three share one instance.
 */
package com.example.itemfinder

import android.app.Application

import coil.ImageLoader
import coil.ImageLoaderFactory

import com.example.itemfinder.data.repository.ItemCategoryRepository
import com.example.itemfinder.data.repository.ItemRepository
import com.example.itemfinder.data.repository.LocationRepository
import com.example.itemfinder.network.NetworkConfig
import com.example.itemfinder.update.AppUpdateInstaller

class ItemFinderApplication : Application(), ImageLoaderFactory {
    val itemRepository: ItemRepository by lazy { ItemRepository() }
    val locationRepository: LocationRepository by lazy { LocationRepository(itemRepository) }
    val categoryRepository: ItemCategoryRepository by lazy { ItemCategoryRepository(itemRepository) }

    override fun onCreate() {
        super.onCreate()
        // newImageLoader reads NetworkConfig.okHttpClient, so the config is initialized first
        // thing at app start.
        NetworkConfig.initialize(this)
        AppUpdateInstaller.register(this)
    }

    override fun newImageLoader(): ImageLoader {
        return ImageLoader.Builder(this)
            .okHttpClient(NetworkConfig.okHttpClient)
            .crossfade(true)
            .build()
    }
}
