package com.norvario.core.features.audio_playlist

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

fun hasPermissionInManifest(context: Context): Boolean {
    val packageManager = context.packageManager
    val pkgInfo = packageManager.getPackageInfo(
        context.packageName,
        PackageManager.GET_PERMISSIONS
    )
    // A package that requests no permissions has a null list, which counts as not declared.
    val requestedPerms = pkgInfo.requestedPermissions ?: return false
    return requestedPerms.any {
        // Either the media-playback foreground permission or the general foreground-service
        // permission counts as declared.
        it == Manifest.permission.FOREGROUND_SERVICE_MEDIA_PLAYBACK || it == Manifest.permission.FOREGROUND_SERVICE
    }
}
