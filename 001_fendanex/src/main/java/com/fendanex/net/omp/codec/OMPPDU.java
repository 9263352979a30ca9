/*
 * Holds one OMP message as a fixed header plus an ordered list of variable bindings, and converts
 * between that form and a single byte packet. Slot 0 of the buffers array is the header. Bindings
 * live in slots 1 to index of four parallel arrays, and each slot caches its own encoded bytes.
 * encode() joins the header and the binding encodings into one packet, while setByteBuffer()
 * followed by decode() hands a received packet to DeCoder after splitting off its header. Two
 * flags record whether the packet still matches the bindings and whether a received packet still
 * waits to be decoded, so repeated calls skip work.
 */
package com.fendanex.net.omp.codec;

import com.fendanex.net.omp.DecodeException;
import com.fendanex.net.omp.EncodeException;
import com.fendanex.net.omp.IPDU;
import com.fendanex.net.omp.util.ObjectConverter;

import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

/**
 * <p>OMP协议数据单元：22字节报头加若干变量绑定
 */
public class OMPPDU implements IPDU
{
	/**
	 * Starting capacity of the parallel arrays. All four grow together, so one slot number
	 * addresses the same binding in each.
	 */
	private static final int INIT_LENGTH=16;
	
	/**
	 * Binding OIDs by slot. Slot 0 stays unused because it stands for the header, and the array is
	 * only allocated when the first binding is added.
	 */
	private String[] oids;
	
	private int[] types;
	
	private Object[] values;
	
	/**
	 * Encoded bytes per slot: slot 0 is the header, and the other slots cache a binding's encoding
	 * until a change sets the entry to null.
	 */
	private ByteBuffer[] buffers;
	
	/**
	 * The whole packet, either assembled by encode() or received through setByteBuffer(). It is
	 * null before either happens and again after decode().
	 */
	private ByteBuffer buffer;
	
	/**
	 * Highest used slot, which equals the number of bindings because they fill slots 1 to index.
	 */
	private int index;
	
	/**
	 * True while buffer is the current encoding of the header and bindings; every binding change
	 * clears it.
	 */
	private boolean isEncode;
	
	/**
	 * False only between setByteBuffer() and a successful decode().
	 */
	private boolean isDecode;
	
	public OMPPDU()
	{
		buffers=new ByteBuffer[INIT_LENGTH];
		// Both flags start true because with no bindings getByteBuffer() can hand out the header
		// slot as the packet, and there is nothing to decode.
		isEncode=true;
		isDecode=true;
		
		initHeader();
	}
	
	/**
	 * Resets the count so decoding refills slots from 1; the old array entries remain but lie
	 * beyond index or get overwritten.
	 */
	void init()
	{
		//index=0表示报头
		index=0;
	}
	
	/**
	 * The header starts with position 0 and limit HEADER_LEN, and every write uses an absolute
	 * offset, so the whole header stays readable for encode().
	 */
	private void initHeader()
	{
		buffers[0]=ByteBuffer.allocate(HEADER_LEN);
		setHeader(VERSION,VERSION_1);
		setHeader(TOTAL_LENGTH,HEADER_LEN);
		//设置是否加密
		if(Properties.getInstance().isCipher())
		{
			// ByteBuffer is big-endian by default, so this sets the first byte of the reserved
			// field to 0xFF and its other three bytes to 0.
			setHeader(RESERVED,0xFF000000);
		}
	}
	
	/**
	 * Reads from the assembled or received packet when one exists, otherwise from the header slot.
	 */
	public int getHeader(int type)throws IllegalArgumentException
	{
		int result=0;
		//尚无完整包时读取报头缓冲
		if(null==buffer)
		{
			result=getHeader(type,buffers[0]);
		}
		else
		{
			result=getHeader(type,buffer);
		}
		return result;
	}
	
