/*
 * Builds a command message made of an action key, a target and an ordered list of typed, named
 * parameters, and serializes it to nested JSON objects. A caller creates the feature with a type
 * and adds parameters through addParameter or getApiCommand. It sets commandKey and commandTarget
 * on the command, then calls toJson. Each level delegates downward: the command writes its own
 * fields and asks every parameter for its JSON, and each parameter wraps its value's JSON. A
 * JSONException at any level is logged and turns that level's result into null.
 */
package com.dorbebex.mage;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MAGEGenericApiFeature 对外Api相关定义。
 * 支持命令式Api调用，险先用于实现插件式触摸反馈。
 *
 */
public class MAGEGenericApiFeature {
    /**
     * Package-visible and static, so the static nested classes below can log with it too.
     */
    static final String TAG = "MAGEGenericApiFeature";

    /**
     * 本功能项类型定义
     */
    public enum MAGEGenericApiFeatureType {
        /**
         * The only constant; the outer toJson switches on it, so a new constant makes that method
         * return null until a case is added there.
         */
        COMMAND,
    }

    /**
     * 本功能项类型
     */
    private MAGEGenericApiFeatureType apiFeatureType;

    /**
     * 命令式Api UI操作消息定义
     */
    private MAGEApiCommand apiCommand = new MAGEApiCommand();

    /**
     * The type only selects the branch in toJson; the command already exists from its field
     * initializer, so parameters can be added right away.
     */
    public MAGEGenericApiFeature(MAGEGenericApiFeatureType featureType) {
        this.apiFeatureType = featureType;
    }

    /**
     * Returns the live command, so callers set commandKey and commandTarget on it directly before
     * serializing.
     */
    public MAGEApiCommand getApiCommand()
    {
        return apiCommand;
    }

    public void addParameter(MAGEApiParameter parameter)
    {
        apiCommand.addParameter(parameter);
    }

    /**
     * On a fresh COMMAND instance this yields {"k":"default","t":"default","params":[]}; it is
     * null if the command's own serialization failed.
     */
    public JSONObject toJson() {
        JSONObject rlt = null;
        switch (this.apiFeatureType)
        {
            case COMMAND:
                rlt = this.apiCommand.toJson();
                break;
        }
        return rlt;
    }

    /**
     * API 参数类型定义（来自UE Remote Transpoter Layer）：bool/int/float/string/array/map
     * 对于这6种类型，针对每种类型单独区分数组类型
     * 保证跟ue和bp对齐
     */

    public enum MAGEApiParameterType {
        /**
         * Each constant's ordinal is written as the "t" field, so UNKNOWN is 0, BOOL 1, INT 2,
         * FLOAT 3 and so on up to MAP_STRING_STRING at 7; inserting or reordering constants
         * changes the numbers the receiver sees.
         */
        UNKNOWN,
        BOOL,
        INT,
        FLOAT,
        STRING,
        ARRAY_FLOAT,
        ARRAY_STRING,
        MAP_STRING_STRING,

    }

    /**
     *  Api的参数值，取决于parameterType_，
     *  避免使用java generics,因为在转换Json or 数组时难于处理
     */
    public static class MAGEApiParameterValue {
        /**
         * Every constructor below overwrites UNKNOWN with its own type.
         */
        private MAGEApiParameterType parameterType = MAGEApiParameterType.UNKNOWN;
        /**
         * Holds the autoboxed primitive, the array or the map as given; toJson casts it back
         * according to parameterType, so the two fields must stay in step.
         */
        private Object parameterObject = null;

        public MAGEApiParameterValue(boolean value){
            parameterType = MAGEApiParameterType.BOOL;
            parameterObject = value;
        }

        public MAGEApiParameterValue(int value){
            parameterType = MAGEApiParameterType.INT;
            parameterObject = value;
        }

        public MAGEApiParameterValue(float value){
            parameterType = MAGEApiParameterType.FLOAT;
            parameterObject = value;
        }

        public MAGEApiParameterValue(String value){
            parameterType = MAGEApiParameterType.STRING;
            parameterObject = value;
        }

        /**
         * Only the array reference is stored, so later writes to the array by the caller show up
         * in JSON produced afterwards.
         */
        public MAGEApiParameterValue(float[] value){
            parameterType = MAGEApiParameterType.ARRAY_FLOAT;
            parameterObject = value;
        }

        public MAGEApiParameterValue(String[] value){
            parameterType = MAGEApiParameterType.ARRAY_STRING;
            parameterObject = value;
        }

        public MAGEApiParameterValue(HashMap<String, String> value){
            parameterType = MAGEApiParameterType.MAP_STRING_STRING;
            parameterObject = value;
        }

        public Object getParameterObject(){
            return parameterObject;
        }

        public MAGEApiParameterType getParameterType(){
            return parameterType;
        }

