/*
 * Wraps one BleDevice in one-call operations. Each public method builds a command object, wraps it
 * in a response-handler subclass, packs that into a BleJob and queues it with device.addJob, so
 * the method returns at once and the result arrives later. The handlers parse the reply in
 * handleChecked, onAck, onInfo or the sampling hooks, then pass values to the caller's callback,
 * mostly posted to the main thread through runUI. Some operations chain jobs by queuing the next
 * one from the previous one's success callback: a channel set before sampling, or a temperature
 * read after a Z sample. A group of static methods converts characteristic values between peak,
 * peak-to-peak and RMS forms.
 */
package com.evnelor.app.blemulti.easy;

import android.os.Handler;
import android.os.Looper;

import com.evnelor.app.blemulti.BleDevice;
import com.evnelor.app.blemulti.BleJob;
import com.evnelor.app.blemulti.Product;
import com.evnelor.app.blemulti.data.B1_SampleData;
import com.evnelor.app.blemulti.data.BB_AckData;
import com.evnelor.app.blemulti.data.channel.B1_ChannelSet;
import com.evnelor.app.blemulti.data.coief.FixE;
import com.evnelor.app.blemulti.data.factory.B1_SysCFGGet;
import com.evnelor.app.blemulti.data.iap.B1_IapInfo;
import com.evnelor.app.blemulti.data.iap.BB_IapInfo_Ack;
import com.evnelor.app.blemulti.data.modules.B1_SysInit;
import com.evnelor.app.blemulti.data.modules.B1_SysInitGet;
import com.evnelor.app.blemulti.data.power.B1_Power;
import com.evnelor.app.blemulti.data.productId.B1_ProductId;
import com.evnelor.app.blemulti.data.pwd.B1_SET;
import com.evnelor.app.blemulti.data.sleep.B1_SleepGet;
import com.evnelor.app.blemulti.data.sleep.B1_SleepSet;
import com.evnelor.app.blemulti.data.sn.B1_SnGet;
import com.evnelor.app.blemulti.data.sn.B1_SnSet;
import com.evnelor.app.blemulti.data.speed.B1_Speed;
import com.evnelor.app.blemulti.exception.BleException;
import com.evnelor.app.blemulti.handler.ADHandler;
import com.evnelor.app.blemulti.handler.ADModulusHandler;
import com.evnelor.app.blemulti.handler.IapHandler;
import com.evnelor.app.blemulti.handler.SampleValueHandler;
import com.evnelor.app.blemulti.handler.base.BaseCheckHandler;
import com.evnelor.app.blemulti.handler.base.BaseHandler;
import com.evnelor.app.blemulti.interfaces.ADModulus_CB;
import com.evnelor.app.blemulti.interfaces.AD_CB;
import com.evnelor.app.blemulti.interfaces.Battery_CB;
import com.evnelor.app.blemulti.interfaces.CodeV_CB;
import com.evnelor.app.blemulti.interfaces.JustFloat_CB;
import com.evnelor.app.blemulti.interfaces.MBP_CB;
import com.evnelor.app.blemulti.interfaces.Modulus_CB;
import com.evnelor.app.blemulti.interfaces.Product_CB;
import com.evnelor.app.blemulti.interfaces.Sleep_CB;
import com.evnelor.app.blemulti.interfaces.SucFail;
import com.evnelor.app.blemulti.interfaces.Tmp_CB;
import com.evnelor.app.blemulti.interfaces.Value_CB;
import com.evnelor.app.blemulti.interfaces.Value_Tmp_CB;
import com.evnelor.app.blemulti.util.ByteUtil;
import com.evnelor.app.blemulti.util.RatLog;

/**
 * Each instance is bound to one device, and every job built here goes to that device. The only
 * mutable state is tempCoef, so one instance can serve many requests.
 */
public class Recipe {
    /**
     * Target forms for Cal_CharacterValue: TYPE_Peak is the peak value and TYPE_PeakPeak is twice
     * the peak. TYPE_Virtual is the RMS value, since RMS2Other returns its input unchanged for it.
     */
    public static final int TYPE_Peak = 0;
    public static final int TYPE_PeakPeak = 1;
    public static final int TYPE_Virtual = 2;

    /**
     * Bound to the main looper, so every Runnable handed to runUI runs on the main thread, in
     * posting order, after the code that posted it has returned.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Receives every queued job. The product it reports also picks the sampling path in getValue_Z
     * and the B1_SampleData variant.
     */
    BleDevice device;

    public Recipe(BleDevice device) {
        this.device = device;
    }

    /**
     * Same as the constructor. Each call gives a new Recipe with its own main-thread Handler and
     * tempCoef back at 1.
     */
    public static Recipe newInstance(BleDevice device) {
        return new Recipe(device);
    }