	//type为报头字段的字节偏移，字段长度为1字节或4字节
	private int getHeader(int type,ByteBuffer buffer)
		throws IllegalArgumentException
	{
		int result=0;
		switch(type)
		{
			case VERSION:
			{
				result=buffer.get(type);
				break;
			}
			case TOTAL_LENGTH:
			{
				result=buffer.getInt(type);
				break;
			}
			case SYSTEM_TIME:
			{
				result=buffer.getInt(type);
				break;
			}
			case PROCESS_ID:
			{
				result=buffer.get(type);
				break;
			}
			case PDU_TYPE:
			{
				result=buffer.get(type);
				break;
			}
			case REQUEST_ID:
			{
				result=buffer.getInt(type);
				break;
			}
			case ERROR_STATUS:
			{
				result=buffer.get(type);
				break;
			}
			case ERROR_INDEX:
			{
				result=buffer.get(type);
				break;
			}
			case MANAGER_ID:
			{
				result=buffer.get(type);
				break;
			}
			case RESERVED:
			{
				result=buffer.getInt(type);
				break;
			}
			default:
			{
				StringBuffer sb=new StringBuffer();
				sb.append("Negative type --").append(Integer.toHexString(type));
				
				IllegalArgumentException e=new IllegalArgumentException(sb.toString());
				Logger.getLogger(getClass()).error(e,e);
				throw e;
			}
		}
		return result;
	}
	
	/**
	 * Writes the field into the header slot and, when a packet exists, into the packet as well, so
	 * the two never disagree on it.
	 */
	public void setHeader(int type,int value)
		throws IllegalArgumentException
	{
		setHeader(type,value,buffers[0]);
		if(null!=buffer)
			setHeader(type,value,buffer);
	}
	
	/**
	 * One-byte fields keep only the low 8 bits of the value: writing 300 stores 44.
	 */
	private void setHeader(int type,int value,ByteBuffer buffer)
		throws IllegalArgumentException
	{
		switch(type)
		{
			case VERSION:
			{
				buffer.put(type,(byte)value);
				break;
			}
			case TOTAL_LENGTH:
			{
				buffer.putInt(type,value);
				break;
			}
			case SYSTEM_TIME:
			{
				buffer.putInt(type,value);
				break;
			}
			case PROCESS_ID:
			{
				buffer.put(type,(byte)value);
				break;
			}
			case PDU_TYPE:
			{
				buffer.put(type,(byte)value);
				break;
			}
			case REQUEST_ID:
			{
				buffer.putInt(type,value);
				break;
			}
			case ERROR_STATUS:
			{
				buffer.put(type,(byte)value);
				break;
			}
			case ERROR_INDEX:
			{
				buffer.put(type,(byte)value);
				break;
			}
			case MANAGER_ID:
			{
				buffer.put(type,(byte)value);
				break;
			}
			case RESERVED:
			{
				buffer.putInt(type,value);
				break;
			}
			default:
			{
				StringBuffer sb=new StringBuffer();
				sb.append("Negative type --").append(Integer.toHexString(type));
				
				IllegalArgumentException e=new IllegalArgumentException(sb.toString());
				Logger.getLogger(getClass()).error(e,e);
				throw e;
			}
		}
	}
	
	/**
	 * Replaces the header slot with the source's remaining bytes, which must number exactly
	 * HEADER_LEN. The copy advances the source's position past them, and decode() relies on that.
	 */
	public void setHeader(ByteBuffer buffer)
		throws IllegalArgumentException
	{
		if(null==buffer)
		{
			IllegalArgumentException e=new IllegalArgumentException("Negative parameter --null");
			Logger.getLogger(getClass()).error(e,e);
			throw e;
		}
		else if(HEADER_LEN!=buffer.remaining())
		{
			StringBuffer sb=new StringBuffer();
			sb.append("Negative parameter --");
			ObjectConverter.newInstance().toString(buffer,sb);
			
			IllegalArgumentException e=new IllegalArgumentException(sb.toString());
			Logger.getLogger(getClass()).error(e,e);
			throw e;
		}
		buffers[0].clear();
		buffers[0].put(buffer);
		// flip sets the limit to the copied length and the position to 0, so the slot reads as a
		// complete header again.
		buffers[0].flip();
	}
	
