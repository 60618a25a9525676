/*
 * Runs a measurement screen that reads values for five signal types from the first connected BLE
 * device, with one tab and one ChannelData slot per type, and draws them on trend, spectrum and
 * waveform chart pages. The capture button starts a chain: collect asks Recipe for a value,
 * recordValue rounds and stores it, then calls collect again. That call requests the next value
 * while collecting is true. Once collecting is false, it writes the slot's trend list to a .bin
 * file and, for the vibration types, reads the bulk data and saves it as a .dat file plus a cache
 * entry. At start-up, and after a point name is entered, loadSavedData rebuilds every slot from
 * the newest files for that point name under BULK_DIR. A menu action also lets the user pick a
 * .bin file that UpdateCenter sends to the device, with progress shown in a dialog.
 */
package com.evnelor.app.blemulti.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.afollestad.materialdialogs.folderselector.FileChooserDialog;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.reflect.TypeToken;
import com.evnelor.app.blemulti.BleDevice;
import com.evnelor.app.blemulti.R;
import com.evnelor.app.blemulti.Rat;
import com.evnelor.app.blemulti.adapter.ChartAdapter;
import com.evnelor.app.blemulti.component.ACache;
import com.evnelor.app.blemulti.component.ACacheC;
import com.evnelor.app.blemulti.data.B1_SampleData.SignalType;
import com.evnelor.app.blemulti.easy.BoxingPinpu;
import com.evnelor.app.blemulti.easy.Recipe;
import com.evnelor.app.blemulti.easy.UpdateCenter;
import com.evnelor.app.blemulti.exception.BleException;
import com.evnelor.app.blemulti.fragment.BaseChartFragment;
import com.evnelor.app.blemulti.fragment.Boxing_ChartFragment;
import com.evnelor.app.blemulti.fragment.Pinpu_ChartFragment;
import com.evnelor.app.blemulti.fragment.Qushi_ChartFragment;
import com.evnelor.app.blemulti.interfaces.MBP_CB;
import com.evnelor.app.blemulti.interfaces.Update_CB;
import com.evnelor.app.blemulti.interfaces.Value_CB;
import com.evnelor.app.blemulti.util.CalculateUtil;
import com.evnelor.app.blemulti.util.Entity30;
import com.evnelor.app.blemulti.util.GsonC;
import com.evnelor.app.blemulti.util.ToastUtils;
import com.tbruyelle.rxpermissions.RxPermissions;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import rx.functions.Action1;

/**
 * Both the capture button and the firmware file chooser report back to this activity, which holds
 * the per-type slot data and the three chart fragments that every method below shares.
 */
public class BledemoActivity extends AppCompatActivity implements View.OnClickListener, FileChooserDialog.FileCallback {
    TabLayout tabLayout;
    TextView mathValueView;
    TextView unitView;
    TabLayout tabLayout2;
    ViewPager viewPager;
    Button captureButton;

    public EditText _etCoff;
    RelativeLayout rootLayout;
    View topView;
    ProgressDialog progressDialog;
    /**
     * Resolved once when the class loads; BULK_DIR under it holds every file this screen writes or
     * reads, each named time_point_slot_value with a .bin or .dat extension.
     */
    public static String ROOT_DIR = Environment.getExternalStorageDirectory().getAbsolutePath();
    public static String EVNELOR_DIR = ROOT_DIR + "/BleDemoTest";
    public static String BULK_DIR = EVNELOR_DIR+"/bulk";
    Unbinder unbinder;
    boolean collecting = false;
    Handler handler = new Handler();
    String unit = "";
    /**
     * Only ever set to null here; when either one is non-null, the page-tab listener returns
     * before redrawing that page from the slot.
     */
    float[] boxingCache;
    float[] pinpuCache;
    Qushi_ChartFragment qushiChart;
    Pinpu_ChartFragment pinpuChart ;
    Boxing_ChartFragment boxingChart;
    /**
     * Pager pages in order: trend first, then spectrum and waveform while their flags allow; the
     * adapter is rebuilt from this list whenever the list changes.
     */
    List<BaseChartFragment> chartFragments = new ArrayList<>();
    boolean initialized;
    /**
     * Whether the waveform and spectrum pages are currently in chartFragments; only the
     * temperature tab clears these flags.
     */
    boolean boxingEnabled;
    boolean pinpuEnabled;
    /**
     * Number of slots in ChannelData, one for each type in typeIndex, and so the valid range 0 to
     * 4 for the slot number parsed from a file name.
     */
    int channelCount = 5;

