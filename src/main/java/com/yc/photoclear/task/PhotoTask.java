/*
 * A plain record of one image job that TaskStore saves as JSON. finished, busy and status all read
 * the state code, and status turns each known code into a label; a null or unknown state gets the
 * unfinished label.
 */
package com.yc.photoclear.task;

/** photo_clear 真实后端任务记录。 */
public class PhotoTask {
    public String id, batchId, tool, op, source, albumUri, gallery, ownerUserId;
    public int type;
    public String recoveryKey;
    public String state = "PREPARING", message;
    public int batchIndex, width, height;
    public long createdAt = System.currentTimeMillis(), updatedAt = createdAt;
    public boolean authenticated, submitted, recoverable;

    public boolean finished() {
        return "COMPLETE".equals(state);
    }

    /**
     * QUEUED, PAUSED and the failed or uncertain states return false, so only the four active
     * steps count as busy.
     */
    public boolean busy() {
        return "PREPARING".equals(state) || "UPLOADING".equals(state) || "PROCESSING".equals(state)
                || "SAVING".equals(state);
    }

    public String status() {
        switch (state == null ? "" : state) {
            case "PREPARING": return "正在准备图片";
            case "QUEUED": return "等待处理";
            case "UPLOADING": return "正在上传图片";
            case "PROCESSING": return "云端处理中";
            case "SAVING": return "正在保存结果";
            case "PAUSED": return "等待继续";
            case "COMPLETE": return "处理完成";
            case "SAVE_FAILED": return "保存待重试";
            case "UNCERTAIN": return "处理结果待确认";
            default: return "处理未完成";
        }
    }
}
