/*
 * Collects diagnostic events, each given as a JSON string, in a process-wide singleton and reports
 * them through HiViewEx under one event id. checkReportInstant decides whether a Problem event may
 * be reported, allowing nine per cycle. It also folds UI thread, render thread and API events into
 * three running strings of short codes. reportStatisticsToHiView sends those strings as one
 * statistics event, then resets the strings and the problem count to start the next cycle.
 */
package com.dorbebex.mage;

import android.content.Context;

import com.hihonor.android.app.HiViewEx;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MAGEDFXManager {

    // DFX对应的category字段
    private final static String KEY_CATEGORY = "MageCategory";
    private final static String VALUE_CATEGORY_VFXAPI = "VFXApi";
    private final static String VALUE_CATEGORY_RENDERTHREAD = "RenderThread";
    private final static String VALUE_CATEGORY_UITHREAD = "UIThread";
    private final static String VALUE_CATEGORY_PROBLEM = "Problem";
    private final static String VALUE_CATEGORY_STATISTICS = "Statis";

    // DFX对应的description字段
    private final static String KEY_DESCRIPTION = "MageDescription";
    private final static String KEY_TYPENAME = "MageTypeName";

    // 单例
    private static MAGEDFXManager instance = null;

    /**
     * Creates the instance on first call; after releaseInstance, the next call builds a new one
     * with empty statistics and a zero problem count.
     */
    public static MAGEDFXManager getInstance() {
        if (instance == null) {
            instance = new MAGEDFXManager();
        }
        return instance;
    }

    public static void releaseInstance() {
        instance = null;
    }

    // 定义thread的分类
    private HashMap<String, VFXDescMap> msgAPIMap = new HashMap<String, VFXDescMap>();
    private HashMap<String, String> msgRenderThreadMap = new HashMap<String, String>();
    private HashMap<String, String> msgUIThreadMap = new HashMap<String, String>();
    /**
     * Each starts with its section tag and grows by one code plus a comma for each recognised
     * event until reset.
     */
    private String vfxAPIStatisticStr = "[VFXAPI]";
    private String renderThreadStatisticStr = "[RenderT]";
    private String uiThreadStatisticStr = "[UIT]";
    private int problemReportCount = 0;
    /**
     * Within one cycle, the tenth and later Problem events get false from checkReportInstant.
     */
    private final int TOTAL_PROBLEM_PERMIT = 9;
    private final int DFX_EVENT_ID = 918057001;

    private MAGEDFXManager() {
        // Codes are distinct within each table, so each code in the statistics string points back
        // to one key.
        msgAPIMap.put("VFXSceneManager", new VFXDescMap("S0", "VFXSceneManager Create"));
        msgAPIMap.put("VFXScene", new VFXDescMap("S1", "VFXScene Create"));
        msgAPIMap.put("VFXNode", new VFXDescMap("S2", "VFXNode Create"));
        msgAPIMap.put("VFXGLTFModelComp", new VFXDescMap("S3", "VFXGLTFModelComp Create"));
        msgAPIMap.put("VFXAnimationComp", new VFXDescMap("S4", "VFXGLTFModelComp Create"));
        msgAPIMap.put("VFXCamera", new VFXDescMap("S5", "VFXCamera Create"));
        msgAPIMap.put("VFXLightComp", new VFXDescMap("S6", "VFXLightComp Create"));
        msgAPIMap.put("VFXMeshRendererComp", new VFXDescMap("S7", "VFXMeshRendererComp Create"));
        msgAPIMap.put("VFXObjModelComp", new VFXDescMap("S8", "VFXObjModelComp Create"));
        msgAPIMap.put("VFXParticleSystemComp", new VFXDescMap("S9", "VFXParticleSystemComp Create"));
        msgAPIMap.put("VFXSkeletalAnimationComp", new VFXDescMap("S10", "VFXSkeletalAnimationComp Create"));
        msgAPIMap.put("VFXVideoPlayerComp", new VFXDescMap("S11", "VFXVideoPlayerComp Create"));
        msgAPIMap.put("VFXImuDataComp", new VFXDescMap("S12", "VFXImuDataComp Create"));
        msgAPIMap.put("VFXVideoCaptureComponent", new VFXDescMap("S13", "VFXVideoCaptureComponent Create"));
        msgAPIMap.put("VFXCustomPostProcesComp", new VFXDescMap("S14", "VFXCustomPostProcesComp Create"));
        msgAPIMap.put("VFXAnimationClip", new VFXDescMap("S15", "VFXAnimationClip Create"));

        msgAPIMap.put("VFXBaseComp", new VFXDescMap("S16", "VFXBaseComp Create"));
        msgAPIMap.put("VFXBillboardComp", new VFXDescMap("S17", "VFXBillboardComp Create"));
        msgAPIMap.put("VFXLineComp", new VFXDescMap("S18", "VFXLineComp Create"));
        msgAPIMap.put("VFXMaterial", new VFXDescMap("S19", "VFXMaterial Create"));
        msgAPIMap.put("VFXMesh", new VFXDescMap("S20", "VFXMesh Create"));
        msgAPIMap.put("VFXRenderTexture", new VFXDescMap("S21", "VFXRenderTexture Create"));
        msgAPIMap.put("VFXShadow", new VFXDescMap("S22", "VFXShadow Create"));
        msgAPIMap.put("VFXSkybox", new VFXDescMap("S23", "VFXSkybox Create"));
        msgAPIMap.put("VFXTexture", new VFXDescMap("S24", "VFXTexture Create"));
        msgAPIMap.put("VFXTextureCube", new VFXDescMap("S25", "VFXTextureCube Create"));

        msgRenderThreadMap.put("[BaseGame] Init Done", "P0");
        msgRenderThreadMap.put("[Root] Create Done", "P1");
        msgRenderThreadMap.put("[Root] Destroy Done", "P3");
        msgRenderThreadMap.put("[Engine] Create Done", "P4");
        msgRenderThreadMap.put("[Engine] Destory Done", "P5");
        msgRenderThreadMap.put("[Engine] Init Done", "P6");
        msgRenderThreadMap.put("[Engine] pause", "P7");
        msgRenderThreadMap.put("[Engine] resume", "P8");
        msgRenderThreadMap.put("[Engine] restart", "P9");
        msgRenderThreadMap.put("[Engine] close", "P10");
        msgRenderThreadMap.put("[ComponentScheduler] Create Done", "P11");
        msgRenderThreadMap.put("[ComponentScheduler] Destroy Done", "P12");
        msgRenderThreadMap.put("[Director] Create Done", "P13");
        msgRenderThreadMap.put("[Director] Destroy Done", "P14");
        msgRenderThreadMap.put("[Director] Init Done", "P15");
        msgRenderThreadMap.put("[Director] resume", "P16");
        msgRenderThreadMap.put("[Director] pause", "P17");
        msgRenderThreadMap.put("[NodeActivator] Create Done", "P18");
        msgRenderThreadMap.put("[NodeActivator] Destroy Done", "P19");
        msgRenderThreadMap.put("[AndroidPlatform]: APP_CMD_PAUSE!", "P20");
        msgRenderThreadMap.put("[AndroidPlatform]: APP_CMD_RESUME!", "P21");
        msgRenderThreadMap.put("[AndroidPlatform]: APP_CMD_DESTROY!", "P22");
        msgRenderThreadMap.put("[AndroidPlatform]: APP_CMD_STOP!", "P23");
        msgRenderThreadMap.put("[AndroidPlatform]: APP_CMD_START!", "P24");
        msgRenderThreadMap.put("[AndroidPlatform]: APP_CMD_LOW_MEMORY!", "P25");

        msgUIThreadMap.put("onStart", "U0");
        msgUIThreadMap.put("onStop", "U1");
        msgUIThreadMap.put("onResume", "U2");
        msgUIThreadMap.put("onPause", "U3");
        msgUIThreadMap.put("onDestroy", "U4");
        msgUIThreadMap.put("surfaceCreated", "U5");
        msgUIThreadMap.put("surfaceChanged", "U6");
        msgUIThreadMap.put("surfaceRedrawNeeded", "U7");
        msgUIThreadMap.put("surfaceDestroyed", "U8");
        msgUIThreadMap.put("onWindowFocusChanged", "U9");
    }

    // 判断　是否达到上报时机
    public boolean checkReportInstant(final String msgValue) {
        // Returns true only for a Problem event while the count since the last reset is at most 9.
        // Every other category, and JSON without MageCategory, returns false after any statistics
        // update.
        try {
            // 创建 JSONObject
            JSONObject jsonObject = new JSONObject(msgValue);
            String category;
            // Category 存在 且 是我们的分类事件
            if (jsonObject.has(KEY_CATEGORY)) {
                // 获得　Category 　值
                category = jsonObject.getString(KEY_CATEGORY);
                // 判断是否对应上报时机
                if (VALUE_CATEGORY_PROBLEM.compareTo(category) == 0) {
                    // The count rises even when a report is refused and falls back only through
                    // reset. For example, the 9th problem gives 9 ≤ 9 and true, while the 10th
                    // gives false.
                    problemReportCount++;
                    return problemReportCount <= TOTAL_PROBLEM_PERMIT;
                } else if (VALUE_CATEGORY_UITHREAD.compareTo(category) == 0) {
                    // 累计　UI线程统计数据
                    if (jsonObject.has(KEY_DESCRIPTION)) {
                        String description = jsonObject.getString(KEY_DESCRIPTION);
                        // Known text adds its code and a comma; for example, onResume turns [UIT]
                        // into [UIT]U2,.
                        if (msgUIThreadMap.containsKey(description)) {
                            String abbr = msgUIThreadMap.get(description);
                            uiThreadStatisticStr += abbr + ",";
                        } else {
                            // Unknown text is appended JSON-escaped, with its surrounding quotes
                            // stripped and no trailing comma, so quotes or backslashes in it stay
                            // valid inside the hand-built JSON of reportStatisticsToHiView.
                            String quoted = JSONObject.quote(description);
                            uiThreadStatisticStr += quoted.substring(1, quoted.length() - 1);
                        }
                    }
                } else if (VALUE_CATEGORY_RENDERTHREAD.compareTo(category) == 0) {
                    // 累计　Render线程统计数据
                    if (jsonObject.has(KEY_DESCRIPTION)) {
                        String description = jsonObject.getString(KEY_DESCRIPTION);
                        // Render thread text not in the table is ignored.
                        if (msgRenderThreadMap.containsKey(description)) {
                            String abbr = msgRenderThreadMap.get(description);
                            renderThreadStatisticStr += abbr + ",";
                        }
                    }
                } else if (VALUE_CATEGORY_VFXAPI.compareTo(category) == 0) {
                    // 累计　VFXAPI统计数据
                    if (jsonObject.has(KEY_DESCRIPTION) && jsonObject.has(KEY_TYPENAME)) {
                        String description = jsonObject.getString(KEY_DESCRIPTION);
                        String typeName = jsonObject.getString(KEY_TYPENAME);
                        // Both keys must be present, and the code is chosen by type name; for
                        // example, VFXScene appends S1, to [VFXAPI].
                        if (msgAPIMap.containsKey(typeName)) {
                            String abbr = msgAPIMap.get(typeName).abbr;
                            vfxAPIStatisticStr += abbr + ",";
                        }
                    }
                }
            }

        } catch (JSONException e) {
            // Text that is not valid JSON ends the call with an unchecked exception instead of a
            // false result.
            throw new RuntimeException(e);
        }

        return false;
    }

    // 上报问题
    public void reportProblemToHiView(String datajson, Context context) {
        // 上报的事件Id为918057001
        HiViewEx.report(HiViewEx.byJson(DFX_EVENT_ID, datajson).putAppInfo(context));
    }

    // 上报统计数据
    public void reportStatisticsToHiView(Context context) {
        // category 字段
        String appInfo = "{\"" + KEY_CATEGORY + "\": \"" + VALUE_CATEGORY_STATISTICS + "\", ";
        // Built by concatenation, for example {"MageCategory": "Statis", "MageDescription":
        // "[UIT]U0,U2,[VFXAPI]S1,[RenderT]P0,#"}: UI first, then API, then render, with # closing
        // the list.
        String datajson = appInfo + "\"" + KEY_DESCRIPTION + "\": \"" + uiThreadStatisticStr
                + vfxAPIStatisticStr + renderThreadStatisticStr + "#\"";
        datajson += "}";

        HiViewEx.report(HiViewEx.byJson(DFX_EVENT_ID, datajson).putAppInfo(context));

        // Resetting after the report starts a new cycle: the statistics restart from their tags
        // and nine more Problem events are allowed.
        reset();
    }

    // 重置统计参数内容
    private void reset() {
        problemReportCount = 0;
        vfxAPIStatisticStr = "[VFXAPI]";
        renderThreadStatisticStr = "[RenderT]";
        uiThreadStatisticStr = "[UIT]";
    }

}
