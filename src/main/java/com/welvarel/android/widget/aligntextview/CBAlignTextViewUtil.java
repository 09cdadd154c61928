/*
 * Converts a fixed set of full-width Chinese punctuation marks in a string to their ASCII
 * equivalents, one character at a time, and returns the new string.
 */
package com.welvarel.android.widget.aligntextview;

/**
 * @ClassName: CBAlignTextViewUtil
 * @Description: 对齐文字控件工具类
 */

public class CBAlignTextViewUtil {

    /**
     * 替换标点
     * @param text 含有标点的文字
     * @return 标点被替换后的文本
     */
    public static String replacePunctuation(String text){
        // A null text throws NullPointerException here.
        text = text.replace('，', ',');
        text = text.replace('。', '.');
        text = text.replace('【', '[');
        text = text.replace('】', ']');
        text = text.replace('？', '?');
        text = text.replace('！', '!');
        text = text.replace('（', '(');
        text = text.replace('）', ')');
        // Both curly double quotes become the same straight quote, so opening and closing quotes
        // can no longer be told apart.
        text = text.replace('“', '"');
        text = text.replace('”', '"');
        return text;
    }

}
