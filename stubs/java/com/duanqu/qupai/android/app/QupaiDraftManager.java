// Plain stand-in for the Qupai recorder's draft manager (a device SDK, not served by any
// registry): a recording leaves its draft files, listed in the result's "drafts" extra, and
// deleteDraft removes them.
package com.duanqu.qupai.android.app;

import android.content.Intent;

import java.io.File;

public class QupaiDraftManager {

    public void deleteDraft(Intent data) {
        String[] drafts = data == null ? null : data.getStringArrayExtra("drafts");
        if (drafts != null) {
            for (String path : drafts) {
                new File(path).delete();
            }
        }
    }
}
