/*
 * Direction of a stream; BOTH passes both the output and the input checks.
 */
package com.daldalin.io.connection;

public enum ConnectionMethod {
	
	OUTPUT, INPUT, BOTH;
	
	public static boolean output(ConnectionMethod method){
		return (method == BOTH || method == OUTPUT);
	}
	
	public static boolean input(ConnectionMethod method){
		return (method == BOTH || method == INPUT);
	}

}
