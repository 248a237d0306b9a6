package com.calronex.gritmobile;

/**
 * The type of GritPlayer's system information field, which nothing fills or reads.
 */
public class SystemInfo {
}
