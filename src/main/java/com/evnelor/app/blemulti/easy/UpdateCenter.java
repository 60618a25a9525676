/*
 * Drives a BLE firmware update. It reads an update file, checks its CRC32, cuts the firmware into
 * packets of blockSize bytes, and walks the device through a chain of commands. Each command is
 * sent with recipe.exeHandler and each is started from the previous command's callback. The path
 * runs go, verifyFile, an info query in canUpdate, then either switchToIap and queryIapInfo or
 * straight to startIap, then sendTrans once per packet, and last sendStop. Fields are reset by go,
 * filled by verifyFile and prepareTrans, and consumed as transQueue drains. The caller learns the
 * outcome through updateCb's onProgress, onFail and onSuccess.
 */
package com.evnelor.app.blemulti.easy;

import android.content.Context;

import com.evnelor.app.blemulti.data.BB_AckData;
import com.evnelor.app.blemulti.data.iap.B1_IapInfo;
import com.evnelor.app.blemulti.data.iap.B1_IapStart;
import com.evnelor.app.blemulti.data.iap.B1_IapStop;
import com.evnelor.app.blemulti.data.iap.B1_IapSwitch;
import com.evnelor.app.blemulti.data.iap.B1_IapTrans;
import com.evnelor.app.blemulti.data.iap.BB_IapInfo_Ack;
import com.evnelor.app.blemulti.data.iap.BB_IapTransAck;
import com.evnelor.app.blemulti.exception.BleException;
import com.evnelor.app.blemulti.handler.IapHandler;
import com.evnelor.app.blemulti.handler.base.BaseCheckHandler;
import com.evnelor.app.blemulti.interfaces.Battery_CB;
import com.evnelor.app.blemulti.interfaces.Update_CB;
import com.evnelor.app.blemulti.util.ByteUtil;
import com.evnelor.app.blemulti.util.RatLog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;
import java.util.zip.CRC32;

public class UpdateCenter {

    public static final String TAG = "UpdateCenter";
    /**
     * Passed as the timeout to exeHandler for the start, packet and stop commands; the info and
     * switch commands are sent without it.
     */
    public static final int TIME_OUT = 5000;

    private Context context;
    private Recipe recipe;

    public UpdateCenter(Context context, Recipe recipe) {
        // Keeps the application context, so the instance does not hold on to an Activity or other
        // short-lived Context passed in.
        this.context = context.getApplicationContext();
        this.recipe = recipe;
    }

