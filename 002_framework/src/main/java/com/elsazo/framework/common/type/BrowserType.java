/*
 * Enumerates browser and in-app client kinds, including an Unkown constant.
 */
package com.elsazo.framework.common.type;

public enum BrowserType {
	Chrome, IE, Firefox, Android, Safari, Wechat, Alipay, Unkown
}