	public int getVarBindSize()
	{
		return index;
	}
	
	/**
	 * Accepts only a VarBind with a non-null OID. The value type arrives already masked to its low
	 * 8 bits by getValueType().
	 */
	public void addVarBind(Object varBind)
	{
		if(!(varBind instanceof VarBind))
		{
			IllegalArgumentException e=new IllegalArgumentException(new StringBuffer()
				.append("Negative parameter type --varBind is ").append(varBind)
				.toString());
			Logger.getLogger(getClass()).error(e,e);
			throw e;
		}
		VarBind vb=(VarBind)varBind;
		if(null==vb.getObjectId())
		{
			IllegalArgumentException e=new IllegalArgumentException(new StringBuffer()
					.append("Negative parameter oid in varBind is null")
					.append("  --varBind=").append(varBind).toString());
			Logger.getLogger(getClass()).error(e,e);
			throw e;
		}
		
		if(null==oids)
		{
			oids=new String[INIT_LENGTH];
			types=new int[INIT_LENGTH];
			values=new Object[INIT_LENGTH];
		}
		index++;
		// Slot index must stay below the array length: 16 slots hold bindings 1 to 15, and the
		// 16th binding makes index 16 and doubles every array to 32.
		if(index>=oids.length)
		{
			grow();
		}
		oids[index]=vb.getObjectId();
		types[index]=vb.getValueType();
		values[index]=vb.getValue();
		// The slot may still cache a binding that was deleted or decoded over, so it is encoded anew.
		buffers[index]=null;
		
		//编码信标置false
		isEncode=false;
	}
	
	public void addVarBind(String oid,int value_type,Object value)
	{
		if(null==oid)
		{
			IllegalArgumentException e=new IllegalArgumentException("Negative parameter --oid is null");
			Logger.getLogger(getClass()).error(e,e);
			throw e;
		}
		
		//注意 这种情况下，index是从1开始的
		index++;
		if(null==oids)
		{
			oids=new String[INIT_LENGTH];
			types=new int[INIT_LENGTH];
			values=new Object[INIT_LENGTH];
		}
		else if(index>=oids.length)
			grow();
		oids[index]=oid;
		types[index]=value_type;
		values[index]=value;
		buffers[index]=null;
		
		//编码信标置false
		isEncode=false;
	}
	
	/**
	 * 变长量加倍
	 */
	private void grow()
	{
		// Copies buffers too, so the header and the cached encodings keep their slot numbers.
		int growLength=oids.length<<1;
		
		String[] sTmp=new String[growLength];
		System.arraycopy(oids,0,sTmp,0,oids.length);
		oids=sTmp;
		
		int[] iTmp=new int[growLength];
		System.arraycopy(types,0,iTmp,0,types.length);
		types=iTmp;
		
		Object[] oTmp=new Object[growLength];
		System.arraycopy(values,0,oTmp,0,values.length);
		values=oTmp;
		
		ByteBuffer[] bTmp=new ByteBuffer[growLength];
		System.arraycopy(buffers,0,bTmp,0,buffers.length);
		buffers=bTmp;
	}
	
	/**
	 * Valid slots are 1 to the current count. Clearing the cached bytes makes encode() re-encode
	 * only this slot.
	 */
	public void updateVarBind(int index,String oid,int value_type,Object value)
	{
		if(0==index
				||this.index<index)
		{
			IllegalArgumentException e=new IllegalArgumentException(new StringBuffer().append("Negative index(")
					.append(this.index).append(") --").append(index).toString());
			Logger.getLogger(getClass()).error(e,e);
			throw e;
		}
		if(null==oid)
		{
			IllegalArgumentException e=new IllegalArgumentException("Negative parameter --oid is null");
			Logger.getLogger(getClass()).error(e,e);
			throw e;
		}
		oids[index]=oid;
		types[index]=value_type;
		values[index]=value;
		buffers[index]=null;
		
		//编码信标置false
		isEncode=false;
	}
	
