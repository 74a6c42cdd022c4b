/*
 * Adapts OkGo's callback to this API's envelope. convertSuccess reads the body, turns a non-200
 * code into ApiException, and otherwise converts data by reflection into the type argument a
 * subclass gives; the OkGo callbacks are forwarded to the one-argument onSuccess, onCacheSuccess
 * and onError. onError reports ApiException with its server code and message, and any other
 * exception as -1.
 */
package com.calderio.bdyc.callback;

import com.lzy.okgo.callback.AbsCallback;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 商城接口的公共回调。接口返回 {"code":200,"message":"...","data":...}：
 * code 200 时把 data 转成子类声明的泛型 T（模型的字段名即 JSON 的键），T 为 String 时直接给出 data 的文本；
 * 其它 code 连同 message 交给 onError(code, msg)。
 * code -1 表示客户端的错误（网络、解析），调用方不提示；1002 表示会话失效。
 */
public abstract class CommonCallback<T> extends AbsCallback<T> {

    public static final int CODE_SUCCESS = 200;
    public static final int CODE_CLIENT_ERROR = -1;

    public abstract void onSuccess(T t);

    public abstract void onError(int code, String msg);

    public void onCacheSuccess(T t) {
    }

    @Override
    public T convertSuccess(Response response) throws Exception {
        JSONObject json = new JSONObject(response.body().string());
        // A body without code is treated as an error with code -1.
        int code = json.optInt("code", CODE_CLIENT_ERROR);
        if (code != CODE_SUCCESS) {
            throw new ApiException(code, json.optString("message", ""));
        }
        // A JSON null data becomes a null T.
        return (T) convert(json.isNull("data") ? null : json.get("data"), dataType());
    }

    @Override
    public void onSuccess(T t, Call call, Response response) {
        onSuccess(t);
    }

    @Override
    public void onCacheSuccess(T t, Call call) {
        onCacheSuccess(t);
    }

    @Override
    public void onError(Call call, Response response, Exception e) {
        if (e instanceof ApiException) {
            onError(((ApiException) e).code, e.getMessage());
        } else {
            // Network or parse failures all become -1; a missing message becomes the text "null".
            onError(CODE_CLIENT_ERROR, String.valueOf(e.getMessage()));
        }
    }

    /**
     * 子类（new CommonCallback<T>() {...}）声明的泛型 T
     */
    private Type dataType() {
        // Requires the subclass to extend CommonCallback with a concrete type argument directly;
        // otherwise this cast throws.
        return ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    private static Object convert(Object value, Type type) throws Exception {
        if (value == null) return null;
        Class<?> raw = rawClass(type);
        // Any JSON value becomes text, e.g. the number 5 becomes "5".
        if (raw == String.class) return String.valueOf(value);
        // A numeric string such as "12.7" gives 12 through Double.intValue.
        if (raw == int.class) return toNumber(value).intValue();
        if (List.class.isAssignableFrom(raw)) {
            // A list target with a non-array value gives null.
            if (!(value instanceof JSONArray)) return null;
            Type itemType = ((ParameterizedType) type).getActualTypeArguments()[0];
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(convert(array.isNull(i) ? null : array.get(i), itemType));
            }
            return list;
        }
        // 模型：JSON 对象的键对应同名字段。不是对象（例如没有店铺时 store_robot 为空串或空数组）就是 null
        if (!(value instanceof JSONObject)) return null;
        JSONObject object = (JSONObject) value;
        // The model needs an accessible no-argument constructor.
        Object model = raw.newInstance();
        // Only fields declared on the model class itself are filled, not inherited ones.
        for (Field field : raw.getDeclaredFields()) {
            if (!object.has(field.getName())) continue;
            Object fieldValue = object.isNull(field.getName()) ? null : object.get(field.getName());
            Object converted = convert(fieldValue, field.getGenericType());
            // Setting null on a primitive field would throw, so the field keeps its default.
            if (converted == null && field.getType().isPrimitive()) continue;
            field.setAccessible(true);
            field.set(model, converted);
        }
        return model;
    }

    private static Class<?> rawClass(Type type) {
        return (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
    }

    private static Number toNumber(Object value) {
        if (value instanceof Number) return (Number) value;
        String text = String.valueOf(value).trim();
        // An empty or blank string reads as 0.
        if (text.isEmpty()) return 0;
        return Double.valueOf(text);
    }

    /**
     * 接口返回了 code 200 以外的结果
     */
    public static class ApiException extends Exception {
        public final int code;

        public ApiException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

}
