package com.telvalia;

/**
 * 线程相关资源
 */
public class ThreadResource {
	// 当前线程的组件目录，未设置时为null
	public static final ThreadLocal<String> ComponentDir = new ThreadLocal<String>();
}
