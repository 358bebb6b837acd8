/*
 * Defines the Room database holding the Scenes table and exposes a single lazily built instance
 * through which callers reach the ScenesDAO.
 */
package com.rentatro.smarthome.database

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.appwidget.Scenes

@Database(
    entities = [Scenes::class],
    version = 1
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun scenesDao(): Scenes.ScenesDAO

    companion object {
        /**
         * Kotlin's lazy is synchronized by default, so concurrent first reads still build one
         * database, and MyApplication.application is read at that moment.
         */
        val instance: AppDatabase by lazy {
            Room.databaseBuilder(
                MyApplication.application,
                AppDatabase::class.java,
                "rentatro-db"
            ).build()
        }
    }
}