    // 为 true 时停止发送后续数据包
    private boolean stopFlag=false;
    /**
     * Packets waiting to be sent; the head is the packet in flight and stays queued until its
     * acknowledgement arrives.
     */
    private Queue<B1_IapTrans> transQueue = new LinkedList<>();
    Update_CB updateCb;
    /**
     * Image bytes after the 44-byte file header, set by verifyFile and cut into packets by
     * prepareTrans.
     */
    private byte[] firmwareData;
    private boolean hasRemainder = false;
    private int counter=0;
    private int dataOffset;
    /**
     * Payload bytes per full packet; this value is also sent to the device in the start command.
     */
    private int blockSize=116;
    private int fullBlockCount;
    private int remainderSize;
    private int totalLength;
    /**
     * Index of the final packet, sent in the start command; it equals the packet count minus one.
     */
    private int lastPkgIndex;
    /**
     * Bytes 4 to 7 and 8 to 11 of the update file, passed back to the device in the stop command.
     */
    byte[] versionBytes=new byte[4];
    byte[] flagBytes =new byte[4];
    public void go(String fullPath, Update_CB updateCb){
        // Every per-run field is reset here, and transQueue is replaced because prepareTrans
        // appends to it, so a reused instance does not resend packets from an earlier run.
        stopFlag =false;
        transQueue = new LinkedList<>();
        hasRemainder = false;
        counter=0;
        dataOffset=0;
        blockSize=116;
        fullBlockCount=0;
        remainderSize=0;
        totalLength=0;
        lastPkgIndex=0;
        totalCount=0;
        sentCount=0;

        this.updateCb = updateCb;
        try {
            // A failed check reports onFail and sends nothing; an exception thrown while reading
            // or slicing the file lands in the catch below and is reported with the not-found
            // message.
            boolean verifyResult = verifyFile(new File(fullPath));
            if(verifyResult){
                canUpdate();
            }else {
                this.updateCb.onFail("升级失败：文件校验失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.updateCb.onFail("升级失败：文件未找到");
        }
    }
    /**读取升级文件，校验 CRC32，并取出版本、标志和固件数据
     */
    private boolean verifyFile(File file) {
        RandomAccessFile ras;
        byte[] data=null;
        try {
            ras = new RandomAccessFile(file, "r");
            FileChannel fc = ras.getChannel();
            MappedByteBuffer buffer = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
            data = new byte[(int) fc.size()];
            buffer.get(data, 0, data.length);
            fc.close();
            ras.close();
        } catch (IOException e) {
            RatLog.e(TAG, e.getMessage());
        }
        // The first four bytes hold the stored checksum, which is compared with the CRC32 of every
        // byte after them after conversion through ByteUtil.int2bytes.
        byte[] crcByte = {data[0], data[1], data[2], data[3]};
        byte[] endData = new byte[data.length - 4];
        System.arraycopy(data, 4, endData, 0, data.length - 4);
        CRC32 crc32 = new CRC32();
        crc32.update(endData);
        // CRC32.getValue returns the 32-bit checksum in a long; the cast keeps its low 32 bits for
        // int2bytes.
        int realCrc = (int) crc32.getValue();
        boolean verifyRes = Arrays.equals(crcByte, ByteUtil.int2bytes(realCrc));
        RatLog.e(TAG, " 校验结果:" + verifyRes);
        // Header fields are copied even when the checksum does not match; go then ignores them and
        // reports onFail.
        System.arraycopy(data,4+4,flagBytes,0,4);
        // The firmware starts at offset 44, so a 1,044-byte file yields the last 1,000 bytes as
        // firmwareData.
        firmwareData = new byte[data.length - 44];
        System.arraycopy(data, 44, firmwareData, 0, data.length - 44);
        System.arraycopy(data,4,versionBytes,0,4);
        return verifyRes;
    }

    private void canUpdate() {
        // Asks the device for its IAP info; the decision on the next step is made in onInfo once
        // the reply arrives.
        IapHandler iapInfoHandler = new IapHandler(new B1_IapInfo()) {
            @Override
            public void onInfo(BB_IapInfo_Ack iapInfoAck) {
                super.onInfo(iapInfoAck);

                String flag = ByteUtil.bytesToHexString(iapInfoAck.getIapflag());
                RatLog.e("IAP_FLAG_RUNCODE --->" + flag);
                // A device reporting the flag value that queryIapInfo treats as the run-code flag
                // is switched first; any other value goes straight to startIap.
                if (flag.equals("06035853")) {
                    // 接下来可以发送切换 IAP指令
                    switchToIap();
                } else {
                    // iap 阶段 可以直接开始
                    startIap();
                }
            }
        };
        recipe.exeHandler(iapInfoHandler);
        RatLog.e( "1  step1_canUpdate...........");
    }

    private void switchToIap() {
        B1_IapSwitch iapSwitch = new B1_IapSwitch();
        BaseCheckHandler switchHandler = new BaseCheckHandler(iapSwitch) {
            @Override
            public void onAck(BB_AckData ack) {
                super.onAck(ack);
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // State 0 means the switch was accepted, so the info is read again to see which
                // flag the device now reports; any other state ends the update.
                if (ack.getState() == 0) {
                    queryIapInfo();
                } else {
                    RatLog.e(TAG, "升级失败:step4_sendStop");
                    updateCb.onFail("升级失败");
                }
            }
        };
        recipe.exeHandler(switchHandler);
        RatLog.e("2   step1_2_switch...........");
    }

    /**
     * After the switch, only flag 19894513 starts the transfer. The run-code flag fails the update
     * asking for a restart of the sensor, and any other flag fails it too.
     */
    private void queryIapInfo() {
        IapHandler iapInfoHandler = new IapHandler(new B1_IapInfo()) {
            @Override
            public void onInfo(BB_IapInfo_Ack iapInfoAck) {
                super.onInfo(iapInfoAck);

                String flag = ByteUtil.bytesToHexString(iapInfoAck.getIapflag());
                if (flag.equals("06035853")) {
                    RatLog.e("提示用户 重启小蘑菇");
                    updateCb.onFail("升级失败：请重启小蘑菇");
                } else if (flag.equals("19894513")) {
                    startIap();
                } else {
                    updateCb.onFail("升级失败");
                }
            }
        };
        recipe.exeHandler(iapInfoHandler);
        RatLog.e("3   AsyncIapHandler(获取iap info)");

    }



    private void startIap() {
        // prepareTrans must run first, because it computes lastPkgIndex, which goes into the start
        // command together with blockSize.
        prepareTrans();
        BaseCheckHandler iapStartHandler = new BaseCheckHandler(new B1_IapStart(ByteUtil.short2bytes((short)blockSize), ByteUtil.short2bytes((short)lastPkgIndex))) {

            @Override
            public void onAck(BB_AckData ack) {
                super.onAck(ack);
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (ack.getState() == 0) {
                    // Only the first packet is sent here; each later packet is sent from the
                    // acknowledgement of the one before it.
                    sendFirstTrans();
                } else {
                    RatLog.e(TAG, "升级失败");
                    updateCb.onFail("升级失败");
                }
            }
        };
        recipe.exeHandler(iapStartHandler, TIME_OUT);
    }

    private void sendFirstTrans() {
        // The packet is peeked rather than polled, so it stays at the head until onTransAck
        // confirms it.
        B1_IapTrans trans = transQueue.peek();
        sendTrans(trans);
    }

    int totalCount = 0;
    int sentCount = 0;
    private void sendTrans(final B1_IapTrans trans) {
        IapHandler transHandler = new IapHandler(trans) {

            @Override
            public void onErrorUI(BleException e) {
                super.onErrorUI(e);
                RatLog.e(TAG, "升级失败");
                updateCb.onFail("升级失败");
            }

            @Override
            public void onTransAck(BB_IapTransAck transAck) {
                super.onTransAck(transAck);

                byte[] state = transAck.getState();
                byte[] pkgIndex = transAck.getPkgIndex();
                // A packet counts as delivered only when the state is two zero bytes and the
                // device echoes this packet's index.
                byte[] expected = trans.getPkgIndex();
                if (Arrays.equals(state, new byte[]{0x00, 0x00}) &&//成功
                        Arrays.equals(pkgIndex, expected)) {
                    // sentCount is incremented before it is reported, so the first confirmed
                    // packet reports 1 of totalCount.
                    updateCb.onProgress(totalCount,++sentCount);
                    transQueue.poll(); // 摘取
                    if (transQueue.size() > 0) {
                        // When stopFlag is set, the chain ends here with no further packet, no
                        // stop command and no callback.
                        if(isFlag_stop())
                            return;
                        sendTrans(transQueue.peek());
                    } else {
                        // An empty queue means every packet has been confirmed, so the stop
                        // command is sent next.
                        finishUpdate();
                    }
                } else if (Arrays.equals(state, new byte[]{0x01, 0x00})) {//电量低
                    // On low battery the battery is queried and the update fails either way.
                    recipe.getBattery(new Battery_CB() {
                        @Override
                        public void onFail_UI(BleException e) {
                            RatLog.e(TAG, "升级失败");
                            updateCb.onFail("升级失败");
                        }

                        @Override
                        public void onBattery_UI(float battery) {
                            RatLog.e(TAG, "升级失败:电量低 " + battery);
                            updateCb.onFail("升级失败：电量低");
                        }
                    });
                }
            }
        };

        recipe.exeHandler(transHandler, TIME_OUT);
    }

    private void finishUpdate() {
        // totalLength is the firmware byte count set in prepareTrans, not the size of the whole
        // file.
        final byte[] lengthByte = ByteUtil.int2bytes(totalLength);
        sendStop(lengthByte, versionBytes, flagBytes);
    }

    private void sendStop(byte[] lengthByte, byte[] versionBytes, byte[] iapflagBytes) {
        B1_IapStop iapStop = new B1_IapStop(lengthByte, versionBytes, iapflagBytes);

        BaseCheckHandler stopHandler = new BaseCheckHandler(iapStop) {
            @Override
            public void onAck(BB_AckData ack) {
                super.onAck(ack);
                // The device accepts the image with state 0 only, e.g. not when its length differs.
                if (ack.getState() != 0) {
                    RatLog.e(TAG, "升级失败:step4_sendStop");
                    updateCb.onFail("升级失败");
                    return;
                }
                updateCb. onSuccess();
                RatLog.e(TAG, "stop--->IAP 成功！");
            }

            @Override
            public void onErrorUI(BleException e) {
                super.onErrorUI(e);
                RatLog.e(TAG, "升级失败:step4_sendStop");
                updateCb.onFail("升级失败");
            }
        };
        recipe.exeHandler(stopHandler, TIME_OUT);
    }

    private void prepareTrans() {
        dataOffset = 0;
        fullBlockCount = 0;
        remainderSize = 0;
        hasRemainder = false;
        // 把数据切为包 116  byte   一包的大小
        totalLength = firmwareData.length;
        // With 116-byte blocks, 300 bytes give 2 full packets and a 68-byte remainder, so
        // lastPkgIndex is 2 and totalCount is 3; 232 bytes give 2 packets, lastPkgIndex 1 and
        // totalCount 2.
        fullBlockCount = totalLength / blockSize;
        remainderSize = totalLength % blockSize;
        lastPkgIndex = fullBlockCount - 1;
        if(remainderSize>0){
            lastPkgIndex = fullBlockCount ;
        }

        int allCount=fullBlockCount;
        if(remainderSize>0)
            allCount++;
        totalCount=allCount;
        RatLog.e(TAG,"allCount: "+allCount);
        // 取整 有余数的 + 1   所有索引

        // 先加充满的包
        for (int i = 0; i < fullBlockCount; i++) {
            // Each index is the loop counter as a short, so packets are numbered from 0 in send
            // order.
            byte[] pkgIndex = ByteUtil.short2bytes((short) i);// 包索引
            byte[] pkgData = new byte[blockSize];
            System.arraycopy(firmwareData, dataOffset, pkgData, 0, blockSize);
            dataOffset += blockSize;
            B1_IapTrans trans = new B1_IapTrans(pkgIndex, pkgData);
            transQueue.add(trans);
        }
        // 再添加 最后一个包
        if (remainderSize > 0) {
            hasRemainder = true;
            // The partial packet takes the next index after the full ones and holds only the
            // remaining bytes.
            byte[] pkgIndex = ByteUtil.short2bytes((short) fullBlockCount);
            byte[] pkgData = new byte[remainderSize];
            System.arraycopy(firmwareData, dataOffset, pkgData, 0, remainderSize);
            B1_IapTrans trans = new B1_IapTrans(pkgIndex, pkgData);
            transQueue.add(trans);
        }

    }
    /**
     * The flag is read only after a packet is confirmed, so setting it stops the transfer before
     * the next packet; go clears it at the start of each run.
     */
    public boolean isFlag_stop() {
        return stopFlag;
    }

    public void setFlag_stop(boolean flag_stop) {
        this.stopFlag = flag_stop;
    }

}
