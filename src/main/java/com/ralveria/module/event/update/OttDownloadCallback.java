/*
 * Reports one download's start, its progress values and whether it finally succeeded.
 */
package com.ralveria.module.event.update;

/**
 * Ott下载, 进程回调
 */
public interface OttDownloadCallback {
  void onDownloadStart();
  void onDownload(int progress);
  void onDownloadEnd(boolean success);
}
