/*
 * Encodes and decodes a SEQUENCE TLV whose value is an array of child TLV objects. A table holds
 * one entity per tag, and decoding picks an entry by each child's leading tag byte; a nested
 * sequence gets a fresh ASNSequence instead. Encoding takes either a ready child array or a
 * VarBind, which becomes an object-id/value pair, and writes the children's TLV buffers one after
 * another behind a header. When the cipher flag is on, octet-string values go through
 * CipherOctetString instead of the table entry.
 */
package com.fendanex.net.omp.codec.entity;

import com.fendanex.net.omp.EncodeException;
import com.fendanex.net.omp.codec.IllegalTypeException;
import com.fendanex.net.omp.codec.Properties;
import com.fendanex.net.omp.codec.VarBind;
import com.fendanex.net.omp.codec.tag.INNPTag;

import java.nio.ByteBuffer;

public class ASNSequence extends TLVObject
{

    // entity decoders/encoders indexed by TLV type tag
    private final TLVObject[] entities = new TLVObject[256];
    /**
     * Each instance builds its own table of fresh entities, so a nested sequence created during
     * decoding does not share entries with its parent.
     */
    public ASNSequence()
    {
        type = INNPTag.SEQUENCE;
        initEntities();
    }

    /**
     * Copies the decoded state into a new object with its own entity table. decodeValue assigns a
     * new array rather than filling the old one, so the copy keeps its children even after the
     * source decodes again.
     */
    ASNSequence(ASNSequence o)
    {

        this();
        value = o.value;
        length = o.length;
        totalBuffer = o.totalBuffer;
    }

    /**
     * SEQUENCE has no entry here; both decodeValue methods handle that tag themselves.
     */
    private void initEntities()
    {
        entities[INNPTag.BOOLEAN] = new ASNBoolean();
        entities[INNPTag.INTEGER] = new ASNInteger();
        entities[INNPTag.TIMETICK] = new ASNTimeTick();
        entities[INNPTag.UNSIGNED32] = new ASNUnsigned32();
        entities[INNPTag.OCTET_STRING] = new ASNOctetString();
        entities[INNPTag.IP_ADDRESS] = new ASNIpAddress();
        entities[INNPTag.NULL] = new ASNNull();
        entities[INNPTag.OBJECT_IDENTIFIER] = new ASNObjectID();
        entities[INNPTag.N_LONG64] = new N_Long64();
        entities[INNPTag.N_OBJECT_ID] = new N_ObjectIdentifier();
        entities[INNPTag.REAL] = new ASNReal();
        entities[INNPTag.N_PACKET] = new N_Packet();
    }

    /**
     * Works in two passes. The first collects each child's full TLV buffer and adds up their
     * remaining bytes to get the content length that allocate needs, so children of 5 and 7 bytes
     * give 12. The second copies the buffers in order, and flip makes the written bytes readable
     * from the start.
     */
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

    /**
     * Needs length to hold this sequence's content length and the buffer to sit at the first
     * child, which valueOf arranges. end is the remaining count at which the content is used up:
     * with 20 bytes remaining and length 12, end is 8, so the loop stops once the children have
     * consumed 12 bytes.
     */
    void decodeValue(ByteBuffer buffer)
        throws com.fendanex.net.omp.DecodeException, IllegalTypeException
    {
        TLVObject val[] = new TLVObject[2];
        int index = 0;
        int type = 0;
        for(int end = buffer.remaining() - length; end < buffer.remaining();)
        {
            // Reads the tag without moving the position, because the child's valueOf reads and
            // checks that byte itself.
            type = buffer.get(buffer.position()) & 255;
            // When the array is full its size doubles (2, 4, 8 and so on), and only the first
            // index entries are copied across.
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

        // Trims the array to the exact number of children; empty content gives a zero-length
        // array.
        if(index < val.length)
        {
            TLVObject tmp[] = new TLVObject[index];
            System.arraycopy(val, 0, tmp, 0, index);
            val = tmp;
        }
        value = val;
    }

    /**
     * Both encoding and decoding use this one instance for cipher-mode octet strings. Its
     * valueOf(ByteBuffer) returns itself, so its fields hold whatever string it handled last.
     */
    private CipherOctetString cipherOctetString = new CipherOctetString();
    
    /**
     * Walks the content the same way as decodeValue(ByteBuffer), but passes isCipher down to
     * nested sequences. When isCipher is set, octet-string children go through cipherOctetString.
     */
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
            else if(isCipher && INNPTag.OCTET_STRING == type)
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
    
    /**
     * Accepts a child array, a VarBind, or an existing ASNSequence, which is returned without
     * encoding. Any other input, null included, raises IllegalTypeException. Both branches that
     * set value end by encoding it.
     */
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
                // Reads the cipher setting through Properties.getInstance() on every call, so a
                // change affects only encodings made afterwards.
                if(Properties.getInstance().isCipher()){
                    if(vb.getValueType() == INNPTag.OCTET_STRING)
                        value = new TLVObject[] {
                            entities[INNPTag.N_OBJECT_ID].valueOf(vb.getObjectId()), cipherOctetString.valueOf(vb.getValue())
                        };
                    else
                        value = new TLVObject[] {
                                entities[INNPTag.N_OBJECT_ID].valueOf(vb.getObjectId()), entities[vb.getValueType()].valueOf(vb.getValue())
                        };
                }else{
                    value = (new TLVObject[] {
                            entities[INNPTag.N_OBJECT_ID].valueOf(vb.getObjectId()), entities[vb.getValueType()].valueOf(vb.getValue())
                    });
                }
            }
            catch(Exception e)
            {
                // EncodeException and IllegalTypeException from the entities pass through
                // unchanged; any other exception is wrapped in EncodeException.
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

    /**
     * Reads and checks the tag byte, then the length, then the children. If the tag does not
     * match, the buffer has already moved past that byte when the exception is thrown. Returns a
     * copy rather than this instance.
     */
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

    /**
     * Unlike the cipher-aware overload, this returns the instance itself, so a later decode
     * through the same object replaces the value the caller holds.
     */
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
