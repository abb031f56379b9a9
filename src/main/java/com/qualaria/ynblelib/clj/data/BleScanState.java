/*
 * Scan states: scan sets SCANNING and cancelScan returns to IDLE.
 */
package com.qualaria.ynblelib.clj.data;

/**
 * 扫描状态
 */
public enum BleScanState {
    STATE_IDLE,
    STATE_SCANNING
}
