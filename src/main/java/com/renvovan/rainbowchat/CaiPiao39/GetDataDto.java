/*
 * Generic envelope for the portal's JSON replies, filled by Gson. With the default Gson, which
 * maps JSON keys to field names, the capitalised public field names must match the keys exactly.
 * Code carries the outcome: Login treats 1 as success and uses -1 as its local failure default.
 * BackData's type comes from T, which is Integer for the login reply and UserInfoDataDto for the
 * profile card.
 */
package com.renvovan.rainbowchat.CaiPiao39;

import java.io.Serializable;

public class GetDataDto<T> implements Serializable {
    public int Code;
    public String StrCode;
    public int DataCount;
    public String BackUrl;
    /**
     * Keys missing from the JSON leave reference fields null and int fields at 0.
     */
    public T BackData;
    public String Data;
    public String CacheData;
    public int OpenType;
    public String Style;

    public void setCode(int code) {
        Code = code;
    }

    public int getCode() {
        return Code;
    }

    public void setStrCode(String strCode) {
        StrCode = strCode;
    }

    public String getStrCode() {
        return StrCode;
    }

    public void setDataCount(int dataCount) {
        DataCount = dataCount;
    }

    public int getDataCount() {
        return DataCount;
    }

    public void setBackUrl(String backUrl) {
        BackUrl = backUrl;
    }

    public String getBackUrl() {
        return BackUrl;
    }

    public void setBackData(T backData) {
        BackData = backData;
    }

    public T getBackData() {
        return BackData;
    }

    public void setData(String data) {
        Data = data;
    }

    public String getData() {
        return Data;
    }

    public void setCacheData(String cacheData) {
        CacheData = cacheData;
    }

    public String getCacheData() {
        return CacheData;
    }

    public void setOpenType(int openType) {
        OpenType = openType;
    }

    public int getOpenType() {
        return OpenType;
    }

    public void setStyle(String style) {
        Style = style;
    }

    public String getStyle() {
        return Style;
    }
}
