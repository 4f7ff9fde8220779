package com.valvivo.kindergaten.download.task;

import com.valvivo.kindergaten.download.bean.SQLDownLoadInfo;

/**
 * 下载任务状态监听
 */
public interface DownLoadListener {
    /**
     * 任务已开始
     *
     * @param downLoadInfo
     */
    public void onStart(SQLDownLoadInfo downLoadInfo);

    /**
     * 下载进度
     *
     * @param downLoadInfo
     * @param isBreakPoint 是否支持断点续传
     */
    public void onProgress(SQLDownLoadInfo downLoadInfo, boolean isBreakPoint);

    /**
     * 任务被停止
     *
     * @param downLoadInfo
     * @param isBreakPoint 是否支持断点续传
     */
    public void onStop(SQLDownLoadInfo downLoadInfo, boolean isBreakPoint);

    /**
     * 任务下载成功
     *
     * @param downLoadInfo
     */
    public void onSuccess(SQLDownLoadInfo downLoadInfo);

    /**
     * 任务出错
     *
     * @param downLoadInfo
     */
    public void onError(SQLDownLoadInfo downLoadInfo);
}