        /**
         * Produces {"t": ordinal, "v": value}; for example a FLOAT of 1.5 becomes {"t":3,"v":1.5}
         * and a String[] of "a","b" becomes {"t":6,"v":["a","b"]}.
         */
        public JSONObject toJson() {
            try {
                JSONObject response = new JSONObject();
                response.put("t", this.parameterType.ordinal());
                switch (this.parameterType) {
                    case BOOL:
                        response.put("v", (boolean) this.parameterObject);
                        break;
                    case INT:
                        response.put("v", (int) this.parameterObject);
                        break;
                    case FLOAT:
                        // The float is widened to double, and JSONObject rejects NaN and
                        // infinities with a JSONException, so such a value makes this method
                        // return null.
                        response.put("v", (float) this.parameterObject);
                        break;
                    case STRING:
                        response.put("v", this.parameterObject.toString());
                        break;
                    case ARRAY_FLOAT:
                        float[] arrayObj = (float[]) this.parameterObject;
                        JSONArray jsonArray = new JSONArray();
                        int nIndex = 0;
                        for (float value : arrayObj) {
                            // Indices run from 0 in array order, so this is the same as appending
                            // each element; the NaN and infinity rule applies to each element.
                            jsonArray.put(nIndex, value);
                            nIndex++;
                        }
                        response.put("v", jsonArray);
                        break;
                    case ARRAY_STRING:
                        String[] arrayObjStr = (String[]) this.parameterObject;
                        JSONArray jsonArrayStr = new JSONArray();
                        int nIndexStr = 0;
                        for (String value : arrayObjStr) {
                            jsonArrayStr.put(nIndexStr, value);
                            nIndexStr++;
                        }
                        response.put("v", jsonArrayStr);
                        break;
                    case MAP_STRING_STRING:
                        HashMap<String, String> mapObjStr = (HashMap<String, String>) this.parameterObject;
                        JSONObject jsonMap = new JSONObject();
                        int nMapObjStrSize = mapObjStr.size();
                        // Keys and values are paired by position in separate toArray snapshots of
                        // keySet and values. For a HashMap both views walk the same table in the
                        // same order, so index i in each array belongs to one entry.
                        for(int nIndex2 = 0; nIndex2 < nMapObjStrSize ; nIndex2++) {
                            String k = (String)mapObjStr.keySet().toArray()[nIndex2];
                            String v = (String)mapObjStr.values().toArray()[nIndex2];
                            jsonMap.put(k, v);
                        }
                        response.put("v", jsonMap);
                        break;
                    // Reached only for UNKNOWN, which leaves the object with "t":0 and no "v".
                    default:
                        break;
                }
                return response;
            } catch (JSONException e) {
                Log.e(TAG, "[MAGEApiParameterValue] toJson failed !!!" + e.getLocalizedMessage());
                return null;
            }
        }
    }

    /**
     * Api的参数定义：名称 + 类型 + 值
     */

    public static class MAGEApiParameter{
        public String parameterKey;
        public MAGEApiParameterValue parameterValue;

        public MAGEApiParameter(String key, MAGEApiParameterValue value) {
            this.parameterKey = key;
            this.parameterValue = value;
        }

        public JSONObject toJson() {
            try {
                JSONObject response = new JSONObject();
                response.put("k", this.parameterKey);
                // If the value's serialization failed it returns null, and JSONObject.put with a
                // null value removes the mapping, so the parameter then carries only "k".
                response.put("v", this.parameterValue.toJson());
                return response;
            } catch (JSONException e) {
                Log.e(TAG, "[MAGEApiParameter] toJson failed !!!" + e.getLocalizedMessage());
                return null;
            }
        }
    }

    /**
     * Api的实际内容部分：名称 + 参数集合
     */
    public class MAGEApiCommand
    {
        /**
         * Api的执行动作名称
         */
        public String commandKey = "default";

        /**
         * Api的执行细节参数列表
         */
        private ArrayList<MAGEApiParameter> parameters = new ArrayList<MAGEApiParameter>();

        /**
         * Api的处理目标
         */
        public String commandTarget = "default";

        /**
         * Parameters keep insertion order, which becomes the order of the "params" array;
         * duplicate keys are kept as separate entries.
         */
        public void addParameter(MAGEApiParameter parameter)
        {
            this.parameters.add(parameter);
        }

        public JSONObject toJson() {
            try {
                JSONObject response = new JSONObject();
                response.put("k", this.commandKey);
                response.put("t", this.commandTarget);
                JSONArray jsonArray = new JSONArray();
                int nIndex = 0;
                for (MAGEApiParameter element : this.parameters){
                    // Each parameter's JSON goes to the next index, so "params" mirrors the order
                    // of addParameter calls.
                    jsonArray.put(nIndex, element.toJson());
                    nIndex++;
                }
                response.put("params", jsonArray);
                return response;
            } catch (JSONException e) {
                Log.e(TAG, "[MAGEApiCommand] toJson failed !!!" + e.getLocalizedMessage());
                return null;
            }
        }
    }
}
