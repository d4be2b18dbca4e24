/*
 * Callback that receives the file row once its download has finished.
 */
package com.sylaria.addons.sylaria.utils.file;

import com.sylaria.core.orm.ODataRow;

public interface DownloadListener {
    void onDownloadFinished(ODataRow file);
}
