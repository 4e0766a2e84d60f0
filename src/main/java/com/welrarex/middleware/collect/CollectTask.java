/*
 * Builds one archive from a ranked list of beans. Each remaining bean's image is copied into dir
 * as rankN.png, or rankN_hit.png when matched, with N being its list index plus one. finish then
 * zips dir's files into a sibling archive, renames the archive to drop the "temp_" prefix and
 * deletes dir. writeNextHit can write the first flagged bean early; its slot is nulled so finish
 * skips it.
 */
package com.welrarex.middleware.collect;

import com.welrarex.middleware.bean.CollectBean;
import com.welrarex.middleware.utils.FileUtils;

import net.lingala.zip4j.ZipFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CollectTask {

    /**
     * List positions are the ranks; a null entry marks a bean already written.
     */
    private List<CollectBean> beans = new ArrayList<>(20);
    private final File dir;

    public CollectTask(File dir) {
        this.dir = dir;
    }

    /**
     * Example: rank 0 with matched true is copied to rank1_hit.png, and rank 2 unmatched to
     * rank3.png.
     */
    private void writeRankImage(int rank, CollectBean bean) {
        String filename;
        if (bean.matched) {
            filename = String.format("rank%d_hit.png", rank + 1);
        } else {
            filename = String.format("rank%d.png", rank + 1);
        }
        File file = new File(dir, filename);
        FileUtils.copyFile(bean.path, file.getPath());
    }

    public void addBeans(List<CollectBean> beans) {
        this.beans.addAll(beans);
    }

    /**
     * Writes only the first bean whose first flag is set, then stops.
     */
    public void writeNextHit() {
        for (int i = 0; i < beans.size(); i++) {
            if (beans.get(i).first) {
                writeRankImage(i, beans.get(i));
                beans.set(i, null);
                break;
            }
        }
    }

    public void finish() {
        // The archive sits next to dir and takes its name, for example temp_x becomes temp_x.zip.
        File zip = new File(dir.getPath() + ".zip");
        try {
            for (int i = 0; i < beans.size(); i++) {
                CollectBean bean = beans.get(i);
                if (bean == null) {
                    continue;
                }
                writeRankImage(i, beans.get(i));
            }

            File[] files = dir.listFiles();
            if (files != null) {
                ZipFile zipFile = new ZipFile(zip);
                zipFile.addFiles(Arrays.asList(files));
                // strip the "temp_" prefix so the archive becomes eligible for upload
                zip.renameTo(new File(zip.getParent(), zip.getName().substring("temp_".length())));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // a partial temp_ archive is never uploaded, so it goes too
            FileUtils.deleteFile(zip);
        }
        // 删除中间文件
        FileUtils.deleteRecursively(dir);
    }
}
