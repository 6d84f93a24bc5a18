package com.tencent.turing;

/**
 * Header carrying the client's attach info: a request sequence and optional metadata.
 */
public final class ClientAttachHeader extends JceStruct {

    public ClientAttachHeader() {
    }

    public String requestSeq = "";
    public String metaData = "";

    @Override
    public void writeTo(JceOutputStream encoder) {
        // requestSeq is always written and required on read; metaData is optional.
        encoder.writeString(requestSeq, 0);
        if (metaData != null) {
            encoder.writeString(metaData, 1);
        }
    }

    @Override
    public void readFrom(JceInputStream reader) {
        requestSeq = reader.readString(0, true);
        metaData = reader.readString(1, false);
    }
}
