package com.bramelor.dialervault.data.repository

/** Counts and sizes of the vault's active items, split by whether they are in the cloud. */
data class VaultBackupStats(
    val totalItems: Int = 0,
    val backedUpItems: Int = 0,
    val pendingItems: Int = 0,
    val totalBytes: Long = 0L,
    val backedUpBytes: Long = 0L,
    val pendingBytes: Long = 0L
)
