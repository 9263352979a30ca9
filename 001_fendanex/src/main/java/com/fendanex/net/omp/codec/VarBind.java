/*
 * Carries one binding of an OID, a value type code and a value, as passed into and out of OMPPDU.
 */
package com.fendanex.net.omp.codec;

/**
 * <p>非线程安全
 */
public class VarBind
{
	//oid:转入的为String对象，也是以String对象的形式存在
	private  Object objectID;
	
	private  int value_type;
	
	private  Object value;
	
	public VarBind()
	{
		;	//do nothing
	}
	
	public VarBind(String _oid,int _value_type,Object _value)
	{
		this();
		objectID=_oid;
		value_type=_value_type;
		value=_value;
	}
	
	public void setObjectID(String _oid)
	{
		objectID=_oid;
	}
	
	public void setValueType(int _value_type)
	{
		value_type=_value_type;
	}
	
	public void setValue(Object _value)
	{
		value=_value;
	}
	
	/**
	 * 获取字符串的OID
	 */
	public String getObjectId()
	{
		// A missing OID stays null, and OMPPDU's addVarBind rejects that.
		return null==objectID?null:objectID.toString();
	}
	
	/**
	 * 返回最终的无符号编码类型
	 */
	public int getValueType()
	{
		//0xFF=1111 1111
		return (value_type&0xFF);
	}
	
	public Object getValue()
	{
		return value;
	}
	
	public String toString()
	{
		StringBuffer sb=new StringBuffer();
		sb.append("oid=").append(objectID);
		// Uses the same low-8-bit mask as getValueType(), so a stored -1 or 0x1FF shows as ff and
		// returns 255.
		sb.append(",type=").append(Integer.toHexString(value_type&0xFF));
		sb.append(",value=").append(value);
		return sb.toString();
	}
}
