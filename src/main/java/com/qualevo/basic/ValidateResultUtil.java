/*
 * Checks that a parsed JSON reply has the expected version, type and subType, and throws an
 * IOException with a localized message from Options at the first field that does not match.
 */
package com.qualevo.basic;

import com.alibaba.fastjson.JSONObject;
import com.jaldetra.playback.Options;

import java.io.IOException;

public class ValidateResultUtil {

	/**
	 * Only the low eight bits of each field are compared, so a field value of 257 passes an
	 * expected 1.
	 */
	public static void validateResultHeader(JSONObject json, int version, int type, int subType, Options opt) throws IOException {
		// 检查返回数据协议类型
		if (version != (0xff & IntegerUtil.objectToInt(json.get("version")))) {
			throw new IOException(opt.getString("RETURN_DATA_VERSION_ERROR"));
		}
		if (type != (0xff & IntegerUtil.objectToInt(json.get("type")))) {
			throw new IOException(opt.getString("RETURN_DATA_TYPE_ERROR"));
		}
		if (subType != (0xff & IntegerUtil.objectToInt(json.get("subType")))) {
			throw new IOException(opt.getString("RETURN_DATA_SUB_TYPE_ERROR"));
		}
	}
}
