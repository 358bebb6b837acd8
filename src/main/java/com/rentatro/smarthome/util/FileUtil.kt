package com.rentatro.smarthome.util

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore

/**
 * Finds the file behind an image picked with ACTION_GET_CONTENT.
 */
class FileUtil {

    /**
     * The file path of uri, or null when the provider doesn't tell it.
     */
    fun getUriRealPath(context: Context, uri: Uri): String? {
        if (uri.scheme == ContentResolver.SCHEME_FILE) return uri.path
        if (DocumentsContract.isDocumentUri(context, uri) && uri.authority == "com.android.providers.media.documents") {
            // The document id is "image:<row id>".
            val id = DocumentsContract.getDocumentId(uri).substringAfter(':')
            return queryPath(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "${MediaStore.Images.Media._ID}=?", arrayOf(id))
        }
        return queryPath(context, uri, null, null)
    }

    private fun queryPath(context: Context, uri: Uri, selection: String?, args: Array<String>?): String? {
        val column = MediaStore.Images.Media.DATA
        context.contentResolver.query(uri, arrayOf(column), selection, args, null)?.use {
            if (it.moveToFirst()) {
                val index = it.getColumnIndex(column)
                if (index >= 0) return it.getString(index)
            }
        }
        return null
    }
}
