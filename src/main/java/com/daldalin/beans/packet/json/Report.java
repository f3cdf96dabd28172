/*
 * Gathers the client environment: three JVM memory figures, the Java version, the locale, and the
 * OS name, version and architecture. When an error is reported it also carries the error's message
 * and its stack trace as text. ServiceTest expects osName to equal the os.name system property.
 */
package com.daldalin.beans.packet.json;

import com.daldalin.beans.packet.ProtocolPacket;

/**
 * Client environment, with an error's message and stack trace when one is reported.
 */
public class Report extends ProtocolPacket {

	private Long totalMemory;
	private Long freeMemory;
	private Long maxMemory;
	private String javaVersion;
	private String locale;
	private String osVersion;
	private String osName;
	private String osArch;
	/**
	 * Holds the whole trace as one string. ServiceTest expects it to start with the exception's
	 * class name and message and to include the reporting test's method name.
	 */
	private String stackTrace;
	/**
	 * ServiceTest expects the text "null" here, not a null reference, when the reported exception
	 * has no message.
	 */
	private String message;

	public Long getTotalMemory() {
		return totalMemory;
	}

	public void setTotalMemory(Long totalMemory) {
		this.totalMemory = totalMemory;
	}

	public Long getFreeMemory() {
		return freeMemory;
	}

	public void setFreeMemory(Long freeMemory) {
		this.freeMemory = freeMemory;
	}

	public Long getMaxMemory() {
		return maxMemory;
	}

	public void setMaxMemory(Long maxMemory) {
		this.maxMemory = maxMemory;
	}

	public String getJavaVersion() {
		return javaVersion;
	}

	public void setJavaVersion(String javaVersion) {
		this.javaVersion = javaVersion;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public String getOsName() {
		return osName;
	}

	public void setOsName(String osName) {
		this.osName = osName;
	}

	public String getOsArch() {
		return osArch;
	}

	public void setOsArch(String osArch) {
		this.osArch = osArch;
	}

	public String getStackTrace() {
		return stackTrace;
	}

	public void setStackTrace(String stackTrace) {
		this.stackTrace = stackTrace;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

}
