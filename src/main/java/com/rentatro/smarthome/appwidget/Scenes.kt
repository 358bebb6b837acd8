/*
 * Describes one user's scene as a data class that can be passed through Bundles via @Parcelize or
 * Serializable, with a nested DAO contract for per-user storage.
 */
package com.rentatro.smarthome.appwidget

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize
import java.io.Serializable

@Parcelize
data class Scenes(val _id: String,
		  val name: String,
		  val iconUrl: String? = "scene_default",
		  var userId: String):Serializable,Parcelable {

	/**
	 * 数据操控
	 */
	interface ScenesDAO {

		/**
		 * 查询，userId是作用域，用来查询它自己的场景
		 */
		fun list(userId: String): List<Scenes>

		/**
		 * 删除指定id
		 */
		fun delete(id: String): Int

		/**
		 * 根据userId删除某用户的所有场景
		 */
		fun deleteAllScenes(userId: String)

		/**
		 * 插入
		 */
		fun create(value: Scenes): Long

		fun insertAll(scenes: List<Scenes>)

		/**
		 * 更新
		 */
		fun update(value: Scenes): Int

		/**
		 * 删除该用户的所有场景，再重新插入所有场景
		 */
		fun updateData(userId: String, scenes: List<Scenes>) {
			// Deletes first, so the re-insert replaces the user's scenes instead of adding to
			// them.
			deleteAllScenes(userId)
			insertAll(scenes)
		}
	}

}
