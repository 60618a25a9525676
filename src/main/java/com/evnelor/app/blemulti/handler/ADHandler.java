/*
 * Splits one raw sample acknowledgement, holding up to three axis blocks in X, Y, Z order, into
 * one string per axis and decodes each with ProcessOneBlock. Block headers are found with a regex.
 * Each axis runs from the current offset to the next header, and the last axis present takes the
 * rest. Decoded arrays go to onDataX, onDataY and onDataZ in that order, then to onCompleted; any
 * failure goes to BaseHandler.onError, which may re-run the job.
 */
package com.evnelor.app.blemulti.handler;

import android.text.TextUtils;

import com.evnelor.app.blemulti.data.B1_SampleData;
import com.evnelor.app.blemulti.exception.DataWrongException;
import com.evnelor.app.blemulti.handler.base.BaseHandler;
import com.evnelor.app.blemulti.handler.run.ProcessOneBlock;
import com.evnelor.app.blemulti.util.RatLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

//依次解析 xyz，并按顺序回调
public class ADHandler extends BaseHandler {
    //是否有xyz
    boolean hasX = false;
    boolean hasY = false;
    boolean hasZ = false;

    /**
     * sampleData reaches the superclass first, so a null command fails there, and a command whose
     * data type isn't RAW is rejected. The axis flags are copied once, so later changes to
     * sampleData don't affect parsing.
     */
    public ADHandler(B1_SampleData sampleData) {
        super(sampleData);
        if (sampleData.getDataType() != B1_SampleData.DataType.RAW) {
            throw new IllegalArgumentException("cmd's dataType must be raw！");
        }
        hasX = sampleData.isX;
        hasY = sampleData.isY;
        hasZ = sampleData.isZ;
    }

    @Override
    public void handle(String ack) {
        RatLog.e("----------------------------------> ad <----------------------------------");
        if (ack.length() <= 20) { //数据出錯了（正常長度包含開始和結尾，也比 20 多）
            RatLog.e("ack:" + ack);
            // A short ack is not parsed at all; reportError hands it to the retry logic in
            // BaseHandler.
            reportError();
        } else {
            parseBlocks(ack);
        }
    }

    private void reportError() {
        onError(new DataWrongException());
    }

    private void parseBlocks(String ack) {

        int count = 0;
        if (hasX) {
            count++;
        }
        if (hasY) {
            count++;
        }
        if (hasZ) {
            count++;
        }

        // This throws instead of going through onError, so no retry happens when no axis is
        // enabled.
        if (count == 0) {
            throw new IllegalArgumentException("count must >= 1");
        }

        //先找出 xyz 各数据块的块头
        String[] blocks = new String[3];
        //定义正则表达式匹配规则
        String regexStr = "bba0.{20}bba5";
        //使用定义的正则表达式生成一个 Pattern 对象
        Pattern pattern = Pattern.compile(regexStr);
        //使用 Pattern 对象 P 的 matcher(ack)方法创建 matcher 对象，以生成对象 m
        Matcher m = pattern.matcher(ack);
        // Each match is bba0, any 20 characters, then bba5. blocks keeps the matches in order, so
        // blocks[0] is the header of the first axis present, and the array has room for three.
        int i = 0;
        while (m.find()) {
            blocks[i] = m.group();
            i++;
        }

        // index is the start of the next axis and advances by the length of each axis string; X
        // starts at 0, so the first block must begin the ack.
        int index = 0;

        if (hasX) {
            //x
            int start = index;
            int end = start;
            // X ends where the second header appears, searched from position 1 so a header at 0
            // can't match itself; with no second header X takes the whole ack. With headers at 0,
            // 120 and 240, X is [0,120), Y is [120,240) and Z is [240,end).
            if (!TextUtils.isEmpty(blocks[1])) {
                end = ack.indexOf(blocks[1], 1);
                if (end == -1) {
                    end = ack.length();
                }
            } else {
                end = ack.length();
            }

            String xStr = ack.substring(start, end);
            index = index + xStr.length();
            RatLog.e("X-------> receive bulk:" + xStr);
            try {
                ProcessOneBlock processOneBlock = new ProcessOneBlock(xStr, getBleDevice(), true);
                final float[] x = processOneBlock.call();

                onDataX(x);
            } catch (Exception e) {
                // A decoding exception stops parsing, later axes and onCompleted are skipped, and
                // onError may queue the whole job again.
                e.printStackTrace();
                onError(new DataWrongException());
                return;
            }
        }

        if (hasY) {
            //y
            int start = index;
            int end = start;
            // Y ends at the next header, searched after its own start: blocks[2] after X, else
            // blocks[1].
            String next = blocks[hasX ? 2 : 1];
            if (!TextUtils.isEmpty(next)) {
                end = ack.indexOf(next, index + 1);
                if (end == -1) {
                    end = ack.length();
                }
            } else {
                end = ack.length();
            }
            String yStr = ack.substring(start, end);
            index = index + yStr.length();

            RatLog.e("Y-------> receive bulk:" + yStr);

            try {
                ProcessOneBlock processOneBlock = new ProcessOneBlock(yStr, getBleDevice(), true);
                final float[] y = processOneBlock.call();
                onDataY(y);
            } catch (Exception e) {
                e.printStackTrace();
                onError(new DataWrongException());
                return;
            }
        }

        if (hasZ) {
            //z
            int start = index;
            // Z always runs to the end of the ack, so any trailing characters become part of it.
            String zStr = ack.substring(start, ack.length());
            index = index + zStr.length();
            RatLog.e("Z-------> receive bulk:" + zStr);
            try {
                ProcessOneBlock processOneBlock = new ProcessOneBlock(zStr, getBleDevice(), true);
                final float[] z = processOneBlock.call();
                onDataZ(z);
            } catch (Exception e) {
                e.printStackTrace();
                onError(new DataWrongException());
                return;
            }
        }

        onCompleted();

    }

    /**
     * Empty hooks for subclasses, called synchronously on the thread that runs handle, unlike
     * onErrorUI, which is posted to the main thread.
     */
    public void onDataX(float[] x) {
    }

    public void onDataY(float[] y) {
    }

    public void onDataZ(float[] z) {
    }

    /**
     * Reached only after every enabled axis has decoded without an exception.
     */
    public void onCompleted() {
        RatLog.e("----------------------------------> ad end <----------------------------------");

    }

}
