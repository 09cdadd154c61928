/*
 * Shows text in which tags matching tagRegular become tappable, coloured spans that report their
 * target to an OnTagClickListener. setText(String) calls getUrlFromJDP, which runs the tag pattern
 * over the text and uses cmdRegular on each match to pull out the target. It returns four parallel
 * rows: display text, target, start offset and end offset. setText then rebuilds the content by
 * appending the plain text between matches and one span per match, and turns on link movement so
 * the spans get taps. Both patterns are compiled on each call, so setter changes apply to the next
 * setText.
 */
package com.welvarel.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 扩展{@link #setText(String)}，将文字中的&lt;a&gt;标签显示为可点击的文字
 */
public class CustomTagTextView extends AppCompatTextView {
    //定义了要分割的正则表达式.
    private String tagRegular = "<a (.*?)>(.*?)</a>";
    /**
     * Applied to each whole match of tagRegular. Group 1 is everything between "<a " and the first
     * ">", and that is what the listener receives: "href=x" for "<a href=x>Go</a>".
     */
    private String cmdRegular = "<a (.*?)>";
    private int spanColor = Color.parseColor("#447BE1");

    /**
     * Reused rows filled by getUrlFromJDP: display text, target, match start and match end, all at
     * the same index for a match.
     */
    private ArrayList<String> hosts = new ArrayList<>(4);
    private ArrayList<String> urls = new ArrayList<>(4);
    private ArrayList<Integer> starts = new ArrayList<>(4);
    private ArrayList<Integer> ends = new ArrayList<>(4);

    private OnTagClickListener listener;

    public CustomTagTextView(Context context) {
        super(context);
    }

    public CustomTagTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTagTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 扩展setText的方法
     *
     * @param text 可能包含&lt;a&gt;标签的文字
     */
    public void setText(String text) {
        // Clears old content first because results are added with append, and null or empty input
        // leaves the view empty. This overload is only chosen for arguments whose static type is
        // String; calls with a CharSequence go straight to TextView.setText.
        super.setText("");
        //如果为空字符串则不处理
        if (text == null || text.length() == 0)
            return;
        Object[][] output = getUrlFromJDP(text);
        //如果没有要处理的内容则按原字符串输出
        if (output == null || output.length == 0 || output[0] == null || output[0].length == 0) {
            super.setText(text);
            return;
        }
        // current is the offset in the original text up to which content has been appended, and
        // str is the rest of the text from that offset on.
        int len = output[0].length;
        int current = 0;
        String str = text;
        for (int i = 0; i < len; i++) {
            String string = (String) output[0][i];
            final String href = (String) output[1][i];
            int begin = (Integer) output[2][i];
            int end = (Integer) output[3][i];
            SpannableString spanStr = new SpannableString(string);
            spanStr.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (listener != null) {
                        listener.onTagClicked(widget, href);
                    }
                }

                //在这里更新interactive的字体属性。
                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setUnderlineText(false);
                }
            }, 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Supplies the colour, because the span's updateDrawState above doesn't call the super
            // version and so applies no link colour itself.
            ForegroundColorSpan fcs = new ForegroundColorSpan(spanColor);
            spanStr.setSpan(fcs, 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Match offsets refer to the original text, so subtracting current maps them into str.
            // In "ab<a x>cd</a>ef" the match spans 2 to 13, which gives the prefix "ab", a span
            // for "cd" and the leftover "ef". This relies on find returning matches in order and
            // without overlap.
            int b = begin - current;
            //处理文字
            String subStr1 = str.substring(0, b);
            str = str.substring(end - current, str.length());
            current = end;
            if (subStr1.length() > 0) {
                append(subStr1);
            }

            append(spanStr);
        }

        if (str.length() > 0) {
            append(str);
        }
        // LinkMovementMethod passes touches on to the ClickableSpans; without it, taps on the tags
        // do nothing.
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * 从源对象中通过正则获取自己需要的字符并返回
     *
     * @param source 源字符串
     * @return 依次为显示内容、url、起始位置、结束位置的数组；没有匹配时为null
     */
    public Object[][] getUrlFromJDP(String source) {
        //清空数组
        hosts.clear();
        urls.clear();
        starts.clear();
        ends.clear();

        // Compiled from the current field so setTagRegular takes effect. The pattern needs at
        // least two groups, and group 2 is the text to show.
        Pattern pattern = Pattern.compile(tagRegular);
        Matcher matcher = pattern.matcher(source);
        int index = 0;
        //检测是否有符合tagRegular正则表达式标签<A href=XXXXX>XXXXX</A>.
        while (matcher.find()) {
            //单条标签正则表达式匹配到的内容.
            String string = matcher.group(0);

            //<A String标签REGULAR判断条件
            String tagRegular1 = cmdRegular;

            Pattern pattern1 = Pattern.compile(tagRegular1);
            Matcher matcher1 = pattern1.matcher(string);
            try {
                if (matcher1.find()) {
                    String url = matcher1.group(1);
                    //获取自定义的LinkUrl地址并添加到参数数组中
                    urls.add(index, url);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // If tagRegular has fewer than two groups, group(2) throws and the match is skipped
            // before its offsets are stored.
            try {
                //获取<A标签规定显示的内容
                String href = matcher.group(2);
                hosts.add(index, href);
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }

            // start and end are offsets in source, with end exclusive, as the substring arithmetic
            // in setText expects.
            starts.add(index, matcher.start());
            ends.add(index, matcher.end());
            index++;
        }

        Object[][] data = null;
        if (hosts.size() == 0) {
            return null;
        } else {
            //四行数组：显示内容、url、起始位置、结束位置，每行长度为hosts的size
            data = new Object[4][hosts.size()];
            // Each row is replaced by a typed array, so setText can cast each cell back to String
            // or Integer.
            data[0] = hosts.toArray(new String[hosts.size()]);
            data[1] = urls.toArray(new String[urls.size()]);
            data[2] = starts.toArray(new Integer[starts.size()]);
            data[3] = ends.toArray(new Integer[ends.size()]);
        }
        return data;
    }

    public static interface OnTagClickListener {
        /**
         * 当tag被点击时调用
         *
         * @param mWidget 被点击的View
         * @param url     tag的url
         */
        void onTagClicked(View mWidget, String url);
    }

    public String getTagRegular() {
        return tagRegular;
    }

    /**
     * A new pattern must still provide group 2 as the display text, since getUrlFromJDP reads it.
     */
    public void setTagRegular(String tagRegular) {
        this.tagRegular = tagRegular;
    }

    public String getCmdRegular() {
        return cmdRegular;
    }

    public void setCmdRegular(String cmdRegular) {
        this.cmdRegular = cmdRegular;
    }

    public int getSpanColor() {
        return spanColor;
    }

    /**
     * Only spans built by a later setText use the new colour.
     */
    public void setSpanColor(int spanColor) {
        this.spanColor = spanColor;
    }

    public OnTagClickListener getListener() {
        return listener;
    }

    /**
     * The field is read when a span is tapped, so a listener set after setText still gets clicks.
     */
    public void setListener(OnTagClickListener listener) {
        this.listener = listener;
    }
}
