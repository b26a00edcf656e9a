/*
 * Holds the display names of the image tools, each tool's type code, and a hint text for each
 * code. NAMES and TYPES line up by index, six entries each. OPS is a separate list of eight
 * operation strings.
 */
package com.yc.photoclear.util;

public final class ToolInfo {
    public static final String[] NAMES = {"清晰度增强", "图像去雾", "对比度增强", "高清放大", "拉伸恢复", "图像上色"};
    /**
     * TYPES[i] is the code for NAMES[i]. Codes 1 and 6 do not appear here and would get the
     * default text.
     */
    public static final int[] TYPES = {0, 2, 3, 4, 5, 7};
    public static final String[] OPS = {"definition_enhance", "color_enhance", "dehaze",
            "contrast_enhance", "quality_enhance", "stretch_restore", "inpainting", "colourize"};

    /**
     * Any code without its own case, including negative ones, gets the general hint.
     */
    public static String description(int type) {
        switch (type) {
            case 0: return "清晰度增强适合轻度模糊、细节不够清楚的照片。严重失焦的照片可能无法恢复。";
            case 2: return "图像去雾适合雾天、灰蒙蒙的风景照片，帮助改善画面层次。";
            case 3: return "对比度增强适合明暗层次不足的照片，过曝或纯黑区域无法保证恢复。";
            case 4: return "高清放大适合尺寸较小的照片，放大后的细节为算法优化结果。";
            case 5: return "拉伸恢复适合人物或物体比例被拉长、压扁的照片。";
            case 7: return "图像上色适合黑白照片，生成颜色为算法推测，并非原始色彩还原。";
            default: return "处理效果取决于原图质量，原图不会被覆盖。";
        }
    }
}
