/*
 * Connects a WebView page to the iFlytek speech SDK. The page calls start, stop and cancel to run
 * dictation and compose to have text read aloud, and each answer comes back by running the named
 * JavaScript function through loadUrl on the WebView's thread. There is one shared instance per
 * WebView. Building it requests audio and storage permissions, registers the app id read from
 * manifest metadata with SpeechUtility, and then creates the recognizer. Partial dictation results
 * are merged in mIatResults and only the last one is sent to the page, while texts for speech wait
 * in msgStack and each completion starts the next.
 */
package com.ralreno.appdev.voice;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.SynthesizerListener;
import com.iflytek.sunflower.FlowerCollector;
import com.ralreno.appdev.common.callback.CommonDataChangeListener;
import com.ralreno.appdev.common.utils.CLog;
import com.ralreno.appdev.common.utils.JsUtils;
import com.ralreno.appdev.common.utils.PermissionUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 识别
 */

public class Voice{
    private SpeechRecognizer mIat;// 语音识别对象
    private Context context;
    /**
     * Shared by every caller and holds the instance for the most recently requested WebView.
     */
    public static Voice mInstance;
    private WebView mWebview;
    private Toast mToast;

    // 是否翻译
    private boolean mTranslateEnable = false;
    // 听写结果缓存
    private HashMap<String, String> mIatResults = new LinkedHashMap<String, String>();
    // 设置项
    private SharedPreferences mSharedPreferences;

    /**
     * Returns the cached instance only while the same WebView object asks, compared by reference.
     * A different WebView gets a fresh instance with an empty queue and a new recognizer, so
     * results are never run in the previous page. The context from the first call for a WebView is
     * kept even if later calls pass another.
     */
    public static Voice getInstance(Context context, WebView webview) {
        // 新的页面（WebView）用自己的实例，结果不再送往旧页面
        if (mInstance == null || mInstance.mWebview != webview) {
            mInstance = new Voice(context, webview);
        }
        return mInstance;
    }

    /**
     * Instance field initializers such as mInitListener and mRecognizerListener have already run
     * before this body, so createRecognizer receives a non-null listener. msgStack, however,
     * exists only once this body ends.
     */
    private Voice(Context context, WebView webview) {
        this.context = context;
        mWebview = webview;

        // The result listener does nothing, so nothing here reacts if the user refuses access.
        PermissionUtils.applyPermission(context, new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO
        }, new CommonDataChangeListener() {
            @Override
            public void onChange(Object data) {
            }
        });
        new StringBuilder("科大讯飞id：").append(readappid());
        // 设置应用appid
        this.createUtility(context.getApplicationContext(), "appid=" + readappid());

        // 创建SpeechRecognizer对象
        mIat = SpeechRecognizer.createRecognizer(context, mInitListener);

