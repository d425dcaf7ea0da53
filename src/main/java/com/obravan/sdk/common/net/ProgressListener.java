package com.obravan.sdk.common.net;

import com.obravan.updater.LocalUpgradeInfo;

/**
 * Progress of a download and of the install steps that follow it.
 */
public interface ProgressListener {

    /**
     * @param total -1 when the server sends no length
     */
    void onDownloadProgress(long downloaded, long total);

    void onDownloadFinished();

    /**
     * Resource updates also report this for a failed md5 check or a busy updater, not only for
     * network errors.
     */
    void onDownloadFailed();

    void onMergeFailed();

    void onValidationFailed();

    /**
     * @param info null for a resource update
     */
    void onReadyToInstall(LocalUpgradeInfo info);
}
