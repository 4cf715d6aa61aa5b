/*
 * Base for JSON response models, holding an error code, message, tag and untyped data list, with
 * Gson helpers to read and write them.
 */
package com.alrebex.redflower.model;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.List;

public class BaseModel implements Serializable {
    public int error = -1;
    public String errorMsg;
    public String tag;
    public List<Object> datas;

    /**
     * Parsing uses this object's runtime class, so calling it on a HomeDataInfo yields a
     * HomeDataInfo; on any parse exception it returns a plain BaseModel with error 1 and a fixed
     * message.
     */
    public BaseModel fromJson(String response) {
        BaseModel baseModel;
        try {
            baseModel = new Gson().fromJson(response, this.getClass());
            return baseModel;
        } catch (Exception e) {
            e.printStackTrace();
            baseModel = new BaseModel();
            baseModel.error = 1;
            baseModel.errorMsg = "服务器未响应";
            return baseModel;
        }
    }

    public String toJson() {
        return new Gson().toJson(this);
    }
}
