/*
 * The app's Application object keeps the signed-in operator's name for every screen. The STMS
 * server address is reread from stms.server on each call.
 */
package com.raldevio.samsung.activity;

import android.app.Application;

/**
 * 全局变量：登录的操作员
 */
public class GetLogNameActivity extends Application {
	private String username;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * STMS 服务器地址，系统属性 stms.server 可改指他处
	 */
	public static String getStmsServer() {
		return System.getProperty("stms.server", "http://203.0.113.10:7086");
	}
}
