package com.fendanex.net.omp.codec.entity;

import com.fendanex.net.omp.EncodeException;
import com.fendanex.net.omp.codec.IllegalTypeException;
import com.fendanex.net.omp.codec.Properties;
import com.fendanex.net.omp.codec.VarBind;

import java.nio.ByteBuffer;

public class ASNSequence extends TLVObject
{

    // entity decoders/encoders indexed by TLV type tag
    private final TLVObject[] entities = new TLVObject[256];
    public ASNSequence()
    {
        type = 48;
        initEntities();
    }

    ASNSequence(ASNSequence o)
    {

        this();
        value = o.value;
        length = o.length;
        totalBuffer = o.totalBuffer;
    }

    private void initEntities()
    {
        entities[1] = new ASNBoolean();
        entities[2] = new ASNInteger();
        entities[67] = new ASNTimeTick();
        entities[66] = new ASNUnsigned32();
        entities[4] = new ASNOctetString();
        entities[64] = new ASNIpAddress();
        entities[5] = new ASNNull();
        entities[6] = new ASNObjectID();
        entities[193] = new N_Long64();
        entities[194] = new N_ObjectIdentifier();
        entities[9] = new ASNReal();
        entities[192] = new N_Packet();
    }

    void encodeValue() throws EncodeException, IllegalTypeException
    {
        TLVObject[] val = (TLVObject[]) value;
        ByteBuffer[] buffer = new ByteBuffer[val.length];
        length = 0;
        for(int i = 0; i < val.length; i++)
        {
            buffer[i] = val[i].getTLVBuffer();
            length += buffer[i].remaining();
        }

        totalBuffer = super.allocate(type, length);
        for(int i = 0; i < buffer.length; i++)
            totalBuffer.put(buffer[i]);

        totalBuffer.flip();
    }

    void decodeValue(ByteBuffer buffer)
        throws com.fendanex.net.omp.DecodeException, IllegalTypeException
    {
        TLVObject val[] = new TLVObject[2];
        int index = 0;
        int type = 0;
        for(int end = buffer.remaining() - length; end < buffer.remaining();)
        {
            type = buffer.get(buffer.position()) & 255;
            if(index >= val.length)
            {
                TLVObject tmp[] = new TLVObject[val.length << 1];
                System.arraycopy(val, 0, tmp, 0, index);
                val = tmp;
            }
            // A nested sequence is decoded into its own object, not into this one.
            if(this.type == type)
                val[index++] = new ASNSequence().valueOf(buffer);
            else
                val[index++] = entities[type].valueOf(buffer);
        }

        if(index < val.length)
        {
            TLVObject tmp[] = new TLVObject[index];
            System.arraycopy(val, 0, tmp, 0, index);
            val = tmp;
        }
        value = val;
    }

    private CipherOctetString cipherOctetString = new CipherOctetString();
    
    void decodeValue(ByteBuffer buffer, boolean isCipher)
    	throws com.fendanex.net.omp.DecodeException, IllegalTypeException
    {
        TLVObject val[] = new TLVObject[2];
        int index = 0;
        int type = 0;
        for(int end = buffer.remaining() - length; end < buffer.remaining();)
        {
            type = buffer.get(buffer.position()) & 255;
            if(index >= val.length)
            {
                TLVObject tmp[] = new TLVObject[val.length << 1];
                System.arraycopy(val, 0, tmp, 0, index);
                val = tmp;
            }
            if(this.type == type)
                val[index++] = new ASNSequence().valueOf(buffer, isCipher);
            else if(isCipher && 4 == type)
                val[index++] = cipherOctetString.valueOf(buffer);
            else
                val[index++] = entities[type].valueOf(buffer);
        }

        if(index < val.length)
        {
            TLVObject tmp[] = new TLVObject[index];
            System.arraycopy(val, 0, tmp, 0, index);
            val = tmp;
        }
        value = val;
    }
    
    public TLVObject valueOf(Object o)
        throws IllegalTypeException, EncodeException
    {
        if(o instanceof TLVObject[])
        {
            value = o;
        } else
        if(o instanceof VarBind)
            try
            {
                VarBind vb = (VarBind)o;
                if(Properties.getInstance().isCipher()){
                    if(vb.getValueType() == 4)
                        value = new TLVObject[] {
                            entities[194].valueOf(vb.getObjectId()), cipherOctetString.valueOf(vb.getValue())
                        };
                    else
                        value = new TLVObject[] {
                                entities[194].valueOf(vb.getObjectId()), entities[vb.getValueType()].valueOf(vb.getValue())
                        };
                }else{
                    value = (new TLVObject[] {
                            entities[194].valueOf(vb.getObjectId()), entities[vb.getValueType()].valueOf(vb.getValue())
                    });
                }
            }
            catch(Exception e)
            {
                if(e instanceof EncodeException)
                    throw (EncodeException)e;
                if(e instanceof IllegalTypeException)
                    throw (IllegalTypeException)e;
                else
                    throw new EncodeException(e);
            }
        else
        if(o instanceof ASNSequence)
            return (TLVObject)o;
        else
            throw new IllegalTypeException((new StringBuffer()).append("Negative object=").append(o).toString());
        encodeValue();
        return this;
    }

    public TLVObject valueOf(ByteBuffer buff, boolean isCipher)
        throws IllegalTypeException, com.fendanex.net.omp.DecodeException
    {
        if(buff == null)
            throw new IllegalTypeException("param(buff) is null");
        if((buff.get() & 255) != type)
        {
            StringBuffer sb = new StringBuffer();
            sb.append("Negative type::");
            throwableBuffer(buff, sb);
            throw new com.fendanex.net.omp.DecodeException(sb.toString());
        } else
        {
            decodeLength(buff);
            decodeValue(buff,isCipher);
            return new ASNSequence(this);
        }
    }

    public TLVObject valueOf(ByteBuffer buff)
        throws IllegalTypeException, com.fendanex.net.omp.DecodeException
    {
        if(buff == null)
            throw new IllegalTypeException("param(buff) is null");
        if((buff.get() & 255) != type)
        {
            StringBuffer sb = new StringBuffer();
            sb.append("Negative type::");
            throwableBuffer(buff, sb);
            throw new com.fendanex.net.omp.DecodeException(sb.toString());
        } else
        {
            decodeLength(buff);
            decodeValue(buff);
            return this;
        }
    }

    
}
