/*
 * Gates the game's start on consent to a user agreement and privacy notice. onCreate compares the
 * app's version code with the text stored in privacy.txt under the app's files directory; on a
 * match it hands off to AppActivity almost at once, otherwise a background thread fetches the
 * agreement as JSON, falling back to the bundled asset private.txt, and posts it to the UI thread.
 * There changeContent turns the JSON "data" entries into one styled, clickable text and
 * initActivity shows it in a non-cancelable dialog. Agreeing writes the version code to the file
 * and starts AppActivity; refusing twice finishes the activity without writing anything, so the
 * next launch asks again.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.syritec.werewolfbattle.anysdk.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrivacyActivity extends Activity {

    /**
     * The agreement dialog, created in initActivity together with secondDialog; it stays open
     * underneath while the refusal prompt is shown.
     */
    private SweetAlertDialog firstDialog;
    /**
     * The refusal prompt; its buttons either return to firstDialog or dismiss both dialogs and
     * finish the activity.
     */
    private SweetAlertDialog secondDialog;
    private SpannableStringBuilder spannableStringBuilder;
    /**
     * Full agreement text with color and link spans, built by changeContent before initActivity
     * reads it; if the JSON fails to parse before it is assigned, it stays null and the dialog
     * text is empty.
     */
    private SpannableString spannableString;
    /**
     * Stays 0 if the package lookup in getAppVersionCode fails; this one value is both compared
     * with and written to the consent file.
     */
    private int appVersoinCode = 0; // 当前应用版本号
    /**
     * Set in onCreate; every read and write of the consent record goes through this path.
     */
    private String filePath = ""; // 记录版本信息的文件路径
    /**
     * Remote source of the agreement JSON read by getContentString; any failure there falls back
     * to the asset private.txt.
     */
    private String privacyDownloadUrl = "https://privacy.example/game/private.txt";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before any content is attached to the window, as Android requires for window
        // features; the activity sets no layout of its own and only hosts the dialogs.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Both values are read by checkNeedPrivacy just below, so they must be set first.
        appVersoinCode = getAppVersionCode();
        filePath = getFilesDir().getAbsolutePath() + "/privacy.txt";
        // Example: version code 12 with privacy.txt containing "12" skips the dialog; a missing
        // file or content "11" shows it.
        if (checkNeedPrivacy()) {
            // 需要弹框
            getContentString();
        } else {
            delayGotoNextActivity();
        }
    }

    /**
     * 是否需要弹框提示隐私协议
     */
    private boolean checkNeedPrivacy() {
        if (!fileIsExists(filePath)) {
            return true;
        } else {
            // judgeApkVersion returns true on a match, so its result is negated: a match means no
            // dialog.
            boolean ret = judgeApkVersion(filePath);
            return !ret;
        }
    }

    private void initActivity(String json) {
        // Builds spannableString first, since the TextView below is filled from it; this method
        // runs on the UI thread, posted from getContentString.
        changeContent(json);
        firstDialog = new SweetAlertDialog(PrivacyActivity.this, SweetAlertDialog.NORMAL_TYPE);
        secondDialog = new SweetAlertDialog(PrivacyActivity.this, SweetAlertDialog.NORMAL_TYPE);
        // The second dialog is configured before the first dialog's refuse button can show it.
        initSecondDialog();
        // Not cancelable, so the back key or a touch outside cannot close it without a choice.
        firstDialog.setCancelable(false);
        FrameLayout customView = (FrameLayout) LayoutInflater.from(PrivacyActivity.this).inflate(R.layout.dialog_privacy,
                null);
        ScrollView scrollview = customView.findViewById(R.id.dialog_content_scroll);
        TextView content = scrollview.findViewById(R.id.dialog_content_tv);
        content.setText(spannableString);
        // Without LinkMovementMethod the URLSpans set in changeContent would not react to taps.
        content.setMovementMethod(LinkMovementMethod.getInstance());
        firstDialog.setTitleText("用户协议及隐私保护指引").setCustomView(customView).setConfirmText("同意")
                .setCancelButton("拒绝", new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        // firstDialog stays open underneath, so choosing 再看看 in the second dialog
                        // returns straight to it.
                        secondDialog.show();
                    }
                }).setConfirmButton("同意", new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                firstDialog.dismiss();
                // 写入文件
                goToNextActivity(true);
            }
        }).show();
    }

    private void initSecondDialog() {
        secondDialog.setCancelable(false);
        secondDialog.setTitleText("用户协议及隐私保护指引").setContentText("若您不同意本用户协议和隐私协议，很遗憾我们将无法为您提供服务。")
                .setConfirmText("再看看").setCancelButton("仍拒绝", new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        // Both dialogs are dismissed before finish() so no dialog window outlives
                        // the activity; nothing is written, so the next launch shows the agreement
                        // again.
                        secondDialog.dismiss();
                        firstDialog.dismiss();
                        finish();
                    }
                }).setConfirmButton("再看看", new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                // Only the prompt closes; firstDialog is still showing.
                secondDialog.dismiss();
            }
        });
    }

    private void delayGotoNextActivity() {
        // Posted to the main looper with a 1 ms delay instead of called directly, so the hand-off
        // runs after onCreate has returned.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            goToNextActivity(false);
        }, 1);
    }

    private void goToNextActivity(boolean isWriteFile) {
        // Only the consent path passes true; the skip path leaves the file as it is.
        if (isWriteFile)
            writeFileData(filePath, String.valueOf(appVersoinCode));
        Intent intent = new Intent(this, AppActivity.class);
        startActivity(intent);
        // Zero for both animation resources turns off the transition into AppActivity.
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * Expects {"data":[{"text":...,"url":...,"color":...},...]} where "text" is required in every
     * entry and "url" and "color" are optional. The first loop joins all texts; the second walks
     * them again with a running offset to place spans. Example: texts "Read ", "Terms" (with url)
     * and "." give "Read Terms."; offsets go 0, 5, 10, so the link covers 5 to 10.
     */
    private void changeContent(String json) {
        try {
            JSONObject rootJson = new JSONObject(json);
            JSONArray jsonArray = rootJson.getJSONArray("data");
            int len = jsonArray.length();
            String str = "";
            for (int i = 0; i < len; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String text = jsonObject.getString("text");
                str += text;
            }
            spannableStringBuilder = new SpannableStringBuilder();
            spannableString = new SpannableString(str);
            // Black is applied to the whole string first; entries with a "color" get their own
            // span on top below.
            spannableString.setSpan(new ForegroundColorSpan(Color.argb(255, 0, 0, 0)), 0, str.length(),
                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            int start = 0;
            for (int i = 0; i < len; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String text = jsonObject.getString("text");
                if (jsonObject.has("url")) {
                    String url = jsonObject.getString("url");
                    URLSpan urlSpan = new URLSpan(url) {
                        @Override
                        public void onClick(View widget) {
                            // Appends a random number from 0 to 99999 as a query parameter, e.g.
                            // url + "?random=4821", so each tap opens a distinct address; whatever
                            // app handles ACTION_VIEW opens it.
                            int i = new Random().nextInt(100000);
                            Uri uri = Uri.parse(url + "?random=" + i);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }
                    };
                    // EXCLUSIVE_EXCLUSIVE keeps the link to exactly this entry's characters.
                    spannableString.setSpan(urlSpan, start, start + text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (jsonObject.has("color")) {
                    // The color is six hex digits without '#'; the "#FF" prefix makes it fully
                    // opaque, e.g. "3366CC" becomes #FF3366CC. An invalid value throws, and the
                    // catch below stops styling the remaining entries.
                    int color = Color.parseColor("#FF" + jsonObject.getString("color"));
                    spannableString.setSpan(new ForegroundColorSpan(color), start, start + text.length(),
                            Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                }
                // Advanced for every entry, styled or not, so later spans stay aligned with the
                // joined text.
                start += text.length();
            }

        } catch (Exception e) {
            // On any failure the text keeps whatever spans were set so far, or stays null if
            // parsing failed before it was created.
            e.printStackTrace();
        }
    }

    /**
     * Converts dp to pixels with the screen density, adding 0.5 before the int cast to round to
     * nearest; e.g. 10 dp at density 2.75 gives 27.5 + 0.5 = 28 px.
     */
    public static int dip2px(Context context, float f) {
        return (int) ((f * context.getResources().getDisplayMetrics().density) + 0.5f);
    }

    /**
     * 判断文件是否存在
     */
    private boolean fileIsExists(String filaPath) {
        // Any exception from the check, such as a SecurityException, counts as absent, which leads
        // to showing the dialog.
        boolean exist = false;
        try {
            File f = new File(filaPath);
            exist = f.exists();
            if (!exist) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * 从文件中读取已阅读隐私协议的版本号
     */
    private String readFileData(String filePath) {
        // Returns "" on any read failure; that never equals a version number string, so the dialog
        // is shown.
        String ret = "";
        try {
            File urlFile = new File(filePath);
            FileInputStream in = new FileInputStream(urlFile);
            int length = in.available();
            byte[] buffer = new byte[length];
            in.read(buffer);
            in.close();
            // Decoded as UTF-8; the stored text is the digits of a version code written by
            // writeFileData.
            ret = new String(buffer, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * FileOutputStream without append truncates, so the file holds only the last message written.
     * getBytes uses the platform charset, which gives the same bytes as UTF-8 for the ASCII digits
     * stored here; failures are only printed.
     */
    public void writeFileData(String filePath, String message) {
        try {
            File urlFile = new File(filePath);
            FileOutputStream out = new FileOutputStream(urlFile);
            out.write(message.getBytes());
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据文件中存储的版本号判断是否要弹框
     *
     * @return 返回值为false，则需要弹框
     */
    private boolean judgeApkVersion(String filePath) {
        String result = readFileData(filePath);
        // Exact string comparison with no trimming: stored "12" matches version 12, but "12\n" or
        // " 12" would not.
        if (result.equals(String.valueOf(appVersoinCode))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 获取apk版本号
     */
    public int getAppVersionCode() {
        PackageManager packageManager = getPackageManager();
        int versionCode = 0;
        try {
            PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
            versionCode = packInfo.versionCode;
        } catch (Exception e) {
            // A lookup failure yields 0, which is then written and compared like any other
            // version.
            versionCode = 0;
        }
        return versionCode;
    }

    /**
     * 从服务器获取隐私协议内容，失败时读取本地assets中的文件
     */
    private void getContentString() {
        // Runs on its own thread because Android forbids network access on the main thread; each
        // result is passed back with runOnUiThread, since the dialogs must be built on the UI
        // thread.
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    URL url = new URL(privacyDownloadUrl);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    // Connect and read each wait at most 5 s, after which the exception path loads
                    // the asset.
                    connection.setConnectTimeout(5000); // 设置连接超时时间为5秒
                    connection.setReadTimeout(5000);
                    connection.setRequestMethod("GET"); // 设置请求类型为Get类型
                    // Only 200 counts as success; any other status is turned into an exception
                    // below so it reaches the same asset fallback.
                    if (connection.getResponseCode() == 200) // 判断请求Url是否成功
                    {
                        InputStream inputStream = connection.getInputStream();
                        String result = InputStreamToString(inputStream);
                        // A body that is not the expected JSON throws here and falls back to the
                        // asset, so the dialog never opens with empty text.
                        new JSONObject(result).getJSONArray("data");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                initActivity(result);
                            }
                        });
                    } else {
                        connection.disconnect();
                        throw new RuntimeException("请求url失败");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        // The asset is not checked the way the network body is; if it cannot be
                        // read either, only the stack trace is printed and neither the dialog nor
                        // AppActivity is shown.
                        InputStream is = getResources().getAssets().open("private.txt");
                        int size = 0;
                        size = is.available();
                        byte[] buffer = new byte[size];
                        is.read(buffer);
                        is.close();
                        String result = new String(buffer, "UTF-8");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                initActivity(result);
                            }
                        });
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * 将输入流转换成字符串
     *
     * @param inputStream 从网络获取的输入流
     */
    private String InputStreamToString(InputStream inputStream) {
        // Lines are joined without their terminators, so the returned text has no newlines; JSON
        // tolerates this because line breaks between tokens carry no meaning. On a read error the
        // text read so far is returned.
        StringBuffer sbf = new StringBuffer();
        String line = "";
        try {
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "utf-8");
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            while ((line = bufferedReader.readLine()) != null) {
                sbf.append(line);
            }
            bufferedReader.close();
            inputStreamReader.close();
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sbf.toString();
    }

}