    /**
     * Point name written into saved file names and used to pick which files load; capture is
     * refused while it is null or empty.
     */
    String pointName;
    byte signalType;
    /**
     * Maps each SignalType byte to its slot 0 to 4, which is also the position of that type's tab
     * in tabLayout.
     */
    Map<Byte,/*type*/Integer> typeIndex = new HashMap<>();
    ChannelData channelData = new ChannelData();
    /**
     * X position for the next live trend point; it is reset to 0 on every type tab change.
     */
    int entryCount ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bledemo);

        this.tabLayout = findViewById(R.id.tabLayout1);
        this.mathValueView = findViewById(R.id.tv_mathValue);
        this.unitView = findViewById(R.id.tv_unit);

        this.tabLayout2 =  findViewById(R.id.tabLayout2);
        this.viewPager =  findViewById(R.id.viewpager);


        this.captureButton = findViewById(R.id.btn_caiji);

        rootLayout = findViewById(R.id.rl1);
        _etCoff = findViewById(R.id.et_coff);
        topView = findViewById(R.id.top3);
        // The coefficient row starts hidden and is shown only while the temperature tab is
        // selected.
        topView.setVisibility(View.INVISIBLE);
        captureButton.setOnClickListener(this);
        // Bound after the findViewById calls and before setupViews, which needs all of those views
        // to be set.
        unbinder = ButterKnife.bind(this);
        setupViews();

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // With the flag cleared, a value that still arrives makes collect take its save branch
        // instead of asking for another value.
        collecting=false;
        if (unbinder != null)
            unbinder.unbind();
        Rat.getInstance().disConnAll();

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    /**
     * Called by the file chooser opened in menuUpdate. Without a connected device it returns
     * before showing anything. Otherwise a non-cancelable progress dialog stays up until
     * UpdateCenter reports success or failure. Each callback goes through runOnUiThread, so the
     * dialog and toasts are touched on the main thread whatever thread reports.
     */
    @Override
    public void onFileSelection(@NonNull FileChooserDialog dialog, @NonNull File file) {

        BleDevice bleDevice = Rat.getInstance().getFirstBleDevice();
        if (bleDevice == null) return;
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("固件升级");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.show();
        new UpdateCenter(this, Recipe.newInstance(bleDevice)).go(file.getAbsolutePath(), new Update_CB() {
            @Override
            public void onProgress(int total, int current) {
                runOnUiThread(() -> {
                    progressDialog.setMax(total);
                    progressDialog.setProgress(current);
                });
            }

            @Override
            public void onSuccess() {
                runOnUiThread(() -> {
                    progressDialog.dismiss();
                    Toast.makeText(BledemoActivity.this, "升级成功！", Toast.LENGTH_LONG).show();
                });
            }

            @Override
            public void onFail(String error) {
                runOnUiThread(() -> {
                    progressDialog.dismiss();
                    Toast.makeText(BledemoActivity.this, error, Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * Dismissing the chooser without a pick does nothing.
     */
    @Override
    public void onFileChooserDismissed(@NonNull FileChooserDialog dialog) {
    }

    /**
     * 递归获取目录下的所有文件
     *
     * @param realpath
     * @param files
     */
    public static List<File> getFiles(String realpath, List<File> files) {
        // Walks the tree depth first, adding regular files to the caller's list and returning that
        // same list. Directories themselves are never added, and a path that is not a directory
        // leaves the list as it was.
        File realFile = new File(realpath);
        if (realFile.isDirectory()) {
            File[] subfiles = realFile.listFiles();
            for (File file : subfiles) {
                if (file.isDirectory()) {
                    getFiles(file.getAbsolutePath(), files);
                } else {
                    files.add(file);
                }
            }
        }
        return files;
    }
    /**
     * 使用lastModified()-->获取文件最后修改的时间,文件排序
     */
    public static List<File> listFileSortByModifyTime(List<File> files){
        // Sorts the given list in place, newest first by lastModified, and returns it; e.g. times
        // 300, 100, 200 end as 300, 200, 100. Equal times keep their order because
        // Collections.sort is stable, and a null or empty list comes back untouched.
        if(files!=null&&files.size()>0){
            Collections.sort(files, new Comparator<File>() {
                @Override
                public int compare(File file, File newFile) {
                    if (file.lastModified() >newFile.lastModified()) {
                        return -1;
                    } else if (file.lastModified() ==newFile.lastModified()){
                        return 0;
                    } else {
                        return 1;
                    }
                }
            });
        }
        return files;
    }




    void initChannels(){
        // Replaces all three arrays, so every earlier signal, trend list and value is dropped. A
        // value of -1 means none, and the views show it as an empty field.
        channelData.signals = new BoxingPinpu[channelCount];
        channelData.entries = new LinkedList[channelCount];
        channelData.mathValues =  new double[channelCount];
        for (int i = 0; i <channelCount; i++) {
            channelData.signals[i] = new BoxingPinpu();
            channelData.entries[i] = new LinkedList<>();
            channelData.mathValues[i] = -1d;
        }
    }

    void setupViews() {
        // Slot numbers must match the tab order added below, because the temperature case at
        // position 3 and the switch cases read slots by those numbers.
        typeIndex.put(SignalType.ACCELERATION,0);
        typeIndex.put(SignalType.VELOCITY,1);
        typeIndex.put(SignalType.DISPLACEMENT,2);
        typeIndex.put(SignalType.TEMPERATURE,3);
        typeIndex.put(SignalType.ENVELOPE,4);
        initChannels();
        tabLayout.addTab(tabLayout.newTab().setText("加速度"));
        tabLayout.addTab(tabLayout.newTab().setText("速度"));
        tabLayout.addTab(tabLayout.newTab().setText("位移"));
        tabLayout.addTab(tabLayout.newTab().setText("温度"));
        tabLayout.addTab(tabLayout.newTab().setText("包络"));
        // Switching type rebuilds the pages, shows the new slot's last value and redraws its trend
        // list from the slot. The spectrum and waveform pages are only cleared here; the page-tab
        // listener fills them again.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                topView.setVisibility(View.INVISIBLE);
                int position = tab.getPosition();
                switch (position){
                    case 0://加速度
                        unit = "m/s2";
                        signalType = SignalType.ACCELERATION;

                        if (!boxingEnabled)
                            boxingEnabled = true;
                        if (!pinpuEnabled)
                            pinpuEnabled = true;
                        break;
                    case 1://速度
                        unit = "mm/s";
                        signalType = SignalType.VELOCITY;

                        if (!boxingEnabled)
                            boxingEnabled = true;
                        if (!pinpuEnabled)
                            pinpuEnabled = true;
                        break;
                    case 2://位移
                        unit = "um";
                        signalType = SignalType.DISPLACEMENT;
                        if (!boxingEnabled)
                            boxingEnabled = true;
                        if (!pinpuEnabled)
                            pinpuEnabled = true;

                        break;
                    case 3:
                        topView.setVisibility(View.VISIBLE);
                        unit = "℃";
                        signalType = SignalType.TEMPERATURE;
                        // The temperature tab removes the waveform and spectrum pages and clears
                        // both flags, so later code skips clearing those charts. The other tabs
                        // set the flags back, and the pages follow the flags below.
                        if (boxingEnabled){
                            for (int i = 0; i < chartFragments.size(); i++) {
                                if (chartFragments.get(i)==boxingChart){
                                    chartFragments.remove(i);
                                }
                            }
                            boxingEnabled = false;
                        }
                        if (pinpuEnabled){

                            for (int i = 0; i < chartFragments.size(); i++) {
                                if (chartFragments.get(i)==pinpuChart){
                                    chartFragments.remove(i);
                                }
                            }
                            pinpuEnabled = false;
                        }
                        break;
                    case 4:
                        unit = "m/s2";
                        signalType = SignalType.ENVELOPE;

                        if (!boxingEnabled)
                            boxingEnabled = true;
                        if (!pinpuEnabled)
                            pinpuEnabled = true;
                        break;
                }


                // The spectrum and waveform pages follow the flags, in that order after the trend.
                chartFragments.remove(pinpuChart);
                chartFragments.remove(boxingChart);
                if (pinpuEnabled) chartFragments.add(pinpuChart);
                if (boxingEnabled) chartFragments.add(boxingChart);
                viewPager.setAdapter(new ChartAdapter(getSupportFragmentManager(),chartFragments));
                unitView.setText(unit);
                // -1 is the "no value" marker set by initChannels; the switch picks the same slot
                // that typeIndex would give.
                double mathValue =-1;

                switch(signalType){

                    case SignalType.ACCELERATION:
                        mathValue=channelData.mathValues[0];
                        break;

                    case SignalType.VELOCITY:
                        mathValue=channelData.mathValues[1];break;
                    case    SignalType.DISPLACEMENT:
                        mathValue=   channelData.mathValues[2];break;
                    case    SignalType.ENVELOPE:
                        mathValue=   channelData.mathValues[4];break;
                    case SignalType.TEMPERATURE:
                        mathValue=   channelData.mathValues[3];break;
                }
                if (mathValue!=-1)
                    mathValueView.setText(""+mathValue);
                else
                    mathValueView.setText("");
                // Goes back to the trend page, which is always the first page.
                viewPager.setCurrentItem(0);
                qushiChart.setXUnit("");
                qushiChart.setYunit(unit);
                qushiChart.clearData();
                // Units and clearing reach the spectrum and waveform charts only while their flags
                // are set; while temperature is shown those charts keep their old data.
                if (pinpuEnabled){
                    pinpuChart.setYunit(unit);
                    pinpuChart.clearData();
                }
                if (boxingEnabled){
                    boxingChart.setYunit(unit);
                    boxingChart.clearData();
                }
                // Stored entries are redrawn at x = 0, 1, 2 and so on, whatever their timestamps.
                for (int i = 0; i < channelData.entries[typeIndex.get(signalType)].size(); i++) {
                    qushiChart.addEntry(new com.linheimx.app.library.data.Entry(i, channelData.entries[typeIndex.get(signalType)].get(i).getF()));
                }
                entryCount = 0;
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // The tabs were added before the listener was registered, so adding them did not run it;
        // these fragments exist before any user tab change can reach the listener.
        qushiChart = new Qushi_ChartFragment();
        pinpuChart = new Pinpu_ChartFragment();
        boxingChart= new Boxing_ChartFragment();
        chartFragments.add(qushiChart);
        chartFragments.add(pinpuChart);
        chartFragments.add(boxingChart);

        initialized=true;
        // Both pages start in the list, matching the acceleration tab that is shown first.
        boxingEnabled = true;
        pinpuEnabled = true;

        // The name comes from the newest .bin file and must be set before loadSavedData, which
        // filters by it; with no .bin files it stays null and files for every name are considered.
        pointName = findLastPointName();
        loadSavedData();
        viewPager.setAdapter(new ChartAdapter(getSupportFragmentManager(),chartFragments));
        // With three pages, a limit of 2 keeps every page in memory whichever one is shown.
        viewPager.setOffscreenPageLimit(2);
        tabLayout2.setupWithViewPager(viewPager);
        // Selecting the spectrum or waveform page redraws it from the current slot's stored data,
        // using the x step for the current type; a slot with nothing stored leaves the page as it
        // is.
        tabLayout2.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                switch (tab.getPosition()){
                    case 0:

                        break;
                    case 1://频谱

                        if (pinpuCache!=null)
                            return;

                        if (channelData.signals[typeIndex.get(signalType)].pinpu!=null){

                            Log.i("test","show last pinpu signal type "+signalType);
                            pinpuChart.showPinpu(channelData.signals[typeIndex.get(signalType)].pinpu,getPinpuDeltaX(signalType));
                        }
                        break;
                    case 2:
                        if (boxingCache!=null)
                            return;


                        if (channelData.signals[typeIndex.get(signalType)].boxing!=null){

                            Log.i("test","show last boxing signal type "+signalType);
                            boxingChart.showBoxing(channelData.signals[typeIndex.get(signalType)].boxing,getDeltaX_Boxing(signalType));
                        }
                        break;

                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Mirrors what the acceleration case of the type-tab listener sets, because the first tab
        // is selected without that listener running.
        unit = "m/s2";
        unitView.setText("m/s2");
        signalType = SignalType.ACCELERATION;
        if ( channelData.mathValues[0]==-1){
            mathValueView.setText("");
        }else
            mathValueView.setText(""+channelData.mathValues[0]);
        // Setting units and filling the trend chart are posted to run 500 ms later on the main
        // thread, after the pager has been given its adapter, rather than run here.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                qushiChart.setXUnit("");
                qushiChart.setYunit(unit);
                pinpuChart.setYunit(unit);
                boxingChart.setYunit(unit);
                for (int i = 0; i < channelData.entries[0].size(); i++) {
                    qushiChart.addEntry(new com.linheimx.app.library.data.Entry(i, channelData.entries[0].get(i).getF()));
                }
            }
        }, 500);


        requestPermissions();
    }


    /**
     * Returns field 1 of the newest .bin name split on "_", e.g. "123_P1_0_1250.bin" gives "P1",
     * or null when BULK_DIR holds no such file. Any name containing ".bin" counts, not only names
     * ending in it.
     */
    String findLastPointName()  {
        List<File> files = getFiles(BULK_DIR,new ArrayList<File>());
        List<File> binFileList = new ArrayList<>();
        for (int i = 0; i < files.size(); i++) {

            String tmpName = files.get(i).getName();
            if (tmpName.contains(".bin")){
                binFileList.add(files.get(i));
            }
        }
        if (binFileList.size()>0){
            binFileList=listFileSortByModifyTime(binFileList);
            String latest_newFilePath =  binFileList.get(0).getName();
            String[] arr = latest_newFilePath.split("_");
            Log.i("test"," get last pointname "+arr[1]);
            return arr[1];
        }else {
            Log.i("test"," no saved point ");

            return null;
        }

    }
    /**
     * Rebuilds slots from disk. For each slot, the newest matching .bin file gives the last value
     * and the trend list, and the newest .dat file gives the waveform and spectrum through the
     * cache. When pointName is null every file is considered whatever its name field. A slot with
     * no file keeps the state initChannels gave it.
     */
    void loadSavedData(){
        List<File> files = getFiles(BULK_DIR,new ArrayList<File>());
        List<File> datFileList = new ArrayList<>();
        List<File> binFileList = new ArrayList<>();
        List<File>[] channelBinFileList = new ArrayList[channelCount];
        List<File>[] channelDatFileList = new ArrayList[channelCount];
        for (int i = 0; i < channelCount; i++) {
            channelDatFileList[i]=new ArrayList<File>();
            channelBinFileList[i]=new ArrayList<File>();
        }
        for (int i = 0; i < files.size(); i++) {

            String tmpName = files.get(i).getName();
            // A name containing both extensions counts only as .dat.
            if (tmpName.contains(".dat")){
                datFileList.add(files.get(i));
            }else if (tmpName.contains(".bin")){
                binFileList.add(files.get(i));
            }
        }

        if (pointName!=null){
            List<File> fileList1 = new ArrayList<>();
            for (int i = 0; i < binFileList.size(); i++) {
                String[] arr = binFileList.get(i).getName().split("_");
                Log.i("test","value get pointname "+arr[1]);
                if (arr[1].equals(pointName))
                    fileList1.add(binFileList.get(i));
            }
            binFileList = fileList1;
        }
        if (binFileList.size()>0){
            for (int i = 0; i < binFileList.size(); i++) {
                // Field 2 of the name is the slot number written by the save methods.
                int channel = Integer.parseInt(binFileList.get(i).getName().split("_")[2]);
                channelBinFileList[channel].add(binFileList.get(i));
            }
            for (int i = 0; i <channelCount ; i++) {
                if (channelBinFileList[i].size()>0){
                    binFileList=listFileSortByModifyTime(channelBinFileList[i]);

                    for (int j = 0; j < binFileList.size(); j++) {
                        Log.i("test","value sorted file list "+i+" "+binFileList.get(j).getName());
                    }

                    String latest_sig_filePath =  binFileList.get(0).getName();
                    Log.i ("test","value latest_sig_filePath "+latest_sig_filePath);

                    // The value is the text between the last "_" and the last ".", which
                    // saveC0_30_tofile wrote with two decimals and the dot removed. Putting the
                    // dot back two characters from the end turns "1250" into 12.50 and "-100" into
                    // -1.00.
                    String lastMathValue = latest_sig_filePath.substring(latest_sig_filePath.lastIndexOf("_") + 1, latest_sig_filePath.lastIndexOf("."));
                    Log.i("test","lastMathValue "+lastMathValue);
                    StringBuilder sb = new StringBuilder(lastMathValue);

                    sb.insert(lastMathValue.length()-2, ".");
                    channelData.mathValues[i]= Double.valueOf(sb.toString());
                    String filename = BULK_DIR +"/"+ latest_sig_filePath;
                    if ((new File(filename)).exists()){
                        // A failure loading one slot is logged, and the loop moves on to the next
                        // slot.
                        try {
                            loadC0_30(filename,i);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.i("test","No available saved value array files for "+pointName+" at "+filename);
                        }
                    }else{
                        Log.i("test","Not found saved value array files for "+pointName+" at "+filename);
                    }
                }
            }
        }


        if (pointName!=null){
            List<File> fileList1 = new ArrayList<>();
            for (int i = 0; i < datFileList.size(); i++) {
                String[] arr = datFileList.get(i).getName().split("_");
                Log.i("test","bulk get pointname "+arr[1]);
                if (arr[1].equals(pointName))
                    fileList1.add(datFileList.get(i));
            }
            datFileList = fileList1;
        }
        if (datFileList.size()>0){
            for (int i = 0; i < datFileList.size(); i++) {
                int channel = Integer.parseInt(datFileList.get(i).getName().split("_")[2]);
                channelDatFileList[channel].add(datFileList.get(i));
            }
            for (int i = 0; i <channelCount ; i++) {
                if (channelDatFileList[i].size()>0){

                    datFileList=listFileSortByModifyTime(channelDatFileList[i]);

                    for (int j = 0; j < datFileList.size(); j++) {
                        Log.i("test","fresh() sorted file list "+i+" "+ datFileList.get(j).getName());
                    }

                    String latest_newFilePath =  datFileList.get(0).getName();
                    Log.i("test","fresh() latest_sig_filePath "+latest_newFilePath);
                    String filename = BULK_DIR +"/"+ latest_newFilePath;
                    if ((new File(filename)).exists()){
                        try {
                            // Only the path is used: onLoadBulk looks the slot data up in the
                            // cache by that key and does not read the file's bytes.
                            onLoadBulk(filename,i);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.i("test","No available saved boxing pinpu files for "+pointName+" at "+filename);
                        }
                    }else{
                        Log.i("test","Not found saved boxing pinpu files for "+pointName+" at "+filename);
                    }
                }
            }
        }

    }

    /**
     * Runs after a valid point name is entered: it resets all slots, loads that name's files and
     * redraws the trend and value for the type currently shown.
     */
    void reloadForPointName(){
        initChannels();
        loadSavedData();
        viewPager.setCurrentItem(0);
        boxingChart.clearData();
        pinpuChart.clearData();
        qushiChart.clearData();

        if (channelData.entries[typeIndex.get(signalType)].size()>0){
            for (int i = 0; i < channelData.entries[typeIndex.get(signalType)].size(); i++) {
                qushiChart.addEntry(new com.linheimx.app.library.data.Entry(i,  channelData.entries[typeIndex.get(signalType)].get(i).getF()));
            }
        }
        if ( channelData.mathValues[typeIndex.get(signalType)]==-1){
            mathValueView.setText("");
        }else
            mathValueView.setText(""+ channelData.mathValues[typeIndex.get(signalType)]);
    }


    /**
     * Opens a chooser limited to .bin files; the chosen file arrives in onFileSelection.
     */
    public void menuUpdate(MenuItem item) {
        FileChooserDialog dialog = new FileChooserDialog.Builder(this)
                .extensionsFilter(".bin")
                .initialPath("/sdcard/")
                .show();
    }

    public void menuBleScan(MenuItem item) {
        Intent intent = new Intent(this, ScanBleActivity.class);
        startActivity(intent);
    }

    public void menuMulti(MenuItem item) {
        Intent intent = new Intent(this, BleMultiActivity.class);
        startActivity(intent);
    }

    public void menuSerial(MenuItem item) {
        Intent intent = new Intent(this, BleSerialActivity.class);
        startActivity(intent);
    }

    public void menuSet(MenuItem item) {
        Intent intent = new Intent(this, BleSetActivity.class);
        startActivity(intent);
    }
    public void menuSampleParam(MenuItem item) {
        Intent intent = new Intent(this, SampleParamActivity.class);
        startActivity(intent);
    }
    /**
     * Asks for a point name. A name containing "_" clears pointName, so capture is refused until a
     * valid name is entered. An empty name is kept as "" and capture refuses it too.
     */
    public void alert_edit(MenuItem item) {
        final EditText input = new EditText(this);
        new AlertDialog.Builder(this).
                setTitle("请输入测点名称").
                setView(input).
                setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pointName = input.getText().toString().trim();
                        // trim never returns null, so only the empty check matters. An empty name
                        // shows a toast and nothing reloads. "_" separates the fields of the saved
                        // file names, so a name holding it is refused too.
                        if (pointName.contains("_")) {
                            pointName = null;
                            Toast.makeText(getApplicationContext(), "测点名称不能含有“_”，请重新输入！", Toast.LENGTH_SHORT).show();
                        } else if (pointName != null && pointName.length() != 0) {
                            reloadForPointName();
                            Toast.makeText(getApplicationContext(), "输入的测点名称为：" + pointName, Toast.LENGTH_SHORT).show();

                        } else {
                            Toast.makeText(getApplicationContext(), "测点名称不能为空，请重新输入！", Toast.LENGTH_SHORT).show();

                        }
                    }
                }).
                setNegativeButton("取消", null).
                show();
    }


    /**
     * Starts the value chain. True is passed to getValue_Z for the first request, and every later
     * request in the run, made through persistValues, passes false.
     */
    private void startCollecting() {
        collect(true);
    }

    private void persistValues() {
        collect(false);
    }

    @Override
    public void onClick(View view) {
        btnCaiji();
    }

    /**
     * The button's text is the state: the capture label starts a run, the save label stops it, and
     * any other text does nothing.
     */
    public void btnCaiji( ) {
        String state = captureButton.getText().toString();

        if (TextUtils.equals(state,"采集")){

            // Capture needs at least one connected device and a point name, checked in that order;
            // if either is missing, a toast is shown and the button keeps its label.
            if (!Rat.getInstance().haveAnyConneect()) {
                Toast.makeText(this, "请先蓝牙连接上小蘑菇！", Toast.LENGTH_LONG).show();
                return;
            }
            if (pointName==null|| pointName.length()==0){
                Toast.makeText(this, "请输入测点名称！", Toast.LENGTH_LONG).show();
                return;
            }

            // A new run clears the page caches, all three charts and the current slot's trend
            // list, then locks the coefficient field until the run is stopped or fails.
            boxingCache =null;
            pinpuCache = null;
            boxingChart.clearData();
            pinpuChart.clearData();
            qushiChart.clearData();
            viewPager.setCurrentItem(0);
            this.collecting=true;
            captureButton.setText("保存");
            _etCoff.setEnabled(false);

            channelData.entries[typeIndex.get(signalType)].clear();

            startCollecting();

        }else if (TextUtils.equals(state,"保存")){
            // Stopping only clears the flag. The .bin file is written, and the bulk read, when the
            // next value arrives and collect(false) finds collecting false.
            _etCoff.setEnabled(true);
            collecting=false;
            captureButton.setText("采集");
        }
    }

    Recipe recipe=null;
    CalculateUtil calculator = new CalculateUtil();
    private void collect(final boolean newValue) {
        // Not collecting: no value is requested. The slot's trend entries are written to a .bin
        // file, which ends the request chain, and a vibration type's bulk is read once.
        if (!collecting){
            final String json = GsonC.getGson().toJson(channelData.entries[typeIndex.get(signalType)]);
            if (json !=null && !saveC0_30_tofile(json))//save current value array to file
                Toast.makeText(this, "保存失败！", Toast.LENGTH_LONG).show();
            if (signalType != SignalType.TEMPERATURE)
                readBulk();
            return;
        }



        final BleDevice bleDevice = Rat.getInstance().getFirstBleDevice();
        // An unparseable coefficient leaves the value 1, so temperature values pass through
        // unchanged; e.g. "2" turns a reading of 50 into 25.
        float tempCoef = 1f;
        try {
            tempCoef = Float.parseFloat(_etCoff.getText().toString());

        } catch (NumberFormatException e) {
            // invalid input keeps the default coefficient
        }

        // The Recipe is built once, on the first request, with the coefficient read then, and
        // later runs reuse it. The temperature division below uses the coefficient read on this
        // call.
        if(recipe==null) {
            recipe = Recipe.newInstance(bleDevice);
            recipe.setTempCoef(tempCoef);
        }

        if (bleDevice != null) {
            final float coff = tempCoef;

            // Each value reaches recordValue, which calls persistValues and so collect(false).
            // That call requests the next value while collecting holds, and saves once it does
            // not.
            this.recipe.getValue_Z(this.signalType, newValue, new Value_CB() {

                @Override
                public void onValue_UI(float c0, float c1, float mathValue) {
                    if (signalType== SignalType.TEMPERATURE){
                        mathValue = mathValue/coff;
                    }
                    recordValue(mathValue);
                    // The three character values are only logged.
                    Float point1 = Recipe.Cal_CharacterValue(0,signalType,mathValue);
                    Float point2 = Recipe.Cal_CharacterValue(1,signalType,mathValue);
                    Float point3 = Recipe.Cal_CharacterValue(2,signalType,mathValue);
                    Log.i("test"," three values "+(point1)+" "+(point2)+" "+(point3)+" for "+signalType+" "+mathValue);
                }

                @Override
                public void onFail_UI(BleException exception) {
                    // A failure ends the chain through showError, which resets the capture state;
                    // no .bin file is written for that run.
                    String errorString = exception==null?"":exception.getMessage();
                    showError(errorString);
                }
            });

        } else {
            showError("请先连接一个小蘑菇！");
        }
    }

    /**
     * After a capture of a vibration type: its waveform, spectrum and complex spectrum, kept in the
     * type's slot, saved with onSaveBulk and shown on the spectrum and waveform pages.
     */
    private void readBulk() {
        // The slot is fixed when the read starts, so data lands there even if the tab changes
        // meanwhile. onSaveBulk and the x-step lookups on completion use signalType as it is at
        // that moment. A fresh Recipe is built for each read rather than reusing the recipe field.
        final BoxingPinpu signal = channelData.signals[typeIndex.get(signalType)];
        Recipe.newInstance(Rat.getInstance().getFirstBleDevice()).getBulk_MbpByRaw(signalType, false, false, true, new MBP_CB() {
            @Override
            public void onBoxing_UI(float[] data, XYZ xyz) {
                signal.boxing = data;
            }

            @Override
            public void onPinpu_UI(float[] data, XYZ xyz) {
                signal.pinpu = data;
            }

            @Override
            public void onPinpu_Complex_UI(byte[] data, XYZ xyz) {
                signal.pinpu_cx = data;
            }

            @Override
            public void onMathValue_UI(float value, XYZ xyz) {
            }

            @Override
            public void onCompleted_UI() {
                onSaveBulk();
                pinpuChart.showPinpu(signal.pinpu, getPinpuDeltaX(signalType));
                boxingChart.showBoxing(signal.boxing, getDeltaX_Boxing(signalType));
            }

            @Override
            public void onFail_UI(BleException e) {
                showError(e == null ? "" : e.getMessage());
            }
        });
    }

    /**
     * Writes the JSON trend list to a new file named time_point_slot_value.bin, returning false
     * only when opening or writing the file throws.
     */
    public boolean saveC0_30_tofile(String mbean){
        File root;
        FileOutputStream fs = null;
        DataOutputStream output = null;
        root = new File(BULK_DIR);
        if (!root.exists())
        { root.mkdirs(); }

        String s = BULK_DIR +"/{0}.bin";

        DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));

        // Encodes the slot's current value into the name for loadSavedData, with no grouping and
        // a dot whatever the locale. 12.5 formats as "12.50", loses the dot and becomes "1250".
        // The "no value" -1 becomes "-100", which reloads as -1.00.
        double mathValue = channelData.mathValues[typeIndex.get(signalType)];
        String fv = df.format(mathValue);
        Log.d("test", " MathValue " + fv);
        fv=fv.replace(".", "");

        // Field order matters: findLastPointName and loadSavedData split on "_" and read the point
        // name from field 1 and the slot from field 2.
        String filename = s.replace("{0}", System.currentTimeMillis() + "_" + pointName + "_" + typeIndex.get(signalType) + "_" +fv);

        File file = new File(filename);
        // A failure of createNewFile is only logged; FileOutputStream below then tries to create
        // the file itself.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            fs = new FileOutputStream(file);
            output= new DataOutputStream(fs);
            Log.i("test", " mbean input json " + mbean);
            // String.getBytes uses the platform default charset, which is the same charset the
            // reader in getC0_30_fromfile decodes with.
            output.write((mbean).getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (fs != null) {
                try {
                    if (output != null) {
                        output.close();
                    }
                    fs.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * Reads the file line by line and joins the lines with no separator, which is enough because
     * Gson writes the list on a single line by default.
     */
    public String getC0_30_fromfile(String s1) {
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(s1);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        StringBuilder stringBuffer = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

            String text = null;
            while ((text = reader.readLine()) != null) {
                stringBuffer.append(text);
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.i("test", " mbean json " + stringBuffer.toString());
        return stringBuffer.toString();
    }

    /**
     * Three parallel arrays of length channelCount, indexed by slot: the waveform and spectrum
     * data, the last five trend values, and the last rounded value, which is -1 when there is
     * none.
     */
    class ChannelData{
        BoxingPinpu[] signals;
        LinkedList<Entity30>[] entries;
        double[] mathValues;
    }

    /**
     * Keeps the slot's list at five entries, newest last. With five already stored, the oldest is
     * dropped before the new one is appended, so a sixth value leaves values two to six.
     */
    public void saveC0_30(float c0) {
        Entity30 entity30 = new Entity30(System.currentTimeMillis(), c0);
        if (channelData.entries[typeIndex.get(signalType)].size() >= 5) {
            channelData.entries[typeIndex.get(signalType)].removeFirst();
        }
        channelData.entries[typeIndex.get(signalType)].addLast(entity30);
    }


    /**
     * Replaces the given slot's list with the parsed one; an empty file leaves the slot as it was.
     */
    public void loadC0_30(String filePath,int channel) {
        String mbean = getC0_30_fromfile(filePath);
        if (!TextUtils.isEmpty(mbean)) {
            LinkedList<Entity30> list =GsonC.getGson().fromJson(mbean, new TypeToken<LinkedList<Entity30>>(){}.getType());
            for (int i=0;i<list.size();i++){
                Entity30 entry30=list.get(i);
                Log.d("test"," entry30 list "+i+" "+entry30.getDate()+" "+entry30.getF());
            }
            channelData.entries[channel]=list;
        }
    }

    /**
     * Returns false, writing nothing, while the current slot has no spectrum. The value field of
     * the name comes from Double's text with the dot removed, so 12.5 gives "125" and -1.0 gives
     * "-10", a different form from the .bin names; loadSavedData does not parse it.
     */
    public boolean onSaveBulk() {
        if (channelData.signals[typeIndex.get(signalType)].pinpu == null) {
            return  false;
        }

        File root;
        String filename;
        FileOutputStream fileStream = null;
        DataOutputStream output = null;
        root = new File(BULK_DIR);
        if (!root.exists()) {
            root.mkdirs();
        }

        String s = BULK_DIR +"/{0}.dat";
        //format value
        String v = channelData.mathValues[typeIndex.get(signalType)]+"";
        v=v.replace(".", "");
        filename = s.replace("{0}", System.currentTimeMillis() + "_" + pointName+"_" + typeIndex.get(signalType) + "_"+v);

        File file = new File(filename);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        try {
            fileStream = new FileOutputStream(file);
            output = new DataOutputStream(fileStream);
            // For these types the waveform is written as raw float bits, four little-endian bytes
            // per sample; the other types write the complex spectrum bytes as received.
            if (this.signalType == SignalType.ACCELERATION
                    || this.signalType == SignalType.ENVELOPE
                    || this.signalType == 8
            ) {
                // A null waveform leaves the file empty for these types.
                if (channelData.signals[typeIndex.get(signalType)].boxing != null) {
                    for (float f :  channelData.signals[typeIndex.get(signalType)].boxing) {
                        int h = Float.floatToRawIntBits(f);
                        Log.i("test", "file input " + h);
                        output.write(this.intToBytes(h));
                    }
                }
                Log.i("test", this.getClass().getSimpleName() + " 加速度，包络：保存波形 " + filename);

            } else {
                if (channelData.signals[typeIndex.get(signalType)].pinpu_cx != null) {
                    output.write(channelData.signals[typeIndex.get(signalType)].pinpu_cx);
                }
                Log.i("test", this.getClass().getSimpleName() + " 其它：保存频谱复数 " + filename);
            }
            // The whole slot object is also cached under the full file path, which is the key
            // onLoadBulk uses to restore it. The method still returns true when a write above
            // threw.
            ACacheC.get().put(filename, channelData.signals[typeIndex.get(signalType)]);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fileStream != null) {
                try {
                    if (output != null) {
                        output.close();
                    }
                    fileStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * Restores a slot only from the cache entry keyed by filePath. When that entry is absent or
     * any exception is thrown, the slot keeps what it had, and the result is always true.
     */
    public boolean onLoadBulk(String filePath,int channel) {
        if (!TextUtils.isEmpty(filePath)) {
            ACache cache = ACacheC.get();
            try {
                if (cache.getAsObject(filePath) != null) {
                    BoxingPinpu boxingPinpu = (BoxingPinpu) cache.getAsObject(filePath);
                    if (boxingPinpu != null) {
                        channelData.signals[channel] = boxingPinpu;
                    }
                    Log.i("test", " loadData boxing " + channelData.signals[channel]);
                    Log.i("test", " loadData pinpu " + channelData.signals[channel]);
                } else {
                    Log.i("test", " loadData " + filePath + " boxingPinpu null ");
                }
            } catch (Exception e) {
            }
        }
        return true;
    }

    /**
     * Returns a new array holding first and then second, e.g. [1, 2] and [3] give [1, 2, 3];
     * neither input array changes.
     */
    public static <T> float[] concat(float[] first, float[] second) {
        float[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }


    /**
     * Rounds half up to two decimals from the float's exact binary value. 1.005f is stored as
     * slightly below 1.005, so it becomes 1.0, while 2.125f is exact and becomes 2.13.
     */
    private void recordValue(float c0) {
        //保存值
        try {
            BigDecimal b = new BigDecimal(c0);
            double d = b. setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

            Log.d("test","double 2f "+d);
            // Stores the rounded value in the current type's slot; the switch gives the same index
            // that typeIndex would.
            switch (signalType){
                case SignalType.ACCELERATION:
                    channelData. mathValues[0]=d;break;

                case   SignalType.VELOCITY:
                    channelData.  mathValues[1]=d;break;
                case     SignalType.DISPLACEMENT:
                    channelData.  mathValues[2]=d;break;

                case
                        SignalType.TEMPERATURE:
                    channelData.  mathValues[3]=d;break;
                case    SignalType.ENVELOPE:
                    channelData. mathValues[4]=d;break;
            }
            this.mathValueView.setText(""+d);
            saveC0_30((float) d);
            qushiChart.addEntry(new com.linheimx.app.library.data.Entry(entryCount++, d));
            // Continues the chain last. If any step above throws, the exception is logged,
            // persistValues is skipped, and no further value is requested or saved.
            persistValues();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The pattern "#.00" drops the leading zero, so a value between 0 and 1 gets one added back:
     * 0.5 gives ".50" and then "0.50". A value between -1 and 0 takes the last branch, so -0.5
     * gives "-.50". Separators follow the default locale.
     */
    public static String formatToNumber(BigDecimal num) {
        DecimalFormat df = new DecimalFormat("#.00");
        if (num.compareTo(BigDecimal.ZERO) == 0) {
            return "0.00";
        } else if (num.compareTo(BigDecimal.ZERO) > 0 && num.compareTo(new BigDecimal(1)) < 0) {
            return "0" +df.format(num);
        } else {
            return df.format(num);
        }
    }

    /**
     * Also used for value and bulk failures: it cancels the upgrade dialog if one was ever
     * created, puts the button back to the capture label and unlocks the coefficient field.
     */
    private void showError(String errorInfo) {
        if (progressDialog!=null){
            progressDialog.cancel();
        }
        resetCaptureState();
        Toast.makeText(this, errorInfo+" 请检查小蘑菇:\n是否休眠，是否关机，是否在可搜素范围内", Toast.LENGTH_LONG).show();
    }
    private void resetCaptureState() {
        _etCoff.setEnabled(true);
        collecting = false;
        captureButton.setText("采集");
    }

    /**
     * The spectrum x step depends only on whether the type is acceleration; the byte type widens
     * to float for the comparison.
     */
    private float getPinpuDeltaX(float type) {

        return type == SignalType.ACCELERATION ? 6.25f : 2.5f;
    }

    /**
     * Uses the same split as getPinpuDeltaX, for the waveform's x step.
     */
    public float getDeltaX_Boxing(float type) {
        float deltaX;
        if (type == SignalType.ACCELERATION) {
            deltaX = 0.078125f;
        } else {
            deltaX = 0.390625f;
        }
        return deltaX;
    }

    /**
     * RxPermissions reports one Boolean for the whole set, true only if every permission is
     * granted; a refusal shows a toast and nothing else changes.
     */
    private void requestPermissions() {
        RxPermissions.getInstance(this)
                .request(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean granted) {
                        if (!granted) {
                            ToastUtils.showShort("app 没有相关的权限，无法正常运行！");
                        }
                    }
                });
    }

    /**
     * Splits an int into four bytes, lowest first: 0x01020304 gives 04, 03, 02, 01. The shift on
     * the top byte extends the sign, but the cast keeps only the low eight bits, so the result is
     * unaffected.
     */
    private byte[] intToBytes(int in) {
        byte[] b = new byte[4];
        b[0] = (byte) (in & 0xff);
        b[1] = (byte) ((in & 0xff00) >> 8);
        b[2] = (byte) ((in & 0xff0000) >> 16);
        b[3] = (byte) ((in & 0xff000000) >> 24);
        return b;
    }


}