        mSharedPreferences = context.getSharedPreferences(
                PREFER_NAME, Context.MODE_PRIVATE);
        this.msgStack=new Stack<String>();

    }

    /**
     * Static, so the constructor's this.createUtility call resolves here; it runs before
     * createRecognizer, which the message in start names as required initialization.
     */
    public static void createUtility(Context context, String params) {
        SpeechUtility.createUtility(context, params);
    }

    /**
     * Begins a dictation session, and the page's single callback serves as both the result and the
     * error target. Clearing mIatResults keeps text from the previous session from being prepended
     * to this one. A non-zero code from startListening is reported to the page at once; zero only
     * means listening began, and the text arrives later in onResult.
     */
    @JavascriptInterface
    public void start(String callback){
        this.callback=callback;
        // 页面只给一个回调：识别出错也回调它
        this.errorCallback=callback;
        mIatResults.clear();
        if (null == mIat) {
            this.showTip( "创建对象失败，请确认 libmsc.so 放置正确，且有调用 createUtility 进行初始化" );
            return;
        }
        FlowerCollector.onEvent(context, "iat_recognize");
        // 移动数据分析，收集开始听写事件
        int ret = 0;
        this.setRecognizeParam();
         ret = mIat.startListening(mRecognizerListener);

        if (ret != 0) {
            String err="听写失败,错误码：" + ret;
            // JavascriptInterface methods run off the main thread, so the WebView call is posted
            // to its thread. JSONObject.quote turns the message into an escaped JavaScript string
            // literal, so quotes or line breaks in it can't break the script.
            mWebview.post(new Runnable() {
                @Override
                public void run() {
                    mWebview.loadUrl("javascript:"+errorCallback+"("+JSONObject.quote(err)+");");
                }
            });
            CLog.e(getClass(),"听写失败");
        } else {
            CLog.e(getClass(),"停写成功");
        }

    }
    /**
     * Ends recording but keeps the session. The final text still arrives through onResult, and it
     * goes to the callback given here because this replaces the one start stored.
     */
    @JavascriptInterface
    public void stop(String callback){
        this.callback=callback;
        if (null != mIat) {
            mIat.stopListening();
        }
    }
    /**
     * Discards the session, so no result is expected, and reports to the page straight away
     * through JsUtils.success.
     */
    @JavascriptInterface
    public void cancel(String callback){
        this.callback=callback;
        if (null != mIat) {
            mIat.cancel();
        }
        JsUtils.success(mWebview,this.callback);
    }
    private String errorCallback;
    private String composeSuccess;
    //朗读
    @JavascriptInterface
    public void compose(String msg,String callback){
        // Each call overwrites composeSuccess, so every later completion calls the latest
        // callback. An empty queue means nothing is speaking, so a new synthesizer is created and
        // this text is spoken at once; otherwise the text only waits. The text is queued either
        // way, which keeps the one being spoken at index 0 for onCompleted to remove. Example:
        // compose a, then compose b before a ends, giving the queue [a, b]; a's completion removes
        // a and speaks b.
        this.composeSuccess=callback;
        if(msgStack.size()==0) {
            mTts = SpeechSynthesizer.createSynthesizer(context, mTtsInitListener);
            this.setComposeParam();
            mTts.startSpeaking(msg, mTtsListener);
        }
        msgStack.add(msg);
    }

    /**
     * 在new Voice 中执行
     */
    private InitListener mInitListener=new InitListener() {

        @Override
        public void onInit(int code) {
            // Zero means success; any other code is only shown as a toast, and mIat is kept either
            // way.
            if (code != 0) {
                showTip("初始化失败，错误码：" + code);
            }
        }
    };
    private RecognizerListener mRecognizerListener = new RecognizerListener() {

        @Override
        public void onBeginOfSpeech() {
            showTip("开始说话");
        }

        @Override
        public void onError(SpeechError error) {
            // With translation enabled, error code 14002 gets an extra hint to check that
            // translation is turned on. Every error reaches the page through errorCallback, which
            // start set to the page's single callback.
            if (mTranslateEnable && error.getErrorCode() == 14002) {
                final String message= error.getPlainDescription(true)
                        + "\n请确认是否已开通翻译功能";
                mWebview.post(new Runnable() {
                    @Override
                    public void run() {
                        mWebview.loadUrl("javascript:"+errorCallback+"("+JSONObject.quote(message)+");");
                    }
                });
            } else {
                final String message= error.getPlainDescription(true);
                mWebview.post(new Runnable() {
                    @Override
                    public void run() {
                        mWebview.loadUrl("javascript:"+errorCallback+"("+JSONObject.quote(message)+");");
                    }
                });
            }
        }

        @Override
        public void onEndOfSpeech() {
            showTip("结束说话");
        }

        @Override
        public void onResult(final RecognizerResult results, boolean isLast) {
            // Every partial result is merged so that none is lost, and the returned text covers
            // the whole session so far, but only the last one goes to the page. callback is read
            // when the post runs, so it is whichever callback start, stop or cancel set last.
            final String text=printResult(results);
            if (isLast) {
                // 最后的结果
                mWebview.post(new Runnable() {
                    @Override
                    public void run() {
                        mWebview.loadUrl("javascript:"+callback+"("+JSONObject.quote(text)+");");
                    }
                });

            }
        }

        @Override
        public void onVolumeChanged(int volume, byte[] data) {
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
            // 读取云端会话id
            if (20001 == eventType) {
                String sid = obj.getString("session_id");
            }
        }
    };
    private String voicer="xiaoyan";
    private String callback;
    /**
     * Runs on each newly created synthesizer, after its parameters are cleared. mEngineType is
     * fixed to cloud in this class, so the cloud branch sets the voice and reads speed, pitch and
     * volume from preferences as strings, with defaults of 50, 50 and 100. The local branch leaves
     * the voice empty.
     */
    private void setComposeParam(){
        // 清空参数
        mTts.setParameter("params", null);
        // 根据合成引擎设置相应参数
        if(mEngineType.equals("cloud")) {
            mTts.setParameter("engine_type", "cloud");
            // 设置在线合成发音人
            mTts.setParameter("voice_name",voicer);
            //设置合成语速
            mTts.setParameter("speed", mSharedPreferences.getString("speed_preference", "50"));
            //设置合成音调
            mTts.setParameter("pitch", mSharedPreferences.getString("pitch_preference", "50"));
            //设置合成音量
            mTts.setParameter("volume", mSharedPreferences.getString("volume_preference", "100"));
        }else {
            mTts.setParameter("engine_type", "local");
            // 本地合成发音人置空
            mTts.setParameter("voice_name","");
        }
        //设置音频流类型
        mTts.setParameter("stream_type",
                mSharedPreferences.getString("stream_preference", "3"));
        //设置播放合成音频时请求音频焦点
        mTts.setParameter("request_audio_focus", "true");
        // 设置音频保存格式和路径
        mTts.setParameter("audio_format","wav");
        mTts.setParameter("tts_audio_path", Environment.getExternalStorageDirectory()+"/msc/tts.wav");
    }
    /**
     * Replaced by each compose that finds the queue empty; onCompleted keeps using the current one
     * for the next queued text.
     */
    private SpeechSynthesizer mTts;
    private InitListener mTtsInitListener = new InitListener() {
        @Override
        public void onInit(int code) {


            if (code != 0) {
                showTip("语音识别初始化失败,错误码：" + code);
            } else {
                CLog.e(getClass( ), "初始化成功");
            }
        }
    };
    //合成监听器
    private SynthesizerListener mTtsListener = new SynthesizerListener() {
        @Override
        public void onSpeakBegin() {
        }

        @Override
        public void onSpeakPaused() {
        }

        @Override
        public void onSpeakResumed() {
        }

        @Override
        public void onBufferProgress(int percent, int beginPos, int endPos,
                                     String info) {
            // 合成进度
            mPercentForBuffering = percent;
        }

        @Override
        public void onSpeakProgress(int percent, int beginPos, int endPos) {
            // 播放进度
            mPercentForPlaying = percent;
        }

        // Whether or not speaking failed, the finished text at index 0 is removed, and the next
        // one, if any, is spoken by the same synthesizer. The page's callback runs only on
        // success, with no arguments, and gets no call on failure.
        @Override
        public void onCompleted(SpeechError error) {
            if (error == null) {
                //朗读成功后
                mWebview.post(new Runnable() {
                    @Override
                    public void run() {
                        mWebview.loadUrl("javascript:"+composeSuccess+"();");
                    }
                });
            } else if (error != null) {
                error.getPlainDescription(true);
            }
            msgStack.remove(0);
            if(msgStack.size()>0) {
                mTts.startSpeaking(msgStack.get(0), mTtsListener);
            }
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
        }
    };
    private int mPercentForBuffering = 0;
    private int mPercentForPlaying = 0;
    private String mEngineType = "cloud";
    /**
     * Pending texts for speech, used as a queue through add, get(0) and remove(0) rather than as a
     * stack; the text being spoken is at index 0.
     */
    public Stack<String> msgStack;
    /**
     * Each partial result carries an sn field; its text is stored under that key and the whole map
     * is joined in insertion order. A repeated sn replaces its text in place and keeps its
     * position. Example: sn 1 gives 今天 and sn 2 gives 天气, so the method returns 今天天气. If the JSON
     * can't be parsed, sn stays null, which the map accepts as a key.
     */
    private String printResult(RecognizerResult results) {
        String text = ResultParser.parseResultText(results.getResultString());
        String sn = null;
        // 读取json结果中的sn字段
        try {
            JSONObject resultJson = new JSONObject(results.getResultString());
            sn = resultJson.optString("sn");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mIatResults.put(sn, text);

        StringBuffer resultBuffer = new StringBuffer();
        for (String key : mIatResults.keySet()) {
            resultBuffer.append(mIatResults.get(key));
        }
        return resultBuffer.toString();
    }

    /**
     * Called by start before every session; clearing params first drops whatever was set for the
     * previous one. The translate preference is read again each time and kept in mTranslateEnable,
     * which onError checks. When translation is on, Chinese speech is also translated to English.
     * The endpoint and punctuation values come from preferences as strings.
     */
    public void setRecognizeParam(){
        // 清空参数
        mIat.setParameter("params", null);
        // 设置听写引擎
        mIat.setParameter("engine_type", mEngineType);
        // 设置返回结果格式
        mIat.setParameter("result_type", "json");

        this.mTranslateEnable = mSharedPreferences.getBoolean(
                "translate", false);
        if (mTranslateEnable) {
            mIat.setParameter( "asr_sch", "1" );
            mIat.setParameter( "addcap", "translate" );
            mIat.setParameter( "trssrc", "its" );
        }

        // 设置语言
        mIat.setParameter("language", "zh_cn");
        // 设置语言区域
        mIat.setParameter("accent", "zh_cn");
        if (mTranslateEnable) {
            mIat.setParameter("orilang", "cn");
            mIat.setParameter("translang", "en");
        }

        // 设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理
        mIat.setParameter("vad_bos", mSharedPreferences.getString("iat_vadbos_preference", "4000"));

        // 设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入， 自动停止录音
        mIat.setParameter("vad_eos", mSharedPreferences.getString("iat_vadeos_preference", "1000"));

        // 设置标点符号
        mIat.setParameter("asr_ptt", mSharedPreferences.getString("iat_punc_preference", "0"));

        // 设置音频保存格式和路径
        mIat.setParameter("audio_format", "wav");
        mIat.setParameter("asr_audio_path", Environment.getExternalStorageDirectory()+"/msc/iat.wav");
    }

    private final String TAG = "VoiceRecognize";
    /**
     * The preference file supplies the translate, speed, pitch, volume, stream and recognizer
     * endpoint settings; nothing in this class writes to it.
     */
    private static final String PREFER_NAME = "com.iflytek.setting";

    /**
     * A new long toast is made for every message.
     */
    private void showTip(String data) {
        Toast.makeText(context, data, Toast.LENGTH_LONG).show();
    }
    private final String appidMetadataName="com.iflytek.APPID";
    /**
     * Reads the com.iflytek.APPID entry from the app's manifest meta-data. If the package lookup
     * fails or there is no metadata, appid keeps its initial value, and the constructor still
     * passes it to createUtility.
     */
    private String readappid(){
        String appid="";
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            if(appInfo!=null&&appInfo.metaData!=null){

                appid=appInfo.metaData.getString(appidMetadataName);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appid;
    }

}
