/*
 * Names the two kinds of download list a caller can ask for.
 */
package com.symera.tiemu.db;

public enum DownloadType {
    Downloaded,         //已下载的
    Downloading         //正在下载的，被暂停和等待下载的
}
