/*
 * Tracks the launch event: not asked for, asked before SDK start, or sent.
 */
package com.briravio;

enum AppLaunchState {
    None,
    Requested,
    Done
}
