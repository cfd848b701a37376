/* Stand-in for the Umeng share SDK's platforms (see ShareAction.java). */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN, WEIXIN_CIRCLE, SINA, QQ, QZONE
}
