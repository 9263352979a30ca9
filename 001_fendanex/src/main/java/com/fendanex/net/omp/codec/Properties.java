/*
 * Holds one process-wide setting in a single shared instance. OMPPDU reads it once, when it builds
 * a header.
 */
package com.fendanex.net.omp.codec;

/**
 * <p>配置属性
 * <p>是否加密
 */
public class Properties
{
	private static final Properties instance=new Properties();
	public static Properties getInstance()
	{
		return instance;
	}
	
	//不加密
	private boolean isCipher=false;
	
	public boolean isCipher()
	{
		return isCipher;
	}

	public void setCipher(boolean isCipher)
	{
		this.isCipher=isCipher;
	}
}
