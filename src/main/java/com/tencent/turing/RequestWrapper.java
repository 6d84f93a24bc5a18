/*
 * Encodes and decodes the posted request as JCE tags 0 to 2. When writing, a null header or null
 * packets are left out, and when reading, only the sequence is required.
 */
package com.tencent.turing;

import java.util.ArrayList;

/**
 * What is posted to the backend: a sequence number, the header and the packets.
 */
public final class RequestWrapper extends JceStruct {
    public int sequence = 0;
    public RequestHeader header = null;
    public ArrayList<RequestPacket> packets = null;

    /**
     * readList takes a sample list whose element tells it which struct each entry decodes as; this
     * one-element list is that prototype, shared by every read.
     */
    private static final ArrayList<RequestPacket> packetTemplate = new ArrayList<RequestPacket>();
    static {
        packetTemplate.add(new RequestPacket());
    }

    @Override
    public void writeTo(JceOutputStream os) {
        os.write(sequence, 0);
        if (header != null) {
            os.write(header, 1);
        }
        if (packets != null) {
            os.write(packets, 2);
        }
    }

    @Override
    public void readFrom(JceInputStream is) {
        sequence = is.read(sequence, 0, true);
        header = (RequestHeader) is.read(new RequestHeader(), 1, false);
        packets = (ArrayList<RequestPacket>) is.readList(packetTemplate, 2, false);
    }
}
