/*
 * Outcome of one request, granted only when nothing was denied.
 */
package com.lannelio.indooratlas.permissions

data class PermissionResult(
    val granted: Boolean,
    val denied: List<String>,
    val permanentlyDenied: List<String>,
)