    /**
     * Queues a serial-number read and returns at once. Either the serial number or the error
     * message later reaches callback on the main thread.
     */
    public void getSN(SucFail callback) {
        // Final so the anonymous handler can parse the reply into this same command object and
        // read the serial number from it.
        final B1_SnGet cmd = new B1_SnGet();
        BleJob job = BleJob.builder()
                .handler(new BaseCheckHandler(cmd) {
                    @Override
                    public void handleChecked(byte[] data) {
                        super.handleChecked(data);

                        runUI(new Runnable() {
                            @Override
                            public void run() {
                                // Parsing happens inside the posted Runnable, so it runs on the
                                // main thread against the byte array captured from handleChecked.
                                cmd.bytes2Obj(data);
                                callback.onSucceed_UI(cmd.getSn());
                            }
                        });
                    }

                    @Override
                    public void onErrorUI(BleException e) {
                        super.onErrorUI(e);
                        runUI(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailed_UI(e.getMessage());
                            }
                        });

                    }
                })
                .build();
        // No timeoutWrite is set here, unlike getProductId and sampleXyz. When this request runs
        // depends on the jobs already queued on the device.
        device.addJob(job);

    }

    /**
     * Writes a serial number, and success is reported when the device acknowledges the write.
     */
    public void setSN(byte[] sn, SucFail callback) {
        // The length is checked before any job is queued, so a wrong length fails synchronously in
        // the caller and nothing is sent. A null array throws NullPointerException on this line.
        if (sn.length != 11) {
            throw new IllegalArgumentException("sn's length must =11");
        }
        BleJob job = BleJob.builder()
                .handler(new BaseCheckHandler(new B1_SnSet(sn)) {
                    @Override
                    public void handleChecked(byte[] data) {
                        super.handleChecked(data);
                    }

                    // Success is signalled from onAck, not handleChecked: state 0 reports the fixed
                    // success text and any other state a failure.
                    @Override
                    public void onAck(BB_AckData data) {
                        super.onAck(data);

                        runUI(new Runnable() {
                            @Override
                            public void run() {
                                if (data.getState() == 0) callback.onSucceed_UI("设置成功！");
                                else callback.onFailed_UI("设置失败！");
                            }
                        });
                    }

                    @Override
                    public void onErrorUI(BleException e) {
                        super.onErrorUI(e);
                        runUI(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailed_UI(e.getMessage());
                            }
                        });

                    }
                })
                .build();
        device.addJob(job);

    }

    /**
     * Reads one float value straight out of the reply frame rather than through a parsed command
     * object.
     */
    public void getSpeed(JustFloat_CB callback) {
        BleJob job = BleJob.builder()
                .handler(new BaseCheckHandler(new B1_Speed()) {

                    @Override
                    public void handleChecked(byte[] data) {
                        super.handleChecked(data);

                        runUI(new Runnable() {
                            @Override
                            public void run() {
                                // Bytes 4 to 7 of the checked frame are decoded with
                                // ByteUtil.bytes2float. The frame must hold at least 8 bytes, or
                                // arraycopy throws inside the Runnable on the main thread.
                                byte[] v = new byte[4];
                                System.arraycopy(data, 4, v, 0, 4);
                                float m = ByteUtil.bytes2float(v);
                                callback.onValue_UI(m);
                            }
                        });
                    }

                    @Override
                    public void onErrorUI(BleException e) {
                        super.onErrorUI(e);
                        runUI(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFail_UI(e);
                            }
                        });

                    }
                })
                .build();
        device.addJob(job);
    }

    /**
     * 查询灵敏度
     *
     * @param callback
     */
    public void getModulus(Modulus_CB callback) {
        // The sensitivity is one field of the module-init reply; setModulus writes it back through
        // B1_SysInit.
        B1_SysInitGet cmd = new B1_SysInitGet();

        BleJob job = BleJob.builder()
                .handler(new BaseCheckHandler(cmd) {

                    @Override
                    public void handleChecked(byte[] data) {
                        super.handleChecked(data);

                        runUI(new Runnable() {
                            @Override
                            public void run() {
                                cmd.bytes2Obj(data);
                                // The sensor sensitivity field arrives as raw bytes and becomes a
                                // float through the same ByteUtil helper used by getSpeed and
                                // getBattery.
                                float mod = ByteUtil.bytes2float(cmd.getSensorSensitivity());
                                callback.onModulus_UI(mod);
                            }
                        });
                    }

                    @Override
                    public void onErrorUI(BleException e) {
                        super.onErrorUI(e);
                        runUI(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFail_UI(e);
                            }
                        });

                    }
                })
                .build();
        device.addJob(job);

    }

    /**
     * 设置灵敏度
     */
    public void setModulus(float v, SucFail callback) {
        // As in setSN, an acknowledgement with state 0 posts the success text, any other a failure.
        BleJob job = BleJob.builder().handler(new BaseCheckHandler(new B1_SysInit(v)) {
            @Override
            public void handleChecked(byte[] data) {
                super.handleChecked(data);

            }

            @Override
            public void onAck(BB_AckData data) {
                super.onAck(data);

                runUI(new Runnable() {
                    @Override
                    public void run() {
                        if (data.getState() == 0) callback.onSucceed_UI("写入成功！");
                        else callback.onFailed_UI("写入失败！");
                    }
                });
            }

            @Override
            public void onErrorUI(BleException e) {
                super.onErrorUI(e);
                // This failure text is passed straight from onErrorUI without runUI, and the
                // exception's message is replaced by a fixed text.
                callback.onFailed_UI("写入失败！");
            }
        }).build();

        device.addJob(job);
    }

    /**
     * Sets the device's Bluetooth name. The same command also carries a fixed password built from
     * a hex string.
     */
    public void setBleName(String name, SucFail callback) {
        B1_SET cmd = new B1_SET();
        cmd.setPasswd(ByteUtil.hexString2Bytes("303030303030"));// 写入密码
        // String.getBytes uses the platform default charset, which is UTF-8 on Android, so a
        // non-ASCII name takes more than one byte per character.
        cmd.setSsid(name.getBytes());// 写入蓝牙名字
        BleJob job = BleJob.builder().handler(new BaseCheckHandler(cmd) {

            @Override
            public void onAck(BB_AckData data) {
                super.onAck(data);

                // State 0 is the only success state. refreshBle is called before the success
                // callback is posted, so the refresh has already been requested when the caller
                // hears of success.
                if (data.getState() == 0) {
                    device.refreshBle();

                    runUI(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSucceed_UI("名字写入成功！");
                        }
                    });

                } else {
                    runUI(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailed_UI("名字写入失败！");
                        }
                    });
                }
            }

            @Override
            public void onErrorUI(BleException e) {
                super.onErrorUI(e);
                callback.onFailed_UI("名字写入失败！");
            }
        }).build();
        device.addJob(job);
    }

    /**
     * Reads the firmware version through IapHandler, which hands the parsed info acknowledgement
     * to onInfo.
     */
    public void getSolidVersion(SucFail callback) {

        BaseHandler handler = new IapHandler(new B1_IapInfo()) {
            @Override
            public void onInfo(BB_IapInfo_Ack info) {
                super.onInfo(info);

                // Formatted on the callback thread, so the Runnable only carries the finished
                // string.
                final String v = info.ver2pretty();
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSucceed_UI(v);
                    }
                });
            }

            @Override
            public void onErrorUI(BleException e) {
                super.onErrorUI(e);
                // e may be null here. In that case an empty message is passed instead of throwing.
                String msg = e == null ? "" : e.getMessage();
                callback.onFailed_UI(msg);
            }
        };

        exeHandler(handler);
    }

    /**
     * 包络校准参数
     *
     * @param callback
     */
    public void Fix_E(SucFail callback) {

        // Sends the envelope calibration command. The caller can be told of success twice: once
        // with a fixed text from handleChecked, and once with the ack state from onAck, depending
        // on which replies arrive.
        BaseHandler handler = new BaseCheckHandler(new FixE()) {
            @Override
            public void handleChecked(byte[] data) {
                super.handleChecked(data);

                runUI(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSucceed_UI("包络校准成功");
                    }
                });

            }

            @Override
            public void onErrorUI(BleException e) {
                super.onErrorUI(e);
                String msg = e == null ? "" : e.getMessage();
                callback.onFailed_UI(msg);
            }

            // This override does not call super.onAck, so BaseCheckHandler's own ack handling is
            // skipped for this command. The state byte is cast to int, so a state of 0 prints as
            // state: 0; any other state goes to the failure callback.
            @Override
            public void onAck(BB_AckData data) {
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        if (data.getState() == 0) callback.onSucceed_UI("state: " + (int) data.getState());
                        else callback.onFailed_UI("state: " + (int) data.getState());
                    }
                });
            }
        };
        exeHandler(handler);
    }

    /**
     * Reads the system configuration and reports only its hardware-version field, as a hex string.
     */
    public void getHardVersion(SucFail callback) {
        final B1_SysCFGGet cmd = new B1_SysCFGGet();
        BleJob job = BleJob.builder()
                .handler(new BaseCheckHandler(cmd) {
                    @Override
                    public void handleChecked(byte[] data) {
                        super.handleChecked(data);
                        // Parsed on the callback thread before posting, unlike getSN. The hex
                        // conversion also happens here, so the Runnable only delivers a string.
                        cmd.bytes2Obj(data);

                        final String str = ByteUtil.bytesToHexString(cmd.getHardwareVer());
                        runUI(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSucceed_UI(str);
                            }
                        });
                    }

                    @Override
                    public void onErrorUI(BleException e) {
                        super.onErrorUI(e);
                        String msg = e == null ? "" : e.getMessage();
                        callback.onFailed_UI(msg);
                    }
                })
                .build();
        device.addJob(job);
    }

    public void getSleepTime(Sleep_CB callback) {
        B1_SleepGet sleepAD = new B1_SleepGet();
        BleJob job = BleJob.builder().handler(
                new BaseCheckHandler(sleepAD) {

                    @Override
                    public void handleChecked(byte[] data) {
                        super.handleChecked(data);
                        // The sleep and shutdown values both come from one reply of B1_SleepGet.
                        sleepAD.bytes2Obj(data);
                        // Both values are read before posting. The single Runnable then delivers
                        // sleep time first and shutdown time second, in the same main-thread run.
                        final int sleepTime = sleepAD.getIntSleep();
                        final int closeTime = sleepAD.getIntDown();
                        runUI(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSleepTime_UI(sleepTime);
                                callback.onShutDownTime_UI(closeTime);
                            }
                        });
                    }

                    @Override
                    public void onErrorUI(BleException e) {
                        super.onErrorUI(e);
                        // The error is passed to callback directly, without runUI.
                        callback.onFail_UI(e);
                    }
                }).build();
        device.addJob(job);
    }

    /**
     * Writes the sleep and shutdown times in one command. a may be null, and then the outcome is
     * dropped.
     */
    public void setSleepTime(int sleepT, int closeT, SucFail callback) {
        B1_SleepSet sd = new B1_SleepSet(sleepT, closeT);
        BleJob job = BleJob.builder().handler(
                new BaseCheckHandler(sd) {
                    @Override
                    public void onAck(BB_AckData data) {
                        super.onAck(data);
                        runUI(new Runnable() {
                            @Override
                            public void run() {
                                // State 0 means success; any other state reports a fixed failure
                                // text. Both checks run on the main thread inside the posted
                                // Runnable.
                                if (data.getState() == 0) {
                                    if (callback != null)
                                        callback.onSucceed_UI("设置成功！");
                                } else {
                                    if (callback != null)
                                        callback.onFailed_UI("设置失败！");
                                }
                            }
                        });

                    }

                    @Override
                    public void onErrorUI(BleException e) {
                        super.onErrorUI(e);
                        String msg = e == null ? "" : e.getMessage();
                        if (callback != null)
                            callback.onFailed_UI(msg);
                    }
                }).build();
        device.addJob(job);

    }

    /**
     * Same request as getSolidVersion, but the caller gets both the formatted version and ver2int,
     * and both are logged first.
     */
    public void getCodeVersion(CodeV_CB callback) {
        BaseHandler handler = new IapHandler(new B1_IapInfo()) {
            @Override
            public void onInfo(BB_IapInfo_Ack info) {
                super.onInfo(info);

                // Logged at error level through RatLog before the callback is posted.
                RatLog.e("vstr:" + info.ver2pretty() + " vint:" + info.ver2int());
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        callback.onVersionCode_UI(info.ver2pretty(), info.ver2int());
                    }
                });
            }

            @Override
            public void onErrorUI(BleException e) {
                super.onErrorUI(e);
                callback.onFail_UI(e);
            }
        };
        exeHandler(handler);
    }

    /**
     * 获取产品型号
     *
     * @param callback
     */
    public void getProductId(Product_CB callback) {
        B1_ProductId cmd = new B1_ProductId();
        // The job's write timeout is set to 3000 through timeoutWrite, after the handler is
        // attached.
        BleJob job = BleJob.builder()
                .handler(new BaseCheckHandler(cmd) {
                    @Override
                    public void handleChecked(byte[] data) {
                        super.handleChecked(data);
                        cmd.bytes2Obj(data);

                        String n = cmd.getName();
                        // The checks run in order. A name containing 100A or 101A gives SU100A;
                        // otherwise one containing 100C gives SU100C; every other name, including
                        // an empty one, falls through to SU100T. For example, a name holding
                        // 101A-X gives SU100A.
                        if (n.contains("100A") || n.contains("101A")) {
                            runUI(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onProduct_UI(Product.SU100A);
                                }
                            });
                        } else if (n.contains("100C")) {
                            runUI(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onProduct_UI(Product.SU100C);
                                }
                            });
                        } else {
                            runUI(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onProduct_UI(Product.SU100T);
                                }
                            });
                        }
                    }

                    @Override
                    public void onErrorUI(BleException e) {
                        super.onErrorUI(e);
                        runUI(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFail_UI(e);
                            }
                        });
                    }
                }).timeoutWrite(3000)
                .build();

        device.addJob(job);
    }


    /**
     * 获取当前设备电池的荷载
     */
    public void getBattery(Battery_CB callback) {
        // B1_Power is built with TYPE_1. The power field of the reply is decoded as a float and
        // handed over unchanged.
        B1_Power cmd = new B1_Power(B1_Power.TYPE.TYPE_1);
        BleJob job = BleJob.builder()
                .handler(new BaseCheckHandler(cmd) {

                    @Override
                    public void handleChecked(byte[] data) {
                        super.handleChecked(data);

                        // Parsed on the callback thread, so only the finished float is captured by
                        // the Runnable.
                        cmd.bytes2Obj(data);
                        float value = ByteUtil.bytes2float(cmd.getPower());
                        runUI(new Runnable() {
                            @Override
                            public void run() {
                                callback.onBattery_UI(value);
                            }
                        });
                    }

                    @Override
                    public void onErrorUI(BleException e) {
                        super.onErrorUI(e);

                        runUI(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFail_UI(e);
                            }
                        });
                    }
                })
                .build();
        device.addJob(job);
    }


    /**
     * 按 caltype 换算特征值
     * @param caltype TYPE_Peak / TYPE_PeakPeak / TYPE_Virtual
     * @param valueType 输入值的类型
     * @param targetSensitivity 输入值
     * @return 换算结果，不支持的类型返回 Float.NEGATIVE_INFINITY
     */
    public static Float Cal_CharacterValue(int caltype, byte valueType, float targetSensitivity) {
        // valueType picks the input form: 0 and 8 are treated as peak, 1 as RMS, and 2 and 3 as
        // peak-to-peak. Any other valueType, or an unknown caltype inside the helpers, leaves
        // Float.NEGATIVE_INFINITY, boxed into the returned Float. Callers must test for that
        // value, never for null.
        float ret = Float.NEGATIVE_INFINITY;
        switch (valueType) {
            case 0:
            case 8:
                ret = Peak2Other(caltype, targetSensitivity);
                break;
            case 1:
                ret = RMS2Other(caltype, targetSensitivity);
                break;
            case 2:
                ret = PeakPeak2Other(caltype, targetSensitivity, false);
                break;
            case 3:
                // Type 3 differs from type 2 only in the RMS case, where the value is halved in
                // float before the double division.
                ret = PeakPeak2Other(caltype, targetSensitivity, true);
                break;
            default:
                break;

        }

        return ret;
    }

    /**
     * Input is an RMS value. Example: 1.0 gives about 1.4142 as peak, about 2.8284 as
     * peak-to-peak, and 1.0 unchanged for TYPE_Virtual.
     */
    private static float RMS2Other(int caltype, float targetSensitivity) {
        float ret = Float.NEGATIVE_INFINITY;
        switch (caltype) {
            case TYPE_Peak:
                //峰值 = 有效值*1.414
                ret = (float) (Math.sqrt(2.0) * targetSensitivity);
                break;
            case TYPE_PeakPeak:
                //峰峰值 = 有效值*2*1.414
                ret = (float) (Math.sqrt(2.0) * 2.0 * targetSensitivity);
                break;
            case TYPE_Virtual:
                ret = targetSensitivity;
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * Input is a peak value. Example: 2.0 gives 2.0 as peak, 4.0 as peak-to-peak and about 1.4142
     * as RMS.
     */
    private static float Peak2Other(int caltype, float targetSensitivity) {
        float ret = Float.NEGATIVE_INFINITY;
        switch (caltype) {
            case TYPE_Peak:
                ret = targetSensitivity;
                break;
            case TYPE_PeakPeak:
                //峰峰值 = 峰值*2
                ret = targetSensitivity * 2.0F;
                break;
            case TYPE_Virtual:
                //有效值 = 峰值/1.414
                ret = (float) (targetSensitivity / Math.sqrt(2.0));
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * @param halveFirst 为 true 时先按 float 除以 2 再除以 1.414
     */
    private static float PeakPeak2Other(int caltype, float targetSensitivity, boolean halveFirst) {
        float ret = Float.NEGATIVE_INFINITY;
        switch (caltype) {
            case TYPE_Peak:
                //峰值 = 峰峰值/2
                ret = targetSensitivity / 2.0F;
                break;
            case TYPE_PeakPeak:
                ret = targetSensitivity;
                break;
            case TYPE_Virtual:
                //有效值 = 峰峰值/(2*1.414)
                if (halveFirst) {
                    // Halving and doubling are exact in binary floating point, so this branch and
                    // the next give the same result for ordinary values. They can differ only for
                    // very small inputs, where halving in float loses bits.
                    ret = (float) ((targetSensitivity / 2.0F) / Math.sqrt(2.0));
                } else {
                    ret = (float) (targetSensitivity / (Math.sqrt(2.0) * 2.0));
                }
                break;
            default:
                break;
        }
        return ret;
    }


    /**
     * 获取原生AD数据 及 灵敏度
     */
    protected void getADModulus(final B1_SampleData cmd, final ADModulus_CB callback) {//获取灵敏度
        // Only a B1_SampleData with data type 6 is accepted; any other type throws before a job is
        // queued. The callback's onXYZ is called directly on the thread ADModulusHandler uses,
        // without runUI.
        if (cmd.getDataType() != B1_SampleData.DataType.AD) {
            throw new IllegalArgumentException("cmd 的 datatype 必须为 AD");
        }

        exeHandler(new ADModulusHandler(cmd) {
            @Override
            public void onXYZ(float ox, float oy, float oz) {
                super.onXYZ(ox, oy, oz);

                callback.onXYZ(ox, oy, oz);
            }
        });

    }

    /**
     * 获取原生AD数据
     */
    protected void getAD(final B1_SampleData cmd, final AD_CB callback) {//获取原生AD

        // Requires data type 7, checked synchronously as in getADModulus. The per-axis arrays,
        // completion and errors are all forwarded directly, without runUI.
        if (cmd.getDataType() != B1_SampleData.DataType.RAW) {
            throw new IllegalArgumentException("cmd 的 datatype 必须为 RAW");
        }

        exeHandler(new ADHandler(cmd) {
            @Override
            public void onDataX(float[] datas) {
                super.onDataX(datas);

                callback.onDataX(datas);
            }

            @Override
            public void onDataY(float[] datas) {
                super.onDataY(datas);

                callback.onDataY(datas);
            }

            @Override
            public void onDataZ(float[] datas) {
                super.onDataZ(datas);

                callback.onDataZ(datas);
            }

            @Override
            public void onCompleted() {
                super.onCompleted();

                callback.onCompleted();
            }

            @Override
            public void onError(BleException e) {
                super.onError(e);
                callback.onFail_UI(e);
            }
        });
    }

    /**
     * Shared path for the handlers built here: wrap the handler in a BleJob with no extra settings
     * and queue it on device.
     */
    protected void exeHandler(BaseHandler handler) {
        BleJob job = BleJob.builder()
                .handler(handler)
                .build();
        device.addJob(job);
    }

    /**
     * Same as above, but timeout is passed to timeoutWrite; sampleXyz uses 3500.
     */
    protected void exeHandler(BaseHandler handler, int timeout) {
        BleJob job = BleJob.builder()
                .handler(handler)
                .timeoutWrite(timeout)
                .build();
        device.addJob(job);
    }

    /**
     * 取样模块 获取 温度
     */
    public void getTmp(Tmp_CB callback) {

        // Temperature is sampled with the fixed data type -60 and only the Z flag set. The reading
        // arrives as the z argument of onXyz. tempCoef is copied into this command.
        B1_SampleData cmd = B1_SampleData.getInstance(device.getProduct(), B1_SampleData.SignalType.TEMPERATURE, B1_SampleData.DataType.MATH_VALUE);
        cmd.isX = false;
        cmd.isY = false;
        cmd.isZ = true;
        cmd.setTempCoef(tempCoef);


        RatLog.e("tmp start");
        exeHandler(new SampleValueHandler(cmd) {
            @Override
            public void onXyz(float x, float y, float z) {

                // super.onXyz runs first, so the handler's own processing finishes before the
                // value is posted.
                super.onXyz(x, y, z);
                RatLog.e("tmp end");
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        callback.onValue_UI(z);
                    }
                });
            }

            @Override
            public void onErrorUI(BleException e) {
                super.onErrorUI(e);
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFail_UI(e);
                    }
                });
            }

        });
    }

    /**
     * 获取Z轴数据 及 温度
     *
     * @param datatype
     * @param firstBtnHit 是否按了一次设备的按键
     * @param callback
     */
    public void getValue_Z_Tmp(byte datatype, boolean firstBtnHit, final Value_Tmp_CB callback) {

        // Runs two jobs in sequence. The Z sample goes first, and getTmp is queued from its
        // success callback, so the temperature read always starts after the sample has been
        // delivered. x, y and z are captured and combined with the temperature in one onValue_UI.
        // A failure in either step goes to callback.onFail_UI and ends the chain.
        getValue_Z(datatype, firstBtnHit, new Value_CB() {
            @Override
            public void onValue_UI(final float x, final float y, final float z) {

                getTmp(new Tmp_CB() {
                    @Override
                    public void onValue_UI(float tmp) {
                        callback.onValue_UI(x, y, z, tmp);
                    }

                    @Override
                    public void onFail_UI(BleException e) {
                        callback.onFail_UI(e);
                    }
                });

            }

            @Override
            public void onFail_UI(BleException e) {
                callback.onFail_UI(e);
            }
        });

    }

    /**
     * getTmp and getValue_Z's non-SU100T branch, when datatype is -60, copy this into the sample
     * command. It defaults to 1 and persists across calls on this instance.
     */
    private float tempCoef = 1f;

    /**
     * Takes effect for commands built after the call; jobs already queued keep the float they were
     * built with.
     */
    public void setTempCoef(float tempCoef) {
        this.tempCoef = tempCoef;
    }

    /**
     * Starts an AD2MBP run for this device with the given flags. Each result hook calls its super
     * first, then posts its argument to the matching _UI callback, so every result, completion and
     * failure reaches callback on the main thread in posting order.
     */
    public void getBulk_MbpByRaw(byte dataType, boolean isHitFirstBtn,
                                 boolean isCalEnvelope,
                                 boolean isForceCal, final MBP_CB callback) {
        // run() is called right after construction, on the caller's thread.
        new AD2MBP(device, dataType, isHitFirstBtn, isCalEnvelope, isForceCal) {
            @Override
            public void onBoxing(float[] v, MBP_CB.XYZ axis) {
                super.onBoxing(v, axis);
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        callback.onBoxing_UI(v, axis);
                    }
                });
            }

            @Override
            public void onPinpu(float[] pinpu, MBP_CB.XYZ axis) {
                super.onPinpu(pinpu, axis);
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        callback.onPinpu_UI(pinpu, axis);
                    }
                });
            }

            @Override
            public void onPinpu_Complex(byte[] pinpu, MBP_CB.XYZ axis) {
                super.onPinpu_Complex(pinpu, axis);
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        callback.onPinpu_Complex_UI(pinpu, axis);
                    }
                });
            }

            @Override
            public void onMathValue(float value, MBP_CB.XYZ axis) {
                super.onMathValue(value, axis);
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        callback.onMathValue_UI(value, axis);
                    }
                });
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCompleted_UI();
                    }
                });
            }

            @Override
            public void onFail(BleException e) {
                super.onFail(e);
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFail_UI(e);
                    }
                });
            }
        }.run();
    }

    /**
     * 获取Z轴的数据
     *
     * @param datatype
     * @param isHitFirstBtn
     */
    public void getValue_Z(byte datatype, boolean isHitFirstBtn, final Value_CB callback) {

        // SU100T takes the channel-set path with only Z enabled. Other products send a single
        // Z-only sample job directly.
        if (device.getProduct() == Product.SU100T) {
            SU100T_getValue_XYZ(datatype, isHitFirstBtn, false, false, true, new Value_CB() {
                @Override
                public void onValue_UI(final float x, final float y, final float z) {
                    // sampleXyz already posts its results, so this posts them a second time. The
                    // caller's callback still runs on the main thread, one message later.
                    runUI(new Runnable() {
                        @Override
                        public void run() {
                            callback.onValue_UI(x, y, z);
                        }
                    });

                }

                @Override
                public void onFail_UI(BleException e) {
                    runUI(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFail_UI(e);
                        }
                    });
                }
            });
        } else {
            B1_SampleData cmd = B1_SampleData.getInstance(device.getProduct(), datatype, B1_SampleData.DataType.MATH_VALUE);
            cmd.isX = false;
            cmd.isY = false;
            cmd.isZ = true;
            // Here btnHitFirst is applied to the command itself. The SU100T path instead uses the
            // flag to send a channel-set job first.
            if (isHitFirstBtn) {
                cmd.btnHitFirst();
            }

            // Only this data type picks up tempCoef, whose default of 1 is still written into the
            // command.
            if (datatype == B1_SampleData.SignalType.TEMPERATURE) {
                cmd.setTempCoef(tempCoef);
            }
            exeHandler(new SampleValueHandler(cmd) {
                @Override
                public void onXyz(float x, float y, float z) {

                    super.onXyz(x, y, z);
                    runUI(new Runnable() {
                        @Override
                        public void run() {
                            callback.onValue_UI(x, y, z);
                        }
                    });
                }

                @Override
                public void onErrorUI(BleException e) {
                    super.onErrorUI(e);
                    runUI(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFail_UI(e);
                        }
                    });
                }

            });
        }
    }


    /**
     * Same chaining as getValue_Z_Tmp, but with caller-chosen axes and the SU100T sampling path.
     * The sample goes first, then getTmp, and the four values are combined in one callback.
     */
    public void SU100T_getValue_XYZ_Tmp(final byte datatype, final boolean isHitFirstBtn,
                                        final boolean isX, final boolean isY, final boolean isZ,
                                        final Value_Tmp_CB callback) {
        SU100T_getValue_XYZ(datatype, isHitFirstBtn, isX, isY, isZ, new Value_CB() {
            @Override
            public void onValue_UI(final float x, final float y, final float z) {

                getTmp(new Tmp_CB() {
                    @Override
                    public void onValue_UI(float tmp) {
                        callback.onValue_UI(x, y, z, tmp);
                    }

                    @Override
                    public void onFail_UI(BleException e) {
                        callback.onFail_UI(e);
                    }
                });

            }

            @Override
            public void onFail_UI(BleException e) {
                callback.onFail_UI(e);
            }
        });
    }


    public void SU100T_getValue_XYZ(final byte datatype, final boolean isHitFirstBtn,
                                    final boolean isX, final boolean isY, final boolean isZ,
                                    final Value_CB callback) {
        // With the button flag set, the channel mask is written first, and sampling is queued only
        // after the device acknowledges it with state 0. A non-zero state or an error becomes a
        // BleException carrying setChannel's text, such as fail. Without the flag, no channel job
        // is sent.
        if (isHitFirstBtn) {
            setChannel(isX, isY, isZ, new SucFail() {
                @Override
                public void onSucceed_UI(String data) {
                    // true is passed through so the sample command also gets btnHitFirst after the
                    // channel set has succeeded.
                    sampleXyz(datatype, true, isX, isY, isZ, callback);
                }

                @Override
                public void onFailed_UI(String errOrfail) {
                    callback.onFail_UI(new BleException(errOrfail));
                }
            });
        } else {
            sampleXyz(datatype, false, isX, isY, isZ, callback);
        }
    }


    private void sampleXyz(byte datatype, boolean isHitFirstBtn,
                           boolean isX, boolean isY, boolean isZ,
                           final Value_CB callback) {

        // The command variant comes from the device's product, and the axis flags below select
        // which of x, y and z are sampled.
        final B1_SampleData cmd = B1_SampleData.getInstance(device.getProduct(), datatype, B1_SampleData.DataType.MATH_VALUE);


        cmd.isX = isX;
        cmd.isY = isY;
        cmd.isZ = isZ;

        if (isHitFirstBtn) {
            cmd.btnHitFirst();
        }


        // Queued with a 3500 write timeout through the two-argument exeHandler. Values and errors
        // are both posted to the main thread.
        exeHandler(new SampleValueHandler(cmd) {
            @Override
            public void onXyz(float x, float y, float z) {
                super.onXyz(x, y, z);
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        callback.onValue_UI(x, y, z);
                    }
                });
            }

            @Override
            public void onErrorUI(BleException e) {
                super.onErrorUI(e);
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFail_UI(e);
                    }
                });
            }
        }, 3500);

    }


    protected void setChannel(boolean isX, boolean isY, boolean isZ, final SucFail callback) {

        // Writes which axes are enabled. callback may be null. Results go to callback directly, not through
        // runUI: state 0 gives ok and any other state gives fail.
        B1_ChannelSet cmd = new B1_ChannelSet(isX, isY, isZ);
        BleJob j = BleJob.builder().handler(new BaseCheckHandler(cmd) {
            @Override
            public void onAck(BB_AckData data) {
                super.onAck(data);

                if (callback != null) {
                    if (data.getState() == 0) {
                        callback.onSucceed_UI("ok");
                    } else {
                        callback.onFailed_UI("fail");
                    }
                }
            }

            @Override
            public void onErrorUI(BleException e) {
                super.onErrorUI(e);
                if (callback != null) {
                    // e may be null, and then an empty message is passed on.
                    String msg = e == null ? "" : e.getMessage();
                    callback.onFailed_UI(msg);
                }
            }
        }).build();
        device.addJob(j);
    }


    public void runUI(Runnable r) {
        // Posts asynchronously even when already on the main thread, so r never runs before the
        // caller returns. The boolean result of post is ignored.
        mainHandler.post(r);
    }

}