	public Object getVarBind(int index)
		throws NullPointerException,IndexOutOfBoundsException
	{
		if(0==index
				||this.index<index)
		{
			IllegalArgumentException e=new IllegalArgumentException(new StringBuffer().append("Negative index(")
					.append(this.index).append(") --").append(index).toString());
			Logger.getLogger(getClass()).error(e,e);
			throw e;
		}
		// Builds a new VarBind on each call, so changing the returned object's fields leaves the
		// arrays untouched.
		return new VarBind(oids[index],types[index],values[index]);
	}
	
	/**
	 * Returns the removed binding and closes the gap, so the slots stay contiguous from 1.
	 */
	public Object delVarBind(int index)
		throws NullPointerException,IndexOutOfBoundsException
	{
		if(0==index
				||this.index<index)
		{
			IllegalArgumentException e=new IllegalArgumentException(new StringBuffer().append("Negative index(")
						.append(this.index).append(") --").append(index).toString());
			Logger.getLogger(getClass()).error(e,e);
			throw e;
		}
		
		Object result=new VarBind(oids[index],types[index],values[index]);
		// Removing the last slot only lowers the count; its old entries then lie beyond index and
		// are ignored.
		if(this.index==index)
		{
			--this.index;
		}
		else
		{
			//后续元素前移一位
			System.arraycopy(oids,0,oids,0,index-1);
			// Shifts slots index+1 to this.index down by one. With a count of 4 and index 2, slots
			// 3 and 4 move to 2 and 3, and the count becomes 3. System.arraycopy handles the
			// overlapping range correctly.
			System.arraycopy(oids,index+1,oids,index,this.index-index);
			
			System.arraycopy(types,0,types,0,index-1);
			System.arraycopy(types,index+1,types,index,this.index-index);
			
			System.arraycopy(values,0,values,0,index-1);
			System.arraycopy(values,index+1,values,index,this.index-index);
			
			// The cached encodings move with their bindings, so shifted slots are not re-encoded.
			System.arraycopy(buffers,index+1,buffers,index,this.index-index);
			--this.index;
		}
		//编码信标置false
		isEncode=false;
		return result;
	}
	
	public String getOID(int index)
		throws NullPointerException,IndexOutOfBoundsException
	{
		if(0==index
				||this.index<index)
		{
			IllegalArgumentException e=new IllegalArgumentException(new StringBuffer().append("Negative index(")
					.append(this.index).append(") --").append(index).toString());
			Logger.getLogger(getClass()).error(e,e);
			throw e;
		}
		return oids[index];
	}
	
	public Object getValue(int index)
		throws NullPointerException,IndexOutOfBoundsException
	{
		if(0==index
				||this.index<index)
		{
			IllegalArgumentException e=new IllegalArgumentException(new StringBuffer().append("Negative index(")
					.append(this.index).append(") --").append(index).toString());
			Logger.getLogger(getClass()).error(e,e);
			throw e;
		}
		return values[index];
	}
	
	public boolean isEncode()
	{
		return isEncode;
	}
	
	public boolean isDecode()
	{
		return isDecode;
	}
	
	/**
	 * Returns at once while the packet is current.
	 */
	public void encode()
		throws EncodeException
	{
		if(isEncode)
		{
			return;
		}
		if(0<index)
		{
			EnCoder ec=EnCoder.getInstance();
			
			// Length starts with the header slot's readable bytes and adds each binding's cached
			// or freshly encoded length. For example, a 22-byte header with bindings of 10 and 15
			// bytes gives 47.
			int length=buffers[0].remaining();
			for(int i=1;i<=index;++i)
			{
				if(null==buffers[i])
				{
					buffers[i]=ec.encode(oids[i],types[i],values[i]);
				}
				length+=buffers[i].remaining();
			}
			
			//更新包长度
			setHeader(TOTAL_LENGTH,length);
			
			//合并
			this.buffer=ByteBuffer.allocate(length);
			// The total was written into the header slot before this copy, so the packet carries
			// it. The parts add up to the allocated size exactly, so put() cannot overflow.
			for(int i=0;i<=index;++i)
			{
				this.buffer.put(buffers[i]);
				// Rewinding each part lets the same cached buffers be copied again on the next
				// encode().
				buffers[i].rewind();
			}
			this.buffer.flip();
		}
		else
		{
			// With no bindings, the packet is the header slot itself, not a copy, and its length is
			// the header's 22 bytes.
			setHeader(TOTAL_LENGTH,HEADER_LEN);
			this.buffer=buffers[0];
		}
		// The packet was just built from the current bindings, so nothing is pending to decode.
		isEncode=true;
		isDecode=true;
	}
	
