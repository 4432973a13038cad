/*
 * Reads a classpath resource as UTF-8 text. It throws RuntimeException when the resource is absent
 * and wraps read failures in UncheckedIOException; SqlServer.load relies on the first case to skip
 * modules.
 */
package com.telvalia.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * 类路径资源读取
 */
public class ResourceHelper {

	/**
	 * 以UTF-8读取类路径下的资源文件，不存在时抛出异常
	 */
	public static String getString(String path) {
		try (InputStream in = ResourceHelper.class.getClassLoader().getResourceAsStream(path)) {
			if (in == null) {
				throw new RuntimeException("资源文件未找到：" + path);
			}
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