	/**
	 * Acts only on a packet supplied through setByteBuffer(). The header is read from the packet's
	 * current position, not from offset 0.
	 */
	public void decode()
		throws DecodeException
	{
		if(isDecode)
			return;
		
		if(null!=this.buffer)
		{
			//重置变量绑定计数
			init();
			
			// Narrowing the limit to the header makes setHeader() see exactly HEADER_LEN bytes and
			// copy only those. Its copy leaves the position just past the header, so once the
			// limit is restored the decoder starts at the first binding.
			int limit=this.buffer.limit();
			//切分包头 --原始位置
			this.buffer.limit(this.buffer.position()+HEADER_LEN);
			//转为包头ByteBuffer
			setHeader(this.buffer);
			//恢复limit位置
			this.buffer.limit(limit);
		
			DeCoder dc=DeCoder.getInstance();
			// DeCoder receives the packet, positioned at the bindings, together with this PDU,
			// whose count was reset to 0 above.
			dc.decode(this.buffer,this);
			this.buffer.rewind();
			// With the packet dropped and isEncode cleared, getByteBuffer() returns null until
			// encode() rebuilds a packet from the decoded state.
			this.buffer=null;
			isEncode=false;
			isDecode=true;
		}
		else
		{
			throw new DecodeException("decode source buffer is null");
		}
	}

	/**
	 * Returns the packet rewound to position 0. Without a packet, the header slot serves as the
	 * packet only while isEncode holds; otherwise null tells the caller that encode() is needed.
	 */
	public ByteBuffer getByteBuffer()
	{
		if(null==this.buffer)
		{
			if(!isEncode)
				return null;
			else
				this.buffer=buffers[0];
		}
		this.buffer.rewind();
		return this.buffer;
	}

	/**
	 * Keeps the caller's buffer itself, not a copy, and marks it pending so decode() will process
	 * it.
	 */
	public void setByteBuffer(ByteBuffer buffer)
	{
		this.buffer=buffer;
		isDecode=false;
	}

	public String toString()
	{
		String line_sep=System.getProperty("line.separator");
		StringBuffer sb=new StringBuffer();

		sb.append(this.getClass()).append(line_sep);
		sb.append("index=").append(index);
		
		sb.append(line_sep).append("\t");
		if(null==oids)
		{
			sb.append("oids=null,types=null,values=null");
		}
		else
		{
			sb.append("oids=[");
			// Lists only the used slots 1 to index, and drops the trailing comma when there is at
			// least one.
			for(int i=1;i<=index;i++)
			{
				sb.append(oids[i]).append(",");
			}
			if(0<index)
				sb.setLength(sb.length()-1);
			sb.append("]");
			
			sb.append(",types=[");
			for(int i=1;i<=index;i++)
			{
				sb.append(types[i]).append(",");
			}
			if(0<index)
				sb.setLength(sb.length()-1);
			sb.append("]");
			
			sb.append(",values=[");
			for(int i=1;i<=index;i++)
			{
				sb.append(values[i]).append(",");
			}
			if(0<index)
				sb.setLength(sb.length()-1);
			sb.append("]");
		}
		sb.append(line_sep).append("\t");
		sb.append("buffer=");
		if(null==this.buffer)
		{
			sb.append("null");
		}
		else
		{
			ObjectConverter.newInstance().toString(this.buffer,sb);
		}
		return sb.toString();
	}
}
